/*
 * Localized message whose key, with optional arguments, is resolved against the
 * persistenceMessages resource bundle in this package, loaded for whichever locale is requested.
 */
package com.hp.ixretia.policy.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

public final class PersistenceL10n extends L10n
{
	private static final String BUNDLE_NAME = PersistenceL10n.class.getPackage().getName() + ".persistenceMessages";

	public PersistenceL10n(String i18nKey)
	{
		super(i18nKey);
	}

	public PersistenceL10n(String i18nKey, Object[] args)
	{
		super(i18nKey, args);
	}

	protected ResourceBundle getBundle(Locale forLocale)
	{
		return ResourceBundle.getBundle(BUNDLE_NAME, forLocale);
	}
}
