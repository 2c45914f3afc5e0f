package com.ixretia.policy.validation;

import com.hp.ixretia.annotation.Nullable;
import com.ixretia.policy.validation.resolver.ResourceEntityResolver;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.HTTPClient;
import org.hp.ixretia.http.HTTPException;
import org.ixretia.policy.assertion.MIMESourceType;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.NoContentException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceNotFoundException;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.xml.CuttingSAXParser;
import org.ixretia.xml.Position;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.ixretia.xml.XPointerException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Resource locator.
 * <p/>
 * <p>It caches downloaded resources for further use during the lifetime of this object.</p>
 *
 */
public class ResourceLocatorImpl implements ResourceLocator {

    private static final Log cat = LogFactory.getLog(ResourceLocatorImpl.class);

    /**
     * Specifies if the traversal from online to the local filesystem is allowed.
     */
    protected boolean fileAccessAllowed;

    /**
     * Map of cached resources.
     */
    private Map<String, ResourceImpl> resourceMap;

    /**
     * Set of accessed resources and their roles.
     */
    private Set<ResourceAndRole> accessSet;


    /**
     * List of credentials to be used when accessing resources.
     */
    protected CredentialsList credentials;

    /**
     * The validation time.
     */
    protected Date validationTime;

    /**
     * External cache shared with other locators.
     */
    private ResourceLocatorCache interLocatorCache;

    /**
     * Dummy implementation of <code>ResourceLocatorCache</code>. Simply returns always null on any request.
     */
    private static final class DummyCacheImpl implements ResourceLocatorCache {

        /**
         * The cache holds no state, so one shared instance serves every locator.
         */
        private static final DummyCacheImpl INSTANCE = new DummyCacheImpl();

        /**
         * Stores the specified resource under the specified URI and returns the previous mapping.
         */
        public ResourceImpl put(String uri, ResourceImpl resource) {
            return null;
        }

        /**
         * Returns the mapping for the specified URI.
         */
        public ResourceImpl get(String uri) {
            return null;
        }

        /**
         * Returns the stateless instance.
         *
         * @return The dummy cache is stateless, returns therefore always the same stateless instance.
         */
        public static DummyCacheImpl getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Dummy resource.
     *
     * Used as a place holder for derived resources - see {@link #getResourceRoles}.
     */
    private static class DummyResource implements Resource {
        /**
         * Only the URI is usable. This is enough for ResourceAndRole equality and hashing, which
         * use only the URI and role, so instances serve as lookup keys.
         */
        private final String uri;

        public DummyResource(String uri) {
            this.uri = uri;
        }

        public boolean supportsType(SourceType type) {
            throw new UnsupportedOperationException();
        }

        public void setRevision(int revision) {
            throw new UnsupportedOperationException();
        }

        public void setLastModifiedTime(Date lastModifiedTime) {
            throw new UnsupportedOperationException();
        }

        public String getURI() {
            return uri;
        }

        public Set<SourceType> getTypes() {
            throw new UnsupportedOperationException();
        }

        public int getRevision() {
            throw new UnsupportedOperationException();
        }

        public Map<String, Object> getMetadata() {
            throw new UnsupportedOperationException();
        }

        public Date getLastModifiedTime() {
            throw new UnsupportedOperationException();
        }

        public Element getContentAsXML() throws XMLException {
            throw new UnsupportedOperationException();
        }

        public InputStream getContent() {
            throw new UnsupportedOperationException();
        }

        public void addType(SourceType type) {
            throw new UnsupportedOperationException();
        }

        public Position getPosition(Node node) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "DummyResource[uri=" + uri + "]";
        }
    }

    /**
     * Creates a new resource locator.
     */
    public ResourceLocatorImpl(@Nullable CredentialsList credentials, @Nullable Date validationTime,
                               boolean fileAccessAllowed, @Nullable ResourceLocatorCache cache) {
        this.fileAccessAllowed = fileAccessAllowed;

        this.resourceMap = new HashMap<String, ResourceImpl>();
        this.accessSet = new HashSet<ResourceAndRole>();
        this.credentials = credentials;
        this.validationTime = validationTime;

        // A null cache is replaced by the no-op cache, so the rest of the class never checks for
        // null.
        if (cache == null) {
            cache = DummyCacheImpl.getInstance();
        }
        this.interLocatorCache = cache;
    }

    /**
     * Creates a new resource locator. An intermediate cache is not used.
     */
    public ResourceLocatorImpl(@Nullable CredentialsList credentials, @Nullable Date validationTime,
                               boolean fileAccessAllowed) {
        this(credentials, validationTime, fileAccessAllowed, null);
    }

    /**
     * Stores the resource to internal resource map. Also associate this resource with inherent sub-resources, store it
     * to external cache and return according to the URI. The given URI may be both the original URI or already
     * normalized URI.
     *
     * @param uri if given uri wasn't used to access the resource it should be normalized
     */
    private void putToCaches(String uri, ResourceImpl resource, ResourceEntityResolver entityResolver) {
        // Associate resource with sub-resource URIs, which were loaded by entity resolver.
        Set<String> derivedResourceUris = entityResolver.getLoadedResourceUris();
        // The key is set only when something was loaded. collectDerivedResources treats a missing
        // key as having no derived resources.
        if (!derivedResourceUris.isEmpty()) {
            resource.getMetadata().put("DerivedResourceUris", derivedResourceUris);
        }

        // Both caches use the same key. getResource passes the normalized URI, so later lookups
        // with an equivalent URI hit.
        resourceMap.put(uri, resource);
        interLocatorCache.put(uri, resource);
    }

    /**
     * Looks up resource in internal map or in external resource cache. If the resource is found in the external cache,
     * the BaseDocument metadata resource is downloaded with the given role and again stored to internal cache. This
     * method doesn't modify the access set, so the caller is responsible to add the returned Resource to this set. You
     * shouldn't put the resource to caches, because the resource is already found in caches.
     *
     * @param uri  identifies resource
     * @param role role to be associated with the resource
     * @return Resource found in caches or null of resource wasn't found neither in internal nor external cache.
     */
    private ResourceImpl getFromCaches(String uri, ResourceRole role) throws CredentialsException, ResourceException {
        ResourceImpl resource = resourceMap.get(uri);
        if (resource != null) {
            return resource;
        }

        // On an external cache hit, the base document is fetched again through this locator. The
        // base is then recorded in this locator's access set and internal cache under the current
        // role.
        resource = interLocatorCache.get(uri);
        if (resource != null) {
            // Download the BaseDocument again to internal cache.
            Resource baseDocument = (Resource) resource.getMetadata().get("BaseDocument");
            if (baseDocument != null) { // Subdocument have installed its BaseDocument.
                // This recurses into getResource, which checks the caches first, so a base already
                // held here is not downloaded again.
                Resource newBaseDocument = getResource(baseDocument.getURI(), role);
                resource.getMetadata().put("BaseDocument", newBaseDocument);
            }
            resourceMap.put(uri, resource);
            return resource;
        }

        return null;
    }

    /**
     * Get resource with a given URI and with a given role. The method reuses already loaded resources. The traversal is
     * performed in the following order:
     * <ul>
     *  <li>does the resource exist in internal hash-map?</li>
     *  <li>does the resource exist in external reference to the inter-resource cache?</li>
     *  <li>have to download the resource.</li>
     * </ul>
     *
     * @param uri  resource URI
     * @param role resource role
     * @return read resource, never null
     */
    public Resource getResource(String uri, ResourceRole role) throws ResourceException, CredentialsException {
        cat.debug("getResource(" + uri + ")");

        URI u;
        String scheme;
        boolean isXPointer;
        try {
            u = new URI(uri).normalize();
            uri = u.toString();
            cat.debug("   normaliz:" + uri);
            scheme = u.getScheme();

            String fragment = u.getFragment();

            // Relative URIs are rejected unless a subclass overrides isRelativeUriSupported.
            if (!u.isAbsolute() && !isRelativeUriSupported()) {
                throw new ResourceNotFoundException(new L10n("validation.resource.cannot-resolve-relative-uri"), uri);
            }

            // Any fragment containing the text "xpointer" is treated as a pointer into a base
            // document.
            isXPointer = fragment != null && fragment.indexOf("xpointer") != -1;
        } catch (URISyntaxException e) {
            throw new ResourceNotFoundException(new L10n("validation.resource.uri-syntax"), uri, e);
        }

        ResourceImpl resource = getFromCaches(uri, role);
        if (resource != null) {
            cat.debug("-> in cache");
            // Subdocuments are never added to the access set. Their base document is recorded
            // instead, through the recursive call below.
            if (!isXPointer) {
                accessSet.add(new ResourceAndRole(resource, role));
            }
            return resource;
        }

        ResourceEntityResolver entityResolver = new ResourceEntityResolver(this);

        try {
            if (isXPointer) {
                String base = scheme + ":" + u.getRawSchemeSpecificPart();
                cat.debug("   xpointer - get base resource first - " + base);
                Resource baseResource = getResource(base, role);  // get base resource with a given role
                // also all other extractions are performed, so the resource is in caches
                extractByXPointer(baseResource, new String[] { uri }, entityResolver);
                // extractByXPointer stores each match under its normalized URI, so a miss here
                // means the pointer matched nothing.
                resource = getFromCaches(uri, role);
                if (resource == null) {
                    throw new ResourceNotFoundException(new L10n("validation.resource.xpointer-not-matched"), uri);
                }
            } else {
                cat.debug("   try standard GET");
                try {
                    resource = downloadResourceInternal(u, null, entityResolver);
                } catch (ResourceException e) {
                    // Failed accesses are still recorded, so getResourceRoles also reports
                    // resources that could not be fetched.
                    recordFailed(uri, u, role, e, entityResolver);
                    throw e;
                } catch (CredentialsException e) {
                    recordFailed(uri, u, role, e, entityResolver);
                    throw e;
                }

                // The access is recorded before the XML check. A malformed XML resource therefore
                // stays in the access set but is never cached, because the XMLException skips
                // putToCaches.
                accessSet.add(new ResourceAndRole(resource, role));

                Set types = resource.getTypes();

                // Try to get content as XML in order to produce an exception for not well-formed XML.
                if (types.contains(ValidationConstants.SourceType.APPLICATION_XML)
                        || types.contains(ValidationConstants.SourceType.TEXT_XML)) {
                    resource.getContentAsXML();
                }

                cat.debug("-> GET successful");
            }

            // It's guarantied, that resource is created now.
            putToCaches(uri, resource, entityResolver);
            return resource;
        } catch (XMLException e) {
            throw new ResourceException(new L10n("validation.resource.xml-error"), uri, e);
        }
    }

    /**
     * The error resource carried by the exception is preferred, since it holds the HTTP status,
     * headers and body. Otherwise an empty placeholder is recorded; it does not parse, so it gets
     * no XML type.
     */
    private void recordFailed(String uri, URI u, ResourceRole role, Throwable exception, EntityResolver entityResolver) {
        Resource resource;
        if (exception instanceof ResourceException) {
            resource = ((ResourceException) exception).getErrorResource();
        } else {
            resource = null;
        }
        if (resource == null) {
            resource = new ResourceImpl(uri, new byte[0], entityResolver);
            resource.getMetadata().put("ResourceName", guessResourceNameFromURI(uri, u));
        }

        accessSet.add(new ResourceAndRole(resource, role));
    }

    /**
     * Extract resources by XPointers and store them to resource maps.
     */
    private void extractByXPointer(Resource baseResource, String[] toExtract, ResourceEntityResolver entityResolver)
        throws ResourceException
    {
        String baseURI = baseResource.getURI();
        cat.debug("   extract resources by xpointer from " + baseURI);

        // The arrays are sized for every input, but only the first count slots are filled.
        String[] uris = new String[toExtract.length];
        String[] xpointers = new String[toExtract.length];
        ByteArrayOutputStream[] streams = new ByteArrayOutputStream[toExtract.length];
        int count = 0;

        // Process the URIs
        for (int i = 0; i < uris.length; i++) {
            String uri = toExtract[i];
            cat.debug("      uri :" + uri);
            try {
                URI u = new URI(uri).normalize();
                uri = u.toString();
                cat.debug("      norm:" + uri);

                String scheme = u.getScheme();
                String fragment = u.getFragment();
                String base = scheme + ":" + u.getRawSchemeSpecificPart();

                if (u.getScheme() == null) {
                    cat.debug("      - relative, ignored");
                    continue;
                } else if (fragment == null || fragment.indexOf("xpointer") == -1) {
                    cat.debug("      - not xpointer, ignored");
                    continue;
                } else if (!baseURI.equals(base)) {
                    cat.debug("      - different base URI - was " + base);
                    continue;
                }

                uris[count] = uri;
                xpointers[count] = fragment;
                streams[count] = new ByteArrayOutputStream();
                count++;
            } catch (URISyntaxException e) {
                cat.debug("      - malformed, ignored");
            }
        }

        // Parse the document
        try {
            CuttingSAXParser parser = CuttingSAXParser.create();

            for (int i = 0; i < count; i++) {
                try {
                    // Output is written as UTF-8, which matches the charset=utf-8 parameters
                    // stored below. A pointer the parser refuses leaves its stream empty, and that
                    // entry is skipped later.
                    parser.addOutput(xpointers[i], new OutputStreamWriter(streams[i], "UTF-8"));
                } catch (XPointerException e) {
                } catch (UnsupportedEncodingException e) {
                }
            }

            InputSource is = new InputSource(baseResource.getURI());
            // getContent returns a fresh stream, so the base can be parsed again for later
            // extractions.
            is.setByteStream(baseResource.getContent());

            parser.parse(is);
        } catch (SAXNotRecognizedException e) {
            throw new ResourceException(new L10n("resource.unable-to-extract").arg(baseURI),
                    baseURI, e);
        } catch (SAXNotSupportedException e) {
            throw new ResourceException(new L10n("resource.unable-to-extract").arg(baseURI),
                    baseURI, e);
        } catch (SAXException e) {
            throw new ResourceException(new L10n("resource.unable-to-extract").arg(baseURI),
                    baseURI, e);
        } catch (IOException e) {
            throw new ResourceException(new L10n("resource.unable-to-extract").arg(baseURI),
                    baseURI, e);
        }

        // Store the resources to the caches

        int i;
        for (i = 0; i < count; i++) {
            if (streams[i].size() == 0) {
                continue; // the pointer was rejected or matched no element
            }
            // The constructor adds only the root element's type, so the XML media types are added
            // explicitly.
            ResourceImpl resource = new ResourceImpl(uris[i], streams[i].toByteArray(), entityResolver);
            resource.addType(new MIMESourceType("application/xml"));
            resource.addType(new MIMESourceType("text/xml"));

            // This takes the last XPath step and drops any prefix. For example "/a/ns:b" gives "b"
            // and "c" gives "c".
            String xp = new XPointer(xpointers[i]).getXPath();

            int sp = xp.lastIndexOf('/');
            if (sp == -1) {
                sp = 0;
            } else {
                sp++;
            }
            int cp = xp.indexOf(':', sp);
            if (cp == -1) {
                cp = sp;
            } else {
                cp++;
            }

            xp = xp.substring(cp);

            Map<String, Object> rmeta = resource.getMetadata();
            rmeta.put("Subdocument", "Subdocument");
            rmeta.put("application/xml:parameters", "charset=utf-8");
            rmeta.put("text/xml:parameters", "charset=utf-8");
            // getFromCaches uses this link to refresh the base when the subdocument comes from the
            // external cache.
            rmeta.put("BaseDocument", baseResource);
            rmeta.put("LocationXPointer", xpointers[i]);

            Map<String, Object> bmeta = baseResource.getMetadata();

            String path = (String) bmeta.get("ResourcePath");
            if (path != null) {
                rmeta.put("ResourcePath", path);
            }
            String name = (String) bmeta.get("ResourceName");
            if (name != null) {
                // The name becomes the base name plus the step, for example "orders.wsdl (b)".
                rmeta.put("ResourceName", name + " (" + xp + ")");
            }
            QName artifact = (QName) bmeta.get("ArtifactType");
            if (artifact != null) {
                rmeta.put("ArtifactType", artifact);
            }
            String uuid = (String) bmeta.get("ResourceUUID");
            if (uuid != null) {
                rmeta.put("ResourceUUID", uuid);
            }

            cat.debug("      - extracted " + uris[i]);
            putToCaches(uris[i], resource, entityResolver);
        }
    }

    public boolean resourcesUpToDate(URIAndDate[] toCheck) {
        cat.debug("resourcesUpToDate()");

        boolean upToDate = true;
        // The loop stops at the first entry found to be out of date.
        for (int i = 0; upToDate && i < toCheck.length; i++) {
            String uri = toCheck[i].getURI();
            Date date = toCheck[i].getDate();

            cat.debug("   checking " + uri + " -- " + date);

            URI u;
            try {
                // The URI is not normalized here, so a refreshed resource is cached under the URI
                // exactly as given.
                u = new URI(uri);
            } catch (URISyntaxException e) {
                cat.debug("      - URI syntax error", e);
                upToDate = false;
                continue;
            }

            // Classpath resources are never checked and always count as current.
            if ("resource".equals(u.getScheme())) {
                cat.debug("      - resource, treated as up-to-date");
                continue;
            }

            ResourceEntityResolver entityResolver = new ResourceEntityResolver(this);
            ResourceImpl resource;
            try {
                // A null result means the source answered "not modified".
                resource = downloadResourceInternal(u, date, entityResolver);
            } catch (Exception e) {
                cat.debug("      - download failed", e);
                upToDate = false;
                continue;
            }

            // A source that ignores the If-Modified-Since condition still returns content. Its own
            // modification time decides instead, and the fresh copy replaces the cached one.
            if (resource != null) {
                cat.debug("      resource downloaded despite the time, checking");

                putToCaches(uri, resource, entityResolver);

                Date lmt = resource.getLastModifiedTime();
                // An equal time counts as current. A missing time, or the construction-time
                // default, after the given date counts as modified.
                if (lmt != null && !lmt.after(date)) {
                    cat.debug("      up-to-date");
                } else {
                    cat.debug("      modified");
                    upToDate = false;
                }
            } else {
                cat.debug("      up-to-date");
            }
        }

        cat.debug("-> up-to-date: " + upToDate);

        return upToDate;
    }

    /**
     * Derived resources are added to the access set on every call; ones already present are
     * skipped.
     */
    public ResourceAndRole[] getResourceRoles() {
        // Append to access set so-called derived resources (subresources of loaded resources - WSDL, WADL)
        addDerivedResourcesToAccessSet(accessSet, this);

        return accessSet.toArray(new ResourceAndRole[accessSet.size()]);
    }

    /**
     * Adds to access set (reflexively) all resources referenced as "derived resources" by resources in the access set.
     *
     * Method is called from {@link #getResourceRoles()}.
     *
     * @param accessSet Set of access resources, with which accessed resources are completed.
     * @param rl <code>ResourceLocator</code> by which derived resources can be downloaded.
     */
    static void addDerivedResourcesToAccessSet(Set<ResourceAndRole> accessSet, ResourceLocator rl) {
        Set<ResourceAndRole> accessSetCopy = new HashSet<ResourceAndRole>(accessSet); // must be copied, because is modified during traversal

        /**
         *  List of URIs of already processed WSDLs. Can't rely on the role, because the
         *  list of sub-WSDLs can be for validated WSDL a superset of sub-WSDLs of effective or
         *  some some other WSDL, which is used for generation of subproject document.
         */
        Set<String> encounteredUris = new HashSet<String>();

        for (ResourceAndRole entry : accessSetCopy) {
            collectDerivedResources(entry.getResource(), accessSetCopy, encounteredUris, rl);
        }
    }

    /**
     * Store dependency resources (WSDL, WADLs) to access set. For each reachable resource (including itself) try to
     * download derived resource (which resource depends on) with VALIDATED_SOURCE role, if it wasn't not downloaded yet
     * with some role.
     *
     * @param resource Start resource from which dependency (reflexive and transitive) hierarchy is traversing. Call is
     *                 processed for it and all downloaded dependencies in depth (recursively).
     * @param originalAccessSet Original access set for this locator its remains as an original for collecting of dereferenced
     *                          resources, which are tried to download again with VALIDATED_SOURCE role (including already
     *                          collected resources).
     * @param alreadyReferencedUris Resource which was already referenced.
     */
    private static void collectDerivedResources(Resource resource, Set<ResourceAndRole> originalAccessSet,
                                                Set<String> alreadyReferencedUris, ResourceLocator rl) {

        Set<String> derivedUris = (Set<String>) resource.getMetadata().get("DerivedResourceUris");
        if (derivedUris == null) {
            // no derived resources
            return;
        }

        for (String derivedUri : derivedUris) {
            // The skip check runs against the snapshot and only for the VALIDATED_SOURCE role. A
            // URI accessed earlier under another role is still fetched again with
            // VALIDATED_SOURCE.
            if (alreadyReferencedUris.contains(derivedUri) || originalAccessSet.contains(
                    new ResourceAndRole(new DummyResource(derivedUri), ResourceRole.VALIDATED_SOURCE))) {
                // already processed
                continue;
            } else {
                // The URI is marked before fetching, so reference cycles and repeated failures end
                // the traversal.
                alreadyReferencedUris.add(derivedUri);
            }

            Resource derivedResource;
            try {
                derivedResource = rl.getResource(derivedUri, ResourceRole.VALIDATED_SOURCE);
            } catch (Exception e) {
                // A failure only logs a warning. getResource has already recorded the failed
                // access.
                cat.warn(new L10n("validation.resource.derived-warning").arg(derivedUri), e);
                continue;
            }
            // Resources fetched during traversal are not in the snapshot, so their own derived
            // URIs are followed by this recursion.
            collectDerivedResources(derivedResource, originalAccessSet, alreadyReferencedUris, rl);
        }
    }

    /**
     * Downloads resource identified by URI which was previously parsed to URI object.
     *
     * @param u  URI from which the resource content is downloaded
     * @param ifModifiedSince download resource only if it was modified after this time.
     * @return downloaded resource or null if it wasn't modified since given timestamp.
     * @throws org.ixretia.policy.validation.ResourceException
     *                          when error occurred
     */
    private ResourceImpl downloadResourceInternal(URI u, Date ifModifiedSince, EntityResolver entityResolver)
        throws ResourceException, CredentialsException
    {
        String uri = u.toString();

        try {
            return downloadResource(u, ifModifiedSince, entityResolver);
        } catch (HTTPException e) {
            // The error response is kept as a resource, so the exception carries the status,
            // headers and body.
            byte[] content = e.getResponseAsArray();
            Resource resource = new ResourceImpl(uri, content == null ? new byte[0] : content, entityResolver);
            resource.getMetadata().put("HTTPStatusCode", new Integer(e.getStatus()));
            setHttpHeaders(resource, e.getHeaders());
            resource.getMetadata().put("ResourceName", guessResourceNameFromURI(uri, u));
            if (content != null) {
                try {
                    // Content sniffing needs a stream that supports mark; the byte-array stream
                    // from getContent provides it.
                    addMediaType(resource, URLConnection.guessContentTypeFromStream(resource.getContent()));
                } catch (IOException ioe) {
                }
            }

            ResourceException toThrow;
            // A 204 becomes NoContentException and a 404 becomes ResourceNotFoundException. Every
            // other status, including 401 and 403, becomes a plain ResourceException.
            switch (e.getStatus()) {
                case HttpStatus.SC_NO_CONTENT:
                    toThrow = new NoContentException(uri);
                    break;
                case HttpStatus.SC_UNAUTHORIZED:
                    toThrow = new ResourceException(
                        new L10n("validation.resource.io.http.unauthorized"), uri, e);
                    break;
                case HttpStatus.SC_FORBIDDEN:
                    toThrow = new ResourceException(
                        new L10n("validation.resource.io.http.forbidden"), uri, e);
                    break;
                case HttpStatus.SC_NOT_FOUND:
                    toThrow = new ResourceNotFoundException(
                        new L10n("validation.resource.io.http.not-found"), uri, e);
                    break;
                default:
                    toThrow = new ResourceException(
                        new L10n("validation.resource.io.http.error"), uri, e);
                    break;
            }
            toThrow.setErrorResource(resource);
            throw toThrow;
        } catch (ConnectException e) {
            throw new ResourceNotFoundException(
                new L10n("validation.resource.io.connect-error"), uri, e);
        } catch (NoRouteToHostException e) {
            throw new ResourceNotFoundException(
                new L10n("validation.resource.io.no-route-to-host"), uri, e);
        } catch (UnknownHostException e) {
            throw new ResourceNotFoundException(
                new L10n("validation.resource.io.unknown-host"), uri, e);
        } catch (FileNotFoundException e) {
            throw new ResourceNotFoundException(
                new L10n("validation.resource.io.file-not-found"), uri, e);
        } catch (IOException e) {
            throw new ResourceException(
                new L10n("validation.resource.io.error"), uri, e);
        }
    }

    /**
     * Downloads resource identified by URI which was previously parsed to URI object.
     *
     * @param u  URI from which the resource content is downloaded
     * @param ifModifiedSince download resource only if it was modified after this time.
     * @return downloaded resource or null if it wasn't modified since given timestamp.
     * @throws HTTPException    when HTTP error occurred
     * @throws ResourceException
     *                          when error occurred
     * @throws IOException      when file access error occurred
     */
    protected ResourceImpl downloadResource(URI u, Date ifModifiedSince, EntityResolver entityResolver)
        throws ResourceException, CredentialsException, IOException
    {
        ResourceImpl resource;
        String scheme = u.getScheme();
        String uri = u.toString();

        cat.debug("   download resource " + uri + " - ifModifiedSince: " + ifModifiedSince);

        // Access only to local resources (zip and jar) is denied when file access is disabled.
        if (!fileAccessAllowed && ("file".equals(scheme) || "jar".equals(scheme) || "zip".equals(scheme))) {
            cat.debug("   -> disallowed");
            throw new ResourceNotFoundException(
                new L10n("validation.resource.file-access-disabled"), uri);
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            // HTTP(s) resources are downloaded by HTTP client which allows the authorization
            cat.debug("      http(s), forwarding to HTTP client");
            Header[] headers;
            if (ifModifiedSince == null) {
                headers = null;
            } else {
                headers = new Header[] {
                     new Header("If-Modified-Since", DateUtil.formatDate(ifModifiedSince))
                };
            }

            HttpMethod method = null;
            try {
                method = HTTPClient.doGet(uri, credentials, headers, null, null);
                // A 204 is thrown so that downloadResourceInternal maps it; a 304 returns null for
                // the up-to-date check.
                switch (method.getStatusCode()) {
                    case HttpStatus.SC_NO_CONTENT:
                        throw new HTTPException(method);
                    case HttpStatus.SC_NOT_MODIFIED:
                        cat.debug("   -> not modified");
                        return null;
                }

                InputStream is = method.getResponseBodyAsStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[16384];
                int l;
                // Reading stops when read returns 0 or -1.
                while ((l = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, l);
                }

                // The body is fully buffered and parsed before finally releases the connection.
                resource = new ResourceImpl(uri, baos.toByteArray(), entityResolver);
            } catch (URISyntaxException e) {
                throw new ResourceException(
                    new L10n("validation.resource.uri-syntax"), uri, e);
            } finally {
                if (method != null) {
                    method.releaseConnection();
                }
            }

            resource.getMetadata().put("HTTPStartLine", method.getStatusLine().toString());
            resource.getMetadata().put("HTTPStatusCode", new Integer(method.getStatusCode()));

            headers = method.getResponseHeaders();

            // Headers may override the default modification time and add a media type from
            // Content-Type.
            setHttpHeaders(resource, headers);
        } else {
            // For other types, the downloading is done via URLConnection
            cat.debug("      using URL connection");
            URL url;
            if ("resource".equals(scheme)) {
                url = getResourceURL(u);
            } else {
                url = u.toURL();
            }

            URLConnection conn = url.openConnection();
            if (ifModifiedSince != null) {
                conn.setIfModifiedSince(ifModifiedSince.getTime());
            }

            conn.connect();

            String contentType = conn.getContentType();
            long lastModifiedMillis = conn.getLastModified();

            resource = new ResourceImpl(uri, stream2array(conn.getInputStream()), entityResolver);

            addMediaType(resource, contentType);

            // A value of 0 means the time is unknown, so the construction time is kept.
            if (lastModifiedMillis != 0) {
                resource.setLastModifiedTime(new Date(lastModifiedMillis));
            }
        }

        // The media type is double-checked by looking at the data itself, for example
        // when the server tells us it's text/plain, but it is actually XML.

        String mediaType = URLConnection.guessContentTypeFromStream(resource.getContent());
        addMediaType(resource, mediaType);

        String name = guessResourceNameFromURI(uri, u);
        resource.getMetadata().put("ResourceName", name);

        cat.debug("   -> done (name = " + name + ")");

        return resource;
    }

    /**
     * Reads input stream data into byte array and closes the stream
     *
     * @param is input stream to read
     * @return byte[] read from the input stream
     */
    protected static byte[] stream2array(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int l;
        try {
            while ((l = is.read(buf)) >= 0) {
                baos.write(buf, 0, l);
            }
        } finally {
            is.close();
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Adds MIME type to the resource, also saves MIME type's parameters like the charset.
     */
    protected static void addMediaType(Resource resource, String mediaType) {
        if (mediaType == null) {
            return;
        }

        String type;
        // For example "text/xml; charset=UTF-8" gives type "text/xml" and "text/xml:parameters"
        // set to " charset=UTF-8". Only the type is lower-cased, and the leading space of the
        // parameters is kept.
        int semi = mediaType.indexOf(';');
        if (semi == -1) {
            type = mediaType.toLowerCase();
        } else {
            type = mediaType.substring(0, semi).toLowerCase();
            resource.getMetadata().put(type + ":parameters",
                mediaType.substring(semi + 1));
        }

        cat.debug("   media type: " + type);

        resource.addType(new MIMESourceType(type));
    }

    /**
     * Accesses the given local resource.
     *
     * @param uri uri prefixed by "resource:" scheme
     * @return resource
     * @throws ResourceNotFoundException
     *          if the uri prefixed by resource: URL can not be found in classpath
     */
    private static URL getResourceURL(URI uri) throws ResourceNotFoundException {

        String path = uri.getSchemeSpecificPart();

        // we have to handle things like:
        //   resource:policy/testfiles/validation/test.xml
        //   resource:/policy/testfiles/validation/test.xml
        //   resource://policy/testfiles/validation/test.xml

        int i;
        // Leading slashes are stripped because class loader paths are given without them; all
        // three forms listed above resolve to the same path.
        for (i = 0; path.charAt(i) == '/'; i++) {
        }

        if (i != 0) {
            path = path.substring(i);
        }

        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        URL url = cl.getResource(path);
        if (url == null) {
            throw new ResourceNotFoundException(
                new L10n("validation.resource.resource-not-found"), uri.toString());
        }

        return url;
    }

    /**
     * Extracts file name from URI.
     */
    public static String guessResourceNameFromURI(String uri, URI u) {
        // The full URI is the fallback when there is no usable path, as with opaque URIs such as
        // "resource:x" or a path of only slashes.
        String name = uri;
        String p = u.getPath();

        if (p != null) {
            // A trailing "/wsdl" segment is dropped, so "/svc/Order/wsdl" yields "Order".
            if (p.endsWith("/wsdl")) {
                p = p.substring(0, p.length() - 5);
            }

            int e;
            // Trailing slashes are ignored, so "/a/b/" yields "b".
            for (e = p.length() - 1; e >= 0 && p.charAt(e) == '/'; e--) {
            }

            if (e >= 0) {
                int s = p.lastIndexOf('/', e);
                if (s < 0) {
                    s = 0;
                } else {
                    s++;
                }

                name = p.substring(s, e + 1);
            }
        }

        return name;
    }

    /**
     * Gets HTTP headers and store them in the resource meta-data.
     */
    public static void setHttpHeaders(Resource resource, Header[] headers) throws ResourceException {

        // Headers are stored as flat name/value pairs: [name0, value0, name1, value1, ...].
        String[] httpHeaders = new String[headers.length * 2];
        for (int i = 0; i < headers.length; i++) {
            String name = headers[i].getName();
            String value = headers[i].getValue();
            httpHeaders[i * 2] = name;
            httpHeaders[i * 2 + 1] = value;

            if ("Last-Modified".equalsIgnoreCase(name)) {
                try {
                    // An unparsable Last-Modified value aborts with an exception rather than
                    // keeping the default time.
                    resource.setLastModifiedTime(DateUtil.parseDate(value));
                } catch (DateParseException e) {
                    throw new ResourceException(new L10n("validation.resource.date-parse-error"),
                            resource.getURI(), e);
                }
            } else if ("Content-Type".equalsIgnoreCase(name)) {
                addMediaType(resource, value);
            }
        }

        resource.getMetadata().put("HTTPHeaders", httpHeaders);
    }

    /**
     * Identifies functionality of resolver. Sub classes are allowed to add entity catalog to locator.
     *
     * @return true, if relative URI should be supported.
     */
    protected boolean isRelativeUriSupported() {
        return false;
    }

    /**
     * URI and date pair used to check if update is needed.
     *
     * @see #resourcesUpToDate
     */
    public static class URIAndDate {
        String uri;
        Date date;

        public URIAndDate(String uri, Date date) {
            this.uri = uri;
            this.date = date;
        }

        public String getURI() {
            return uri;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * Resource enhanced by role
     */
    public static class ResourceAndRole {
        private Resource resource;
        private ResourceRole role;

        protected ResourceAndRole(Resource resource, ResourceRole role) {
            this.resource = resource;
            this.role = role;
        }

        public Resource getResource() {
            return resource;
        }

        public ResourceRole getRole() {
            return role;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof ResourceAndRole)) {
                return false;
            }
            ResourceAndRole o = (ResourceAndRole) obj;
            // Only the URI and role count, so repeated accesses collapse into one entry and a
            // DummyResource can serve as a probe. hashCode uses the same two fields.
            return resource.getURI().equals(o.resource.getURI()) && role == o.role;
        }

        public int hashCode() {
            return resource.getURI().hashCode() + role.hashCode();
        }

        public String toString() {
            return "<" + role + ">" + resource;
        }
    }
}
