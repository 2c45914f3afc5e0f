/*
 * Turns the hrefs a JAXP transformer meets in imports and includes into stream sources. It forms
 * an absolute URI, then fetches it through the shared ResourceLocator as a validated source. URI
 * syntax, resource and credential failures are all rethrown as TransformerException, with the
 * original exception as the cause.
 */
package com.ixretia.policy.validation.resolver;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;

/**
 * Resolver of imported/included resource URIs.
 */
public class ResourceURIResolver implements URIResolver {
    private ResourceLocator locator;

    /**
     * Constructor.
     * @param locator Resource locator.
     */
    public ResourceURIResolver(ResourceLocator locator) {
        this.locator = locator;
    }

    /**
     * Resolves import/include URI.
     * @param href Relative URI.
     * @param base Base (absolute) URI.
     * @return Source.
     * @throws TransformerException on transformation error.
     */
    public Source resolve(String href, String base) throws TransformerException {
        try {
            URI ref;
            if (base == null) {
                ref = new URI(href);
            } else if (href == null) {
                ref = new URI(base);
            } else {
                ref = new URI(base).resolve(new URI(href));
            }
            Resource resource = locator.getResource(ref.toString(), ResourceRole.VALIDATED_SOURCE);
            // The resource's own URI becomes the system id, so relative references inside the
            // loaded source resolve against where it was actually found.
            return new StreamSource(resource.getContent(), resource.getURI());
        } catch (URISyntaxException e) {
            throw new TransformerException(e.getLocalizedMessage(), e);
        } catch (ResourceException e) {
            throw new TransformerException(e.getLocalizedMessage(), e);
        } catch (CredentialsException e) {
            throw new TransformerException(e.getLocalizedMessage(), e);
        }
    }
}
