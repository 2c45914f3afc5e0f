package org.ixretia.policy.technical;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.Configuration;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.XMLException;

/**
 * Store of technical policies under a base URI, served by the registered {@link TechnicalPolicyStoreSpi}
 * that handles the URI. A policy outside the base is read by the provider that handles its URI; a
 * policy given by a file path is read from that file. The providers are the beans of the Spring
 * context, then those that ServiceLoader finds.
 */
public class TechnicalPolicyStore {

    private final TechnicalPolicyStoreSpi spi;

    private TechnicalPolicyStore(TechnicalPolicyStoreSpi spi) {
        this.spi = spi;
    }

    /**
     * Returns the store of the local technical policy store.
     *
     * @return the store
     * @throws StoreException if no provider handles its URI
     */
    public static TechnicalPolicyStore getInstance() throws StoreException {
        return getInstance(Configuration.getLocalTechnicalPolicyStoreURI());
    }

    /**
     * Returns the store for a base URI.
     *
     * @param baseURI the base URI
     * @return the store
     * @throws StoreException if no provider handles the URI
     */
    public static TechnicalPolicyStore getInstance(String baseURI) throws StoreException {
        return new TechnicalPolicyStore(createSpi(baseURI));
    }

    private static TechnicalPolicyStoreSpi createSpi(String uri) throws StoreException {
        // Spring beans come first, then ServiceLoader providers; the first whose handles accepts
        // the URI wins.
        List<TechnicalPolicyStoreSpi> providers = new ArrayList<TechnicalPolicyStoreSpi>(
            BeanFactoryHelper.getApplicationContext().getBeansOfType(TechnicalPolicyStoreSpi.class).values());
        for (TechnicalPolicyStoreSpi provider : ServiceLoader.load(TechnicalPolicyStoreSpi.class)) {
            providers.add(provider);
        }
        for (TechnicalPolicyStoreSpi provider : providers) {
            if (provider.handles(uri)) {
                try {
                    // A clone is configured so the registered provider's base URI is never
                    // changed.
                    TechnicalPolicyStoreSpi spi = (TechnicalPolicyStoreSpi) provider.clone();
                    // The base is the URI's directory: "file:/p/policies/tp.xml" gives
                    // "file:/p/policies/".
                    spi.setBaseURI(URI.create(uri).resolve("."));
                    return spi;
                } catch (CloneNotSupportedException e) {
                    throw new StoreException(new L10n("store.no-provider").arg(uri), e);
                }
            }
        }
        throw new StoreException(new L10n("store.no-provider").arg(uri));
    }

    /**
     * Reads a policy.
     *
     * @param uri the policy URI, or a file path
     * @param readOnly whether the policy is only read
     * @param credentials the credentials
     * @return the policy
     */
    public TechnicalPolicy get(String uri, boolean readOnly, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException {
        // No colon, or one at index 0 or 1, means a file path; index 1 covers a drive such as
        // "C:\p\tp.xml", while "file:/..." has its colon at 4.
        if (uri.indexOf(':') < 2) {
            uri = new File(uri).toURI().toString();
        }
        // A URI this store's provider does not handle gets a new provider on each call, based at
        // that URI's directory.
        return (spi.handles(uri) ? spi : createSpi(uri)).get(uri, readOnly, credentials);
    }

    public SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException {
        return spi.search(params, credentials);
    }
}
