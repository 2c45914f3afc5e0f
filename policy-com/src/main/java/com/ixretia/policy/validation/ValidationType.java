package com.ixretia.policy.validation;

import java.util.HashMap;
import java.util.Map;

import org.ixretia.policy.localization.L10n;

public enum ValidationType {
    /**
     * Validation type, when resource is validated by selected TPs
     */
    VALIDATE_RESOURCE_WITH_TPS(2),
    /**
     * Validation type, when locations of resources are listed by selected Policy Report
     */
    VALIDATE_POLICY_REPORT(4);

    private static final Map<Integer, ValidationType> discriminatorToEnum;

    static {
        // Built once at class initialization from values(). Discriminators must stay unique, since
        // a later constant with the same number would replace the earlier one in the map.
        discriminatorToEnum = new HashMap<Integer, ValidationType>();
        for (ValidationType enumValue : values()) {
            discriminatorToEnum.put(enumValue.getDiscriminator(), enumValue);
        }
    }

    ValidationType(int value) {
        this.value = value;
    }

    /**
     * value.
     */
    private int value;

    public final int getDiscriminator() {
        return value;
    }

    /**
     * @param discriminator {@link ValidationType#getDiscriminator}
     * @return the <code>ValidationType</code> instance based on the
     *         discriminator given
     */
    public static ValidationType getInstance(int discriminator) {
        // The only discriminators are 2 and 4, so values such as 0, 1 or 3 find nothing and end in
        // IllegalArgumentException.
        ValidationType result = discriminatorToEnum.get(discriminator);
        if (result == null) {
            L10n l10n = new L10n("validation-type-enum-unknown", new Object[]{Integer.valueOf(discriminator)});
            throw new IllegalArgumentException(l10n.getString());
        }
        return result;
    }
}
