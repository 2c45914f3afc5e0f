/*
 * Serves a directory of technical policy files as a read-only TechnicalPolicyStoreSpi.
 * FileStoreSpi finds and parses the files, and `create` wraps each root element and its metadata
 * in a TechnicalPolicy.
 */
package com.ixretia.policy.store;

import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStoreSpi;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Technical policy store in a directory: one pm:technicalPolicy per file.
 */
public class FileTechnicalPolicyStoreSpi extends FileStoreSpi<TechnicalPolicy> implements TechnicalPolicyStoreSpi {

    protected TechnicalPolicy create(Metadata metadata, Element data) throws XMLException {
        return new TechnicalPolicy(metadata, data, true);
    }

    /**
     * The base class's name search reads names from this metadata.
     */
    protected Metadata getMetadata(TechnicalPolicy policy) {
        return policy.getMetadata();
    }

    /**
     * Saving always throws UnsupportedOperationException, so callers that write must use another
     * store.
     */
    public String save(TechnicalPolicy policy, boolean withMeta, CredentialsList credentials) {
        throw new UnsupportedOperationException(new L10n("method.not.supported").getString());
    }

    public String saveAs(TechnicalPolicy policy, String uri, boolean withMeta, CredentialsList credentials) {
        throw new UnsupportedOperationException(new L10n("method.not.supported").getString());
    }
}
