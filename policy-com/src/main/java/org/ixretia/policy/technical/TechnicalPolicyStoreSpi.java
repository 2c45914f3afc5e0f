package org.ixretia.policy.technical;

import java.net.URI;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.xml.XMLException;

/**
 * Service provider of a technical policy store: keeps technical policies under a base URI. Providers
 * are listed in <code>META-INF/services/org.ixretia.policy.technical.TechnicalPolicyStoreSpi</code>;
 * {@link TechnicalPolicyStore} clones the one that handles a URI and sets its base URI.
 */
public interface TechnicalPolicyStoreSpi extends Cloneable {

    TechnicalPolicy get(String uri, boolean readOnly, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    void delete(String uri, boolean purge, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    String save(TechnicalPolicy policy, boolean withMeta, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    String saveAs(TechnicalPolicy policy, String uri, boolean withMeta, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    /**
     * Decides which provider serves a URI; the first provider that accepts wins, so overlapping
     * providers depend on registration order.
     */
    boolean handles(String uri);

    URI getBaseURI();

    void setBaseURI(URI baseURI);

    /**
     * Must return an independent copy, since TechnicalPolicyStore sets the base URI on the clone;
     * CloneNotSupportedException becomes a no-provider StoreException.
     */
    Object clone() throws CloneNotSupportedException;
}
