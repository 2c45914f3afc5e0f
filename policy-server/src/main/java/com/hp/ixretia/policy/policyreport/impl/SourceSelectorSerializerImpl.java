/*
 * Turns a SourceSelector into a string or a byte stream and back. Search selectors use
 * SavedSearchService's own format, while external selectors are marshalled to XML with the
 * injected Spring OXM Marshaller. Reading first tries the Unmarshaller and, when the result is not
 * an ExternalSourceSelector, hands the same input to SavedSearchService, so the two formats share
 * one channel with no type marker. All three setters must be called before use.
 */
package com.hp.ixretia.policy.policyreport.impl;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.policy.policyreport.ExternalSourceSelector;
import com.hp.ixretia.policy.policyreport.SourceSelector;
import com.hp.ixretia.policy.policyreport.SourceSelectorSerializer;
import com.hp.ixretia.sc.search.SavedSearchService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;

public class SourceSelectorSerializerImpl implements SourceSelectorSerializer {
    private static final Log log = LogFactory.getLog(SourceSelectorSerializerImpl.class);
    private SavedSearchService searchService;
    private Marshaller marshaller;
    private Unmarshaller unmarshaller;

    @Required
    public void setMarshaller(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    @Required
    public void setUnmarshaller(Unmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
    }

    @Required
    public void setSearchService(SavedSearchService searchService) {
        this.searchService = searchService;
    }

    public String serialize(@NotNull SourceSelector source) {
        // The search selector takes precedence when set; otherwise the external selector is
        // marshalled.
        if (source.getSearchSelector() != null) {
            return searchService.saveDataSourceToString(source.getSearchSelector());
        } else {
            ExternalSourceSelector externalSourceSelector = source.getExternalSourceSelector();
            Validate.notNull(externalSourceSelector, "externalSourceSelector == null");

            Writer writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            try {
                // An IOException is wrapped unchecked; an XmlMappingException is already unchecked
                // and reaches the caller unchanged.
                marshaller.marshal(externalSourceSelector, result);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return writer.toString();
        }
    }

    public SourceSelector deserialize(@NotNull String serializedForm) {
        Validate.notNull(serializedForm, "serializedForm == null");
        // This reader feeds only the unmarshaller; the saved-search fallback gets the original
        // string, so nothing needs rewinding here.
        Reader reader = new StringReader(serializedForm);

        Source source = new StreamSource(reader);
        Object unmarshalled = null;
        try {
            unmarshalled = unmarshaller.unmarshal(source);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XmlMappingException e) {
            // Saved-search text is expected to fail mapping, so the failure is only logged at
            // debug and unmarshalled stays null, which selects the saved-search branch below.
            log.debug(e.getMessage(), e);
        }

        // not an external source selector, so it has to be a saved search
        if (unmarshalled instanceof ExternalSourceSelector) {
            return new SourceSelector((ExternalSourceSelector)unmarshalled);
        } else {
            // Any non-external result, null or another type, falls through to this branch.
            return new SourceSelector(searchService.loadDataSourceFromString(serializedForm));
        }

    }

    public InputStream serializeToStream(@NotNull SourceSelector source) {
        if (source.getSearchSelector() != null) {
            // Same choice as serialize, producing a stream instead of a string.
            return searchService.saveDataSourceToStream(source.getSearchSelector());
        } else {
            ExternalSourceSelector externalSourceSelector = source.getExternalSourceSelector();
            Validate.notNull(externalSourceSelector, "externalSourceSelector == null");

            // The XML is buffered in memory and returned as a ByteArrayInputStream, which the
            // caller can read from the start and need not release anything for.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(stream);
            try {
                marshaller.marshal(externalSourceSelector, result);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return new ByteArrayInputStream(stream.toByteArray());
        }
    }

    public SourceSelector deserializeFromStream(@NotNull InputStream serializedForm) {
        Validate.notNull(serializedForm, "stream == null");

        byte[] bytes;
        try {
            // The caller's stream is read fully and closed in finally even when reading fails; a
            // close failure is only logged, so the read result or its exception wins.
            bytes = IOUtils.toByteArray(serializedForm);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                serializedForm.close();
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
            }
        }
        
        // Buffering lets the same bytes be read twice; a new ByteArrayInputStream has its mark at
        // position 0, which reset() below returns to.
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        Source source = new StreamSource(stream);
        Object unmarshalled = null;
        try {
            unmarshalled = unmarshaller.unmarshal(source);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XmlMappingException e) {
            // As in deserialize, a mapping failure leaves unmarshalled null and selects the
            // saved-search path.
            log.debug(e.getMessage(), e);
        }

        if (unmarshalled instanceof ExternalSourceSelector) {
            return new SourceSelector((ExternalSourceSelector)unmarshalled);
        } else {
            // rewind the buffered bytes to read them again as a saved search
            stream.reset();
            // Example: a saved-search document fails to unmarshal, reset() moves the stream back
            // to byte 0, and SavedSearchService reads the whole document.
            return new SourceSelector(searchService.loadDataSourceFromStream(stream));
        }
    }
}
