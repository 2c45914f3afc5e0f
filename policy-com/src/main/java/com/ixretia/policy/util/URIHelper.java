package com.ixretia.policy.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * URI helper methods.
 */
public final class URIHelper {

    /**
     * Upper-case digits; the index of a digit in this string is its value.
     */
    private static final String HEX = "0123456789ABCDEF";

    /** Orders <code>name[=value]</code> parameters by name, then by value (no value first). */
    private static final Comparator<String> PARAMETER_ORDER = new Comparator<String>() {
        // A name without '=' sorts before the same name with one, and "a=" sorts after "a". For
        // example, b, a=2, a, a=1 sort as a, a=1, a=2, b.
        public int compare(String p1, String p2) {
            int eq1 = p1.indexOf('=');
            int eq2 = p2.indexOf('=');
            String name1 = eq1 < 0 ? p1 : p1.substring(0, eq1);
            String name2 = eq2 < 0 ? p2 : p2.substring(0, eq2);
            int result = name1.compareTo(name2);
            if (result != 0) {
                return result;
            }
            if (eq1 < 0 || eq2 < 0) {
                return (eq1 < 0 ? 0 : 1) - (eq2 < 0 ? 0 : 1);
            }
            return p1.substring(eq1 + 1).compareTo(p2.substring(eq2 + 1));
        }
    };

    private URIHelper() {
    }

    /**
     * Returns the URI with its query part in canonical form, so that URIs of the same
     * resource give the same string: the parameters are sorted by name, then by value;
     * empty parameters are dropped; percent-escapes get upper-case hex digits and escaped
     * unreserved characters (letters, digits, <code>-._~</code>) are decoded. A query
     * without parameters is removed together with its <code>?</code>. The part before the
     * query and the fragment are kept unchanged.
     *
     * @param uri the URI, may be null
     * @return the normalized URI, null for a null URI
     */
    public static String normalizeUriParameters(String uri) {
        if (uri == null) {
            return null;
        }
        // The fragment is split off first, so a '?' inside it is not taken as the start of the
        // query.
        int hash = uri.indexOf('#');
        String fragment = hash < 0 ? "" : uri.substring(hash);
        String rest = hash < 0 ? uri : uri.substring(0, hash);
        int question = rest.indexOf('?');
        // Without a query the URI is returned unchanged, fragment included.
        if (question < 0) {
            return uri;
        }
        List<String> parameters = new ArrayList<String>();
        for (String parameter : rest.substring(question + 1).split("&")) {
            // Empty parameters from "&&" or a trailing '&' are dropped. If none remain, the '?' is
            // dropped too.
            if (parameter.length() > 0) {
                parameters.add(normalizeEscapes(parameter));
            }
        }
        Collections.sort(parameters, PARAMETER_ORDER);
        StringBuilder result = new StringBuilder(uri.length()).append(rest, 0, question);
        for (int i = 0; i < parameters.size(); i++) {
            result.append(i == 0 ? '?' : '&').append(parameters.get(i));
        }
        return result.append(fragment).toString();
    }

    private static String normalizeEscapes(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An escape needs two following characters that are hex digits; otherwise the '%' is
            // copied as a literal character.
            int high = i + 2 < text.length() ? HEX.indexOf(Character.toUpperCase(text.charAt(i + 1))) : -1;
            int low = high < 0 ? -1 : HEX.indexOf(Character.toUpperCase(text.charAt(i + 2)));
            if (c != '%' || low < 0) {
                result.append(c);
                continue;
            }
            // For example, %7e decodes to '~' and is written literally, while %2f stays escaped as
            // %2F.
            char decoded = (char) (high * 16 + low);
            if ((decoded >= 'a' && decoded <= 'z') || (decoded >= 'A' && decoded <= 'Z')
                    || (decoded >= '0' && decoded <= '9') || "-._~".indexOf(decoded) >= 0) {
                result.append(decoded);
            } else {
                result.append('%').append(HEX.charAt(high)).append(HEX.charAt(low));
            }
            // Skips the two hex digits just consumed.
            i += 2;
        }
        return result.toString();
    }
}
