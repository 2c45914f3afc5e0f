/*
 * Technical-policy counterpart of the assertion store, with the same delegation to S2ResourceStore
 * and S2ResourceCache. Read-only gets come from the revalidating cache, while writable gets always
 * fetch a fresh copy. It keeps no template-QName cache key and does not support lookup by Uuid.
 * setBaseURI must run before save or search so that collectionURI is set.
 */
package com.ixretia.policy.store.s2;

import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.store.Resource;

import java.net.URI;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStoreSpi;
import org.ixretia.xml.XMLException;

/**
 * Clones share the base and collection URI values, since clone is a shallow Object copy.
 */
public class S2TechnicalPolicyStoreSpi implements TechnicalPolicyStoreSpi {

    public TechnicalPolicy get(String uri, boolean readOnly, CredentialsList creds) throws StoreException,
        CredentialsException, XMLException {

        if (readOnly) {
            // The cached instance is shared by every read-only caller and is revalidated with a
            // conditional GET.
            return S2ResourceCache.getTechnicalPolicy(uri, creds);
        } else {
            Resource r = S2ResourceStore.get(uri, creds);
            // A writable copy is fetched from the server each time and never cached.
            return new TechnicalPolicy(r.getMetadata(), r.getData(), readOnly);
        }
    }

    public TechnicalPolicy get(Uuid uuid) throws StoreException, XMLException {
        // Lookup by Uuid throws with no message.
        throw new UnsupportedOperationException();
    }

    public void delete(String uri, boolean purge, CredentialsList c) throws StoreException,
        CredentialsException, XMLException {

        S2ResourceStore.delete(uri, purge, c);
    }

    public String save(TechnicalPolicy tp, boolean withMeta, CredentialsList credentials) throws StoreException,
        CredentialsException, XMLException {
        // A null URI in the metadata leads saveAs to create a new resource in the collection.
        return saveAs(tp, tp.getMetadata().getURI(), withMeta, credentials);
    }

    public String saveAs(TechnicalPolicy tp, String uri, boolean withMeta,
                         CredentialsList c) throws StoreException, CredentialsException, XMLException {

        Resource r = new Resource(tp.getMetadata(), tp);
        // Without setBaseURI, collectionURI is null and a save without a URI fails with
        // StoreException.
        return S2ResourceStore.save(collectionURI, uri, r, withMeta, c);
    }

    public SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials) throws
        StoreException, CredentialsException, XMLException {
        return S2ResourceStore.search(collectionURI, params, credentials);
    }

    public boolean handles(String uri) {
        // Case-sensitive prefix test; only http and https URIs are handled.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private URI base;
    private String collectionURI;

    public URI getBaseURI() {
        return base;
    }

    public void setBaseURI(URI baseURI) {
        if (baseURI == null || !baseURI.isAbsolute()) {
            throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
        }

        base = baseURI.normalize();

        collectionURI = baseURI.toString();
        if (!collectionURI.endsWith("/")) {
            collectionURI = collectionURI + "/";
        }
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
