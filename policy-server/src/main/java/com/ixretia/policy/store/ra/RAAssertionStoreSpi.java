/*
 * Adapts assertion store calls to the shared RAResourceStore. Get and search read through it; save
 * and saveAs wrap the assertion itself as an RAResource payload and write it under collectionURI;
 * delete forwards directly. The credentials parameters are accepted but not used in these methods.
 * base and collectionURI are set together by setBaseURI, and getBaseURI triggers the configured
 * default when base is unset. Saving reads collectionURI directly, so it is null until one of
 * those two methods has run.
 */
package com.ixretia.policy.store.ra;

import com.ixretia.policy.Configuration;
import com.ixretia.policy.store.RAResource;
import com.ixretia.policy.store.RAResourceStore;
import com.ixretia.policy.util.PlatformRestUriBuilder;
import com.ixretia.policy.util.ServerUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStoreSpi;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.XMLException;

/**
 * Represents an SPI implementation for the assertion store.
 * <p/>
 * The baseURI is configurable.
 */
public class RAAssertionStoreSpi implements AssertionStoreSpi {

	private URI base;

	private String collectionURI;
	
	@Autowired
	private PlatformRestUriBuilder platformRestUriBuilder;

    @Autowired
    private RAResourceStore resourceStore;

    public Assertion get(String uri, boolean readOnly, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
        RAResource resource = resourceStore.get(uri);
        return new Assertion(resource.getMetadata(), resource.getData(), readOnly);
    }

    public void delete(String uri, boolean purge, CredentialsList credentials) throws StoreException, CredentialsException {
        resourceStore.delete(uri, purge);
    }


    public String save(Assertion assertion, boolean withMeta, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
        // Saves under the URI already held in the assertion's metadata.
        return saveAs(assertion, assertion.getMetadata().getURI(), withMeta, credentials);
    }

    public String saveAs(Assertion assertion, String uri, boolean withMeta, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
        RAResource resource = new RAResource(assertion.getMetadata(), assertion);
        return resourceStore.save(collectionURI, uri, resource, withMeta);
    }


    public SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
        // Search is limited to artifacts of type "assertionArtifact".
        return resourceStore.search("assertionArtifact", params);
    }

    public Map<QName, Assertion> searchByTemplate(QName[] qnames, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
        // An empty array returns an empty map without querying the store.
        if (qnames.length == 0) {
            return new HashMap<QName, Assertion>(0);
        }
        Map<QName, Assertion> found = new HashMap<QName, Assertion>();
        SearchParameters params = new SearchParameters();
        for (QName qname : qnames) {
            // Adds one search property per requested QName, so a single query covers all of them.
            params.addProperty(new Property(qname, "assertionQName"));
        }
        SearchResult<RAResource> result = resourceStore.searchForResources("assertionArtifact", params);

        parseSearchResults(found, result);

        return found;
    }

    private void parseSearchResults(Map<QName, Assertion> found, SearchResult<RAResource> result) throws XMLException {
        List<RAResource> results = result.getResults();
        for (RAResource resource : results) {
            // Results are read-only assertions; getData throws if a matching resource has no XML
            // data.
            Assertion assertion = new Assertion(resource.getMetadata(), resource.getData(), true);
            // Keyed by template QName, so a later result with the same template replaces an
            // earlier one.
            found.put(assertion.getTemplateQName(), assertion);
        }
    }

    public boolean handles(String uri) {
        // Accepts any non-null URI that the REST URI builder can parse, regardless of the
        // configured base.
        return uri != null && (platformRestUriBuilder.parseURI(uri) != null);
    }

	public URI getBaseURI() {
		if (base == null) {
			setBaseURI(null);
		}

		return base;
	}

	public void setBaseURI(URI uri) {
    // fall back to the configured default store URI
    if (uri == null || !uri.isAbsolute()) {
      // Both a missing default and a malformed result become IllegalArgumentException. Otherwise
      // the default is reduced to its J2EE path and prefixed with the shared-secure or shared URI,
      // depending on configuration.
      try {
        String baseUri = Configuration.getDefaultAssertionStoreURI();
        if (baseUri == null) {
          throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
        }

        baseUri = ServerUtils.getJ2eePathFromUri(baseUri);

        if (Configuration.isSharedSecureURI()) {
          baseUri = Configuration.getSharedSecureURI() + baseUri;
        } else {
          baseUri = Configuration.getSharedURI() + baseUri;
        }
        uri = new URI(baseUri);
      } catch (URISyntaxException e) {
        throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
      }
    }

    this.base = uri.normalize();

		this.collectionURI = uri.toString();
		if (!this.collectionURI.endsWith("/")) {
			this.collectionURI += "/";
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
