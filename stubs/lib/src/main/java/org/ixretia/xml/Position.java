/*
 * Stand-in for the maker's XML library (org.ixretia.xml): a line/column place in an XML text.
 */
package org.ixretia.xml;

/**
 * Place of a node in the text it was parsed from. Lines and columns start at 1.
 */
public class Position {

    private final int line;

    private final int column;

    /**
     * Creates a position.
     *
     * @param line the line number, 1-based (-1 when unknown)
     * @param column the column number, 1-based (-1 when unknown)
     */
    public Position(int line, int column) {
        this.line = line;
        this.column = column;
    }

    /**
     * Returns the line number.
     *
     * @return the line, 1-based; -1 when unknown
     */
    public int getLine() {
        return line;
    }

    /**
     * Returns the column number.
     *
     * @return the column, 1-based; -1 when unknown
     */
    public int getColumn() {
        return column;
    }

    /**
     * Returns the position as {@code line:column}.
     *
     * @return the text
     */
    public String toString() {
        return line + ":" + column;
    }
}
