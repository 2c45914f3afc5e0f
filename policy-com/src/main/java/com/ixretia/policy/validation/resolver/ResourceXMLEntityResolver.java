/*
 * Resolves Xerces XNI entity requests in three tiers. An expanded system id is fetched directly
 * through the ResourceLocator. Failing that, the requested namespace is looked up first in the
 * SchemaCatalog of schemas supplied with the validated sources, then in BuiltinResourceLocator's
 * fixed namespace-to-resource map. When no tier applies, null is returned. Resource errors surface
 * as IOException with the cause attached; credential errors surface as RuntimeException.
 */
package com.ixretia.policy.validation.resolver;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;

/**
 * Resolver of entities.
 */
public class ResourceXMLEntityResolver implements XMLEntityResolver {
    private SchemaCatalog catalog;
    private ResourceLocator locator;

    /**
     * Constructor.
     * @param locator Resource locator.
     * @param catalog Schema catalog.
     */
    public ResourceXMLEntityResolver(ResourceLocator locator, SchemaCatalog catalog) {
        this.locator = locator;
        // A null catalog is replaced by an empty one, so the namespace lookup needs no null check
        // and simply finds nothing.
        this.catalog = catalog == null ? new SchemaCatalog() : catalog;
    }

    /**
     * Resolves given resource identifier.
     * @param resourceIdentifier Resource identifier.
     * @return Resource described by resourceIdentifier.
     * @throws XNIException Indicates internal error. 
     * @throws IOException on IO error.
     */
    public XMLInputSource resolveEntity(XMLResourceIdentifier resourceIdentifier) throws XNIException, IOException {
        try {
            String uri = resourceIdentifier.getExpandedSystemId();
            XMLInputSource in;
            // An explicit location takes priority over the namespace, even when that namespace is
            // also present in the catalog.
            if (uri != null) {
                in = new XMLInputSource(resourceIdentifier.getPublicId(), resourceIdentifier.getLiteralSystemId(), resourceIdentifier.getBaseSystemId());
                InputStream is = locator.getResource(uri, ResourceRole.UNSPECIFIED).getContent();
                in.setByteStream(is);
                return in;
            }

            String ns = resourceIdentifier.getNamespace();

            // With neither a system id nor a namespace there is nothing to look up.
            if (ns == null) return null;

            // checks schemas loaded with validated resources
            Resource doc = catalog.resolveSchema(ns);

            // Catalog entries shadow the builtins, so a supplied schema for the XML Schema
            // namespace is used instead of the bundled copy.
            if (doc != null) {
                // using custom catalog - must set real systemId
                in = new XMLInputSource(resourceIdentifier.getPublicId(), resourceIdentifier.getLiteralSystemId(), doc.getURI());
                in.setByteStream(doc.getContent());
                return in;
            }
            
            uri = BuiltinResourceLocator.getSchemaLocation(ns);

            // A namespace that is unknown to both the catalog and the builtin map yields null
            // rather than an error.
            if (uri == null) return null;

            in = new XMLInputSource(resourceIdentifier.getPublicId(), resourceIdentifier.getLiteralSystemId(), uri);
            // Builtin locations are "resource:" URIs, so they are fetched through the same locator
            // as any other resource.
            InputStream is = locator.getResource(uri, ResourceRole.UNSPECIFIED).getContent();
            in.setByteStream(is);
            return in;
        } catch (ResourceException e) {
            throw (IOException)new IOException(e.getMessage()).initCause(e);
        } catch (CredentialsException e) {
            // Credential failures are not wrapped in IOException here; they are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }
}
