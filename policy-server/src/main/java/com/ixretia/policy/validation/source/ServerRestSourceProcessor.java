/*
 * Converts a source that carries S2Resource metadata, and is not already of the RESOURCE type,
 * into a REST repository URI and adds that URI to the collection. It parses the source URI, takes
 * the path from ResourcePath metadata or else from the parsed URI, strips leading slashes, and
 * appends the path to the configured repository base. It then applies the revision and time from
 * the parsed URI. If the URI cannot be parsed or no path is found, it returns without adding
 * anything.
 */
package com.ixretia.policy.validation.source;

import com.hp.ixretia.platform.rest.uri.PlatformRestUriRepresentation;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.util.PlatformRestUriBuilder;
import com.ixretia.policy.validation.ValidationConstants;

import java.util.Date;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.SourceProcessor;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.xml.XMLException;

/**
 * Class ServerRestSourceProcessor implements SourceProcessor to collect REST
 * sources. For a source marked with S2Resource metadata, the matching REST
 * repository URI is added to the collection.
 *
 */
public class ServerRestSourceProcessor implements SourceProcessor {

    /**
     * Looked up from the bean factory when the instance is created, so the factory must be ready
     * before this processor is constructed.
     */
    private PlatformRestUriBuilder platformRestUriBuilder = (PlatformRestUriBuilder) BeanFactoryHelper.getBean(PlatformRestUriBuilder.class);

    public void process(Resource source, SourceCollection collection, ValidationContext context) throws ResourceException, XMLException, CredentialsException {
        // Only the presence of the S2Resource key is tested; its value is never read.
        if (!source.supportsType(ValidationConstants.SourceType.RESOURCE) && source.getMetadata().containsKey("S2Resource")) {
            PlatformRestUriBuilder.OldRestURI oldRestUri = platformRestUriBuilder.parseURI(source.getURI());

            if (oldRestUri == null) {
                return;
            }

            // A ResourcePath metadata entry takes precedence over the path parsed from the URI.
            String path = (String)source.getMetadata().get("ResourcePath");
            if (path == null) {
                path = oldRestUri.getPath();
                if (path == null) {
                    return;
                }
            }

            // Removes every leading slash, e.g. "//a/b" becomes "a/b", before the path is appended
            // to the repository base.
            while(path.startsWith("/")) {
                path = path.substring(1);
            }

            PlatformRestUriRepresentation repUri = oldRestUri.getRestUriRepresentation();
            // A missing revision is passed on as 0.
            int revision = (repUri.getRevision() == null) ? 0 : repUri.getRevision().intValue();
            Date time = repUri.getTime();
            repUri.getLifecycleProcessId();

            String uri = Configuration.getRestRepositoryURI() + path;
            uri = OldURLHelper.createRestURI(uri, revision, time, 47);
            
            collection.addSource(uri);
        }
    }
}
