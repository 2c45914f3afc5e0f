/*
 * Part of the stand-in for the platform (see PlatformServer): its artifact model, the types of artifacts
 * the repository holds.
 */
package stubs.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.hp.ixretia.lang.Pair;
import com.hp.ixretia.repository.exceptions.RepositoryException;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.ArtifactFactory;
import com.hp.ixretia.repository.sdm.ArtifactRegistry;
import com.hp.ixretia.repository.sdm.SdmUiLabelResolver;
import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;
import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor;
import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor.Cardinality;
import com.hp.ixretia.repository.sdm.generated.artifacts.sys.HpsoaPolicyReportArtifact;
import com.hp.ixretia.sc.ArtifactTypeHelper;

import org.hp.ixretia.localization.L10n;

/**
 * The artifact types: <code>artifactBase</code> (name, description) is extended by <code>documentArtifact</code>
 * (extended by <code>wsdlArtifact</code>, <code>xmlSchemaArtifact</code>, <code>xmlDocumentArtifact</code>),
 * <code>assertionArtifact</code> (assertionQName), <code>hpsoaTechnicalPolicyArtifact</code> and the system type
 * <code>hpsoaPolicyReportArtifact</code> (relationships to its technical policies). The type of a document is
 * taken from its root element.
 */
public class ArtifactTypes implements ArtifactRegistry, ArtifactFactory, SdmUiLabelResolver, ArtifactTypeHelper {

    public static final String ARTIFACT_NS = "http://ixretia.com/2005/05/soa/model/artifact";

    public static final String PROPERTY_NS = "http://ixretia.com/2005/05/soa/model/property";

    public static final String BASE = "artifactBase";

    public static final String DOCUMENT = "documentArtifact";

    public static final String WSDL = "wsdlArtifact";

    public static final String XML_SCHEMA = "xmlSchemaArtifact";

    public static final String XML_DOCUMENT = "xmlDocumentArtifact";

    public static final String ASSERTION = "assertionArtifact";

    public static final String TECHNICAL_POLICY = "hpsoaTechnicalPolicyArtifact";

    public static final String POLICY_REPORT = "hpsoaPolicyReportArtifact";

    private static final Map<String, ArtifactDescriptor> TYPES = new LinkedHashMap<String, ArtifactDescriptor>();

    private static final List<String> ABSTRACT = Arrays.asList(BASE, DOCUMENT);

    private static final List<String> SYSTEM = Arrays.asList(POLICY_REPORT);

    /** Root element (namespace URI and local name) to type. */
    private static final Map<QName, String> ROOTS = new LinkedHashMap<QName, String>();

    static {
        ArtifactDescriptor base = type(BASE, null, single("name"), single("description"));
        ArtifactDescriptor document = type(DOCUMENT, base);
        type(WSDL, document);
        type(XML_SCHEMA, document);
        type(XML_DOCUMENT, document);
        type(ASSERTION, base, single("assertionQName"), single("r_disabled"));
        type(TECHNICAL_POLICY, base, single("r_disabled"), single("location"));
        type(POLICY_REPORT, base, new PropertyDescriptor(HpsoaPolicyReportArtifact.APPLIED_TECHNICAL_POLICIES, false,
            Cardinality.MULTIPLE, null));
        ROOTS.put(new QName("http://schemas.xmlsoap.org/wsdl/", "definitions"), WSDL);
        ROOTS.put(new QName("http://www.w3.org/2001/XMLSchema", "schema"), XML_SCHEMA);
        ROOTS.put(new QName("http://ixretia.com/2005/10/soa/policy", "assertionDefinition"), ASSERTION);
        ROOTS.put(new QName("http://ixretia.com/2005/10/soa/policy", "technicalPolicy"), TECHNICAL_POLICY);
        ROOTS.put(new QName("", "savedSearch"), POLICY_REPORT);
        ROOTS.put(new QName("", "externalSourceSelector"), POLICY_REPORT);
    }

    private static ArtifactDescriptor type(String name, ArtifactDescriptor extended, PropertyDescriptor... properties) {
        ArtifactDescriptor type = new ArtifactDescriptor(name, extended, Arrays.asList(properties));
        TYPES.put(name, type);
        return type;
    }

    private static PropertyDescriptor single(String name) {
        return new PropertyDescriptor(name, false, Cardinality.SINGLE, null);
    }

    public static List<ArtifactDescriptor> all() {
        return new ArrayList<ArtifactDescriptor>(TYPES.values());
    }

    /**
     * @return the type of a document with that root element
     */
    public static String typeOfRoot(String namespaceURI, String localName) {
        String type = ROOTS.get(new QName(namespaceURI == null ? "" : namespaceURI, localName));
        return type == null ? XML_DOCUMENT : type;
    }

    /**
     * @return the type that a relationship property points to, null for a property that is none
     */
    public static String getRelationshipTarget(String propertyName) {
        return HpsoaPolicyReportArtifact.APPLIED_TECHNICAL_POLICIES.equals(propertyName) ? TECHNICAL_POLICY : null;
    }

    /**
     * @return whether a type is that type or extends it
     */
    public static boolean isA(String type, String ancestor) {
        for (ArtifactDescriptor d = TYPES.get(type); d != null; d = d.getExtendedArtifactDescriptor()) {
            if (d.getSdmName().equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    public ArtifactDescriptor getArtifactDescriptor(String sdmName) {
        return TYPES.get(sdmName);
    }

    public ArtifactBase newArtifact(String sdmName) {
        ArtifactDescriptor type = sdmName == null ? null : TYPES.get(sdmName);
        if (type == null || ABSTRACT.contains(sdmName)) {
            throw new RepositoryException(new PlatformL10n("repository.unknown-type").arg(sdmName));
        }
        return POLICY_REPORT.equals(sdmName) ? new HpsoaPolicyReportArtifact(type) : new ArtifactBase(type);
    }

    public L10n getArtifactLabel(String sdmName) {
        return new PlatformL10n("artifact." + sdmName);
    }

    public List<Pair<String, String>> getArtifactTypeCaptionSortedList(boolean includeSystem, boolean includeAbstract) {
        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
        for (String type : TYPES.keySet()) {
            if ((includeSystem || !SYSTEM.contains(type)) && (includeAbstract || !ABSTRACT.contains(type))) {
                list.add(new Pair<String, String>(type, getArtifactLabel(type).getString()));
            }
        }
        Collections.sort(list, new Comparator<Pair<String, String>>() {
            public int compare(Pair<String, String> p1, Pair<String, String> p2) {
                return p1.getSecond().compareTo(p2.getSecond());
            }
        });
        return list;
    }
}
