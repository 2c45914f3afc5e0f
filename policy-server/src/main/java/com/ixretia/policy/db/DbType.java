package com.ixretia.policy.db;

/** Types of the databases the policy manager tables can be stored in.
 * The value of a type is what the <code>databaseType</code> property of the
 * database beans is configured with.
 *
 */
public enum DbType {
    /**
     * The value is compared with equals against the configured databaseType, so spelling and case
     * must match exactly.
     */
    MSSQL("mssql");

    private final String value;

    DbType(String value) {
        this.value = value;
    }

    /** Gets the value that names this type of database in the configuration.
     * @return the value of the type
     */
    public String getValue() {
        return value;
    }
}
