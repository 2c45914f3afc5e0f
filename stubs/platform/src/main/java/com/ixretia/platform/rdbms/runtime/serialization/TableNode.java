/*
 * Stand-in for the platform's relational runtime (com.ixretia.platform.rdbms.runtime.serialization).
 */
package com.ixretia.platform.rdbms.runtime.serialization;

/**
 * A table of the relational model: its foreign key to its parent (or to the resource table), its primary key,
 * its parent table, and the column and value that select its rows of one property, if it holds several.
 */
public class TableNode {

    private final String tableName;

    private final String fkColumnName;

    private final String pkColumnName;

    private final TableNode parentNode;

    private final String discriminatorColumnName;

    private final String discriminatorColumnValue;

    public TableNode(String tableName, String fkColumnName, String pkColumnName, TableNode parentNode) {
        this(tableName, fkColumnName, pkColumnName, parentNode, null, null);
    }

    public TableNode(String tableName, String fkColumnName, String pkColumnName, TableNode parentNode,
                     String discriminatorColumnName, String discriminatorColumnValue) {
        this.tableName = tableName;
        this.fkColumnName = fkColumnName;
        this.pkColumnName = pkColumnName;
        this.parentNode = parentNode;
        this.discriminatorColumnName = discriminatorColumnName;
        this.discriminatorColumnValue = discriminatorColumnValue;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFkColumnName() {
        return fkColumnName;
    }

    public String getPkColumnName() {
        return pkColumnName;
    }

    public TableNode getParentNode() {
        return parentNode;
    }

    public String getDiscriminatorColumnName() {
        return discriminatorColumnName;
    }

    public String getDiscriminatorColumnValue() {
        return discriminatorColumnValue;
    }
}
