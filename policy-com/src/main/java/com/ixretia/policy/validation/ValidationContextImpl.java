/*
 * Carries per-validation settings: credentials, the resource locator, a flag for source parsers
 * and a growing set of validated source types. Everything except the type set is fixed at
 * construction. The type set is exposed through a cached read-only view, which
 * addValidatedSourceType discards.
 */
package com.ixretia.policy.validation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ValidationContext;

/**
 *
 * Implementation of {@link ValidationContext}.
 */

public class ValidationContextImpl implements ValidationContext {

    private boolean sourceParsersOn;
    private CredentialsList credentials;
    private ResourceLocator resourceLocator;
    private Set<SourceType> sourceTypes;
    /**
     * Lazily built view of sourceTypes; null means it must be rebuilt, so it needs no restoring if
     * dropped.
     */
    private transient Set<SourceType> readonlySourceTypes;

    public ValidationContextImpl(CredentialsList credentials, ResourceLocator resourceLocator, boolean useSourceParsers) {
        this.credentials = credentials;
        this.resourceLocator = resourceLocator;
        sourceTypes = new HashSet<SourceType>();
        readonlySourceTypes = null;
        this.sourceParsersOn = useSourceParsers;
    }

    /**
     * Constructor with source parsers turned on.
     *
     * @see #ValidationContextImpl(CredentialsList credentials, ResourceLocator resourceLocator, boolean useSourceParsers)
     */
    public ValidationContextImpl(CredentialsList credentials, ResourceLocator resourceLocator) {
        this(credentials, resourceLocator, true);
    }

    // @see org.ixretia.policy.validation.ValidationContext#getCredentials()
    public CredentialsList getCredentials() {
        return credentials;
    }

    // @see org.ixretia.policy.validation.ValidationContext#getResourceLocator()
    public ResourceLocator getResourceLocator() {
        // SourceProcessingEngine.process takes this locator and hands it to SourceCollectionImpl,
        // which fetches every queued URI through it.
        return resourceLocator;
    }

    // @see org.ixretia.policy.validation.ValidationContext#getValidatedSourceTypes();
    public Set<SourceType> getValidatedSourceTypes() {
        if(readonlySourceTypes == null) {
            // The unmodifiable view reads through to sourceTypes, so a view obtained earlier still
            // shows types added later, and callers cannot add through it.
            readonlySourceTypes = Collections.unmodifiableSet(sourceTypes);
        }
        return readonlySourceTypes;
    }

    /**
     * Adds type of currently validated source or collection of sources
     *
     * @param sourceType Type of currently validated source.
     */
    public void addValidatedSourceType(SourceType sourceType) {
        // Drops the cached view so that the next getValidatedSourceTypes call wraps the set
        // afresh; duplicate types are ignored by the HashSet.
        readonlySourceTypes = null;
        this.sourceTypes.add(sourceType);
    }

    // @see org.ixretia.policy.validation.ValidationContext#useSourceParsers();
    public boolean useSourceParsers() {
        return sourceParsersOn;
    }
}
