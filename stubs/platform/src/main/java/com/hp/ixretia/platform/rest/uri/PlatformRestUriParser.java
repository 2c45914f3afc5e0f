/*
 * Stand-in for the platform's REST URIs (com.hp.ixretia.platform.rest.uri).
 */
package com.hp.ixretia.platform.rest.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Parses the context-relative REST URIs of artifacts.
 */
public class PlatformRestUriParser {

    private static final String[] PREFIXES = {"ixretia/platform/rest/repository", "ixretia/platform/restBasic/repository"};

    /**
     * @param uri e.g. <code>ixretia/platform/rest/repository/wsdl/a.wsdl?revision=2&amp;data</code>
     * @return the parsed URI, null when it is no REST URI of the repository
     */
    public PlatformRestUriRepresentation parseArtifactPlatformUri(String uri) {
        for (String prefix : PREFIXES) {
            if (uri.startsWith(prefix) && (uri.length() == prefix.length() || "/?".indexOf(uri.charAt(prefix.length())) >= 0)) {
                String rest = uri.substring(prefix.length());
                int q = rest.indexOf('?');
                String query = q < 0 ? "" : rest.substring(q + 1);
                String path = q < 0 ? rest : rest.substring(0, q);
                Date time = null;
                Integer revision = null;
                try {
                    path = URLDecoder.decode(path.startsWith("/") ? path : "/" + path, "UTF-8");
                    for (String parameter : query.split("&")) {
                        int eq = parameter.indexOf('=');
                        String value = eq < 0 ? null : URLDecoder.decode(parameter.substring(eq + 1), "UTF-8");
                        if (parameter.startsWith("revision=")) {
                            revision = Integer.valueOf(value);
                        } else if (parameter.startsWith("datetime=")) {
                            time = DatatypeFactory.newInstance().newXMLGregorianCalendar(value).toGregorianCalendar().getTime();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                } catch (DatatypeConfigurationException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                return new PlatformRestUriRepresentation(PlatformRestUriRepresentation.UriType.REST_OLD, path, query,
                    time, revision);
            }
        }
        return null;
    }
}
