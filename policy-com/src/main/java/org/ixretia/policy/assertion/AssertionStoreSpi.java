package org.ixretia.policy.assertion;

import java.net.URI;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.xml.XMLException;

/**
 * Service provider of an assertion store: keeps assertion definitions under a base URI. Providers
 * are listed in <code>META-INF/services/org.ixretia.policy.assertion.AssertionStoreSpi</code>;
 * {@link AssertionStore} clones the one that handles a URI and sets its base URI.
 */
public interface AssertionStoreSpi extends Cloneable {

    Assertion get(String uri, boolean readOnly, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    /**
     * Same URI rules as get.
     */
    void delete(String uri, boolean purge, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    String save(Assertion assertion, boolean withMeta, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    String saveAs(Assertion assertion, String uri, boolean withMeta, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    /**
     * Finds the assertion definitions by the QNames of their templates.
     *
     * @param templates the template QNames
     * @param credentials the credentials
     * @return the definitions found, by template QName
     */
    Map<QName, Assertion> searchByTemplate(QName[] templates, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException;

    /**
     * AssertionStore picks the first provider answering true, and asks this store's provider again
     * before each get, so the answer must not depend on the base URI being set.
     */
    boolean handles(String uri);

    URI getBaseURI();

    /**
     * AssertionStore calls this on the clone, with the directory of the store URI.
     */
    void setBaseURI(URI baseURI);

    /**
     * Declared public because Object.clone is protected. The result must be a separate instance,
     * since AssertionStore sets its base URI; CloneNotSupportedException is reported as no
     * provider.
     */
    Object clone() throws CloneNotSupportedException;
}
