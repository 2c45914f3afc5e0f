/*
 * Expands built-in wrapper documents into the sources they point to. For a message wrapper, it
 * works out the content URI: either a reference resolved against the wrapper, or an XPointer into
 * the wrapper's inline content. It then fetches that content, stores the message type, the
 * optional description URI and the parsed HTTP transport headers on the content's metadata, and
 * adds the content to the collection. For a conversation wrapper, it adds each listed message,
 * referenced or inline, to the collection and stores their URIs in order on the wrapper's
 * metadata. Sources of neither type are left untouched.
 */
package com.ixretia.policy.validation.source;

import com.ixretia.policy.validation.ResourceLocatorImpl;
import com.ixretia.policy.validation.ValidationConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpParser;
import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.source.ConversationSource;
import org.ixretia.policy.source.MessageSource;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.ixretia.xml.XPointerHelper;
import org.w3c.dom.Element;

/**
 * Source processor for built-in source types.
 */
public class BuiltinSourceProcessor implements SourceProcessor {
    /**
     * Processes given source. Registers MessageSource or ConversationSource.
     * @param source Source to process.
     * @param collection Collection of sources.
     * @param context Validation context (resolver, profiles, source parsers).
     * @throws ResourceException on resource-related error.
     * @throws XMLException on XML-related error.
     * @throws CredentialsException on authentication error.
     */
    public void process(Resource source, SourceCollection collection, ValidationContext context) throws ResourceException, XMLException, CredentialsException {
        // The branches are exclusive, so a source that supports both types is handled only as a
        // message.
        if (source.supportsType(ValidationConstants.SourceType.MESSAGE)) {
            ResourceLocator locator = context.getResourceLocator();
            URI baseURI = URI.create(source.getURI());

            MessageSource msg = new MessageSource(source.getContentAsXML());

            String contentURI = constructURI(baseURI, PolicyConstants.Element.MSG_CONTENT, msg.getContentReference(), msg.getContent());

            // Without a content reference or inline content, nothing is fetched or added, and
            // neither resource gets any metadata.
            if (contentURI != null) {
                String descriptionURI = constructURI(baseURI, PolicyConstants.Element.MSG_DESCRIPTION, msg.getDescriptionReference(), msg.getDescription());
                String headers = msg.getTransportHeaders();

                // This key goes on the wrapper, while the keys below go on the fetched content
                // resource, so the wrapper points to its content.
                source.getMetadata().put("ContentURI",   contentURI);

                Resource content = locator.getResource(contentURI, ResourceRole.VALIDATED_SOURCE);
                Map metadata = content.getMetadata();

                metadata.put("SOAPMessageType", msg.getTypeURI());

                if (descriptionURI != null) {
                    metadata.put("DescriptionURI", descriptionURI);
                }

                if (headers != null) {
                    int start;
                    // Leading whitespace is skipped, so the start line is the first non-blank
                    // text.
                    for (start = 0; start < headers.length() && Character.isWhitespace(headers.charAt(start)); start++) {
                    }
                    int lf = headers.indexOf('\n', start);

                    // Rejected when there is no line feed, when the line feed sits at index 0 or
                    // 1, or when nothing follows it; "GET / HTTP/1.1\n" alone is rejected because
                    // it carries no header lines.
                    if (lf == -1 || lf < 2 || lf + 1 >= headers.length()) {
                         throw new ResourceException(new L10n("validation.resource.malformed-http-header"), contentURI);
                    }

                    // A CR before the LF is dropped, so "HTTP/1.1 200 OK\r\nContent-Type:
                    // text/xml" gives the start line "HTTP/1.1 200 OK" and leaves "Content-Type:
                    // text/xml" for header parsing.
                    String startLine = headers.substring(start, lf - ((headers.charAt(lf - 1)) == '\r' ? 1 : 0));
                    metadata.put("HTTPStartLine", startLine);

                    headers = headers.substring(lf + 1);

                    try {
                        // The remaining text is encoded as UTF-8 bytes because HttpParser reads
                        // header lines from a byte stream with a named charset.
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        OutputStreamWriter osw = new OutputStreamWriter(baos, "utf-8");
                        osw.write(headers);
                        osw.close();
                        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                        Header[] httpHeaders = HttpParser.parseHeaders(bais, "utf-8");
                        ResourceLocatorImpl.setHttpHeaders(content, httpHeaders);
                    } catch (UnsupportedEncodingException e) {
                        // won't happen
                    } catch (IOException e) {
                        throw new ResourceException(new L10n("validation.resource.malformed-http-header"), contentURI);
                    }
                }

                // The content is queued only after all its metadata and headers have been set.
                collection.addSource(contentURI);
            }
        } else if (source.supportsType(ValidationConstants.SourceType.CONVERSATION)) {
            String uri = source.getURI();

            URI baseURI = URI.create(uri);
            List msgList = new ArrayList(2);

            ConversationSource conv = new ConversationSource(source.getContentAsXML());
            // Inline messages are numbered from 1 in document order, counting inline ones only, so
            // a referenced message between two inline ones does not shift the index.
            int i = 1;
            for (Iterator it = conv.getMessages().iterator(); it.hasNext();) {
                Object msg = it.next();
                // Entries that are neither a String reference nor a MessageSource are skipped
                // without being added or recorded.
                if (msg instanceof String) {
                    // Referenced messages are resolved against the conversation's URI and
                    // normalized before being queued.
                    String u = baseURI.resolve((String)msg).normalize().toString();
                    collection.addSource(u);
                    msgList.add(u);
                } else if (msg instanceof MessageSource) {
                    // The pointer selects conversation[1]/message[i] inside the conversation
                    // document, so each inline message becomes a separately addressable source.
                    XPointer xptr = new XPointer(true);
                    xptr.addElement(PolicyConstants.Element.CONV_CONVERSATION, 1);
                    xptr.addElement(PolicyConstants.Element.MSG_MESSAGE, i);
                    String u = XPointerHelper.appendToURL(uri, xptr);
                    collection.addSource(u);
                    msgList.add(u);
                    ++i;
                }
            }

            // TODO - what about leaf MessageSources?
            source.getMetadata().put("ConversationMessages", msgList.toArray(new String[msgList.size()]));            
        }
    }

    /**
     * A reference wins over inline content and is resolved against the wrapper URI, then
     * normalized. Inline content is addressed by appending message[1]/baseElementName[1]/<inline
     * element's name>[1] as an XPointer to the wrapper URI. Null is returned when neither is
     * given.
     */
    private String constructURI(URI baseURI, QName baseElementName, String reference, Element inline) throws XMLException {
        if (reference != null) {
            return baseURI.resolve(reference).normalize().toString();
        } else if (inline != null) {
            XPointer xptr = new XPointer(true);
            xptr.addElement(PolicyConstants.Element.MSG_MESSAGE, 1);
            xptr.addElement(baseElementName, 1);
            xptr.addElement(DOMHelper.getElementName(inline), 1);
            return XPointerHelper.appendToURL(baseURI.toString(), xptr);
        }

        return null;
    }
}
