/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.criteria.filtering).
 */
package com.hp.ixretia.repository.criteria.filtering;

import java.util.regex.Pattern;

import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.exceptions.InvalidPropertyException;
import com.hp.ixretia.repository.sdm.properties.PropertyValue;
import com.hp.ixretia.repository.sdm.propertytypes.Category;

/**
 * A condition on a property: <code>_deleted</code> against a boolean, <code>name.val</code> on the value
 * of a category property, else the text of the property, equal or matching a LIKE pattern case-insensitively.
 */
public class PropertyFilter extends ArtifactFilter {

    /**
     * Comparisons.
     */
    public enum Operator {
        EQ, ILIKE
    }

    private static final String VAL = ".val";

    private final String propertyName;

    private final Object value;

    private final Operator operator;

    public PropertyFilter(String propertyName, boolean value) {
        this(propertyName, Boolean.valueOf(value), Operator.EQ);
    }

    public PropertyFilter(String propertyName, String value) {
        this(propertyName, value, Operator.EQ);
    }

    public PropertyFilter(String propertyName, String value, Operator operator) {
        this(propertyName, (Object) value, operator);
    }

    private PropertyFilter(String propertyName, Object value, Operator operator) {
        this.propertyName = propertyName;
        this.value = value;
        this.operator = operator;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean accept(ArtifactBase artifact) {
        if ("_deleted".equals(propertyName)) {
            return value.equals(artifact.is_deleted());
        }
        String text;
        try {
            if (propertyName.endsWith(VAL)) {
                PropertyValue category = artifact.getProperty(propertyName.substring(0, propertyName.length() - VAL.length()));
                text = category instanceof Category ? ((Category) category).getVal() : null;
            } else {
                text = artifact.getStringProperty(propertyName);
            }
        } catch (InvalidPropertyException e) {
            return false;
        }
        if (text == null) {
            return false;
        }
        return operator == Operator.EQ ? text.equals(value) : like((String) value).matcher(text).matches();
    }

    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
