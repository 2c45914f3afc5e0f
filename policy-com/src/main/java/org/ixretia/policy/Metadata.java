package org.ixretia.policy;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Metadata of a stored document: a technical policy, an assertion definition or a repository resource.
 */
public class Metadata {

    /**
     * Artifact types.
     */
    public static final class ArtifactType {

        /** Type of a document that is no repository artifact. */
        public static final QName UNKNOWN = new QName("http://ixretia.com/2005/05/soa/model/artifact", "unknown", "a");
    }

    /** Property naming the domain of a document; a repository does not keep it. */
    public static final QName PM_DOMAIN_ID = new QName(PolicyConstants.POLICY_NS, "domainId", "pm");

    protected String uri;

    protected String uuid;

    protected String name;

    protected String description;

    protected URI baseURI;

    protected String requestURI;

    /**
     * The revision stays -1 until a subclass or loader sets it.
     */
    protected int revision = -1;

    protected Date revisionTime;

    protected String path;

    /**
     * Documents whose type is never set report the unknown artifact type rather than null.
     */
    protected QName artifactType = ArtifactType.UNKNOWN;

    protected List<Property> properties = new ArrayList<Property>();

    /** Number of the latest revision of a repository document, -1 when unknown. */
    protected int latestRevision = -1;

    /** User who owns a repository document. */
    protected String owner;

    /** Actions that the current user may take on a repository document (lower case). */
    protected List<String> effectivePerms;

    /** Documentation attached to a repository document. */
    protected List<Document> documentation;

    /**
     * Leaves uri, baseURI and name null for subclasses that fill the fields themselves.
     */
    protected Metadata() {
    }

    /**
     * Constructor
     *
     * @param uri the document URI
     * @param name the document name
     * @param description the description or null
     * @param revisionTime the time of the last change or null
     */
    public Metadata(String uri, String name, String description, Date revisionTime) {
        this.uri = uri;
        // The request URI starts out equal to the URI.
        this.requestURI = uri;
        // URI.create throws IllegalArgumentException for a malformed URI and NullPointerException
        // for a null one, so uri must be a valid, non-null URI.
        this.baseURI = URI.create(uri);
        this.name = name;
        this.description = description;
        this.revisionTime = revisionTime;
    }

    public String getURI() {
        return uri;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public URI getBaseURI() {
        return baseURI;
    }

    public int getRevision() {
        return revision;
    }

    public Date getRevisionTime() {
        return revisionTime;
    }

    public String getPath() {
        return path;
    }

    public QName getArtifactType() {
        return artifactType;
    }

    /**
     * The live list is returned, so callers that change it change this metadata.
     */
    public List<Property> getProperties() {
        return properties;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    /**
     * Returns the properties of a name.
     *
     * @param qname the property name
     * @return the properties, empty when there is none
     */
    public List<Property> findProperties(QName qname) {
        List<Property> found = new ArrayList<Property>();
        for (Property property : properties) {
            // QName equality compares only namespace and local part, so properties match whatever
            // prefix they use. Every match is returned, in insertion order.
            if (property.getQName().equals(qname)) {
                found.add(property);
            }
        }
        return found;
    }
}
