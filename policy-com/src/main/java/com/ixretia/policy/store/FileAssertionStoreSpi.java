/*
 * Reads assertion definitions from a directory through FileStoreSpi, which lists and parses each
 * file. Here `create` wraps each parsed root element and its metadata in an Assertion. A template
 * lookup scans every readable file, and writing is refused.
 */
package com.ixretia.policy.store;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.AssertionStoreSpi;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Assertion store in a directory: one pm:assertionDefinition per file.
 */
public class FileAssertionStoreSpi extends FileStoreSpi<Assertion> implements AssertionStoreSpi {

    protected Assertion create(Metadata metadata, Element data) throws XMLException {
        return new Assertion(metadata, data, true);
    }

    protected Metadata getMetadata(Assertion assertion) {
        return assertion.getMetadata();
    }

    /**
     * Each call reads the whole directory again through getAll, which skips unreadable files. A
     * template with no matching file is left out of the map. If two files share a template, the
     * later file in name order wins because put overwrites. For example, templates {A, B} with
     * x.xml(A) and y.xml(A) give {A: y's assertion}.
     */
    public Map<QName, Assertion> searchByTemplate(QName[] templates, CredentialsList credentials) {
        List<QName> wanted = Arrays.asList(templates);
        Map<QName, Assertion> found = new HashMap<QName, Assertion>();
        for (Assertion assertion : getAll()) {
            if (wanted.contains(assertion.getTemplateQName())) {
                found.put(assertion.getTemplateQName(), assertion);
            }
        }
        return found;
    }

    /**
     * Both save methods throw UnsupportedOperationException with a localized message.
     */
    public String save(Assertion assertion, boolean withMeta, CredentialsList credentials) {
        throw new UnsupportedOperationException(new L10n("method.not.supported").getString());
    }

    public String saveAs(Assertion assertion, String uri, boolean withMeta, CredentialsList credentials) {
        throw new UnsupportedOperationException(new L10n("method.not.supported").getString());
    }
}
