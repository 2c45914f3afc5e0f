package com.ixretia.policy.validation.resolver;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolver of entities (SAX, JAXP).
 */
public class ResourceEntityResolver implements EntityResolver {
    private ResourceLocator locator;
    private Set<String> loadedResourceUris = new HashSet<String>();

    /**
     * Constructor.
     * @param locator Resource locator.
     */
    public ResourceEntityResolver(ResourceLocator locator) {
        this.locator = locator;
    }

    /**
     * Resolves entity using ResourceLocator.
     * @param publicId Public id (ignored).
     * @param systemId System id.
     * @return Input source.
     * @throws IOException on IO error.
     * @throws SAXException ignored.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        try {
            if (systemId == null) return null;
            Resource resource = locator.getResource(systemId, ResourceRole.VALIDATED_SOURCE);
            // Recorded only once the locator returns without an exception, so failed lookups are
            // never listed. Repeat loads of one URI are kept once.
            loadedResourceUris.add(systemId);
            InputSource inputSource = new InputSource(resource.getURI());
            inputSource.setByteStream(resource.getContent());
            return inputSource;
        } catch (ResourceException e) {
            // SAX lets resolveEntity throw only SAXException or IOException, so locator failures
            // are wrapped with their cause kept. The cast is needed because initCause returns
            // Throwable.
            throw (IOException)new IOException(e.getLocalizedMessage()).initCause(e);
        } catch (CredentialsException e) {
            throw (IOException)new IOException(e.getLocalizedMessage()).initCause(e);
        }
    }

    /**
     * Returns URIs of successfully loaded resources.
     * @return Set of successfully loaded resources.
     * */
    public Set<String> getLoadedResourceUris() {
        // Read-only view over the live set, so URIs resolved later also show through it.
        return Collections.unmodifiableSet(loadedResourceUris);
    }
}
