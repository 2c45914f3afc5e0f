package org.ixretia.policy.validation;

import java.util.Map;
import java.util.Set;

import org.ixretia.policy.assertion.SourceType;

/**
 * Interface for source collection
 */
public interface SourceCollection {

    /**
     * Add source to be validated
     * 
     * @param uri
     *            source URI
     */
    void addSource(String uri);

    /**
     * Get source types
     * 
     * @return source types
     */
    Set getAllTypes();

    /**
     * Get all sources
     * 
     * @return all sources
     */
    Resource[] getAllSources();

    /**
     * Get sources for specific source type
     * 
     * @param sourceType
     *            source type
     * @return sources of given source type
     */
    Resource[] getSources(SourceType sourceType);
    
    /**
     * Returns map of ResourceExceptions keyed by URI.
     * 
     * @return Map of ResourceExceptions keyed by URI
     */
    Map getResourceExceptions();
}
