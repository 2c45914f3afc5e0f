package com.hp.ixretia.policy.applicability;

import com.hp.ixretia.policy.localization.PersistenceL10n;
import com.hp.ixretia.repository.sdm.SdmUiLabelResolver;

import javax.xml.namespace.QName;

import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.policy.assertion.MIMESourceType;
import org.ixretia.policy.assertion.QNameSourceType;
import org.ixretia.policy.assertion.SourceType;

/**
 * Labels of the sources that an assertion applies to: the label of an artifact type for an element of the
 * artifact namespace, the element name for other elements, the MIME type, or "all" when it applies to any source.
 */
public class ApplicableToLabelResolver {

    private static final String ARTIFACT_NAMESPACE = "http://ixretia.com/2005/05/soa/model/artifact";

    @Autowired
    private SdmUiLabelResolver sdmUiLabelResolver;

    /**
     * A QName source is labelled by the QName overload and a MIME source by its type. Any other
     * source type, and null, gets the localized "all" label.
     */
    public String getApplicableToLabel(SourceType sourceType) {
        if (sourceType instanceof QNameSourceType) {
            return getApplicableToLabel(((QNameSourceType) sourceType).getQName());
        }
        if (sourceType instanceof MIMESourceType) {
            return ((MIMESourceType) sourceType).getMIMEType();
        }
        return new PersistenceL10n("assertion-applicable-all").getString();
    }

    public String getApplicableToLabel(QName qname) {
        // Artifact elements are recognised by namespace URI alone; the prefix plays no part here.
        if (ARTIFACT_NAMESPACE.equals(qname.getNamespaceURI())) {
            return sdmUiLabelResolver.getArtifactLabel(qname.getLocalPart()).getString();
        }
        // Other elements drop the namespace. A prefix "xs" with local part "string" gives
        // "xs:string"; with no prefix the bare local part is used.
        return qname.getPrefix().length() == 0 ? qname.getLocalPart() : qname.getPrefix() + ":" + qname.getLocalPart();
    }
}
