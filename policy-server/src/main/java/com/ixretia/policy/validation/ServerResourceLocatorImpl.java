/*
 * Resolves resources for policy validation on the server. URIs that parse as platform REST URIs
 * are read directly from the repository, in a session opened for the current security context. Any
 * other URI goes to the inherited download unless it uses the file scheme. downloadResource can
 * pin an unpinned URI to the validation time, then downloadResourceImpl sends it to getRaw for
 * content with references resolved, or to getWrapped for a serialized REST resource; both fill
 * metadata through setMetadata with the XPaths compiled in the constructor. Repository failures
 * become localized ResourceException subtypes, and a missing document is described from its head
 * revision where that can be read.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.annotation.Nullable;
import com.hp.ixretia.platform.rest.uri.PlatformRestUriRepresentation;
import com.hp.ixretia.repository.sdm.SdmUiLabelResolver;
import com.hp.ixretia.security.auth.SecurityContext;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.platform.DocumentResource;
import com.ixretia.platform.Meta;
import com.ixretia.platform.Repository;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.RevisionHolder;
import com.ixretia.platform.Session;
import com.ixretia.platform.rest.RestException;
import com.ixretia.platform.rest.service.RestHelper;
import com.ixretia.platform.rest.service.RestRevision;
import com.ixretia.platform.rest.service.ServerRest;
import com.ixretia.platform.utils.XMLUtils;
import com.ixretia.policy.util.PlatformRestUriBuilder;
import com.ixretia.policy.util.ServerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.idoox.xml.schema.SchemaException;
import org.jaxen.JaxenException;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.XPath;
import org.jaxen.dom.DOMXPath;
import org.ixretia.http.OldURLHelper;
import org.ixretia.platform.rest.AccessMode;
import org.ixretia.policy.assertion.MIMESourceType;
import org.ixretia.policy.assertion.QNameSourceType;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.NoContentException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceNotFoundException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

public class ServerResourceLocatorImpl extends ResourceLocatorImpl {

    private static final Log cat = LogFactory.getLog(ServerResourceLocatorImpl.class);

    //  forbidden resource locator scheme
    private static final String FILE_SCHEME_NAME = "file";

    private ServerRest serverRest;
    private PlatformRestUriBuilder platformRestUriBuilder;
    /**
     * baseUri is the server's REST root built from the J2EE path; fullBaseUri appends the
     * repository path (with its trailing slash) and is used as the base and request-URI prefix in
     * getWrapped.
     */
    private String baseUri, fullBaseUri;
    /**
     * Both XPaths are compiled once in the constructor and reused by setMetadata for every
     * resource this locator loads.
     */
    private XPath artifactElementXPath;
    private XPath artifactNameXPath;
    /**
     * When true, downloadResource leaves an unpinned platform URI as given instead of adding the
     * validation timestamp.
     */
    private boolean keepResourceUri = false;
    /**
     * Looked up once per instance; only createNotFoundException uses it, to turn an artifact
     * type's local name into a display label.
     */
    private final SdmUiLabelResolver sdmUiLabelResolver = (SdmUiLabelResolver) BeanFactoryHelper.getBean(SdmUiLabelResolver.class);

    public void setKeepResourceUri(boolean keepResourceUri) {
        this.keepResourceUri = keepResourceUri;
    }

    /**
     * Credentials, validation time and cache may all be null and go to the base class; a
     * JaxenException while compiling the XPaths is rethrown unchecked, so construction fails
     * outright.
     */
    public ServerResourceLocatorImpl(@Nullable CredentialsList credentials, @Nullable Date validationTime, boolean fileAccessAllowed,
                                     @Nullable ResourceLocatorCache cache) {
        super(credentials, validationTime, fileAccessAllowed, cache);
        serverRest = ServerRest.getInstance();
        platformRestUriBuilder = (PlatformRestUriBuilder) BeanFactoryHelper.getBean(PlatformRestUriBuilder.class);
        baseUri = ServerUtils.createUriFromJ2eePath("ixretia/platform/rest/");
        fullBaseUri = baseUri + RestHelper.getRepositoryPathWithSlash();
        try {
            SimpleNamespaceContext snc = new SimpleNamespaceContext();
            snc.addNamespace("a", "http://ixretia.com/2005/05/soa/model/artifact");
            // Relative to the descriptor element, selects its first child in the artifact
            // namespace; artifactNameXPath is then applied to that child.
            artifactElementXPath = new DOMXPath("a:*[1]");
            artifactElementXPath.setNamespaceContext(snc);
            snc = new SimpleNamespaceContext();
            snc.addNamespace("g", "http://ixretia.com/2005/05/soa/model/propertyGroup");
            snc.addNamespace("p", "http://ixretia.com/2005/05/soa/model/property");
            artifactNameXPath = new DOMXPath("g:nameGroup/p:name/text()");
            artifactNameXPath.setNamespaceContext(snc);
        } catch (JaxenException e) {
            throw new RuntimeException(e);
        }
    }

    public ServerResourceLocatorImpl(@Nullable CredentialsList credentials, @Nullable Date validationTime, boolean fileAccessAllowed) {
        // Same as the main constructor but with no cache.
        this(credentials, validationTime, fileAccessAllowed, null);
    }

    @Override
    public ResourceImpl downloadResource(URI u, Date ifModifiedSince, EntityResolver entityResolver) throws ResourceException, CredentialsException, IOException {
        String uriString = u.toString();
        try {
            // SRV mode
            cat.debug("SRV-downloadResource " + uriString);

            // A null result means the URI is not a platform resource, so the inherited download
            // handles it.
            PlatformRestUriBuilder.OldRestURI restUri = platformRestUriBuilder.parseURI(uriString);

            if (restUri == null) {
                cat.debug("-> not platform resource");
                // The file scheme is rejected here without consulting fileAccessAllowed, before
                // the inherited download is reached.
                if (FILE_SCHEME_NAME.equalsIgnoreCase(u.getScheme())) {
                    throw new ResourceException(new L10n("tool.validate.file-scheme").arg(uriString), uriString);
                }
                return super.downloadResource(u, ifModifiedSince, entityResolver);
            } else {
                // The URI parsed as a platform URI but does not point to a valid target, so it is
                // reported as not found, with a name guessed from the URI.
                if (!restUri.isValid()) {
                    cat.debug("-> not found");
                    throw new ResourceNotFoundException(new L10n("validation.resource.resource-not-found"),
                                                        guessResourceNameFromURI(uriString, u));
                }
                RestRevision rev = restUri.getRevision();

                // An unpinned revision is fixed to validationTime so every later read sees one
                // consistent point in time; only REST_OLD style URIs are rewritten, and other
                // styles are reparsed unchanged.
                if (!keepResourceUri && !rev.isSetDatetime()) {
                    cat.debug("   adding timestamp");
                    if (restUri.getRestUriRepresentation().getUriType() ==
                        PlatformRestUriRepresentation.UriType.REST_OLD) {
                        uriString = OldURLHelper.createRestURI(uriString, -1, validationTime, -1);
                    }
                    //  parse again with the timestamped URI
                    restUri = platformRestUriBuilder.parseURI(uriString);
                }

               return downloadResourceImpl(uriString, restUri, entityResolver);
            }
        } catch (UnsupportedEncodingException e) {
            throw new ResourceException(new L10n("validation.resource.s2"), uriString, e);
        } catch (RepositoryException e) {
            // Repository error codes map as follows: document-not-found gets a detailed exception
            // from createNotFoundException, access-denied is reported as not found, and anything
            // else becomes a generic resource error.
            if (RestException.DOCUMENT_NOT_FOUND.equals(e.getCode())) {
                throw createNotFoundException(uriString, entityResolver, e);
            } else if (RestException.ACCESS_DENIED.equals(e.getCode())) {
                throw new ResourceNotFoundException(new L10n("validation.resource.access-denied"), uriString);
            } else {
                throw new ResourceException(new L10n("validation.resource.s2"), uriString, e);
            }
        } catch (JaxenException e) {
            throw new ResourceException(new L10n("validation.resource.s2"), uriString, e);
        } catch (TransformerException e) {
            throw new ResourceException(new L10n("validation.resource.s2"), uriString, e);
        } catch (SchemaException e) {
            throw new ResourceException(new L10n("validation.resource.s2"), uriString, e);
        }
    }

    /**
     * RAW mode reads the stored content through getRaw; every other mode returns the wrapped REST
     * representation through getWrapped. The debug dump is built only when debug logging is on,
     * because it walks the types and metadata.
     */
    private ResourceImpl downloadResourceImpl(String uriString, PlatformRestUriBuilder.OldRestURI restUri, EntityResolver entityResolver) throws ResourceException, RepositoryException, TransformerException, IOException, JaxenException, SchemaException {
        ResourceImpl resource;
        if (cat.isDebugEnabled()) {
            cat.debug("   calling ServerRest with '"+restUri.getPath()+"', mode "+restUri.getMode()+", revision "+restUri.getRevision());
        }
        if (restUri.getMode().equals(AccessMode.RAW)) {
            resource = getRaw(uriString, restUri, entityResolver);
        } else {
            resource = getWrapped(uriString, restUri, entityResolver);
        }
        if (cat.isDebugEnabled()) {
            cat.debug("   "+resource.getURI());
            cat.debug("     Revision: "+resource.getRevision());
            cat.debug("     Modified: "+resource.getLastModifiedTime());
            cat.debug("     Types:");
            for (SourceType type : resource.getTypes()) {
                cat.debug("       "+type);
            }
            cat.debug("     Meta:");
            for (Map.Entry<String,Object> e : resource.getMetadata().entrySet()) {
                cat.debug("       "+e.getKey()+" = "+e.getValue());
            }
            cat.debug("-> resource created");
        }
        return resource;
    }

    /**
     * Returned, not thrown, so the caller throws it. The head revision of the same URI (timestamp
     * cleared) is loaded to get the name and type the document now has, and these go into the
     * message. Any failure falls back to the generic not-found message, including a head that is
     * also missing or that has no ArtifactType, where qname.getLocalPart() throws.
     */
    private ResourceNotFoundException createNotFoundException(final String uriString, final EntityResolver entityResolver, final Throwable cause)
    {
        try{
            final String headUri = OldURLHelper.createRestURI(uriString, 0, OldURLHelper.CLEAR_TIMESTAMP, 6);
            final PlatformRestUriBuilder.OldRestURI headRestUri = platformRestUriBuilder.parseURI(headUri);
            final Resource headResource = downloadResourceImpl(headUri, headRestUri, entityResolver);
            // An empty resource for the requested URI carries the copied metadata as the
            // exception's error resource.
            final Resource dummyResource  = new ResourceImpl(uriString, new byte[0], entityResolver);
            final Map<String, Object> headMetadata = headResource.getMetadata();
            final Map<String, Object> dummyMetadata = dummyResource.getMetadata();

            // Keys missing from the head metadata are copied as null entries.
            final String[] metadataKeysToCopy = { "ResourceName","ArtifactType", "ResourcePath", "ResourceUUID" };
            for (String key : metadataKeysToCopy) {
                dummyMetadata.put(key, headMetadata.get(key));
            }

            final String name = (String) dummyMetadata.get("ResourceName");
            final QName qname = (QName) dummyMetadata.get("ArtifactType");
            final String artifactType = sdmUiLabelResolver.getArtifactLabel(qname.getLocalPart()).getString();

            final ResourceNotFoundException exception = new ResourceNotFoundException(
                    new L10n("validation.resource.resource-not-found-in-revision")
                            .arg(name)
                            .arg(artifactType),
                    uriString,
                    cause
            );
            exception.setErrorResource(dummyResource);
            return exception;
        } catch(Exception e) {
            return new ResourceNotFoundException(new L10n("validation.resource.resource-not-found"), uriString, cause);
        }
    }

    /**
     * Fetches the REST resource for the path, mode and revision, sets its base and request URI to
     * the full repository base, and serializes it to bytes typed application/xml. Metadata comes
     * from a second read of the document's Meta for the same revision. The QName type is added
     * only when setMetadata found an artifact element.
     */
    private ResourceImpl getWrapped(String uri, PlatformRestUriBuilder.OldRestURI restUri, EntityResolver entityResolver) throws RepositoryException, IOException, SchemaException {
        Session session = Repository.createSession(SecurityContext.current());
        org.ixretia.platform.rest.schema.model.xsd.Resource pr = serverRest.getResource(session, restUri.getPath(), restUri.getMode(), restUri.getRevision(), baseUri, null);
        cat.debug("   got resource");

        // TODO: we should have some better method how to get base for some request
        pr.setBase(fullBaseUri);
        pr.setRequestURI(fullBaseUri+restUri.buildOldURI());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        RestHelper.resource2Stream(pr, baos);
        byte[] data = baos.toByteArray();

        ResourceImpl resource = new ResourceImpl(uri, data, entityResolver);
        resource.addType(new MIMESourceType("application/xml"));
        DocumentResource documentResource = session.getDocument(restUri.getPath(), true, false);
        RevisionHolder revisionHolder = restUri.getRevision().toRevisionHolder();
        Meta meta = documentResource.getMetaOnly(revisionHolder);
        setMetadata(resource, meta);

        QName type = (QName) resource.getMetadata().get("ArtifactType");
        if (type != null) resource.addType(new QNameSourceType(type));
        return resource;
    }

    /**
     * Reads the Meta for the requested revision first. When no data revision exists, the resource
     * has empty content but full metadata and is delivered by throwing NoContentException.
     * Otherwise binary and XML documents are read differently, and references are resolved unless
     * there are none or the access mode has mask 64.
     */
    private ResourceImpl getRaw(String uri, PlatformRestUriBuilder.OldRestURI restUri, EntityResolver entityResolver) throws ResourceException, RepositoryException, TransformerException, IOException, JaxenException {
        ResourceImpl resource;
        boolean noContent;
        Session session = Repository.createSession(SecurityContext.current());
        String resourcePath = restUri.getPath();
        AccessMode accessMode = restUri.getMode();
        RestRevision restRevision = restUri.getRevision();
        DocumentResource documentResource = session.getDocument(resourcePath, true, false);
        RevisionHolder revisionHolder = restRevision.toRevisionHolder();
        Meta meta = documentResource.getMetaOnly(revisionHolder);

        String mimeType = meta.getContentType();
        // A last data revision of 0 means the document only has metadata.
        if (meta.getRevision().getLastDataRevision() == 0) {
            //  we allow metadata-only & put them to validation; possibly not the best idea
            noContent = true;
            resource = new ResourceImpl(uri, new byte[0], entityResolver);
        } else {
            noContent = false;
            // A null reference list means there is nothing to rewrite, so the stored bytes are
            // copied as they are.
            List refs = RestHelper.getResourceReferences(meta);
            if (documentResource.isBinary()) {
                if (mimeType == null) mimeType = "application/octet-stream";
                InputStream dataStream = documentResource.getData(revisionHolder);
                if (refs != null && !accessMode.hasMask(64)) {
                    // An empty charset from the content type falls back to utf-8; the same charset
                    // decodes the stream and re-encodes the resolved text.
                    String contentTypeCharset = RestHelper.getContentTypeCharset(mimeType);
                    if ("".equals(contentTypeCharset))
                        contentTypeCharset = "utf-8";

                    InputStreamReader isr = new InputStreamReader(dataStream, contentTypeCharset);
                    Reader resolvedReader = RestHelper.resolveResourceBinary(refs, isr, baseUri+RestHelper.getRepositoryPathWithSlash(), restRevision);
                    resource = new ResourceImpl(uri, IOUtils.toByteArray(resolvedReader, contentTypeCharset), entityResolver);
                } else {
                    resource = new ResourceImpl(uri, IOUtils.toByteArray(dataStream), entityResolver);
                }
                dataStream.close();
            } else {
                // A non-binary document without a content type is treated as UTF-8 XML.
                if (mimeType == null) mimeType = "text/xml; charset=utf-8";
                if (accessMode.hasMask(64) || refs == null) {
                    InputStream dataStream = documentResource.getData(revisionHolder);
                    resource = new ResourceImpl(uri, IOUtils.toByteArray(dataStream), entityResolver);
                    dataStream.close();
                } else {
                    // TODO: HACK getting xmldata should be always safe and we should not care about revision
                    Document doc;
                    // A historical revision is loaded only when a datetime is set, or when a
                    // nonzero number differs from the latest. For example, number 0 with no
                    // datetime, or a number equal to getLastRevisionNumber(), reads the current
                    // XML.
                    if ((restRevision.dateTime != null) || (restRevision.number != 0 && restRevision.number != meta.getLastRevisionNumber())) {
                        doc = documentResource.getXmlData(revisionHolder);
                    } else doc = documentResource.getXmlData();

                    // References are rewritten in place in the DOM against the repository base
                    // before it is serialized.
                    RestHelper.resolveResourceDOMXPointer(refs, doc, baseUri+RestHelper.getRepositoryPathWithSlash(), restRevision);

                    // The serialized output has no XML declaration, uses the xml method, and takes
                    // its media type from the effective content type.
                    Properties oformat = new Properties();

                    // set the content type of the output

                    oformat.put(OutputKeys.MEDIA_TYPE, RestHelper.getMimeType(mimeType));
                    oformat.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
                    oformat.put(OutputKeys.METHOD, "xml");

                    // Element 0 of the result is the public DOCTYPE id and element 1 the system
                    // id; each is set only when non-null.
                    String[] docType = RestHelper.resolveResorceDOMGetDOCTYPE(refs, baseUri+RestHelper.getRepositoryPathWithSlash(), restRevision);
                    if (docType != null) {
                        if (docType[0] != null)
                            oformat.put(OutputKeys.DOCTYPE_PUBLIC, docType[0]);
                        if (docType[1] != null)
                            oformat.put(OutputKeys.DOCTYPE_SYSTEM, docType[1]);
                    }
                    InputStream dataStream = RestHelper.getDOMStream(new DOMSource(doc), oformat);
                    resource = new ResourceImpl(uri, IOUtils.toByteArray(dataStream), entityResolver);
                }
            }
        }
        // The type and metadata are attached before the no-content check, so the resource carried
        // by NoContentException is complete.
        resource.addType(new MIMESourceType(mimeType));
        setMetadata(resource, meta);
        if (noContent) {
            NoContentException e = new NoContentException(uri);
            e.setErrorResource(resource);
            throw e;
        }
        return resource;
    }

    /**
     * Copies the revision number and the parsed timestamp onto the resource, and puts a marker
     * entry, the UUID and the path with every leading slash removed ("//a/b" becomes "a/b") into
     * its metadata map. ArtifactType is the QName of the descriptor's first artifact element.
     * ResourceName is set only when that element's name is a non-empty text node. An XPath failure
     * is ignored, leaving those two entries out.
     */
    private void setMetadata(ResourceImpl resource, Meta meta) throws RepositoryException {
        Map<String, Object> rmeta = resource.getMetadata();
        resource.setRevision(meta.getRevision().getNumber());
        resource.setLastModifiedTime(XMLUtils.stringXMLToDate(meta.getRevision().getTimestamp()));
        String path = meta.getPath();
        while (path.startsWith("/")) path = path.substring(1);
        rmeta.put("S2Resource", "S2Resource");
        rmeta.put("ResourceUUID", meta.getUuid());
        rmeta.put("ResourcePath", path);
        try {
            // The artifact description lives in the repository's descriptor extension element.
            Element ext = meta.getExtension("http://ixretia.com/2005/05/repository", "descriptor");
            Element art = (Element) artifactElementXPath.selectSingleNode(ext);
            if (art != null) {
                rmeta.put("ArtifactType", new QName(art.getNamespaceURI(), art.getLocalName(), art.getPrefix()));
                Node n = (Node) artifactNameXPath.selectSingleNode(art);
                if (n != null) {
                    if (n.getNodeType() == Node.TEXT_NODE) {
                        String s = n.getNodeValue();
                        if (s != null && s.length() != 0)
                            rmeta.put("ResourceName", s);
                    }
                }
            }
        } catch (JaxenException e) {
            // noop
        }
    }

    @Override
    protected boolean isRelativeUriSupported() {
        return true;
    }
}
