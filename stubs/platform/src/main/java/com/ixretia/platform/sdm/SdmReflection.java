/*
 * Stand-in for the platform's artifact model reflection (com.ixretia.platform.sdm): built from the types of this server.
 */
package com.ixretia.platform.sdm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor;
import com.ixretia.platform.sdm.xsd.ArtifactDescriptor;
import com.ixretia.platform.sdm.xsd.Element;
import com.ixretia.platform.sdm.xsd.Properties;
import com.ixretia.platform.sdm.xsd.Property;
import com.ixretia.platform.sdm.xsd.PropertyGroup;
import com.ixretia.platform.sdm.xsd.Range;

import stubs.platform.ArtifactTypes;

/**
 * The artifact types and properties, as the model's schema describes them. URIs are
 * <code>urn:sdm:artifact:NAME</code> and <code>urn:sdm:property:NAME</code>.
 */
public final class SdmReflection {

    private static final String ARTIFACT = "urn:sdm:artifact:";

    private static final String PROPERTY = "urn:sdm:property:";

    private static final SdmReflection INSTANCE = new SdmReflection();

    private final Map<String, ArtifactDescriptor> artifacts = new LinkedHashMap<String, ArtifactDescriptor>();

    private final Map<String, com.ixretia.platform.sdm.xsd.PropertyDescriptor> properties =
        new LinkedHashMap<String, com.ixretia.platform.sdm.xsd.PropertyDescriptor>();

    private SdmReflection() {
        for (com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor type : ArtifactTypes.all()) {
            List<Property> typeProperties = new ArrayList<Property>();
            for (PropertyDescriptor property : type.enumerateProperties()) {
                String uri = PROPERTY + property.getPropertyName();
                typeProperties.add(new Property(uri, property.getPropertyCardinality().isMultiple() ? "multiple" : "single"));
                properties.put(uri, new com.ixretia.platform.sdm.xsd.PropertyDescriptor(uri,
                    new Element(ArtifactTypes.PROPERTY_NS, property.getPropertyName()),
                    new Range(property.getTaxonomyUri()), ArtifactTypes.getRelationshipTarget(property.getPropertyName())));
            }
            String uri = ARTIFACT + type.getSdmName();
            artifacts.put(uri, new ArtifactDescriptor(uri, new Element(ArtifactTypes.ARTIFACT_NS, type.getSdmName()),
                new Properties(typeProperties.toArray(new Property[typeProperties.size()]), null)));
        }
    }

    public static SdmReflection getInstance() {
        return INSTANCE;
    }

    public com.ixretia.platform.sdm.xsd.PropertyDescriptor getPropertyByLocalName(String localName) {
        return properties.get(PROPERTY + localName);
    }

    public com.ixretia.platform.sdm.xsd.PropertyDescriptor getProperty(String uri) {
        return properties.get(uri);
    }

    public ArtifactDescriptor getArtifact(String uri) {
        return artifacts.get(uri);
    }

    public ArtifactDescriptor[] getArtifacts() {
        return artifacts.values().toArray(new ArtifactDescriptor[artifacts.size()]);
    }

    /**
     * @return the group, null: the types of this server include no groups
     */
    public PropertyGroup findPropertyGroup(String uri) {
        return null;
    }
}
