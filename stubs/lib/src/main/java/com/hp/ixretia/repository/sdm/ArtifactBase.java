/*
 * Stand-in for the repository platform's artifact model (com.hp.ixretia.repository.sdm): an artifact of
 * a type, with its identity, revision and property values.
 */
package com.hp.ixretia.repository.sdm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;
import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor;
import com.hp.ixretia.repository.sdm.exceptions.InvalidPropertyException;
import com.hp.ixretia.repository.sdm.properties.PropertyValue;
import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.sdm.propertytypes.BooleanProperty;
import com.hp.ixretia.repository.sdm.propertytypes.StringProperty;

/**
 * A repository artifact (one revision of it). A single-valued property holds a {@link PropertyValue},
 * a multiple one a list of {@link SinglePropertyValue}s; an unset property is not initialized.
 */
public class ArtifactBase implements Cloneable {

    private final ArtifactDescriptor descriptor;

    private Uuid uuid;

    private Integer revision;

    private Date revisionTimestamp;

    private String owner;

    private boolean deleted;

    private Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public ArtifactBase(ArtifactDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public ArtifactDescriptor getArtifactDescriptor() {
        return descriptor;
    }

    public String get_artifactSdmName() {
        return descriptor.getArtifactSdmName();
    }

    public Uuid get_uuid() {
        return uuid;
    }

    public Integer get_revision() {
        return revision;
    }

    public Date get_revisionTimestamp() {
        return revisionTimestamp;
    }

    public String get_owner() {
        return owner;
    }

    public boolean is_deleted() {
        return deleted;
    }

    /**
     * Sets what the repository keeps about an artifact.
     *
     * @param uuid the identifier
     * @param revision the revision number, from 1
     * @param revisionTimestamp the time of the revision
     * @param owner the user who created the artifact
     * @param deleted whether this revision marks the artifact deleted
     */
    public void setSystemProperties(Uuid uuid, Integer revision, Date revisionTimestamp, String owner, boolean deleted) {
        this.uuid = uuid;
        this.revision = revision;
        this.revisionTimestamp = revisionTimestamp;
        this.owner = owner;
        this.deleted = deleted;
    }

    public String getName() {
        return isPropertyInitialized("name") ? getStringProperty("name") : null;
    }

    public boolean isPropertyInitialized(String name) {
        return properties.containsKey(name);
    }

    /**
     * @param name the property name
     * @return the text of a single value, null when unset
     * @throws InvalidPropertyException when the type defines no such property
     */
    public String getStringProperty(String name) {
        PropertyValue value = getProperty(name);
        return value == null ? null : value.toString();
    }

    public PropertyValue getProperty(String name) {
        check(name);
        Object value = properties.get(name);
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : (PropertyValue) list.get(0);
        }
        return (PropertyValue) value;
    }

    @SuppressWarnings("unchecked")
    public List<? extends SinglePropertyValue> getMultiProperty(String name) {
        check(name);
        Object value = properties.get(name);
        if (value == null) {
            return Collections.emptyList();
        }
        return value instanceof List ? (List<SinglePropertyValue>) value
            : Collections.singletonList((SinglePropertyValue) value);
    }

    public void setStringProperty(String name, String value) {
        setProperty(name, value == null ? null : new StringProperty(value));
    }

    public void setBooleanProperty(String name, Boolean value) {
        setProperty(name, value == null ? null : new BooleanProperty(value));
    }

    /**
     * Sets a single value, or removes the property for null.
     */
    public void setProperty(String name, PropertyValue value) {
        check(name);
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * Sets the values of a multiple property.
     */
    public void setMultiProperty(String name, List<? extends SinglePropertyValue> values) {
        check(name);
        properties.put(name, new ArrayList<SinglePropertyValue>(values));
    }

    private void check(String name) {
        PropertyDescriptor property = descriptor.getPropertyDescriptor(name);
        if (property == null) {
            throw new InvalidPropertyException(name);
        }
    }

    public ArtifactBase clone() {
        try {
            ArtifactBase copy = (ArtifactBase) super.clone();
            copy.properties = new LinkedHashMap<String, Object>(properties);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
