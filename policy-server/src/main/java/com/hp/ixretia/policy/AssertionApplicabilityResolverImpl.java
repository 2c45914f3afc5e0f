/*
 * Works out which artifact or source types assertions and technical policies apply to, and which
 * technical policies apply to a given artifact type. Label strings come from
 * getApplicableTo(Assertion), which joins one label per validation definition. getSourceTypes
 * splits that string back into names, and the two getApplicableToFor methods collect those names
 * into sets. getApplicableTechnicalPolicies loads and resolves every stored policy and filters it
 * with isApplicable. getApplicableSourceQNames widens a type with its ancestors and, optionally,
 * its children, then maps each type to QNames; getArtifactTypes maps QNames in the artifact
 * namespace back to type names.
 */
package com.hp.ixretia.policy;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.policy.applicability.ApplicableToLabelResolver;
import com.hp.ixretia.policy.config.ArtifactApplicableQNameConfig;
import com.hp.ixretia.policy.localization.PersistenceL10n;
import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.ArtifactRegistry;
import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.repository.util.PropertiesUtil;
import com.ixretia.policy.store.Constants;
import com.ixretia.policy.store.RAResource;
import com.ixretia.policy.store.ra.RAAssertionStoreSpi;
import com.ixretia.policy.store.ra.RATechnicalPolicyStoreSpi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.CreateException;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.assertion.MIMESourceType;
import org.ixretia.policy.assertion.QNameSourceType;
import org.ixretia.policy.assertion.ValidationDefinition;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStore;

public class AssertionApplicabilityResolverImpl implements AssertionApplicabilityResolver {
    private static final Log log = LogFactory.getLog(AssertionApplicabilityResolverImpl.class);
    /**
     * Namespace of the default QName built for each artifact type; getArtifactTypes keeps only
     * QNames in this namespace.
     */
    private static final String ARTIFACT_TARGET_NAMESPACE = "http://ixretia.com/2005/05/soa/model/artifact";
    /**
     * Part selector passed to getArtifact when a technical policy artifact is loaded by uuid.
     */
    private static final ArtifactPartSelector ARTIFACT_PART_SELECTOR_LOCATION = new ArtifactPartSelector("location");
    /**
     * A QName source type with this local name matches every artifact type in isApplicable,
     * whatever its namespace.
     */
    private static final String RESOURCE_LOCALNAME = "resource";

    /**
     * Spring injects these collaborators and nothing in this class sets them, so every public
     * method needs the wiring done first.
     */
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private IdentifierResolver identifierResolver;
    @Autowired
    private RAAssertionStoreSpi assertionStore;
    @Autowired
    private RATechnicalPolicyStoreSpi tpStore;
    @Autowired
    private ApplicableToLabelResolver applicableToLabelResolver;
    @Autowired
    private ArtifactRegistry artifactRegistry;
    @Autowired
    private ArtifactApplicableQNameConfig artifactApplicableQNameConfig;

    /**
     * Turns the uuid into a repository path, loads the assertion and collects its applicability
     * labels, so "WSDL, XML Schema" gives {"WSDL", "XML Schema"}. Any exception is logged as a
     * warning and whatever was gathered so far is returned, which is an empty set if the load
     * fails.
     */
    public Set<String> getApplicableToForAssertion(Uuid uuid) {
        String assertionPath = identifierResolver.getArtifactPath(uuid);

        Set<String> appliesTo = new HashSet<String>();
        try {
            Assertion assertion = assertionStore.get(assertionPath, true, null);
            List sourceTypes = getSourceTypes(assertion);
            for (Object sourceType : sourceTypes) {
                // The cast holds because getSourceTypes only adds trimmed Strings.
                String sourceTypeName = (String) sourceType;
                appliesTo.add(sourceTypeName);
            }
        } catch (Exception e) {
            log.warn(null, e);
        }

        return appliesTo;
    }


    /**
     * Builds the technical policy from the stored artifact's metadata and data, then unions the
     * labels of all its assertions. An IllegalStateException from one assertion drops only that
     * assertion. Any other exception stops the loop, is logged, and leaves the set partly filled.
     */
    public Set<String> getApplicableToForTechnicalPolicy(Uuid uuid) {
        Set<String> appliesTo = new HashSet<String>();
        try {
            ArtifactBase artifact = repositoryService.getArtifact(uuid, ARTIFACT_PART_SELECTOR_LOCATION);
            RAResource raResource = new RAResource(artifact);
            TechnicalPolicy technicalPolicy = new TechnicalPolicy(raResource.getMetadata(), raResource.getData(), false);

            // Resolution uses the global AssertionStore and TechnicalPolicyStore singletons, not
            // the injected RA stores.
            technicalPolicy.resolve(AssertionStore.getInstance(), TechnicalPolicyStore.getInstance(), null, true);
            List<PolicyAssertion> tpAssertions = technicalPolicy.getAllAssertions(true);
            for (PolicyAssertion tpAssertion : tpAssertions) {
                try {
                    List sourceTypes = getSourceTypes(tpAssertion.getAssertionDefinition());
                    for (Object sourceType : sourceTypes) {
                        String sourceTypeName = (String) sourceType;
                        appliesTo.add(sourceTypeName);
                    }
                } catch (IllegalStateException ex) {
                    // such an assertion is left out of the applicableTo calculation
                }
            }

        } catch (Exception e) {
            log.warn(null, e);
        }

        return appliesTo;
    }

    /**
     * Searches the injected policy store with fresh SearchParameters, loads each hit by uuid,
     * resolves it and keeps it when isApplicable matches. A policy that fails to load, resolve or
     * match is logged and skipped. A failed search is also logged, and an empty set comes back.
     */
    public Set<TechnicalPolicy> getApplicableTechnicalPolicies(@NotNull String artifactType) {
        Set<TechnicalPolicy> applicablePolicies = new HashSet<TechnicalPolicy>();

        try {
            SearchParameters parameters = new SearchParameters();
            SearchResult<Metadata> policies = tpStore.search(parameters, null);
            for (Metadata meta : policies.getResults()) {
                try {
                    TechnicalPolicy policy = tpStore.get(PropertiesUtil.toUuid(meta.getUuid()));
                    policy.resolve(AssertionStore.getInstance(), TechnicalPolicyStore.getInstance(), null, true);
                    if (isApplicable(policy, artifactType)) {
                        applicablePolicies.add(policy);
                    }
                } catch (Exception e) {
                    // such a policy is left out, the others are still checked
                    log.error(null, e);
                }
            }

        } catch (Exception e) {
            log.error(null, e);
        }

        return applicablePolicies;
    }

    /**
     * If type C extends B and B extends A, the set holds C, B and A, plus C's children when
     * includeChildren is true. Each type then adds its configured QNames and its own default
     * QName, and the set merges duplicates.
     */
    public Set<QName> getApplicableSourceQNames(String artifactType, boolean includeChildren) {
        // A null type throws IllegalArgumentException here, before any lookup.
        Validate.notNull(artifactType);

        Set<String> artifactTypes = new HashSet<String>();

        artifactTypes.add(artifactType);

        artifactTypes.addAll(getArtifactTypeParents(artifactType));

        if (includeChildren) {
            artifactTypes.addAll(getArtifactTypeChildren(artifactType));
        }

        Set<QName> qnames = new HashSet<QName>();
        for (String artifact : artifactTypes) {
            qnames.addAll(getQNamesForArtifactType(artifact));
        }

        return qnames;
    }

    /**
     * The inverse of the default mapping: a QName in the artifact namespace with local part "wsdl"
     * gives "wsdl". QNames in any other namespace are dropped, including ones supplied only by the
     * configuration.
     */
    public Set<String> getArtifactTypes(@NotNull Collection<QName> qnames) {
        Validate.notNull(qnames);
        Set<String> artifactTypes = new HashSet<String>();
        for (QName qname : qnames) {
            if(ARTIFACT_TARGET_NAMESPACE.equals(qname.getNamespaceURI())) {
                artifactTypes.add(qname.getLocalPart());
            }
        }
        return artifactTypes;
    }

    /**
     * Combines the configured source QNames for the type with the default QName built from the
     * artifact namespace and the type name.
     */
    private Set<QName> getQNamesForArtifactType(String artifactType) {

        Set<QName> qnames = new HashSet<QName>();

        // add all that may be applicable by additional policy source configuration
        qnames.addAll(artifactApplicableQNameConfig.getApplicableSourceQNames(artifactType));
        // also the default one for artifact's own artifact source type
        qnames.add(new QName(ARTIFACT_TARGET_NAMESPACE, artifactType));
        return qnames;
    }

    /**
     * Starts at the extended descriptor, so the type itself is left out: C extends B extends A
     * gives {B, A}. An unknown type, with a null descriptor, gives an empty set.
     */
    private Set<String> getArtifactTypeParents(String artifactType) {
        Set<String> artifactTypeSet = new HashSet<String>();

        ArtifactDescriptor artifactDescriptor = artifactRegistry.getArtifactDescriptor(artifactType);

        if (artifactDescriptor != null) artifactDescriptor = artifactDescriptor.getExtendedArtifactDescriptor();

        while (artifactDescriptor != null) {
            artifactTypeSet.add(artifactDescriptor.getSdmName());
            artifactDescriptor = artifactDescriptor.getExtendedArtifactDescriptor();
        }

        return artifactTypeSet;
    }

    /**
     * Returns the names of the descriptor's children. An unknown type or a null child set gives an
     * empty set.
     */
    private Set<String> getArtifactTypeChildren(String artifactType) {
        Set<String> artifactTypeSet = new HashSet<String>();

        ArtifactDescriptor artifactTypeDescriptor = artifactRegistry.getArtifactDescriptor(artifactType);
        if (artifactTypeDescriptor != null) {
            Set<ArtifactDescriptor> childDescriptors = artifactTypeDescriptor.getChildrenArtifacts();
            if (childDescriptors != null) {
                for (ArtifactDescriptor descriptor : childDescriptors) {
                    artifactTypeSet.add(descriptor.getSdmName());
                }
            }
        }

        return artifactTypeSet;
    }

    /**
     * Returns true at the first validation definition that matches. A null source type matches any
     * type. A QName source matches when its local part equals the type or is "resource", with the
     * namespace ignored. A MIME source matches when its MIME string equals the type. Other source
     * types, or a policy with no assertions, give false.
     */
    private boolean isApplicable(TechnicalPolicy policy, String artifactType) throws NamingException, CreateException {
        List<PolicyAssertion> assertions = policy.getAllAssertions(Boolean.TRUE);
        for (PolicyAssertion tpAssertion : assertions) {
            Assertion assertion = tpAssertion.getAssertionDefinition();
            List<ValidationDefinition> definitions = assertion.getValidationDefinitions();
            for (ValidationDefinition definition : definitions) {
                if (definition.getSourceType() == null) {
                    // policy applies to anything..
                    return true;
                }
                if (QNameSourceType.class.isInstance(definition.getSourceType())) {
                    QNameSourceType sourceType = (QNameSourceType) definition.getSourceType();
                    QName qname = sourceType.getQName();
                    if (artifactType.equals(qname.getLocalPart()) || RESOURCE_LOCALNAME.equals(qname.getLocalPart())) {
                        return true;
                    }
                } else if (MIMESourceType.class.isInstance(definition.getSourceType())) {
                    MIMESourceType sourceType = (MIMESourceType) definition.getSourceType();
                    if (artifactType.equals(sourceType.getMIMEType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Splits the joined label on commas, skips empty pieces and trims the rest, so "A, B" gives
     * ["A", "B"] and "" gives an empty list.
     */
    private List getSourceTypes(Assertion assertion) throws NamingException, CreateException {
        List<String> ret = new ArrayList<String>();
        String[] parts = getApplicableTo(assertion).split(",");
        for (String part : parts) {
            if (!part.equals("")) {
                ret.add(part.trim());
            }
        }
        return ret;
    }


    /**
     * Joins one label per validation definition with ", " in definition order. An assertion with
     * no definitions yields "", which matches none of the catch-all values.
     */
    public String getApplicableTo(Assertion assertion) {
        StringBuffer ret = new StringBuffer();
        boolean first = true;
        // The localized catch-all label, built again on each call; it replaces the whole joined
        // string when any entry is catch-all.
        String allType = new PersistenceL10n("assertion-applicable-all").toString();

        for (ValidationDefinition validationDefinition : assertion.getValidationDefinitions()) {
            String type = getApplicableTo(validationDefinition);
            if (!first) {
                ret.append(", ");
            } else {
                first = false;
            }
            ret.append(type);
        }

        // any catch-all type makes the whole result the "all" label
        if (!Collections.disjoint(Arrays.asList(ret.toString().split(", ")), Arrays.asList(allType, "all", "Any", "any", "null"))) {
            return allType;
        }

        return ret.toString();
    }

    public String getApplicableTo(ValidationDefinition validationDefinition) {
        // The label comes entirely from the label resolver for this definition's source type.
        return applicableToLabelResolver.getApplicableToLabel(validationDefinition.getSourceType());
    }

    /**
     * Reads only APPLICABLE_TO and APPLICABLE_SOURCE properties, in collection order. For each one
     * the category name is used when present; otherwise the value is parsed as a QName and turned
     * into a label. A matching property with neither category nor value still adds a separator,
     * which leaves an empty entry.
     */
    public String getApplicableTo(Collection<Property> properties) {
        StringBuffer ret = new StringBuffer();
        boolean first = true;
        for (Property p : properties) {
            if (p.getQName().equals(Constants.Element.APPLICABLE_TO) || p.getQName().equals(Constants.Element.APPLICABLE_SOURCE)) {
                if (!first) {
                    ret.append(", ");
                } else {
                    first = false;
                }
                String categoryName = p.getCategoryName();
                if (categoryName == null) {
                    if (p.getValue() != null) {
                        // QName.valueOf accepts the "{namespace}local" form or a bare local name.
                        QName qname = QName.valueOf(p.getValue());
                        String humanReadable = applicableToLabelResolver.getApplicableToLabel(qname);
                        ret.append(humanReadable);
                    }
                } else {
                    ret.append(categoryName);
                }
            }
        }
        String result;
        // Unlike the assertion variant, only "Any" or "any" collapse the result, and the result
        // becomes the literal "Any", not a localized label.
        if (!Collections.disjoint(Arrays.asList(ret.toString().split(", ")), Arrays.asList("Any", "any"))) {
            result = "Any";
        } else {
            result = ret.toString();
        }
        return result;
    }


    /**
     * Returns null on every call.
     */
    static String getCategoryName() {
        return null;
    }
}
