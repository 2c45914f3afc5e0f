package com.ixretia.policy.validation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.xml.XMLException;

/**
 * Engine for running source processors.
 */
public class SourceProcessingEngine {

    private static final Log cat = LogFactory.getLog(SourceProcessingEngine.class);


    /**
     * Util method to process a collection of sources with registered processors
     *
     * @param uri     URI of root source of the collection
     * @param context The validation context containing credentials, the resource locator, etc.
     * @return processed source collection
     * @throws ResourceException in case of resource exception
     * @throws XMLException      in case of syntax XML error
     */
    public static SourceCollection process(String uri, ValidationContext context)
        throws ResourceException, XMLException, CredentialsException {
        cat.debug("SourceProcessingEngine.process(" + uri + ")");

        // Processors are read once per call. Any registered after this point do not take part in
        // this run.
        SourceProcessor[] processors = ExtensionRegistry.getInstance().getSourceProcessors();

        ResourceLocator locator = context.getResourceLocator();
        SourceCollectionImpl collection = new SourceCollectionImpl(uri, locator);
        Resource resource;
        // The collection is asked again after each resource, so the loop ends only when
        // getNextUnprocessed returns null. Every processor runs on every resource, in array order.
        while ((resource = collection.getNextUnprocessed()) != null) {
            cat.debug("   running processors for " + resource.getURI());
            for (int i = 0; i < processors.length; i++) {
                // An exception from any processor ends the whole run, and processingDone is then
                // never called.
                processors[i].process(resource, collection, context);
            }
        }
        cat.debug("-- processors done");
        // This runs only after no unprocessed resource remains.
        collection.processingDone();
        cat.debug("-> source processed correctly");
        return collection;
    }

}
