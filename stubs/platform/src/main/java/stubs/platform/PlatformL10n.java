/*
 * Part of the stand-in for the platform (see PlatformServer): its localized texts, in the bundle
 * stubs/platform/messages.properties.
 */
package stubs.platform;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * A text of the platform stand-in: labels of artifact types, messages of its pages and start.
 */
public class PlatformL10n extends L10n {

    private static final long serialVersionUID = 1L;

    public PlatformL10n(String key) {
        super(key);
    }

    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle("stubs.platform.messages", locale);
    }
}
