/*
 * Turns platform REST URIs into OldRestURI objects and renders them back as a repository path
 * whose query carries time, revision and access-mode flags. parseURI normalizes the input to a
 * path under the REST repository base and passes it to the injected parser. The resulting
 * OldRestURI resolves uuid, mode, revision and path lazily, on first use, through the injected
 * resolvers. buildOldURI then passes those values to buildURI. All four collaborators are set
 * through setters and must be present before parsing or conversion.
 */
package com.ixretia.policy.util;

import com.hp.ixretia.j2ee.net.UrlRelativizer;
import com.hp.ixretia.platform.rest.resolver.ArtifactRestNameResolver;
import com.hp.ixretia.platform.rest.uri.PlatformRestUriParser;
import com.hp.ixretia.platform.rest.uri.PlatformRestUriRepresentation;
import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.platform.RepositoryException;
import com.ixretia.platform.rest.service.RestRevision;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.apache.xmlbeans.GDateBuilder;
import org.ixretia.platform.rest.AccessMode;

/**
 * Parses platform rest URIs and builds old rest URIs.
 */
public class PlatformRestUriBuilder {

	private UrlRelativizer urlRelativizer;

	private IdentifierResolver identifierResolver;

	private PlatformRestUriParser platformRestUriParser;
	
	private ArtifactRestNameResolver artifactRestNameResolver;
	
	// 8 - acl
	// 4 - data
	// 2 - desc
	// 1 - meta
	// 16 - history
	// 256 - rss
	private static final int[] MASKS = new int[] {
		8, 
		4, 
		2, 
		1,
		16,
		256
	};
	
	/**
	 * Indexed in step with MASKS: buildURI writes the name at an index when the mode has the mask
	 * at that same index, in this order.
	 */
	private static final String[] URL_PARAMS = new String[] {
		"acl", 
		"data", 
		"desc", 
		"meta",
		"history",
		"rss"
	};
	
	public OldRestURI parseURI(String uri) {
		if (uri == null) {
			return null;
		}

		try {
			String relUri;
	        // An absolute URI must relativize against a configured base; getting back the very
	        // same instance means no base matched, and the URI is rejected. Relative input without
	        // a repository prefix is treated as an artifact path under the REST repository base,
	        // with a slash added only when missing.
	        if (new URI(uri).isAbsolute()) {
	        	relUri = urlRelativizer.relativize(uri);
	    		if (relUri == uri) {
	    			return null;	    			
	    		}
	        }
	        else if (uri.startsWith("ixretia/platform/rest/repository") || uri.startsWith("ixretia/platform/restBasic/repository")) {
	        	relUri = uri;
	        }
	        else {
				// adding base for repository if just /some/path/to/artifact is used; same as user types in browser
				if (uri.startsWith("/")) {
					relUri = "ixretia/platform/rest/repository" + uri;
				} else {
					relUri = "ixretia/platform/rest/repository/" + uri;
				}
	        }
			PlatformRestUriRepresentation restUri = platformRestUriParser.parseArtifactPlatformUri(relUri);
			if (restUri == null) {
				return null;
			}
			return new OldRestURI(restUri);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	public class OldRestURI {
		private PlatformRestUriRepresentation restUri;

		private boolean isConverted;

		private boolean isCorrect;

		private String path;

		private AccessMode mode;

		private RestRevision revision;

		private Uuid uuid;
		
		OldRestURI(PlatformRestUriRepresentation restUri) {
			this.restUri = restUri;
			this.isConverted = false;
		}
		
		public PlatformRestUriRepresentation getRestUriRepresentation() {
			return restUri;
		}

		public String getPath() {
			convert();
			return path;
		}

		public AccessMode getMode() {
			convert();
			return mode;
		}

		public RestRevision getRevision() {
			convert();
			return revision;
		}

		public Uuid getUuid() {
			convert();
			return uuid;
		}

		public boolean isValid() {
			convert();
			return isCorrect;
		}

		private void convert() {
			if (isConverted) {
				return;
			}

			// isConverted is set before any lookup, so a failed or partial conversion is never
			// retried. After such a failure, the getters return whatever fields were filled, and
			// isValid is false. A new-artifact URI gets mode 15, the sum of the acl, data, desc
			// and meta masks. A new-location URI gets 0, and an old-style URI takes its mode from
			// the query parameters. Any other type stays invalid.
			try {
				isConverted = true;
				isCorrect = false;
				uuid = artifactRestNameResolver.getArtifactUuid(restUri);
				if (uuid == null) {
					return;
				}
				switch (restUri.getUriType()) {
				case REST_NEW_ARTIFACT:
					mode = AccessMode.getAccessMode(15);
					break;
				case REST_NEW_LOCATION:
					mode = AccessMode.getAccessMode(0);
					break;
				case REST_OLD:
					mode = AccessMode
							.getAccessMode(restUri.getQueryParameters());
					break;
				default:
					return;
				}

				Date time = restUri.getTime();
				Integer rev = restUri.getRevision();

				final String stime;
				if (time != null) {
					// The time is normalized and stored in the revision as a canonical XML Schema
					// dateTime string.
					GDateBuilder builder = new GDateBuilder();
					builder.setDate(time);
					builder.normalize();
					stime = builder.canonicalString();
				} else {
					stime = null;
				}
		        
				revision = new RestRevision(rev == null ? null : rev.toString(), stime);
		        
		        path = PlatformRestUriBuilder.this.identifierResolver
                        .getArtifactPath(uuid);
                // The URI is valid only when the uuid maps to a path; a RepositoryException from
                // either resolver also leaves it invalid.
                isCorrect = path != null;
			} catch (RepositoryException e) {
				// isCorrect remains false
			}
		}
		
		public String buildOldURI() {
			convert();
			if (!isCorrect)
				return null;
			
			return buildURI(path, mode, revision);
		}
		

	}

	/**
	 * Each parameter is written with a trailing '&', and the last character is deleted at the end.
	 * This removes the final '&', or the '?' when nothing was appended. For path /a/b, revision
	 * number 3 with no time, and a mode with only the data and desc masks, the result is
	 * a/b?revision=3&data&desc. path, mode and revision must be non-null.
	 */
	public String buildURI(String path, AccessMode mode, RestRevision revision) {
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		StringBuilder sb = new StringBuilder(200);
		sb.append(path).append('?');
		if (revision.isSetDatetime()) {
			sb.append("datetime").append('=').append(revision.dateTimeString).append('&');
		}
		if (revision.isSetNumber()) {
			sb.append("revision").append('=').append(revision.number).append('&');
		}
		for (int i = 0; i < MASKS.length; i++) {
			if (mode.hasMask(MASKS[i])) {
				sb.append(URL_PARAMS[i]).append('&');
			}
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	public void setIdentifierResolver(IdentifierResolver identifierResolver) {
		this.identifierResolver = identifierResolver;
	}

	public void setPlatformRestUriParser(
			PlatformRestUriParser platformRestUriParser) {
		this.platformRestUriParser = platformRestUriParser;
	}

	public void setUrlRelativizer(UrlRelativizer urlRelativizer) {
		this.urlRelativizer = urlRelativizer;
	}
	
    public void setArtifactRestNameResolver(
	    ArtifactRestNameResolver artifactRestNameResolver) {
	this.artifactRestNameResolver = artifactRestNameResolver;
    }
	
	

}
