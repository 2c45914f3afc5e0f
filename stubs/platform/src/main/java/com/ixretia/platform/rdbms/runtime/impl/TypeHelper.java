/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.runtime.impl).
 */
package com.ixretia.platform.rdbms.runtime.impl;

import com.ixretia.utils.rdbms.RdbmsCoreException;

/**
 * SQL literals.
 */
public final class TypeHelper {

    private TypeHelper() {
    }

    /**
     * @param value the text, null for NULL
     * @param national whether it is a national character literal (the same here)
     * @return the quoted literal
     */
    public static String quote(String value, boolean national) throws RdbmsCoreException {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * @return the literal of a boolean in a char(1) column
     */
    public static String bool2Char(boolean value) {
        return value ? "'1'" : "'0'";
    }
}
