/*
 * Stand-in for the platform's persistence library (com.hp.ixretia.persistence.dao).
 */
package com.hp.ixretia.persistence.dao;

/**
 * Turns a user's search text into a LIKE pattern.
 */
public final class WildcardUtils {

    private WildcardUtils() {
    }

    /**
     * @param value the search text
     * @param wildcards whether <code>*</code> and <code>?</code> are wildcards (any text, one character);
     *        else the text is matched as it is
     * @return the LIKE pattern (<code>%</code>, <code>_</code>; <code>\</code> escapes)
     */
    public static String getFilterValue(String value, boolean wildcards) {
        StringBuilder pattern = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '%' || c == '_' || c == '\\') {
                pattern.append('\\').append(c);
            } else if (wildcards && c == '*') {
                pattern.append('%');
            } else if (wildcards && c == '?') {
                pattern.append('_');
            } else {
                pattern.append(c);
            }
        }
        return pattern.toString();
    }
}
