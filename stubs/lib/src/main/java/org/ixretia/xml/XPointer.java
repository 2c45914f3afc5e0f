/*
 * Stand-in for the maker's XML library (org.ixretia.xml): a simple XPointer made of named,
 * positioned steps.
 */
package org.ixretia.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.xerces.util.XMLChar;
import org.hp.ixretia.localization.L10n;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Pointer to an element or attribute of an XML document, in the text form
 * <pre>xmlns(p=urn:x)xmlns(q=urn:y)xpointer(/p:a[1]/q:b[2]/@p:c)</pre>
 * One {@code xmlns(prefix=uri)} part declares each namespace used; the {@code xpointer(path)}
 * part holds {@code /}-separated steps. An element step is {@code prefix:local[n]} where n is the
 * 1-based position among the same-named siblings (without {@code [n]} the first one matches);
 * elements in no namespace have no prefix. The last step may be an attribute {@code @name} or
 * {@code @prefix:name}. An absolute path (leading {@code /}) starts with the root element; a
 * relative path starts with the children of the context node.
 */
public class XPointer {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private boolean absolute;

    private final List<Step> steps = new ArrayList<Step>();

    /**
     * Creates an empty pointer to be built with the {@code add...} methods.
     *
     * @param absolute true for a path from the root element (written with a leading {@code /}),
     *        false for a path relative to the context node
     */
    public XPointer(boolean absolute) {
        this.absolute = absolute;
    }

    /**
     * Creates the absolute pointer to an element, from the root element of its tree.
     *
     * @param element the element
     */
    public XPointer(Element element) {
        this(true);
        addPath(element);
    }

    /**
     * Creates the absolute pointer to an attribute, from the root element of its tree.
     *
     * @param attr the attribute; it must belong to an element
     */
    public XPointer(Attr attr) {
        this(true);
        Element owner = attr.getOwnerElement();
        if (owner == null) {
            throw new IllegalArgumentException("attribute " + attr.getName() + " has no owner element");
        }
        addPath(owner);
        steps.add(Step.attribute(attr.getNamespaceURI(), localName(attr), attr.getPrefix()));
    }

    /**
     * Parses the text form of a pointer.
     *
     * @param xpointer the pointer text
     * @throws IllegalArgumentException when the text is malformed
     */
    public XPointer(String xpointer) {
        this(true);
        try {
            parseInto(this, xpointer);
        } catch (XPointerException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Appends an element step.
     *
     * @param name the element name; its prefix, if any, is preferred in the text form
     * @param position the 1-based position among the same-named siblings
     */
    public void addElement(QName name, int position) {
        addElement(name.getNamespaceURI(), name.getLocalPart(), name.getPrefix(), position);
    }

    /**
     * Appends an element step.
     *
     * @param namespaceURI the element namespace, null or empty for none
     * @param localName the local name
     * @param position the 1-based position among the same-named siblings
     */
    public void addElement(String namespaceURI, String localName, int position) {
        addElement(namespaceURI, localName, null, position);
    }

    /**
     * Appends an attribute step; no step can follow it.
     *
     * @param namespaceURI the attribute namespace, null or empty for none
     * @param localName the local name
     */
    public void addAttribute(String namespaceURI, String localName) {
        checkAppendable();
        if (localName == null || localName.length() == 0) {
            throw new IllegalArgumentException("empty attribute name");
        }
        steps.add(Step.attribute(namespaceURI, localName, null));
    }

    /**
     * Removes a step.
     *
     * @param index the 0-based index of the step (0 is the root step of an absolute pointer)
     * @throws IndexOutOfBoundsException when there is no such step
     */
    public void removeElement(int index) {
        steps.remove(index);
    }

    /**
     * Appends all steps of another pointer to this one.
     *
     * @param xpointer the pointer whose steps are appended
     */
    public void addXPointer(XPointer xpointer) {
        if (xpointer.steps.isEmpty()) {
            return;
        }
        checkAppendable();
        steps.addAll(xpointer.steps);
    }

    /**
     * Returns the path part, e.g. {@code /p:a[1]/p:b[2]}.
     *
     * @return the path
     */
    public String getXPath() {
        return path(prefixes());
    }

    /**
     * Returns the full text form, e.g. {@code xmlns(p=urn:x)xpointer(/p:a[1]/p:b[2])}.
     *
     * @return the pointer text
     */
    public String getXPointer() {
        Map<String, String> prefixes = prefixes();
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry<String, String>> it = prefixes.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, String> e = it.next();
            sb.append("xmlns(").append(e.getValue()).append('=').append(escape(e.getKey())).append(')');
        }
        sb.append("xpointer(").append(path(prefixes)).append(')');
        return sb.toString();
    }

    /**
     * Returns the full text form, as {@link #getXPointer()}.
     *
     * @return the pointer text
     */
    public String toString() {
        return getXPointer();
    }

    // ---- package-private access for XPointerHelper and CuttingSAXParser ----

    /**
     * Parses the text form of a pointer.
     *
     * @param xpointer the text
     * @return the pointer
     * @throws XPointerException when the text is malformed
     */
    static XPointer parse(String xpointer) throws XPointerException {
        if (xpointer == null) {
            throw new XPointerException(new L10n("xml.xpointer.malformed", "null"));
        }
        XPointer result = new XPointer(true);
        parseInto(result, xpointer);
        return result;
    }

    boolean isAbsolute() {
        return absolute;
    }

    int getStepCount() {
        return steps.size();
    }

    boolean isAttributeStep(int index) {
        return steps.get(index).attribute;
    }

    /**
     * Tells whether an element step matches an element.
     *
     * @param index the step index
     * @param namespaceURI the element namespace ("" or null for none)
     * @param localName the element local name
     * @param position the element position among its same-named siblings
     * @return true on a match
     */
    boolean matchesElement(int index, String namespaceURI, String localName, int position) {
        Step s = steps.get(index);
        return !s.attribute && s.matches(namespaceURI, localName)
                && (s.position == 0 ? position == 1 : position == s.position);
    }

    /**
     * Evaluates this pointer.
     *
     * @param context a Document or Element; for an absolute pointer the first step matches the
     *        element itself (or the document element of a Document)
     * @return the matched node, or null
     */
    Node evaluate(Node context) {
        if (context == null) {
            return null;
        }
        if (steps.isEmpty()) {
            return context;
        }
        Node current;
        int first;
        if (absolute) {
            Element root;
            if (context instanceof Document) {
                root = ((Document) context).getDocumentElement();
                if (root == null || !matchesElement(0, root.getNamespaceURI(), localName(root), 1)) {
                    return null;
                }
            } else if (context instanceof Element) {
                root = (Element) context;
                Step s = steps.get(0);
                if (s.attribute || !s.matches(root.getNamespaceURI(), localName(root))
                        || (s.position > 1 && s.position != position(root))) {
                    return null;
                }
            } else {
                return null;
            }
            current = root;
            first = 1;
        } else {
            current = context;
            first = 0;
        }
        for (int i = first; i < steps.size() && current != null; i++) {
            Step s = steps.get(i);
            if (s.attribute) {
                if (!(current instanceof Element)) {
                    return null;
                }
                Element e = (Element) current;
                Attr a = e.getAttributeNodeNS(emptyToNull(s.namespaceURI), s.localName);
                if (a == null && s.namespaceURI.length() == 0) {
                    a = e.getAttributeNode(s.localName);
                }
                return a;
            }
            current = child(current, s);
        }
        return current;
    }

    // ---- building ----

    private void addElement(String namespaceURI, String localName, String prefix, int position) {
        checkAppendable();
        if (localName == null || localName.length() == 0) {
            throw new IllegalArgumentException("empty element name");
        }
        if (position < 1) {
            throw new IllegalArgumentException("position must be 1 or more: " + position);
        }
        steps.add(Step.element(namespaceURI, localName, prefix, position));
    }

    private void checkAppendable() {
        if (!steps.isEmpty() && steps.get(steps.size() - 1).attribute) {
            throw new IllegalStateException("no step can follow an attribute step");
        }
    }

    private void addPath(Element element) {
        List<Step> reversed = new ArrayList<Step>();
        Node n = element;
        while (n instanceof Element) {
            Element e = (Element) n;
            reversed.add(Step.element(e.getNamespaceURI(), localName(e), e.getPrefix(), position(e)));
            n = e.getParentNode();
        }
        for (int i = reversed.size() - 1; i >= 0; i--) {
            steps.add(reversed.get(i));
        }
    }

    private static int position(Element e) {
        String ns = nullToEmpty(e.getNamespaceURI());
        String local = localName(e);
        int pos = 1;
        for (Node s = e.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
            if (s.getNodeType() == Node.ELEMENT_NODE && ns.equals(nullToEmpty(s.getNamespaceURI()))
                    && local.equals(localName(s))) {
                pos++;
            }
        }
        return pos;
    }

    private static Element child(Node parent, Step s) {
        int wanted = s.position == 0 ? 1 : s.position;
        int count = 0;
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE && s.matches(c.getNamespaceURI(), localName(c))) {
                if (++count == wanted) {
                    return (Element) c;
                }
            }
        }
        return null;
    }

    static String localName(Node n) {
        String l = n.getLocalName();
        return l != null ? l : n.getNodeName();
    }

    // ---- writing ----

    /** Returns namespace URI to prefix, in order of first use. */
    private Map<String, String> prefixes() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Map<String, String> used = new HashMap<String, String>();
        int counter = 0;
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            if (s.namespaceURI.length() == 0 || result.containsKey(s.namespaceURI)) {
                continue;
            }
            String p = s.prefix;
            if (XML_NS.equals(s.namespaceURI)) {
                p = "xml";
            } else if (p == null || used.containsKey(p) || "xml".equals(p) || "xmlns".equals(p)
                    || !XMLChar.isValidNCName(p)) {
                do {
                    p = "ns" + (++counter);
                } while (used.containsKey(p));
            }
            result.put(s.namespaceURI, p);
            used.put(p, s.namespaceURI);
        }
        return result;
    }

    private String path(Map<String, String> prefixes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < steps.size(); i++) {
            if (absolute || i > 0) {
                sb.append('/');
            }
            Step s = steps.get(i);
            if (s.attribute) {
                sb.append('@');
            }
            if (s.namespaceURI.length() > 0) {
                sb.append(prefixes.get(s.namespaceURI)).append(':');
            }
            sb.append(s.localName);
            if (!s.attribute && s.position > 0) {
                sb.append('[').append(s.position).append(']');
            }
        }
        if (absolute && steps.isEmpty()) {
            sb.append('/');
        }
        return sb.toString();
    }

    /** Escapes the circumflex and parentheses of a scheme body (XPointer framework). */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '^' || c == '(' || c == ')') {
                sb.append('^');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // ---- parsing ----

    private static void parseInto(XPointer target, String text) throws XPointerException {
        Map<String, String> namespaces = new HashMap<String, String>();
        namespaces.put("xml", XML_NS);
        boolean found = false;
        int i = 0;
        int n = text.length();
        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            if (i >= n) {
                break;
            }
            int open = text.indexOf('(', i);
            if (open < 0) {
                throw malformed(text);
            }
            String scheme = text.substring(i, open).trim();
            if (scheme.length() == 0) {
                throw malformed(text);
            }
            StringBuilder body = new StringBuilder();
            int depth = 1;
            int j = open + 1;
            for (; j < n; j++) {
                char c = text.charAt(j);
                if (c == '^') {
                    if (j + 1 >= n) {
                        throw malformed(text);
                    }
                    char d = text.charAt(++j);
                    if (d != '^' && d != '(' && d != ')') {
                        throw malformed(text);
                    }
                    body.append(d);
                } else if (c == '(') {
                    depth++;
                    body.append(c);
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                    body.append(c);
                } else {
                    body.append(c);
                }
            }
            if (depth != 0) {
                throw malformed(text);
            }
            i = j + 1;
            if ("xmlns".equals(scheme)) {
                String b = body.toString();
                int eq = b.indexOf('=');
                if (eq < 0) {
                    throw malformed(text);
                }
                String prefix = b.substring(0, eq).trim();
                if (!XMLChar.isValidNCName(prefix) || "xmlns".equals(prefix)) {
                    throw malformed(text);
                }
                namespaces.put(prefix, b.substring(eq + 1).trim());
            } else if ("xpointer".equals(scheme)) {
                if (!found) {
                    parsePath(target, body.toString(), namespaces, text);
                    found = true;
                }
            }
            // other schemes are not supported and skipped
        }
        if (!found) {
            throw malformed(text);
        }
    }

    private static void parsePath(XPointer target, String path, Map<String, String> namespaces, String text)
        throws XPointerException
    {
        String p = path.trim();
        target.absolute = p.startsWith("/");
        if (target.absolute) {
            p = p.substring(1);
        }
        if (p.length() == 0) {
            return;
        }
        String[] parts = p.split("/", -1);
        for (int k = 0; k < parts.length; k++) {
            String s = parts[k].trim();
            boolean attribute = s.startsWith("@");
            if (attribute) {
                if (k != parts.length - 1) {
                    throw malformed(text);
                }
                s = s.substring(1).trim();
            }
            int position = 0;
            int bracket = s.indexOf('[');
            if (bracket >= 0) {
                if (attribute || !s.endsWith("]")) {
                    throw malformed(text);
                }
                try {
                    position = Integer.parseInt(s.substring(bracket + 1, s.length() - 1).trim());
                } catch (NumberFormatException e) {
                    throw malformed(text);
                }
                if (position < 1) {
                    throw malformed(text);
                }
                s = s.substring(0, bracket).trim();
            }
            String prefix = null;
            String local = s;
            String ns = "";
            int colon = s.indexOf(':');
            if (colon >= 0) {
                prefix = s.substring(0, colon);
                local = s.substring(colon + 1);
                ns = namespaces.get(prefix);
                if (ns == null) {
                    throw new XPointerException(new L10n("xml.xpointer.undeclared-prefix", prefix, text));
                }
                if (!XMLChar.isValidNCName(prefix)) {
                    throw malformed(text);
                }
            }
            if (!XMLChar.isValidNCName(local)) {
                throw malformed(text);
            }
            target.steps.add(attribute ? Step.attribute(ns, local, prefix) : Step.element(ns, local, prefix, position));
        }
    }

    private static XPointerException malformed(String text) {
        return new XPointerException(new L10n("xml.xpointer.malformed", text));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * One step of the path.
     */
    private static final class Step {

        final String namespaceURI;

        final String localName;

        final String prefix;

        final int position;

        final boolean attribute;

        private Step(String namespaceURI, String localName, String prefix, int position, boolean attribute) {
            this.namespaceURI = nullToEmpty(namespaceURI);
            this.localName = localName;
            this.prefix = prefix == null || prefix.length() == 0 ? null : prefix;
            this.position = position;
            this.attribute = attribute;
        }

        static Step element(String namespaceURI, String localName, String prefix, int position) {
            return new Step(namespaceURI, localName, prefix, position, false);
        }

        static Step attribute(String namespaceURI, String localName, String prefix) {
            return new Step(namespaceURI, localName, prefix, 0, true);
        }

        boolean matches(String ns, String local) {
            return namespaceURI.equals(nullToEmpty(ns)) && localName.equals(local);
        }
    }
}
