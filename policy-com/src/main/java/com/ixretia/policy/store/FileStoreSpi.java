package com.ixretia.policy.store;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.Property;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Base of the stores for <code>file:</code> URIs: one XML document per file, the files of the base
 * directory are the store's content. The name is the root element's <code>name</code> attribute.
 *
 * @param <T> the stored type
 */
public abstract class FileStoreSpi<T> implements Cloneable {

    private static final Log log = LogFactory.getLog(FileStoreSpi.class);

    /**
     * Must be an absolute file: URI of a directory before getAll() or search(); new File(URI)
     * rejects null and non-file URIs.
     */
    private URI baseURI;

    /**
     * Creates the stored object.
     *
     * @param metadata the metadata
     * @param data the root element of the file
     * @return the object
     * @throws XMLException if the document is not of the stored type
     */
    protected abstract T create(Metadata metadata, Element data) throws XMLException;

    /**
     * @param object a stored object
     * @return its metadata
     */
    protected abstract Metadata getMetadata(T object);

    /**
     * readOnly and credentials are not used.
     */
    public T get(String uri, boolean readOnly, CredentialsList credentials) throws StoreException, XMLException {
        File file;
        try {
            // A malformed or non-file URI is reported as not found, like a missing file or a
            // directory.
            file = new File(new URI(uri));
        } catch (Exception e) {
            throw new StoreException(new L10n("store.not-found").arg(uri), e);
        }
        if (!file.isFile()) {
            throw new StoreException(new L10n("store.not-found").arg(uri));
        }
        Element data = DOMHelper.parse(new InputSource(file.toURI().toString()), null);
        Element description = DOMHelper.getElement(data, PolicyConstants.Element.DESCRIPTION, false);
        // The metadata URI is the file's own URI, whose form may differ from the argument. DOM
        // gives "" for a missing name attribute. The time is the file's modification time.
        return create(new Metadata(file.toURI().toString(), data.getAttribute(PolicyConstants.Attribute.NAME),
            description == null ? null : DOMHelper.getText(description), new Date(file.lastModified())), data);
    }

    /**
     * @return every document of the store's type in the base directory, in file name order
     */
    protected List<T> getAll() {
        List<T> all = new ArrayList<T>();
        // listFiles() gives null when the base is not a readable directory, which leaves the list
        // empty.
        File[] files = new File(baseURI).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    // Files that cannot be read or are not of the stored type, including
                    // subdirectories, are skipped and logged only at debug level.
                    all.add(get(file.toURI().toString(), true, null));
                } catch (Exception e) {
                    log.debug(file + ": " + e.getMessage());
                }
            }
        }
        return all;
    }

    public SearchResult<Metadata> search(SearchParameters params, CredentialsList credentials) {
        List<Metadata> found = new ArrayList<Metadata>();
        for (T object : getAll()) {
            Metadata metadata = getMetadata(object);
            boolean matches = true;
            for (Property property : params.getProperties()) {
                if (Constants.Element.NAME.equals(property.getQName())) {
                    // "*" is the only wildcard; everything else is quoted. Example: "ord*" becomes
                    // \Qord\E.*\Q\E and matches "Order Service" case-insensitively. All name
                    // properties must match, and other properties are ignored.
                    String regex = "\\Q" + property.getValue().replace("*", "\\E.*\\Q") + "\\E";
                    matches &= Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(metadata.getName()).matches();
                }
            }
            if (matches) {
                found.add(metadata);
            }
        }
        // A negative page size means all matches. The page number times the size is the offset, so
        // page 0 is the first page. Example: 25 matches, size 10, page 2 gives items 20 to 24. A
        // page past the end gives an empty list, and the total is still every match.
        int size = params.getPageSize() < 0 ? found.size() : params.getPageSize();
        int from = Math.min(found.size(), params.getPageNumber() * size);
        return new SearchResult<Metadata>(found.size(), params.getPageNumber(), params.getPageSize(),
            found.subList(from, Math.min(found.size(), from + size)));
    }

    public void delete(String uri, boolean purge, CredentialsList credentials) {
        throw new UnsupportedOperationException(new L10n("method.not.supported").getString());
    }

    /**
     * A case-sensitive prefix check only; "FILE:" is not handled.
     */
    public boolean handles(String uri) {
        return uri != null && uri.startsWith("file:");
    }

    public URI getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(URI baseURI) {
        this.baseURI = baseURI;
    }

    /**
     * A shallow copy; the clone shares the same baseURI.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
