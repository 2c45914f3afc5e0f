/*
 * Stand-in for the repository platform's artifact model (com.hp.ixretia.repository.sdm.desc).
 */
package com.hp.ixretia.repository.sdm.desc;

/**
 * Description of a property of an artifact type.
 */
public class PropertyDescriptor {

    /**
     * How many values a property holds.
     */
    public enum Cardinality {
        SINGLE, MULTIPLE;

        public boolean isMultiple() {
            return this == MULTIPLE;
        }
    }

    private final String propertyName;

    private final boolean systemProperty;

    private final Cardinality cardinality;

    private final String taxonomyUri;

    /**
     * @param propertyName the name
     * @param systemProperty whether the platform keeps it (e.g. names starting with "_")
     * @param cardinality single or multiple
     * @param taxonomyUri the taxonomy of a category property, else null
     */
    public PropertyDescriptor(String propertyName, boolean systemProperty, Cardinality cardinality, String taxonomyUri) {
        this.propertyName = propertyName;
        this.systemProperty = systemProperty;
        this.cardinality = cardinality;
        this.taxonomyUri = taxonomyUri;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean isSystemProperty() {
        return systemProperty;
    }

    public Cardinality getPropertyCardinality() {
        return cardinality;
    }

    public String getTaxonomyUri() {
        return taxonomyUri;
    }
}
