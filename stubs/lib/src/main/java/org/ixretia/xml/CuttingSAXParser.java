/*
 * Stand-in for the maker's XML library (org.ixretia.xml): cuts parts addressed by XPointers out
 * of an XML document in one SAX pass.
 */
package org.ixretia.xml;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hp.ixretia.localization.L10n;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Writes the elements addressed by XPointers as stand-alone XML documents.
 * <p>
 * Register one {@link Writer} per pointer with {@link #addOutput}, then call {@link #parse}
 * once. Every element matching a pointer (positions count same-named siblings) is written to its
 * writer, with all namespace declarations in scope at that element declared on its root.
 * The writers are flushed, not closed.
 */
public class CuttingSAXParser {

    private final XMLReader reader;

    private final List<Output> outputs = new ArrayList<Output>();

    private CuttingSAXParser(XMLReader reader) {
        this.reader = reader;
    }

    /**
     * Creates a parser.
     *
     * @return the new parser
     * @throws SAXException when the underlying SAX parser cannot be configured
     */
    public static CuttingSAXParser create() throws SAXException {
        XMLReader reader = new org.apache.xerces.parsers.SAXParser();
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        return new CuttingSAXParser(reader);
    }

    /**
     * Registers a part to cut out.
     *
     * @param xpointer the pointer to an element, e.g. {@code xmlns(p=urn:x)xpointer(/p:a[1]/p:b[2])}
     * @param writer receives the element as an XML document
     * @throws XPointerException when the pointer is malformed or does not point to an element
     */
    public void addOutput(String xpointer, Writer writer) throws XPointerException {
        XPointer p = XPointer.parse(xpointer);
        int n = p.getStepCount();
        if (n == 0 || p.isAttributeStep(n - 1)) {
            throw new XPointerException(new L10n("xml.xpointer.not-element", xpointer));
        }
        if (writer == null) {
            throw new IllegalArgumentException("writer is null");
        }
        outputs.add(new Output(p, writer));
    }

    /**
     * Parses the document and writes the registered parts.
     *
     * @param source the document
     * @throws SAXException when the document is not well-formed or a writer fails
     * @throws IOException when the document cannot be read or a writer cannot be flushed
     */
    public void parse(InputSource source) throws SAXException, IOException {
        Handler handler = new Handler();
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        try {
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        } catch (SAXException e) {
            // comments are then not copied
        }
        try {
            reader.parse(source);
        } finally {
            IOException failure = null;
            for (Iterator<Output> it = outputs.iterator(); it.hasNext();) {
                try {
                    it.next().writer.flush();
                } catch (IOException e) {
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
        }
    }

    /**
     * A registered pointer and its writer.
     */
    private static final class Output {

        final XPointer xpointer;

        final Writer writer;

        boolean done;

        Output(XPointer xpointer, Writer writer) {
            this.xpointer = xpointer;
            this.writer = writer;
        }
    }

    /**
     * A part being written.
     */
    private static final class Capture {

        final Writer writer;

        final int depth;

        boolean tagOpen;

        Capture(Writer writer, int depth) {
            this.writer = writer;
            this.depth = depth;
        }
    }

    /**
     * Per open element: counts of its children by name, and which pointers matched so far.
     */
    private static final class Frame {

        final Map<String, int[]> childCounts = new HashMap<String, int[]>();

        final boolean[] matched;

        Frame(int outputs) {
            matched = new boolean[outputs];
        }

        int nextPosition(String uri, String localName) {
            String key = '{' + uri + '}' + localName;
            int[] count = childCounts.get(key);
            if (count == null) {
                count = new int[1];
                childCounts.put(key, count);
            }
            return ++count[0];
        }
    }

    /**
     * The SAX handler doing the work.
     */
    private final class Handler extends DefaultHandler implements LexicalHandler {

        private final List<Frame> frames = new ArrayList<Frame>();

        private final List<Capture> active = new ArrayList<Capture>();

        private final List<String[]> pendingDeclarations = new ArrayList<String[]>();

        private final NamespaceSupport namespaces = new NamespaceSupport();

        private boolean inDTD;

        public void startDocument() {
            frames.clear();
            frames.add(new Frame(outputs.size()));
            active.clear();
            pendingDeclarations.clear();
            namespaces.reset();
        }

        public void endDocument() throws SAXException {
            for (Iterator<Output> it = outputs.iterator(); it.hasNext();) {
                flush(it.next().writer);
            }
        }

        public void startPrefixMapping(String prefix, String uri) {
            pendingDeclarations.add(new String[] { prefix == null ? "" : prefix, uri == null ? "" : uri });
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            namespaces.pushContext();
            for (Iterator<String[]> it = pendingDeclarations.iterator(); it.hasNext();) {
                String[] d = it.next();
                namespaces.declarePrefix(d[0], d[1]);
            }
            String name = qName == null || qName.length() == 0 ? localName : qName;

            // parts already being written get the element with its own declarations
            for (int i = 0; i < active.size(); i++) {
                Capture c = active.get(i);
                closeTag(c);
                StringBuilder sb = new StringBuilder();
                sb.append('<').append(name);
                for (Iterator<String[]> it = pendingDeclarations.iterator(); it.hasNext();) {
                    String[] d = it.next();
                    appendDeclaration(sb, d[0], d[1]);
                }
                appendAttributes(sb, atts);
                write(c.writer, sb);
                c.tagOpen = true;
            }
            pendingDeclarations.clear();

            // match the pointers
            int depth = frames.size() - 1;
            Frame parent = frames.get(depth);
            int position = parent.nextPosition(uri == null ? "" : uri, localName);
            Frame frame = new Frame(outputs.size());
            for (int k = 0; k < outputs.size(); k++) {
                Output o = outputs.get(k);
                if ((depth == 0 || parent.matched[k]) && depth < o.xpointer.getStepCount()
                        && o.xpointer.matchesElement(depth, uri, localName, position)) {
                    frame.matched[k] = true;
                    if (depth == o.xpointer.getStepCount() - 1 && !o.done) {
                        o.done = true;
                        startCapture(o.writer, depth, name, atts);
                    }
                }
            }
            frames.add(frame);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            String name = qName == null || qName.length() == 0 ? localName : qName;
            int depth = frames.size() - 2;
            for (Iterator<Capture> it = active.iterator(); it.hasNext();) {
                Capture c = it.next();
                if (c.tagOpen) {
                    write(c.writer, "/>");
                    c.tagOpen = false;
                } else {
                    write(c.writer, "</" + name + ">");
                }
                if (c.depth == depth) {
                    flush(c.writer);
                    it.remove();
                }
            }
            frames.remove(frames.size() - 1);
            namespaces.popContext();
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (active.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder(length + 16);
            escape(sb, ch, start, length, false);
            writeToActive(sb);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            characters(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            if (active.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<?").append(target);
            if (data != null && data.length() > 0) {
                sb.append(' ').append(data);
            }
            sb.append("?>");
            writeToActive(sb);
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            if (inDTD || active.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder(length + 8);
            sb.append("<!--").append(ch, start, length).append("-->");
            writeToActive(sb);
        }

        public void startDTD(String name, String publicId, String systemId) {
            inDTD = true;
        }

        public void endDTD() {
            inDTD = false;
        }

        public void startEntity(String name) {
        }

        public void endEntity(String name) {
        }

        public void startCDATA() {
        }

        public void endCDATA() {
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }

        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        private void startCapture(Writer writer, int depth, String name, Attributes atts) throws SAXException {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\"");
            String encoding = encodingOf(writer);
            if (encoding != null) {
                sb.append(" encoding=\"").append(encoding).append('"');
            }
            sb.append("?>");
            sb.append('<').append(name);
            for (Enumeration<?> e = namespaces.getPrefixes(); e.hasMoreElements();) {
                String prefix = (String) e.nextElement();
                if (!"xml".equals(prefix)) {
                    appendDeclaration(sb, prefix, namespaces.getURI(prefix));
                }
            }
            String defaultNamespace = namespaces.getURI("");
            if (defaultNamespace != null && defaultNamespace.length() > 0) {
                appendDeclaration(sb, "", defaultNamespace);
            }
            appendAttributes(sb, atts);
            write(writer, sb);
            Capture c = new Capture(writer, depth);
            c.tagOpen = true;
            active.add(c);
        }

        private void appendDeclaration(StringBuilder sb, String prefix, String uri) {
            if (prefix.length() == 0) {
                sb.append(" xmlns=\"");
            } else {
                if (uri == null || uri.length() == 0) {
                    return; // undeclaring a prefix is XML 1.1 only
                }
                sb.append(" xmlns:").append(prefix).append("=\"");
            }
            String value = uri == null ? "" : uri;
            escape(sb, value.toCharArray(), 0, value.length(), true);
            sb.append('"');
        }

        private void appendAttributes(StringBuilder sb, Attributes atts) {
            for (int i = 0; i < atts.getLength(); i++) {
                String name = atts.getQName(i);
                if (name == null || name.length() == 0) {
                    name = atts.getLocalName(i);
                    String uri = atts.getURI(i);
                    if (uri != null && uri.length() > 0) {
                        String prefix = namespaces.getPrefix(uri);
                        if (prefix != null) {
                            name = prefix + ":" + name;
                        }
                    }
                }
                String value = atts.getValue(i);
                sb.append(' ').append(name).append("=\"");
                escape(sb, value.toCharArray(), 0, value.length(), true);
                sb.append('"');
            }
        }

        private void writeToActive(CharSequence text) throws SAXException {
            for (int i = 0; i < active.size(); i++) {
                Capture c = active.get(i);
                closeTag(c);
                write(c.writer, text);
            }
        }

        private void closeTag(Capture c) throws SAXException {
            if (c.tagOpen) {
                write(c.writer, ">");
                c.tagOpen = false;
            }
        }

        private void write(Writer writer, CharSequence text) throws SAXException {
            try {
                writer.write(text.toString());
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        private void flush(Writer writer) throws SAXException {
            try {
                writer.flush();
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
    }

    private static String encodingOf(Writer writer) {
        if (writer instanceof OutputStreamWriter) {
            String name = ((OutputStreamWriter) writer).getEncoding();
            if (name != null) {
                try {
                    return Charset.forName(name).name();
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static void escape(StringBuilder sb, char[] ch, int start, int length, boolean attribute) {
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append(attribute ? "&quot;" : "\"");
                break;
            case '\r':
                sb.append("&#13;");
                break;
            case '\n':
                sb.append(attribute ? "&#10;" : "\n");
                break;
            case '\t':
                sb.append(attribute ? "&#9;" : "\t");
                break;
            default:
                sb.append(c);
            }
        }
    }
}
