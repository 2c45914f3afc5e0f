package org.ixretia.policy.localization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized message of the Policy Manager, with texts in the bundle
 * <code>org.ixretia.policy.localization.messages</code>.
 */
public class L10n extends org.hp.ixretia.localization.L10n {

    /**
     * Only the message bundle differs from the shared L10n.
     */
    private static final long serialVersionUID = 1L;

    private static final String BUNDLE_NAME = "org.ixretia.policy.localization.messages";

    /**
     * Constructor.
     *
     * @param key message key
     */
    public L10n(String key) {
        // new L10n("k") resolves to this constructor, not to the varargs one with an empty array.
        super(key);
    }

    /**
     * Constructor.
     *
     * @param key message key
     * @param args message arguments, in the order of their {0}, {1}... places
     */
    public L10n(String key, Object... args) {
        // An Object[] passed here supplies the arguments one by one, not as a single argument.
        super(key, args);
    }

    /**
     * Creates a message.
     *
     * @param key message key
     * @param args message arguments
     * @return the message
     */
    public static L10n newL10n(String key, Object[] args) {
        // The array elements become the message arguments, {0} first.
        return new L10n(key, args);
    }

    /**
     * Returns the Policy Manager message bundle.
     *
     * @param locale the locale
     * @return the bundle
     * @throws MissingResourceException when the bundle is missing
     */
    protected ResourceBundle getBundle(Locale locale) throws MissingResourceException {
        // ResourceBundle.getBundle falls back through the locale's candidates and the default
        // locale. It throws only when no bundle is found at all.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
