/*
 * Fixed set of five validation states, each carrying an integer discriminator from 0 to 4 that can
 * be turned back into the shared instance.
 */
package com.ixretia.policy.validation;

import org.ixretia.policy.localization.L10n;

/**
 * Validation operation status
 */
public final class ValidationStatus {
    /**
     * start
     */
    public static final ValidationStatus CREATED = new ValidationStatus(0);

    /**
     * running
     */
    public static final ValidationStatus RUNNING = new ValidationStatus(1);

    /**
     * terminated
     */
    public static final ValidationStatus CANCELED = new ValidationStatus(2);

    /**
     * done
     */
    public static final ValidationStatus DONE = new ValidationStatus(3);

    /**
     * failed
     */
    public static final ValidationStatus FAILED = new ValidationStatus(4);

    /**
     * value.
     */
    private int value;

    /**
     * Make ValidationStatus singleton only for given types.
     */
    private ValidationStatus(int value) {
        this.value = value;
    }

    /**
     * The discriminator is the value that getInstance accepts to return this same constant.
     */
    public final int getDiscriminator() {
        return value;
    }

    /**
     * Returns the shared constant for a discriminator, so callers may compare statuses with ==;
     * any value outside 0 to 4 raises IllegalArgumentException with a localized message.
     */
    public static ValidationStatus getInstance(int discriminator) {
        switch (discriminator) {
            case 0:
                return CREATED;
            case 1:
                return RUNNING;
            case 2:
                return CANCELED;
            case 3:
                return DONE;
            case 4:
                return FAILED;
            default:
                throw new IllegalArgumentException(new L10n("validation.discriminator").arg(discriminator).getString());
        }
    }

    /**
     * Gives the constant's name; with the constructor private, only the five constants exist, so
     * the final null return is not reached.
     */
    public String toString() {
        switch (value) {
            case 0:
                return "CREATED";
            case 1:
                return "RUNNING";
            case 2:
                return "CANCELED";
            case 3:
                return "DONE";
            case 4:
                return "FAILED";
        }
        return null;
    }
}
