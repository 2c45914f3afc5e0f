/*
 * Maps technical policy store calls onto the shared RAResourceStore. Both get variants rewrite
 * relative policy references against the resource's location before returning the policy. Saving
 * wraps the policy itself as the payload under collectionURI, and searching is limited to
 * "hpsoaTechnicalPolicyArtifact" artifacts. setBaseURI has no default and rejects null or relative
 * URIs, so getBaseURI returns null and saves use a null collection until it is called.
 */
package com.ixretia.policy.store.ra;

import com.hp.ixretia.platform.rest.builders.RestLinkBuilder;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.store.RAResource;
import com.ixretia.policy.store.RAResourceStore;
import com.ixretia.policy.util.PlatformRestUriBuilder;

import java.net.URI;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyReference;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStoreSpi;
import org.ixretia.xml.XMLException;

/**
 * Represents an SPI implementation for the technical policy store.
 * 
 * The baseURI is configurable.
 */
public class RATechnicalPolicyStoreSpi implements TechnicalPolicyStoreSpi {

	private URI base;

	private String collectionURI;
	
	@Autowired
    private RestLinkBuilder restLinkBuilder;

	@Autowired
	private PlatformRestUriBuilder platformRestUriBuilder;
	
    @Autowired
    private RAResourceStore resourceStore;

	public TechnicalPolicy get(String uri, boolean readOnly, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
		RAResource resource = resourceStore.get(uri);
		TechnicalPolicy tp = new TechnicalPolicy(resource.getMetadata(),  resource.getData(), readOnly);
        setReferencedPolicyUris(resource, tp);
		return tp;
	}
    
    public TechnicalPolicy get(Uuid uuid) throws StoreException, XMLException {
        // Looks up by uuid within collectionURI and returns an editable, not read-only, policy.
        RAResource resource = resourceStore.get(uuid, collectionURI);
        TechnicalPolicy tp = new TechnicalPolicy(resource.getMetadata(),  resource.getData(), false);
        setReferencedPolicyUris(resource, tp);
        return tp;
    }

    // rewrites relative policy references against the resource location
    private void setReferencedPolicyUris(RAResource resource, TechnicalPolicy tp) {
        for (PolicyReference ref : tp.getPolicyReferences() ) {
            if (resource.getLocation() != null && 
                    !ref.getReferencedPolicyURI().startsWith("../") && 
                    !ref.getReferencedPolicyURI().startsWith("http")) {
                String referenceUri = restLinkBuilder.buildLocationRootHref(null, Configuration.isSharedSecureURI(), false);
                // Drops one slash where root and location meet, so the joined path has no doubled
                // slash.
                if (referenceUri.endsWith("/") && resource.getLocation().startsWith("/")) {
                    referenceUri = referenceUri.substring(0, referenceUri.length() - 1);
                }
                referenceUri = referenceUri + resource.getLocation();
                ref.setReferencedPolicyURI(URI.create(referenceUri).resolve(ref.getReferencedPolicyURI()).toString());                
            }
        }
    }
	
	public void delete(String uri, boolean purge, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
		// Forwards straight to the resource store; purge is passed through unchanged.
		resourceStore.delete(uri, purge);
	}

	public String save(TechnicalPolicy policy, boolean withMeta, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
		return saveAs(policy, policy.getMetadata().getURI(), withMeta, credentials);
	}

	public String saveAs(TechnicalPolicy policy, String uri, boolean withMeta, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
		RAResource resource = new RAResource(policy.getMetadata(), policy);
		// Writes into collectionURI, which is null until setBaseURI has been called.
		return resourceStore.save(collectionURI, uri, resource, withMeta);
	}


	public SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials) throws StoreException, CredentialsException, XMLException {
		// Search is limited to artifacts of type "hpsoaTechnicalPolicyArtifact".
		return resourceStore.search("hpsoaTechnicalPolicyArtifact", params);
	}

	public boolean handles(String uri) {
		// Accepts any non-null URI that the REST URI builder can parse.
		return uri != null && (platformRestUriBuilder.parseURI(uri) != null);
	}

	public URI getBaseURI() {
		return base;
	}

	public void setBaseURI(URI uri) {
		if (uri == null || !uri.isAbsolute()) {
			throw new IllegalArgumentException(new L10n("util.wrong-argument").arg("URI").getString());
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
