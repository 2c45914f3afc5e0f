package org.ixretia.policy.assertion;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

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
 * Store of assertion definitions under a base URI, served by the registered {@link AssertionStoreSpi}
 * that handles the URI. A definition outside the base is read by the provider that handles its URI.
 * The providers are the beans of the Spring context, then those that ServiceLoader finds.
 */
public class AssertionStore {

    private final AssertionStoreSpi spi;

    /**
     * Instances are made only through getInstance.
     */
    private AssertionStore(AssertionStoreSpi spi) {
        this.spi = spi;
    }

    /**
     * Returns the store of the server's default assertion store (configuration key <code>store.assertions.default.uri</code>).
     *
     * @return the store
     * @throws StoreException if no provider handles its URI
     */
    public static AssertionStore getInstance() throws StoreException {
        return getInstance(Configuration.getDefaultAssertionStoreURI());
    }

    /**
     * Returns the store for a base URI.
     *
     * @param baseURI the base URI
     * @return the store
     * @throws StoreException if no provider handles the URI
     */
    public static AssertionStore getInstance(String baseURI) throws StoreException {
        // Each call looks up providers again and gets a fresh clone.
        return new AssertionStore(createSpi(baseURI));
    }

    private static AssertionStoreSpi createSpi(String uri) throws StoreException {
        // Spring beans are tried before ServiceLoader providers, and the first provider whose
        // handles() is true wins. So a bean takes precedence over a service-file provider for the
        // same URI.
        List<AssertionStoreSpi> providers = new ArrayList<AssertionStoreSpi>(
            BeanFactoryHelper.getApplicationContext().getBeansOfType(AssertionStoreSpi.class).values());
        for (AssertionStoreSpi provider : ServiceLoader.load(AssertionStoreSpi.class)) {
            providers.add(provider);
        }
        for (AssertionStoreSpi provider : providers) {
            if (provider.handles(uri)) {
                try {
                    // The registered provider is cloned, and only the clone gets a base URI.
                    AssertionStoreSpi spi = (AssertionStoreSpi) provider.clone();
                    spi.setBaseURI(URI.create(uri).resolve("."));
                    return spi;
                } catch (CloneNotSupportedException e) {
                    // A provider that cannot be cloned is reported as no provider, with the clone
                    // failure as the cause.
                    throw new StoreException(new L10n("store.no-provider").arg(uri), e);
                }
            }
        }
        throw new StoreException(new L10n("store.no-provider").arg(uri));
    }

    public Assertion get(String uri, boolean readOnly, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException {
        // A URI this store's provider does not handle is read by a freshly found provider, whose
        // base is that URI's directory. search and searchByTemplate never do this.
        return (spi.handles(uri) ? spi : createSpi(uri)).get(uri, readOnly, credentials);
    }

    public SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException {
        return spi.search(params, credentials);
    }

    public Map<QName, Assertion> searchByTemplate(QName[] templates, CredentialsList credentials)
        throws StoreException, CredentialsException, XMLException {
        return spi.searchByTemplate(templates, credentials);
    }
}
