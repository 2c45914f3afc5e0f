/*
 * Checked exception carrying an optional message and no other state of its own.
 */
package com.ixretia.policy.db.platform;

public class ParseException extends Exception
{
    private static final long serialVersionUID = -8815666383927300008L;

    public ParseException() {
    }

    public ParseException(String s) {
        super(s);
    }
}
