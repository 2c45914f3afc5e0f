/*
 * Declares set-valued lookups that link assertion and technical policy Uuids, artifact UUID
 * strings, artifact type strings and QNames to one another.
 */
package com.hp.ixretia.policy;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.repository.sdm.properties.Uuid;

import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.policy.technical.TechnicalPolicy;

public interface AssertionApplicabilityResolver {

    public Set<String> getApplicableToForAssertion(Uuid assertionUuid);

    public Set<String> getApplicableToForTechnicalPolicy(Uuid technicalPolicyUuid);

    public Set<TechnicalPolicy> getApplicableTechnicalPolicies(@NotNull String artifactUuid);

    /**
     * The includeSubtypes flag chooses whether QNames for subtypes of artifactType are also
     * included.
     */
    public Set<QName> getApplicableSourceQNames(@NotNull String artifactType, boolean includeSubtypes);

    public Set<String> getArtifactTypes(@NotNull Collection<QName> qNames);
}
