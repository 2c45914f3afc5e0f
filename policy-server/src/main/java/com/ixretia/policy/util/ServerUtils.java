/*
 * Converts between absolute request URIs and server-relative paths using the configured shared
 * base URIs. relativize and getJ2eePathFromUri strip a known base. createUriFromJ2eePath prepends
 * the plain or secure base, with exactly one slash at the join.
 */
package com.ixretia.policy.util;

import com.hp.ixretia.j2ee.net.UrlRelativizer;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.Configuration;

import java.net.URI;
import java.net.URISyntaxException;

public class ServerUtils {
    public static final String SSO_PATH_REPOSITORY_REST = "rest/repository";
	public static final String SSO_PATH_REPOSITORY_REST_BASIC = "restBasic/repository";
    public static final String SSO_PATH_PM_REST = "rest";
    
    public static URI relativize(URI[] baseURIs, URI uri) {
    	if (uri == null) {
    		return null;
    	}
		if (uri.isAbsolute()) {
			// The first base that changes the URI wins. java.net.URI.relativize returns the input
			// unchanged when the base is not its prefix, so relative or unmatched URIs come back
			// as given.
			for (URI baseURI : baseURIs) {
				URI relativeURI = baseURI.relativize(uri);
				if (!relativeURI.equals(uri)) {
					return relativeURI;
				}
			}
		}
		return uri;
	}
    
    public static String getJ2eePathFromUri(String uri) {
		if (uri.indexOf('?') != -1) {
			uri = uri.substring(0, uri.indexOf('?'));
		}
    	UrlRelativizer urlRelativizer = (UrlRelativizer)BeanFactoryHelper.getBean("urlRelativizer");
		try {
			uri = urlRelativizer.relativize(uri);
		} catch (URISyntaxException e) {
	        // remove user:password from uri
	        if (uri.indexOf('@') != -1) {
	            StringBuffer newUri = new StringBuffer();
	            newUri.append(uri.substring(0, uri.indexOf("//")+2));
	            newUri.append(uri.substring(uri.indexOf('@')+1));
	            uri = newUri.toString();
	        }
			// This is the fallback when the relativizer rejects the string. After user info is
			// removed, the length of the configured base is cut from the front whenever the base
			// appears in the string.
			if (uri.indexOf(Configuration.getSharedURI()) != -1) {
				uri = uri.substring(Configuration.getSharedURI().length());
			}
			if (uri.indexOf(Configuration.getSharedSecureURI()) != -1) {
				uri = uri.substring(Configuration.getSharedSecureURI().length());
			}
		}
		// The result always starts with a slash, including when the relativizer returned a path
		// without one.
		if (!uri.startsWith("/")) {
			uri = "/" + uri;
		}
		return uri;
	}
    
    public static String createUriFromJ2eePath(String path, boolean secure) {
    	String base;
    	if (secure) {
    		base = Configuration.getSharedSecureURI();    		
    	} else {
    		base = Configuration.getSharedURI();
    	}
    	final boolean endsWithSlash = base.endsWith("/");
    	final boolean startsWithSlash = path.startsWith("/");
    	// If exactly one side has a slash, plain concatenation joins them. If both do, every
    	// leading slash of the path is dropped, so base ctx/ with //x gives ctx/x. If neither
    	// does, one slash is inserted.
    	if (endsWithSlash ^ startsWithSlash) {
    		return base + path;
    	} else if (endsWithSlash) {
    		int i;
    		for (i = 0; i < path.length() && path.charAt(i) == '/'; i++) {}  
    		return base + path.substring(i);
    	} else {
    		return base + '/' + path;
    	}
    }
    
    public static String createUriFromJ2eePath(String path) {
    	return createUriFromJ2eePath(path, Configuration.isSharedSecureURI());
    }

}
