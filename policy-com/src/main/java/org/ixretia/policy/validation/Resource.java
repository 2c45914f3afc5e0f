package org.ixretia.policy.validation;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.ixretia.policy.assertion.SourceType;
import org.ixretia.xml.Position;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Interface representing resource
 */
public interface Resource {

    /** HTTP response status code */
    public static final String METADATA_HTTP_STATUS_CODE = "HTTPStatusCode";

    /** HTTP response start line */
    public static final String METADATA_HTTP_START_LINE = "HTTPStartLine";

    /** HTTP response headers */
    public static final String METADATA_HTTP_HEADERS = "HTTPHeaders";

    /** URI of the parent resource from which this resource was obtained */
    public static final String METADATA_REFERER_URI = "RefererURI";

    /** Subdocument marker */
    public static final String METADATA_SUBDOCUMENT = "Subdocument";

    /** Base document for substructure element XPath */
    public static final String METADATA_BASE_DOCUMENT = "BaseDocument";

    /** Location (XPointer) for subdocument */
    public static final String METADATA_LOCATION_XPOINTER = "LocationXPointer";

    /** Link to "modified" content-type parameter (used with metadata below) */
    public static final String METADATA_CONTENT_TYPE_PARAMETERS_MODIFIER = ":parameters";

    /**
     * The resource was published by S2.
     */
    public static final String METADATA_S2_RESOURCE = "S2Resource";

    /** S2 resource path */
    public static final String METADATA_RESOURCE_PATH = "ResourcePath";

    /**
     * S2 resource name <p/> Human readable name. Can contain extended characters so it should not be used
     * in URL path.
     */
    public static final String METADATA_RESOURCE_NAME = "ResourceName";

    /**
     * S2 artifact type
     */
    public static final String METADATA_ARTIFACT_TYPE = "ArtifactType";

    /**
     * S2 resource UUID
     */
    public static final String METADATA_RESOURCE_UUID = "ResourceUUID";

    /**
     * URI identifying instance content (e.g. WSDL)
     */
    public static final String METADATA_CONTENT_URI = "ContentURI";

    /** URIs of associated description artifacts (e.g. WSDL descriptions associated with XSD schemas) */
    public static final String METADATA_DESCRIPTION_URI = "DescriptionURI";

    /** The type of the SOAP message occurring in this conversation. */
    public static final String METADATA_SOAP_MESSAGE_TYPE = "SOAPMessageType";

    /**
     * Metadata property for the conversation message index.
     */
    public static final String METADATA_CONVERSATION_MESSAGES = "ConversationMessages";

    /**
     * The derived resource URIs. Any assertion terminated by this resource should also be
     * applied on all URIs of source resources enlisted in this metadata property.
     */
    public static final String METADATA_DERIVED_RESOURCE_URIS = "DerivedResourceUris";

    /**
     * Get URI
     * 
     * @return URI
     */
    String getURI();

    /**
     * Get revision
     * 
     * @return revision
     */
    int getRevision();

    /**
     * Set revision
     * 
     * @param revision
     *            resource revision
     */
    void setRevision(int revision);

    /**
     * Get last modified time
     * 
     * @return last modified time
     */
    Date getLastModifiedTime();

    /**
     * Set last modified time
     * 
     * @param lastModifiedTime
     *            last modified time
     */
    void setLastModifiedTime(Date lastModifiedTime);

    /**
     * Get list of resource types
     * 
     * @return list of resource types
     */
    public Set<SourceType> getTypes();

    /**
     * Add resource type
     * 
     * @param type
     *            resource type to add
     */
    void addType(SourceType type);

    /**
     * Checks if the resource can provide more specific dialect of serialization. If resource can be converted into more
     * than two formats, it can recognize the type specified in <code>type</code> parameter.
     * 
     * @param type
     *            the type to check
     * @return true if resource provides appropriate dialect
     */
    boolean supportsType(SourceType type);

    /**
     * Get resource metadata
     * 
     * @return metadata
     */
    Map<String, Object> getMetadata();

    /**
     * Get resource content
     * 
     * @return source content
     */
    InputStream getContent();

    /**
     * Get resource content as XML source.
     * 
     * @return source content
     * @throws XMLException
     *             XML exception
     */
    Element getContentAsXML() throws XMLException;

    /**
     * Get position of node in resource text representation
     * 
     * @param node
     *            node
     * @return position in XML source
     */
    Position getPosition(Node node);
}
