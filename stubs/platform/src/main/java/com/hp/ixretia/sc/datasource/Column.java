/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc.datasource).
 */
package com.hp.ixretia.sc.datasource;

/**
 * A column of a search result: its id and the expression it shows (<code>a._uuid</code>, <code>a.name</code>...).
 */
public class Column {

    private final String id;

    private final String expression;

    public Column(String id, String expression) {
        this.id = id;
        this.expression = expression;
    }

    public String getId() {
        return id;
    }

    public String getExpression() {
        return expression;
    }
}
