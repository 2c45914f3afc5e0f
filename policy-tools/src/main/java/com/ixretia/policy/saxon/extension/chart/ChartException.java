/*
 * Declares the exception that the pie chart code raises when rendering fails, carrying a localized
 * message and, where given, the underlying cause.
 */
package com.ixretia.policy.saxon.extension.chart;

import org.hp.ixretia.localization.L10n;
import org.hp.ixretia.localization.LocalizedException;

/**
 * @PremiumProductArea Chart Generation API
 */
public class ChartException extends LocalizedException {
	
	private static final long serialVersionUID = -7493242173192252212L;

	public ChartException(L10n message) {
		super(message);
	}

	public ChartException(L10n message, Throwable cause) {
		super(message, cause);
	}
	
	public ChartException(LocalizedException cause) {
		super(cause);
	}
}
