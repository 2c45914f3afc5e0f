package com.ixretia.policy.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;

/**
 * Implementation of {@link SourceCollection}.
 */
class SourceCollectionImpl implements SourceCollection {

    private static final Log cat = LogFactory.getLog(SourceCollectionImpl.class);

    /**
     * The resource locator.
     */
    ResourceLocator locator;

    /**
     * Accessed URIs.
     */
    Set processedURIs;

    /**
     * URIs to be processed, each followed by its referer URI.
     */
    LinkedList toProcess;

    /**
     * URI currently processed (null on the first call);
     */
    String currentURI;

    /**
     * Determined resources.
     */
    LinkedList resourcesList;

    /**
     * Determined resources.
     */
    Resource[] resources;

    /**
     * Types of all read sources.
     */
    Set types;

    /**
     * Exceptions which occured while getting individual resources.
     */
    Map resourceExceptions;


    /**
     * Creates a new SourceCollection instance.
     *
     * @param uri     URI of the inital resource to start processing
     * @param locator the locator used to obtain resources
     */
    public SourceCollectionImpl(String uri, ResourceLocator locator) {
        cat.debug("Created collection for " + uri);
        this.locator = locator;
        processedURIs = new HashSet();
        toProcess = new LinkedList();
        resourcesList = new LinkedList();
        resourceExceptions = new HashMap();
        // currentURI is still null here, so the initial source is queued with a null referer.
        addSource(uri);
    }


    // @see SourceCollection#addSource(java.lang.String)
    public void addSource(String uri) {
        // processingDone sets processedURIs to null, so this null check makes the collection
        // reject additions once it is closed.
        if (processedURIs == null) {
            throw new IllegalStateException(new L10n("source.method-cannot-called").getString());
        } else if (!processedURIs.contains(uri)) {
            cat.debug("Adding new source " + uri);
            processedURIs.add(uri);
            // toProcess always holds pairs: a URI followed by its referer. getNextUnprocessed
            // removes two elements per call, so both adds must stay together.
            toProcess.addLast(uri);
            // While a resource is being processed, currentURI is its resolved URI, so sources
            // added during that time record it as their referer.
            toProcess.addLast(currentURI);
        }
    }


    // @see SourceCollection#getAllTypes()
    public Set getAllTypes() {
        // types and resources stay null until processingDone runs.
        if (types == null) {
            throw new IllegalStateException(new L10n("source.method-cannot-called").getString());
        }
        return types;
    }


    // @see SourceCollection#getAllSources()
    public Resource[] getAllSources() {
        if (resources == null) {
            throw new IllegalStateException(new L10n("source.method-cannot-called").getString());
        }
        return resources;
    }


    // @see SourceCollection#getSources(SourceType)
    public Resource[] getSources(SourceType type) {
        if (resources == null) {
            throw new IllegalStateException(new L10n("source.method-cannot-called").getString());
        } else if (type == null) {
            return getAllSources();
        } else {
            List list = new ArrayList(resources.length);
            for (int i = 0; i < resources.length; i++) {
                if (resources[i].supportsType(type)) {
                    list.add(resources[i]);
                }
            }
            // The result is an empty array when no resource supports the type.
            return (Resource[]) list.toArray(new Resource[list.size()]);
        }
    }


    /**
     * Returns a next unprocessed resource from the list. Returns null when all resources
     * already processed. Resources with an already returned URI are skipped.
     *
     * @return next unprocessed input resource or null when no more unprocessed resources exist
     * @throws ResourceException in case of resource exception
     */
    public Resource getNextUnprocessed() throws ResourceException, CredentialsException {
        // Elements are only ever added in pairs, so a non-empty queue always has a referer after
        // the URI.
        if (toProcess.isEmpty()) {
            return null;
        }
        String uri = (String) toProcess.removeFirst();
        String referer = (String) toProcess.removeFirst();

        cat.debug("Next unprocessed: " + uri + " (referer: " + referer + ")");

        try {

            Resource resource = locator.getResource(uri, ResourceRole.VALIDATED_SOURCE);

            // avoid double-reporting of equivalent URIs
            String ruri = resource.getURI();
            for (Iterator it = resourcesList.iterator(); it.hasNext(); ) {
                Resource r = (Resource)it.next();
                // Compares resolved URIs, which can differ from the requested string that was
                // deduplicated in addSource. Each skipped or failed entry recurses once, so the
                // stack depth grows with the number of consecutive skips.
                if (r.getURI().equals(ruri)) {
                    // this resource is already processed
                    return getNextUnprocessed();
                }
            }

            resource.getMetadata().put("RefererURI", referer);
            resourcesList.addLast(resource);
            // currentURI changes only when a resource is returned, so skipped and failed entries
            // never become referers.
            currentURI = resource.getURI();
            return resource;
        } catch (ResourceException ex) {
            // A failed URI stays in processedURIs, so it is not queued or retried again. The
            // exception is kept under the requested URI.
            resourceExceptions.put(uri, ex);
            return getNextUnprocessed();
        }
    }


    /**
     * Called when processing is done to initialize internal structures and ensure that no more
     * resources would be added.
     */
    public void processingDone() {
        // The queue must be drained first, meaning getNextUnprocessed has returned null.
        if (!toProcess.isEmpty()) {
            throw new IllegalStateException(new L10n("source.cannot-called-when-uris-process").getString());
        }

        resources = (Resource[]) resourcesList.toArray(new Resource[resourcesList.size()]);

        Set tps = new HashSet();
        for (int i = 0; i < resources.length; i++) {
            tps.addAll(resources[i].getTypes());
        }
        // Callers get a read-only view of the union of the types of all resources. The set is
        // empty when no resource was read.
        types = Collections.unmodifiableSet(tps);

        // Nulling processedURIs closes the collection, so any later addSource throws
        // IllegalStateException.
        processedURIs = null;
        toProcess = null;
        resourcesList = null;
    }

    /**
     * Returns exception occurred while accessing individual resources.
     */
    public Map getResourceExceptions() {
        return resourceExceptions;
    }

}
