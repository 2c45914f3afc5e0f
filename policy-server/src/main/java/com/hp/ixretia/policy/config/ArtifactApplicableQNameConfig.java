package com.hp.ixretia.policy.config;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.configuration.ConfigurationFacade;
import com.hp.ixretia.configuration.ScopeFactory;
import com.hp.ixretia.configuration.scope.Scope;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Required;

/**
 * Configuration of the applicable source QNames for each artifact type,
 * stored as a property in the top level domain scope.
 */
public class ArtifactApplicableQNameConfig {

    /**
     * The property key is this prefix followed by the artifact type, e.g. type "service" gives
     * "policymgr.validation.applicableSourceQName.service".
     */
    private static final String PREFIX = "policymgr.validation.applicableSourceQName.";

    private ScopeFactory scopeFactory;
    private ConfigurationFacade configurationFacade;

    @Required
    public void setScopeFactory(ScopeFactory scopeFactory) {
        this.scopeFactory = scopeFactory;
    }

    @Required
    public void setConfigurationFacade(ConfigurationFacade configurationFacade) {
        this.configurationFacade = configurationFacade;
    }

    /**
     * Gets the source QNames which are applicable by the policy validation
     * of the specific type of artifacts.
     *
     * @param artifactType type of the artifact
     * @return the set of applicable source QNames of the given artifact type
     */
    public Set<QName> getApplicableSourceQNames(@NotNull String artifactType) {
        Validate.notNull(artifactType);

        // Always returns a new mutable set. It is empty, never null, when no property is stored
        // for the type.
        Set<QName> qnames = new HashSet<QName>();

        String key = getArtifactTypeKey(artifactType);
        String value = (String) configurationFacade.getProperty(getConfigurationScope(), key);

        if (value != null) {
            qnames.addAll(QNameSerializer.deserializeQNames(value));
        }

        return qnames;
    }

    /**
     * Replaces any value stored for the type; getApplicableSourceQNames reads it back through the
     * same key and scope.
     */
    public void setApplicableSourceQNames(@NotNull String artifactType, @NotNull Iterable<QName> qnames) {
        Validate.notNull(artifactType);
        Validate.notNull(qnames);

        String key = getArtifactTypeKey(artifactType);
        String value = QNameSerializer.serializeQNames(qnames);

        configurationFacade.setProperty(getConfigurationScope(), key, value);
    }

    private static String getArtifactTypeKey(String artifactType) {
        return PREFIX + artifactType;
    }

    private Scope getConfigurationScope() {
        // Reads and writes both use the top-level domain scope, so one setting applies to every
        // caller regardless of its own domain.
        return scopeFactory.getDomainScope("topLevelDomain");
    }
}
