/*
 * Stand-in for the maker's localization library (org.hp.ixretia.localization):
 * a message key with positional arguments, formatted with MessageFormat from a bundle.
 */
package org.hp.ixretia.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized message: a key into a resource bundle plus the arguments of its {0}, {1}... places.
 */
public class L10n implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String BUNDLE_NAME = "org.hp.ixretia.localization.messages";

    private final String key;

    private final List<Object> args = new ArrayList<Object>();

    public L10n(String key) {
        this.key = key;
    }

    public L10n(String key, Object... args) {
        this.key = key;
        if (args != null) {
            this.args.addAll(Arrays.asList(args));
        }
    }

    /**
     * Appends an argument to this message.
     *
     * @param arg the argument
     * @return this message
     */
    public L10n arg(Object arg) {
        args.add(arg);
        return this;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the bundle holding the message texts.
     *
     * @param locale the locale
     * @return the bundle
     * @throws MissingResourceException when there is no such bundle
     */
    protected ResourceBundle getBundle(Locale locale) throws MissingResourceException {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Returns the formatted text in the default locale.
     *
     * @return the text; the key and its arguments when the key has no text
     */
    public String getString() {
        return getString(Locale.getDefault());
    }

    public String getString(Locale locale) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            values[i] = arg instanceof L10n ? ((L10n) arg).getString(locale) : arg;
        }
        String pattern;
        try {
            pattern = getBundle(locale).getString(key);
        } catch (MissingResourceException e) {
            return key + (values.length == 0 ? "" : " " + Arrays.asList(values));
        }
        MessageFormat format = new MessageFormat(pattern, locale);
        return format.format(values);
    }

    public String toString() {
        return getString();
    }
}
