/*
 * Stand-in for the repository platform's artifact model (com.hp.ixretia.repository.sdm.desc).
 */
package com.hp.ixretia.repository.sdm.desc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Description of an artifact type: its name, the type it extends and its properties (its own and
 * those of the types it extends).
 */
public class ArtifactDescriptor {

    private final String sdmName;

    private final ArtifactDescriptor extended;

    private final List<PropertyDescriptor> ownProperties;

    private final Set<ArtifactDescriptor> children = new LinkedHashSet<ArtifactDescriptor>();

    /**
     * @param sdmName the type name
     * @param extended the type it extends, null at the top
     * @param ownProperties the properties it adds
     */
    public ArtifactDescriptor(String sdmName, ArtifactDescriptor extended, List<PropertyDescriptor> ownProperties) {
        this.sdmName = sdmName;
        this.extended = extended;
        this.ownProperties = ownProperties;
        if (extended != null) {
            extended.children.add(this);
        }
    }

    public String getArtifactSdmName() {
        return sdmName;
    }

    public String getSdmName() {
        return sdmName;
    }

    public ArtifactDescriptor getExtendedArtifactDescriptor() {
        return extended;
    }

    /**
     * @return the types that extend this one, directly or not
     */
    public Set<ArtifactDescriptor> getChildrenArtifacts() {
        Set<ArtifactDescriptor> all = new LinkedHashSet<ArtifactDescriptor>();
        for (ArtifactDescriptor child : children) {
            all.add(child);
            all.addAll(child.getChildrenArtifacts());
        }
        return Collections.unmodifiableSet(all);
    }

    public List<PropertyDescriptor> enumerateProperties() {
        List<PropertyDescriptor> all = extended == null
            ? new ArrayList<PropertyDescriptor>() : extended.enumerateProperties();
        all.addAll(ownProperties);
        return all;
    }

    public PropertyDescriptor getPropertyDescriptor(String propertyName) {
        for (PropertyDescriptor property : enumerateProperties()) {
            if (property.getPropertyName().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    public boolean isPropertyDefined(String propertyName) {
        return getPropertyDescriptor(propertyName) != null;
    }
}
