package com.ixretia.policy.validation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.ElementImpl;
import org.ixretia.policy.assertion.QNameSourceType;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.Resource;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.DOMParser;
import org.ixretia.xml.MapPositionListener;
import org.ixretia.xml.Position;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.ixretia.xml.XPointerException;
import org.ixretia.xml.XPointerHelper;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Resource implementation for {@link ResourceLocator} usage.
 */
public class ResourceImpl implements Resource {

    private static final Log log = LogFactory.getLog(ResourceImpl.class);

    // URI of the underlying resource.
    private final String uri;

    // Revision of the underlying resource.
    private int revision;

    // Resource's last modification time.
    private Date lastModifiedTime;

    // Resource's types (determined by resource's url and implementation dependent criteria).
    private final Set<SourceType> types;

    // Map of resource's metadata.
    private final Map<String, Object> metadata;

    // Resource's raw data.
    private byte[] rawData;

    // Resource's XML data (null if underlying resource is not XML URI).
    private Element xmlData;

    // Map of positions of elements in the resource's XML data.
    private Map<Node, Position> xmlPositions;

    /**
     * Constructs the instance from the URI, raw data and optional entity resolver of the underlying
     * resource.
     *
     * @param uri       URI of the underlying resource.
     * @param data      Raw data of the underlying resource.
     * @param entityResolver Resolver of underlying resource, may be null.
     */
    public ResourceImpl(String uri, byte[] data, EntityResolver entityResolver) {
        this.uri = uri;
        // The value -1 marks a revision that has not been set; only setRevision replaces it.
        this.revision = -1;
        // This defaults to construction time. Without a later setLastModifiedTime the resource
        // counts as modified when compared with any earlier date.
        this.lastModifiedTime = new Date();

        types = new HashSet<SourceType>();

        metadata = new HashMap<String, Object>();

        rawData = data;

        // The map must exist before parsing, because the position listener fills it while the
        // parser builds the DOM.
        xmlPositions = new HashMap<Node, Position>();

        try {
            // The URI is the system id, so relative entity and DTD references resolve against it;
            // the byte array supplies the content.
            InputSource is = new InputSource(uri);
            is.setByteStream(new ByteArrayInputStream(rawData));

            DOMParser parser = new DOMParser();
            if (entityResolver != null) {
                parser.setEntityResolver(entityResolver);
            }
            parser.setErrorHandler(new DOMHelper.SAXErrorHandler());
            // The listener records a Position for each parsed node into xmlPositions, keyed by
            // node identity in this DOM.
            parser.setProperty("http://ixretia.com/dom/properties/position-listener", new MapPositionListener(xmlPositions));
            parser.parse(is);

            xmlData = parser.getDocument().getDocumentElement();
            // The tree is made read-only, deeply, because copies made by the copy constructor
            // share this same DOM.
            if (xmlData instanceof ElementImpl) ((ElementImpl) xmlData).setReadOnly(true, true);
        } catch (SAXNotRecognizedException e) {
            // Resource is not an XML document or contains errors
            log.debug(new L10n("resource.unable-to-parse").arg(uri), e);
        } catch (SAXNotSupportedException e) {
            // Resource is not an XML document or contains errors
            log.debug(new L10n("resource.unable-to-parse").arg(uri), e);
        } catch (SAXException e) {
            // Resource is not an XML document or contains errors
            log.debug(new L10n("resource.unable-to-parse").arg(uri), e);
        } catch (IOException e) {
            // Resource is not an XML document or contains errors
            log.debug(new L10n("resource.unable-to-parse").arg(uri), e);
        }
        // If parsing failed, xmlData stays null: no root-element type is added and getContentAsXML
        // throws.
        if (xmlData != null) {
            types.add(new QNameSourceType(DOMHelper.getElementName(xmlData)));
        }
    }

    /**
     * Creates a copy of input resource with its own types and metadata.
     *
     * @param orig Original resource to be used for copy construction.
     */
    public ResourceImpl(ResourceImpl orig) {
        this.uri = orig.uri;
        this.revision = orig.revision;
        this.lastModifiedTime = orig.lastModifiedTime;
        // Only types and metadata are independent per copy; raw data, the DOM and positions are
        // the same objects as in the original.
        this.types = new HashSet<SourceType>(orig.types);
        this.metadata = new HashMap<String, Object>(orig.metadata);
        this.rawData = orig.rawData;
        this.xmlData = orig.xmlData;
        this.xmlPositions = orig.xmlPositions;
    }


    // @see org.ixretia.policy.validation.Resource#getURI()
    public String getURI() {
        return uri;
    }

    // @see org.ixretia.policy.validation.Resource#getRevision()
    public int getRevision() {
        return revision;
    }

    /**
     * Sets the revision of the resource.
     *
     * @param revision New resource revision.
     */
    public void setRevision(int revision) {
        this.revision = revision;
    }

    // @see org.ixretia.policy.validation.Resource#getLastModifiedTime()
    public Date getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Sets the last modified time of the resource.
     *
     * @param lastModifiedTime Last modified time of the resource.
     */
    public void setLastModifiedTime(Date lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }


    // @see org.ixretia.policy.validation.Resource#getTypes()
    public Set<SourceType> getTypes() {
        // Callers get a read-only view; addType is the only way to extend the set.
        return Collections.unmodifiableSet(types);
    }

    // @see org.ixretia.policy.validation.Resource#addType(org.ixretia.policy.assertion.SourceType)
    public void addType(SourceType type) {
        types.add(type);
    }

    // @see org.ixretia.policy.validation.Resource#supportsType(org.ixretia.policy.assertion.SourceType)
    public boolean supportsType(SourceType type) {
        return types.contains(type);
    }

    // @see org.ixretia.policy.validation.Resource#getMetadata()
    public Map<String, Object> getMetadata() {
        // This is the live map, and the locator writes into it directly.
        return metadata;
    }


    // @see org.ixretia.policy.validation.Resource#getContent()
    public InputStream getContent() {
        // A new stream is made on every call, so each reader starts at byte 0.
        return new ByteArrayInputStream(rawData);
    }

    // @see Resource#getContentAsXML()
    public Element getContentAsXML() throws XMLException {
        if (xmlData == null) {
            throw new XMLException(new L10n("validation.resource.cannot-parse-as-xml").arg(uri));
        }
        return xmlData;
    }

    // @see org.ixretia.policy.validation.Resource#getPosition(org.w3c.dom.Node)
    public Position getPosition(Node node) {
        // Without a parsed DOM there are no positions to report.
        if (xmlPositions == null || xmlData == null || node == null) return null;

        // looking for original position
        Position pos = xmlPositions.get(node);

        // If the node is contained in the document the search should finish here.
        if (pos != null) return pos;

        // Only nodes from a different document than the documentElement are looked up further
        if (node.getOwnerDocument() == xmlData.getOwnerDocument()) return null;

        // Create xpointer to the looked up node for given node.
        XPointer xptr;
        // Only elements and attributes can be turned into an XPointer here; any other node has no
        // position.
        if (node instanceof Element) {
            xptr = new XPointer((Element) node);
        } else if (node instanceof Attr) {
            xptr = new XPointer((Attr) node);
        } else {
            return null;
        }

        // Gets the node corresponding to the xpointer in the context
        // of this resource's document element and then lookup its position
        // in the known positions map.
        try {
            // The pointer is resolved against this resource's own root. A node from a copy of the
            // document maps back to the node whose position was recorded.
            node = XPointerHelper.getNode(xmlData, xptr.getXPointer());
        } catch (XPointerException e) {
            return null;
        }
        if (node == null) return null;

        return xmlPositions.get(node);
    }

    // @see Object#toString()
    @Override
    public String toString() {
        return "Resource(" + uri + ", rev " + revision + ", " + lastModifiedTime + ")";
    }
}
