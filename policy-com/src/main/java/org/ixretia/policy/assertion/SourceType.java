package org.ixretia.policy.assertion;

/**
 * Type of the sources a validation definition applies to. Types are values: equal types have equal hash codes.
 */
public abstract class SourceType {

    /**
     * Returns the type as an XPointer expression (or a similar expression for non-XML types).
     *
     * @return the expression, never null
     */
    public abstract String toXPointer();

    /**
     * Messages and logs therefore show the XPointer form.
     */
    public String toString() {
        return toXPointer();
    }
}
