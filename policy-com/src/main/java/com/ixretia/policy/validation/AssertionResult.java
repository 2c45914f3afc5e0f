/*
 * Lists the possible outcomes of an assertion check, each with a numeric code, a fixed text key
 * and a localized label. A static table, built once all constants exist, maps codes back to
 * constants for fromCode().
 */
package com.ixretia.policy.validation;

import java.util.HashMap;
import java.util.Map;

import org.hp.ixretia.localization.L10n;

public enum AssertionResult {
	RESULT_NOT_APPLICABLE (1, "notApplicable", PmValidationL10n.getMessage("assertionResult.notApplicable")),
	RESULT_COMPLIANT      (2, "compliant",     PmValidationL10n.getMessage("assertionResult.compliant")),
	RESULT_WARNING        (4, "warning",       PmValidationL10n.getMessage("assertionResult.warning")),
	RESULT_NOT_COMPLIANT  (5, "notCompliant",  PmValidationL10n.getMessage("assertionResult.notCompliant")),
	RESULT_FATAL_ERROR    (6, "fatalError",    PmValidationL10n.getMessage("assertionResult.fatalError"));
	
    private final int resultCode;
	private final String resultText;
	private final L10n resultLocalizedText;
    
	// lookup table from result code to result, used by fromCode()
	private static final Map<Integer, AssertionResult> resultMap;
	
    static {
        // Filled in the static block because enum constants are constructed before it runs; each
        // code is distinct, so no entry is overwritten.
        resultMap = new HashMap<Integer, AssertionResult>();
        for (AssertionResult assertionResult : values()) {
            resultMap.put(assertionResult.getResultCode(), assertionResult);
        }
        
    }
    
	AssertionResult(int resultCode, String resultText, L10n resultLocalizedText) {
		this.resultCode = resultCode;
		this.resultText = resultText;
		this.resultLocalizedText = resultLocalizedText;
	}

    
    public static AssertionResult fromCode(int resultCode) {
        AssertionResult assertionResult = resultMap.get(resultCode);
        // A code with no constant, such as 3 or 0, throws instead of returning null.
        if (assertionResult == null) {
            throw new IllegalArgumentException();
        }
        
        return assertionResult;
    }
   

    public int getResultCode() {
		return resultCode;
	}

    
	public String getResultLocalizedText() {
		// The message is fetched from the stored L10n on each call rather than being held as a
		// string in the enum.
		return resultLocalizedText.getString();
	}


	public String getResultText() {
		return resultText;
	}
	
		
}
