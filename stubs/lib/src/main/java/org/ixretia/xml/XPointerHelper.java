/*
 * Stand-in for the maker's XML library (org.ixretia.xml): XPointer evaluation and XPointer URIs.
 */
package org.ixretia.xml;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

/**
 * Evaluates XPointers against DOM trees and builds URIs with XPointer fragments.
 */
public final class XPointerHelper {

    private static final String HEX = "0123456789ABCDEF";

    /** Characters kept as they are in a URI fragment (java.net.URI reserved and unreserved). */
    private static final String FRAGMENT_CHARS = "-_.!~*'();/?:@&=+$,[]";

    private XPointerHelper() {
    }

    /**
     * Returns the URI of a part of a document: {@code uri#<xpointer text>}, with the characters
     * that are not allowed in a URI fragment percent-encoded (UTF-8).
     * <p>
     * When the URI already has an XPointer fragment (it names a part cut out of a document), the
     * result points into the same base document: its pointer is the existing pointer followed by
     * the steps of {@code xpointer} without its first step, which is the root of the part.
     * Any other fragment is replaced.
     *
     * @param uri the document URI
     * @param xpointer the pointer into that document
     * @return the URI of the pointed part
     */
    public static String appendToURL(String uri, XPointer xpointer) {
        String base = uri;
        XPointer result = xpointer;
        int hash = uri.indexOf('#');
        if (hash >= 0) {
            base = uri.substring(0, hash);
            String fragment = decode(uri.substring(hash + 1));
            if (fragment.indexOf("xpointer") != -1) {
                try {
                    XPointer existing = XPointer.parse(fragment);
                    int last = existing.getStepCount() - 1;
                    if (existing.isAbsolute() && last >= 0 && !existing.isAttributeStep(last)) {
                        XPointer tail = new XPointer(true);
                        tail.addXPointer(xpointer);
                        if (xpointer.isAbsolute() && tail.getStepCount() > 0) {
                            tail.removeElement(0);
                        }
                        XPointer combined = new XPointer(true);
                        combined.addXPointer(existing);
                        combined.addXPointer(tail);
                        result = combined;
                    }
                } catch (XPointerException e) {
                    // not one of ours: the fragment is replaced
                }
            }
        }
        return base + "#" + encode(result.getXPointer());
    }

    /**
     * Evaluates an XPointer.
     *
     * @param root the context: a Document, or an Element that the first step of an absolute
     *        pointer names (for a Document, the first step names its document element)
     * @param xpointer the pointer text, e.g. {@code xmlns(p=urn:x)xpointer(/p:a[1]/p:b[2])}
     * @return the element or attribute pointed to, or null when nothing matches
     * @throws XPointerException when the pointer is malformed
     */
    public static Node getNode(Node root, String xpointer) throws XPointerException {
        XPointer p = XPointer.parse(xpointer);
        return p.evaluate(root);
    }

    private static String encode(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 128 && (Character.isLetterOrDigit(c) || FRAGMENT_CHARS.indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < s.length() && Character.isLowSurrogate(s.charAt(end))) {
                    end++;
                }
                byte[] bytes;
                try {
                    bytes = s.substring(i, end).getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
                for (int k = 0; k < bytes.length; k++) {
                    int b = bytes[k] & 0xff;
                    sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
                }
                i = end - 1;
            }
        }
        return sb.toString();
    }

    private static String decode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = -1;
            int lo = -1;
            if (c == '%' && i + 2 < s.length()) {
                hi = Character.digit(s.charAt(i + 1), 16);
                lo = Character.digit(s.charAt(i + 2), 16);
            }
            if (hi >= 0 && lo >= 0) {
                bytes.write((hi << 4) | lo);
                i += 2;
            } else {
                flush(bytes, sb);
                sb.append(c);
            }
        }
        flush(bytes, sb);
        return sb.toString();
    }

    private static void flush(ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() > 0) {
            try {
                sb.append(bytes.toString("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            bytes.reset();
        }
    }
}
