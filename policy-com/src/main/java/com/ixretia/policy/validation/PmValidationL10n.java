/*
 * Localized message type for the validation package that resolves its keys against a resource
 * bundle named after this class, with getMessage() as a short factory used by the AssertionResult
 * constants.
 */
package com.ixretia.policy.validation;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * L10n class for PM Validation module (com.ixretia.policy.validation).
 */
public class PmValidationL10n extends L10n {
	
	private static final long serialVersionUID = 1L;
	
	private static final String BUNDLE_NAME = PmValidationL10n.class.getName();

	public PmValidationL10n(String key) {
		super(key);
	}
	
	public PmValidationL10n(String key, Object... arguments) {
		super(key, arguments);
	}

	public static PmValidationL10n getMessage(String key, Object... arguments) {
		return new PmValidationL10n(key, arguments);
	}
	
	/*
	 * (non-javadoc)
	 * 
	 * @see org.hp.ixretia.localization.L10n#getBundle()
	 */
	protected ResourceBundle getBundle(Locale locale)
			throws MissingResourceException {
		// Called with the requested locale; ResourceBundle applies its usual locale fallback and
		// throws MissingResourceException when no bundle is found.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
}
