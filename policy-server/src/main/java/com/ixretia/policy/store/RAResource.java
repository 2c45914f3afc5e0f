/*
 * Wraps a repository artifact as a resource for reading, or caller metadata plus an
 * XMLSerializable for saving. Both read constructors go through createRAResource, which loads the
 * artifact's data for its own revision, parses it as XML when it can, and builds RAMetadata. The
 * save constructor sets only metadata and xmldata. As a result getData throws on save instances
 * and on read instances without XML data, and getXmldata throws on read instances.
 * serializeMetadata writes the name, description, assertionQName and disabled flag from the
 * metadata back onto an artifact.
 */
package com.ixretia.policy.store;

import com.hp.ixretia.platform.bc.runtime.ResourceIdentifierConverter;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.exceptions.InvalidPropertyException;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.util.ServerUtils;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XMLSerializable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Resource backed by a repository artifact, holding its metadata and XML data.
 */

public class RAResource {

    private static final Log cat = LogFactory.getLog(RAResource.class);

    private Metadata metadata;
    private Element data;
    private XMLSerializable xmldata;
    private String location;

    /**
     * Key used to find the assertionQName property in the metadata when writing it back to the
     * artifact.
     */
    private static final QName ASSERTIONQNAME_QNAME = new QName("http://ixretia.com/2005/05/soa/model/property", "assertionQName", "");

    /**
     * Creates a new instance of a resource
     *
     *
     * @param uri       the uri of the resource
     * @param artifact the artifact containing data of the resource
     * @throws StoreException the store access failed
     * @pre uri!=null &amp;&amp; artifact!=null
     */
    public RAResource(String uri, ArtifactBase artifact) throws StoreException {
        createRAResource(uri, artifact);
    }

    public RAResource(ArtifactBase artifact) throws StoreException {
        // The context-relative URL comes from the uuid with no endpoint security, and is then made
        // absolute using the shared-secure setting.
        String uri = ((ResourceIdentifierConverter)BeanFactoryHelper.getBean(ResourceIdentifierConverter.class)).uuid2ContextRelativeUrl(artifact.get_uuid(), ResourceIdentifierConverter.EndpointSecurity.NONE);
        uri = ServerUtils.createUriFromJ2eePath(uri, Configuration.isSharedSecureURI());
        createRAResource(uri, artifact);
    }

    private void createRAResource(String uri, ArtifactBase artifact) throws StoreException {
        // Only the uri is checked here; a null artifact fails at the first call on it.
        if (uri == null) {
            throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
        }
        // Location is optional: an InvalidPropertyException leaves it null.
        try {
            this.location = artifact.getStringProperty("location");
        } catch (InvalidPropertyException e) { //nothing 
        }
        // Parse the data stream
        ArtifactData artifactData = this.getResourceStore().getArtifactDataRS(artifact.get_uuid(), artifact.get_revision());
        // When there is no data stream or the content is not XML, data stays null and only a debug
        // line is logged.
        if (artifactData != null) {
            try {
                Element artifactDataXml = DOMHelper.parse(new InputSource(artifactData.getInputStream()), null);
                this.data = artifactDataXml;
            } catch (XMLException e) {
                cat.debug("Artifact " + artifact.getName() + " has nonXML data content.");
            }
        }
        // The repository URI plus "repository/" is the fallback base that RAMetadata uses only
        // when no REST repository URI is configured.
        this.metadata = new RAMetadata(uri, artifact, Configuration.getRepositoryURI() + "repository/");
    }

    /**
     * Gets resource metadata
     *
     * @return the metadata
     */
    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Gets XML data for the resource
     *
     * @return the XML data
     * @throws IllegalStateException no XML data available
     * @post return != null
     */
    public Element getData() throws
            IllegalStateException {

        // Null for save-constructor instances and for read instances whose artifact had no data or
        // non-XML data.
        if (data == null) {
            throw new IllegalStateException(new L10n("resource.missing-member").arg("data").getString());
        }

        return this.data;
    }

    public XMLSerializable getXmldata() {
        // Only the save constructor sets xmldata.
        if (xmldata == null) {
            throw new IllegalStateException(new L10n("resource.missing-member").arg("xmldata").getString());
        }

        return this.xmldata;
    }

    /**
     * Creates a RAResource for saving
     *
     * @pre metadata!=null
     * @pre data != null
     */
    public RAResource(Metadata metadata, XMLSerializable data) {
        // A missing metadata argument gives IllegalArgumentException, while missing data gives
        // IllegalStateException.
        if (metadata == null) {
            throw new IllegalArgumentException(new L10n("resource.missing-argument").arg("metadata").getString());
        }

        if (data == null) {
            throw new IllegalStateException(new L10n("resource.missing-member").arg("XML data").getString());
        }

        this.metadata = metadata;
        this.xmldata = data;
    }

    public void store(Document doc) throws XMLException {
        // Needs an instance made by the save constructor, since only that sets xmldata; the data
        // element is passed along as the second argument.
        xmldata.serialize(doc, data);
    }

    public void serializeMetadata(ArtifactBase artifact) {
        // Name and description are always overwritten, even when the metadata value is null.
        artifact.setStringProperty("name", metadata.getName());
        artifact.setStringProperty("description", metadata.getDescription());
        List<Property> assertionQNameProperty = this.metadata.findProperties(ASSERTIONQNAME_QNAME);
        // Only the first assertionQName property is written; further matches are ignored.
        if (assertionQNameProperty != null && assertionQNameProperty.size() > 0) {
            artifact.setStringProperty(RAMetadata.PROPERTY_ASSERTIONQNAME, assertionQNameProperty.get(0).getValue());
        }
        List<Property> disabledList = metadata.findProperties(Constants.Element.DISABLED);
        if (disabledList.size() > 0) {
            // Only the first disabled value is used, parsed with Boolean.valueOf, so "TRUE" gives
            // true and "yes" or "1" gives false.
            artifact.setBooleanProperty("r_disabled", Boolean.valueOf(disabledList.get(0).getValue()));
        }
        
    }

    /**
     * Dumps resource
     *
     * @return the string representation of the object
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer(128);
        
        // Metadata always comes first, followed by the data element name and an XML data marker
        // when those are present.
        result.append(this.metadata);
        if (this.data != null) {
            result.append(", Data: <").append(DOMHelper.getElementName(this.data)).append('>');
        }
        if (xmldata!= null) {
            result.append(", XML data");
        }

        return result.toString();
    }

    private Property getProperty(QName qname) {
        List<Property> properties = metadata.getProperties();
        for (Property property : properties) {
            if (property.getQName().equals(qname)) {
                return property;
            }
        }
        return null;
    }

    public String getLocation() {
        return location;
    }

	private static RAResourceStore getResourceStore() {
        return (RAResourceStore)BeanFactoryHelper.getBean(RAResourceStore.class);
    }

}
