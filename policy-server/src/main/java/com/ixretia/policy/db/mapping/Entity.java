package com.ixretia.policy.db.mapping;

/**
 * This is a way of making mapping of some class more generic and decoupled
 * from particular table and column names.
 * This technique doesn't work for compound keys, if you want to use it
 * for compound keys, make it generic.
 */
public interface Entity {
    /**
     * Key type codes passed to getIdentifierKey; each value must stay distinct.
     */
    public static final int KEY_SINGLE = 0;
    public static final int KEY_VALIDATION_EXECUTION = 1;
    public static final int KEY_VALIDATION_RESULT = 2;
    public static final int KEY_RESOURCES = 3;
    public static final int KEY_ASSERTION_DEF_ID = 4;
    public static final int KEY_ERROR_DOCUMENT = 5;
    public static final int KEY_TP_ID = 6;
    public static final int KEY_POLICY_REPORT_ID = 7;
    public static final int KEY_TP_IDS = 8;
    public static final int PRIMARY_KEY_VALIDATION_EXECUTION = 9;
    public static final int PRIMARY_KEY_VALIDATION_RESULT = 10;

    public String getPrimaryKeyAsString();
    public Class getEntityClass();
    /**
     * keyType is a boxed Integer, so callers may pass null; the int constants above autobox into
     * it.
     */
    public Object getIdentifierKey(Integer keyType);
}
