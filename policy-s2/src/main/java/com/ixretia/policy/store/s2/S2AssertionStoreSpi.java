/*
 * Implements the assertion store over HTTP by passing reads, writes, deletes and searches to
 * S2ResourceStore. Read-only gets go through S2ResourceCache instead. setBaseURI fills
 * collectionURI, which save, saveAs and search use, and stringBaseURI, which read-only get uses as
 * a cache key prefix, so it has to run before those calls. Writable gets always fetch from the
 * server and wrap the result in a new Assertion.
 */
package com.ixretia.policy.store.s2;

import com.ixretia.policy.store.Constants;
import com.ixretia.policy.store.Resource;

import java.net.URI;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStoreSpi;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.XMLException;

/**
 * S2.0 implementation of AssertionStoreSpi
 */

public class S2AssertionStoreSpi implements AssertionStoreSpi {
    /**
     * Declares three namespace prefixes, then selects the p:assertionQName property under the
     * descriptor element's assertion artifact child, using the element local names from Constants.
     */
    public static final String XPOINTER_TO_ASSERTION_QNAME =
        "xmlns(rest=http://ixretia.com/2005/05/soa/resource)" +
        "xmlns(a=http://ixretia.com/2005/05/soa/model/artifact)" +
        "xmlns(p=http://ixretia.com/2005/05/soa/model/property)" +
        "xpointer(rest:" + Constants.Element.DESCRIPTOR.getLocalPart() +
        "/a:" + Constants.Element.ASSERTION_ARTIFACT.getLocalPart() +
        "/p:assertionQName)";

    public Assertion get(String uri, boolean readOnly, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        if (readOnly) {
            // Served from the cache, which revalidates with a conditional GET and also registers
            // the assertion under its template QName key.
            return S2ResourceCache.getAssertion(uri, creds, stringBaseURI);
        } else {
            // A writable copy bypasses the cache so edits never touch the shared read-only
            // instance.
            Resource r = S2ResourceStore.get(uri, creds);
            return new Assertion(r.getMetadata(), r.getData(), readOnly);
        }
    }

    public void delete(String uri, boolean purge, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        S2ResourceStore.delete(uri, purge, creds);
    }

    public String save(Assertion a, boolean withMeta, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        // Uses the URI stored in the metadata; when it is null, saveAs creates a new resource in
        // the collection.
        return saveAs(a, a.getMetadata().getURI(), withMeta, creds);
    }

    public String saveAs(Assertion a, String uri, boolean withMeta, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        Resource r = new Resource(a.getMetadata(), a);
        // If setBaseURI was never called, collectionURI is null and creating a resource without a
        // URI fails with StoreException.
        return S2ResourceStore.save(collectionURI, uri, r, withMeta, creds);
    }

    public SearchResult<Metadata> search(SearchParameters params, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        return S2ResourceStore.search(collectionURI, params, creds);
    }

    public Map<QName, Assertion> searchByTemplate(QName[] templates, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        throw new UnsupportedOperationException(new L10n("method.not.supported").getString());
    }

    public boolean handles(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private URI base;
    private String stringBaseURI;  // base part of the cache key for template QName lookups
    private String collectionURI;

    public URI getBaseURI() {
        return base;
    }

    public void setBaseURI(URI baseURI) {
        if (baseURI == null || !baseURI.isAbsolute()) {
            throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
        }

        // Only base is normalized; collectionURI below is built from the URI as given.
        base = baseURI.normalize();
        stringBaseURI = base.toString();
        
        collectionURI = baseURI.toString();
        if (!collectionURI.endsWith("/")) {
            collectionURI = collectionURI + "/";
        }
    }

    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; the copy shares the immutable URI and String fields.
        return super.clone();
    }
}
