package com.ixretia.policy.validation;

import java.util.Arrays;
import java.util.List;

import org.hp.ixretia.localization.L10n;

/**
 * Validation result.
 */
public class Result {

    /**
     * Result represents fatal error.
     */
    public static final int RESULT_CODE_FATAL_ERROR = 2;

    /**
     * Result represents not compliant source.
     */
    public static final int RESULT_CODE_NOT_COMPLIANT = 3;

    /**
     * Result represents compliant source.
     */
    public static final int RESULT_CODE_COMPLIANT = 4;

    /**
     * Result says that validation is not applicable on given source.
     */

    public static final int RESULT_CODE_NOT_APPLICABLE = 5;

    /**
     * Result instance representing fatal error.
     */
    public static final Result RESULT_FATAL_ERROR =
        new Result(RESULT_CODE_FATAL_ERROR, "fatalError", PmValidationL10n.getMessage("validationResult.fatalError"));

    /**
     * Result instance representing not compliant source.
     */
    public static final Result RESULT_NOT_COMPLIANT =
        new Result(RESULT_CODE_NOT_COMPLIANT, "notCompliant", PmValidationL10n.getMessage("validationResult.notCompliant"));

    /**
     * Result instance representing compliant source.
     */
    public static final Result RESULT_COMPLIANT =
        new Result(RESULT_CODE_COMPLIANT, "compliant", PmValidationL10n.getMessage("validationResult.compliant"));

    /**
     * Result instance representing not applicable validation.
     */
    public static final Result RESULT_NOT_APPLICABLE =
        new Result(RESULT_CODE_NOT_APPLICABLE, "notApplicable", PmValidationL10n.getMessage("validationResult.notApplicable"));

    /**
     * Result code to be interpreted.
     */
    private final int resultCode;

    /**
     * Error hint in case of RESULT_FATAL_ERROR code.
     */
    private String errorHint;

    /**
     * Localized result text.
     */
    private L10n resultLocalizedText;

    /**
     * Plain English result text.
     */
    private String resultText;

    /**
     * Creates an instance of the result for given result code.
     *
     * @param resultCode Result code.
     */
    public Result(int resultCode) {
        // Only the code is set. Instances from this constructor have null plain and localized
        // text, and getErrorHint returns null until setErrorHint is called.
        this.resultCode = resultCode;
    }

    /**
     * Private constructor setting all members.
     * Results are predefined and thus private.
     *
     * @param resultCode Result code.
     * @param resultText Plain English text.
     * @param localizedText Localized text.
     */
    private Result(int resultCode, String resultText, L10n localizedText) {
        // Only the four shared constants are built here. They are the only instances that carry
        // plain and localized texts.
        this.resultCode = resultCode;
        this.resultText = resultText;
        this.resultLocalizedText = localizedText;
    }

    /**
     * Creates an instance of the result for error.
     *
     * @param errorHint Error hint - optional.
     */
    public Result(String errorHint) {
        // A result with a hint always has the fatal error code and no texts.
        this.resultCode = RESULT_CODE_FATAL_ERROR;
        this.errorHint = errorHint;
    }

    /**
     * Creates an instance of the result for given code and additional info.
     *
     * @param resultCode Code of the result.
     * @param errorHint  Hint to be presented as the code interpretation.
     */
    public Result(int resultCode, String errorHint) {
        this.resultCode = resultCode;
        this.errorHint = errorHint;
    }

    /**
     * Returns instance of Result corresponding to given code.
     *
     * @param resultCode Result code of the result.
     * @return Instance of corresponding Result class.
     */
    public static Result fromCode(int resultCode) {
        // Always returns one of the shared constants and never a new instance, so any hint set on
        // a result is not carried over.
        switch (resultCode) {
            case RESULT_CODE_COMPLIANT:
                return RESULT_COMPLIANT;
            case RESULT_CODE_FATAL_ERROR:
                return RESULT_FATAL_ERROR;
            case RESULT_CODE_NOT_COMPLIANT:
                return RESULT_NOT_COMPLIANT;
            case RESULT_CODE_NOT_APPLICABLE:
                return RESULT_NOT_APPLICABLE;
            // Codes outside 2 to 5 fall back to RESULT_NOT_APPLICABLE, so fromCode never returns
            // null. For example, fromCode(7) and fromCode(5) give the same object.
            default:
                // unknown code
                return RESULT_NOT_APPLICABLE;
        }

    }

    /**
     * @return The result code.
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return Error hint if it exists. Null otherwise.
     */
    public String getErrorHint() {
        return errorHint;
    }

    /**
     * Reflect automatically the language tag and return
     * the Internationalized result text.
     * 
     * @return multi-language result text
     */
    public String getResultLocalizedText() {
        if(resultLocalizedText != null) {
            return resultLocalizedText.getString(); 
        } else {
            return null;
        }
    }

    /**
     * Return the default result text in English.
     * 
     * @return result text
     */
    public String getResultText() {
        return resultText;
    }

    /**
     * Set of all possible validation results.
     */
    public static List<Result> values() {
        // A new fixed-size list is built on each call, so add and remove throw
        // UnsupportedOperationException. The order is fatal, compliant, not compliant, not
        // applicable, which is not code order.
        return Arrays.asList(new Result[]{RESULT_FATAL_ERROR, RESULT_COMPLIANT, RESULT_NOT_COMPLIANT,
                                          RESULT_NOT_APPLICABLE});
    }

    // @see Object#toString()
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(200);

        // These labels differ from resultText: the not compliant code prints "Error". Unknown
        // codes print "Unknown" here, while fromCode maps them to not applicable.
        switch (resultCode) {
            case (RESULT_CODE_FATAL_ERROR):
                buf.append("FatalError");
                break;
            case (RESULT_CODE_NOT_COMPLIANT):
                buf.append("Error");
                break;
            case (RESULT_CODE_COMPLIANT):
                buf.append("OK");
                break;
            case (RESULT_CODE_NOT_APPLICABLE):
                buf.append("N/A");
                break;
            default:
                buf.append("Unknown");
                break;
        }

        // For example, new Result("timeout") prints "FatalError: timeout", and RESULT_COMPLIANT
        // prints "OK".
        if (errorHint != null) {
            buf.append(": ").append(errorHint);
        }

        return buf.toString();
    }

    /**
     * @param errorHint Error hint to be set.
     */
    public void setErrorHint(final String errorHint) {
        this.errorHint = errorHint;
    }
}
