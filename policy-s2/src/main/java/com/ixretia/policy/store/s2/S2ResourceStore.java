/*
 * Static REST client for stored resources. It appends query commands (create, update, delete,
 * purge, get&meta...) to resource or collection URIs and sends them through HTTPClient. It parses
 * the XML replies into Resource objects, Metadata lists or result URIs. doRequest is the common
 * path: it issues a GET when there is no body and a POST otherwise, releases the connection after
 * parsing, and wraps HTTP failures in S2StoreException so callers can branch on the REST error
 * code. save relies on those codes to retry creates under suffixed names and to fall back from
 * update to create.
 */
package com.ixretia.policy.store.s2;

import com.ixretia.policy.store.Constants;
import com.ixretia.policy.store.Resource;
import com.ixretia.policy.store.SearchResultParser;
import com.ixretia.policy.util.RestException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.hp.ixretia.http.HTTPClient;
import org.hp.ixretia.http.HTTPException;
import org.hp.ixretia.http.URLHelper;
import org.hp.ixretia.localization.Transliterator;
import org.ixretia.http.DOMRequestEntity;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Resource store which accesses resources through REST.
 */
public final class S2ResourceStore {

    private static final Log cat = LogFactory.getLog(S2ResourceStore.class);

    /**
     * With no resourceURI it creates a new resource in the collection; otherwise it tries an
     * update and creates at that URI if the server reports the document as missing. Returns the
     * URI parsed from the server reply.
     */
    public static String save(String collectionURI, String resourceURI, Resource r, boolean withMeta, CredentialsList c)
        throws StoreException, CredentialsException, XMLException {

        String name = r.getMetadata().getName();
        // The metadata name is required because it seeds the resource name when a new resource is
        // created.
        if (name == null) {
            throw new StoreException(new L10n("util.wrong-argument").arg("resource.metadata.name"));
        }

        // the domain property is not sent to the server
        r.getMetadata().getProperties().remove(Metadata.PM_DOMAIN_ID);

        if (resourceURI == null) {

            // Only collection URI was given. Try to create a new resource in that collection.

            if (collectionURI == null) {
                throw new StoreException(new L10n("util.wrong-argument").arg("collection"));
            }

            // The name is transliterated to form the resource name; a null or blank result falls
            // back to "auto".
            String resName = Transliterator.transliterate(name);
            if (resName == null || resName.trim().length() == 0) resName = "auto";  // just in case transliteration fails badly
            resourceURI = collectionURI + "?create&resource=" + resName;
            int n = 0;
            while (true) {
                try {
                    // Tries "...resource=Foo", then "...resource=Foo.1", "...resource=Foo.2" and
                    // so on, since n is 1 on the second pass, 2 on the third, and so on. The loop
                    // ends only on success or on an error other than DOCUMENT_ALREADY_EXISTS.
                    String ruri = (n++ == 0) ? resourceURI : resourceURI + "." + (n - 1);
                    return create(ruri, r, withMeta, c);
                } catch (S2StoreException e) {
                    if (RestException.Code.DOCUMENT_ALREADY_EXISTS.equals(e.getCode())) {
                        continue;
                    }

                    throw e;
                }
            }
        } else {
            // Full URI was given. Try to do an update of a resource and if that fails, try to create
            // at that URI

            String updateURI = resourceURI + ((resourceURI.lastIndexOf('?') > 0) ? "&update" : "?update");
            // "&update" is used when a '?' appears after the first character, otherwise "?update".
            try {
                return update(updateURI, r, withMeta, c);
            } catch (S2StoreException e) {
                // Any other error code is rethrown unchanged.
                if (RestException.Code.DOCUMENT_NOT_FOUND.equals(e.getCode())) {

                    // Try to extract name from the resourceURI

                    int pos = resourceURI.lastIndexOf('/');
                    // With no slash, lastIndexOf gives -1 and the test fails; otherwise pos moves
                    // just past the slash.
                    if (pos++ < 0) {
                        throw new StoreException(new L10n("store.create.uri-no-name").arg(resourceURI));
                    }
                    name = resourceURI.substring(pos);
                    if (!name.equals(URLHelper.escapeString(name)) || "".equals(name)) {
                        throw new StoreException(new L10n("store.create.uri-invalid-name").arg(name));
                    }

                    // The resourceURI was in form "base<name>"

                    resourceURI = resourceURI.substring(0, pos) + "?create&resource=" + name;
                    return create(resourceURI, r, withMeta, c);
                } else {
                    throw e;
                }
            }
        }
    }

    public static Resource get(String uri, CredentialsList c)
        throws CredentialsException, StoreException, XMLException {

        if (uri == null) {
            throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
        }

        Element context = doRequest(OldURLHelper.createRestURI(uri, -1, OldURLHelper.LEAVE_TIMESTAMP, 7), c, null, null);
        int pos = uri.lastIndexOf('?');
        // The query part is stripped so the Resource carries the plain URI.
        if (pos > 0) uri = uri.substring(0, pos);
        return new Resource(uri, context);
    }

    /**
     * Conditional variant: returns null when the server answers 304 Not Modified since
     * lastFetchTime (milliseconds since epoch).
     */
    public static Resource get(String uri, long lastFetchTime, CredentialsList c)
        throws CredentialsException, StoreException, XMLException {

        if (uri == null) {
            throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
        }

        // Conditional GET

        Header[] headers = new Header[] {
            new Header("If-Modified-Since",
                DateUtil.formatDate(new Date(lastFetchTime))),
        };

        // Declared outside the try so the finally block can release the connection on every path,
        // including the 304 return.
        HttpMethod gm = null;
        try {
            gm = HTTPClient.doGet(OldURLHelper.createRestURI(uri, -1, OldURLHelper.LEAVE_TIMESTAMP, 7), c, headers, null, null);
            if (gm.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                return null; // Not modified since the last fetch
            }

            // The body is parsed here rather than through doRequest because the status code must
            // be checked first.
            Element context = DOMHelper.parse(new InputSource(gm.getResponseBodyAsStream()), null);
            int pos = uri.lastIndexOf('?');
            if (pos > 0) uri = uri.substring(0, pos);
            return new Resource(uri, context);
        } catch (HTTPException exc) {
            // The HTTP failure is wrapped so callers can read the REST error code.
            throw new S2StoreException(exc);
        } catch (URISyntaxException exc) {
            throw new StoreException(new L10n("generic.invalid-uri").arg(uri), exc);
        } catch (IOException exc) {
            throw new StoreException(new L10n("generic.io-error"), exc);
        } finally {
            if (gm != null) {
                gm.releaseConnection();
            }
        }
    }

    public static void delete(String uri, boolean purge, CredentialsList c)
        throws CredentialsException, StoreException, XMLException {

        if (purge) {
            // The command goes into the query string; the request is a POST because doRequest only
            // posts when a body is present.
            uri += (uri.lastIndexOf('?') > 0) ? "&purge" : "?purge";
        } else {
            uri += (uri.lastIndexOf('?') > 0) ? "&delete" : "?delete";
        }

        // An empty body is enough to force a POST; the parsed reply is discarded.
        RequestEntity postData = new ByteArrayRequestEntity(new byte[0]);

        doRequest(uri, c, postData, null);
    }

    public static SearchResult<Metadata> search(String collectionURI, SearchParameters params, CredentialsList c)
        throws CredentialsException, StoreException, XMLException {

        if (collectionURI == null) {
            throw new StoreException(new L10n("util.wrong-argument").arg("collection"));
        }

        // Null parameters mean defaults rather than an error.
        if (params == null) {
            params = new SearchParameters();
        }

        StringBuffer searchURI = new StringBuffer(512);
        searchURI.append(collectionURI).append('?');
        searchURI.append("get&meta&desc&data&acl");

        int pageSize = params.getPageSize();
        int pageNumber = params.getPageNumber();
        // A negative page number becomes 0, and the server page is one-based: page 0 is sent as
        // "&page=1".
        if (pageNumber < 0) pageNumber = 0;

        // A negative page size leaves out both paging parameters.
        if (pageSize >= 0) {
            searchURI.append("&pageSize=").append(pageSize);
            searchURI.append("&page=").append(pageNumber + 1);
        }

        // Results are always sorted by name, ascending.
        searchURI.append("&co_").append(Constants.Element.NAME.getLocalPart()).append("=asc");

        Iterator i = params.getProperties().iterator();
        while (i.hasNext()) {
            Property p = (Property)i.next();
            // Each property becomes "&cs_<localName>=<value>", with both parts URL-escaped.
            searchURI.append("&cs_").append(URLHelper.escapeString(p.getQName().getLocalPart()));
            searchURI.append('=').append(URLHelper.escapeString(p.getValue()));
        }

        // The reply is handed to SearchResultParser to build the result list.
        Element context = doRequest(searchURI.toString(), c, null, null);
        return SearchResultParser.parse(context);
    }

    /**
     * Serializes the resource into a new document, with metadata only when withMeta is set. It
     * POSTs the document to the create URI and returns the URI reported in the reply.
     */
    private static String create(String uri, Resource r, boolean withMeta, CredentialsList c)
        throws StoreException, CredentialsException, XMLException {

        // Create a format specific document

        Document doc = DOMHelper.createEmptyDocument();
        r.store(doc, withMeta);

        // Package into an appropriate request entity

        String contentType = withMeta ? "application/xml" : "text/xml";
        // The content type tells the server whether metadata is included: "application/xml" with
        // metadata, "text/xml" without.
        RequestEntity postData = new DOMRequestEntity(doc, true, contentType);

        cat.debug("Creating resource at \"" + uri + "\" URI");

        Element context = doRequest(uri, c, postData, null);
        String result = parseURI(context);

        cat.debug("Created a new resource at \"" + result + "\" URI");

        return result;
    }

    /**
     * Same serialization and POST as create, sent to an update URI; no extra headers are passed.
     */
    private static String update(String uri, Resource r, boolean withMeta, CredentialsList c)
        throws StoreException, CredentialsException, XMLException {

        // Create a format specific document

        Document doc = DOMHelper.createEmptyDocument();
        r.store(doc, withMeta);

        // Package into an appropriate request entity

        String contentType = withMeta ? "application/xml" : "text/xml";
        RequestEntity postData = new DOMRequestEntity(doc, true, contentType);

        Header[] hdrs = null;

        cat.debug("Updating resource at \"" + uri + "\" URI");

        Element context = doRequest(uri, c, postData, hdrs);
        String result = parseURI(context);

        cat.debug("A resource updated at \"" + result + "\" URI");

        return result;
    }

    /**
     * Fetches the revision history and requires the data element's representation attribute to be
     * "history", otherwise it throws StoreException.
     */
    public static List<Metadata> getDocumentRevisions(String uri, CredentialsList creds)
        throws StoreException, XMLException, CredentialsException {

        uri = OldURLHelper.createRestURI(uri, -1, OldURLHelper.LEAVE_TIMESTAMP, 20);
        Element e = doRequest(uri, creds, null, null);
        e = DOMHelper.getElement(e, Constants.Element.DATA, true);

        String representation = DOMHelper.getAttribute(e, Constants.Attribute.REPRESENTATION, true);
        if (!("history".equals(representation))) {
            throw new StoreException(new L10n("store.history.expected").arg(uri).arg(representation));
        }

        // Parse revisions

        String ru = uri.substring(0, uri.indexOf('?'));
        // Each resource element becomes a Resource based on the URI without its query string; only
        // its metadata is kept.
        List elist = DOMHelper.getElements(e, Constants.Element.RESOURCE);
        List<Metadata> result = new ArrayList<Metadata>(elist.size());
        for (Object ee: elist) {
            Element r = (Element)ee;
            Resource revision = new Resource(ru, r);
            result.add(revision.getMetadata());
        }

        return result;
    }

    public static Element doRequest(String uri, CredentialsList creds, RequestEntity reqEntity, Header[] hdrs)
        throws StoreException, XMLException, CredentialsException {

        try {
            // t doubles as the debug flag: it stays 0 when debug logging is off, so no timing is
            // logged.
            long t = cat.isDebugEnabled() ? System.currentTimeMillis() : 0;
            HttpMethod method = (reqEntity == null) ? HTTPClient.doGet(uri, creds, hdrs, null, null) :
                HTTPClient.doPost(uri, creds, reqEntity, hdrs, null, null);

            if (t != 0) {
                t = System.currentTimeMillis() - t;
                cat.debug("doRequest [" + t + "ms]: " + ((reqEntity == null) ? "GET " : "POST ") + uri);
            }

            // The inner finally releases the connection even when XML parsing fails.
            try {
                return DOMHelper.parse(new InputSource(method.getResponseBodyAsStream()), null);
            } finally {
                method.releaseConnection();
            }
        } catch (HTTPException exc) {
            // Wrapping keeps the REST error code available to save's retry and fallback logic.
            throw new S2StoreException(exc);
        } catch (URISyntaxException exc) {
            throw new StoreException(new L10n("generic.invalid-uri").arg(uri), exc);
        } catch (IOException exc) {
            throw new StoreException(new L10n("generic.io-error"), exc);
        }
    }

    /**
     * Looks for xlink:href first, then the revision URI, then the read URI attribute; returns null
     * if none is present.
     */
    static String parseURI(Element context) throws XMLException {
        String result = DOMHelper.getAttribute(context, XMLConstants.Attribute.XLINK_HREF, false);
        if (result == null) {
            result = DOMHelper.getAttribute(context, Constants.Attribute.REVISION_URI, false);
            if (result == null) {
                result = DOMHelper.getAttribute(context, Constants.Attribute.READ_URI, false);
            }
        }

        return result;
    }
}
