/*
 * Stores RAResource documents as repository artifacts through RepositoryService and translates
 * between REST-style URIs and repository UUIDs. Saving creates a new artifact when no URI is given
 * or the URI maps to no UUID. Otherwise it updates the existing artifact, writing the resource's
 * XML content and, optionally, its metadata. Reads turn a URI into a UUID plus an optional
 * revision number and date, and the get methods reject deleted artifacts. Searches run two find
 * queries: one counts every match, and the other fetches a sorted, paged slice. All collaborators
 * are injected by Spring and shared by every call.
 */
package com.ixretia.policy.store;

import com.hp.ixretia.lang.Pair;
import com.hp.ixretia.persistence.dao.WildcardUtils;
import com.hp.ixretia.persistence.dao.selection.Pagination;
import com.hp.ixretia.platform.bc.runtime.ResourceIdentifierConverter;
import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.repository.command.FindCommand;
import com.hp.ixretia.repository.command.GetCommand;
import com.hp.ixretia.repository.command.UpdateCommand;
import com.hp.ixretia.repository.criteria.filtering.ArtifactFilter;
import com.hp.ixretia.repository.criteria.filtering.PropertyFilter;
import com.hp.ixretia.repository.criteria.ordering.ArtifactOrderer;
import com.hp.ixretia.repository.criteria.ordering.ByPropertyArtifactOrderer;
import com.hp.ixretia.repository.domain.service.DomainService;
import com.hp.ixretia.repository.exceptions.AccessControlException;
import com.hp.ixretia.repository.exceptions.RepositoryException;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.ArtifactFactory;
import com.hp.ixretia.repository.sdm.ArtifactTool;
import com.hp.ixretia.repository.sdm.ValuesFactory;
import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor;
import com.hp.ixretia.repository.sdm.properties.PropertyValue;
import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.sdm.propertytypes.BooleanProperty;
import com.hp.ixretia.repository.sdm.propertytypes.Category;
import com.hp.ixretia.repository.sdm.propertytypes.StringProperty;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.repository.util.PropertiesUtil;
import com.hp.ixretia.security.acl.Action;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.util.PlatformRestUriBuilder;
import com.ixretia.policy.util.RestException;
import com.ixretia.policy.util.ServerUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.Transliterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLConstants;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RAResourceStore {

    /** Logger. */
    private static final Log cat = LogFactory.getLog(RAResourceStore.class);

    /**
     * Artifact type names returned by getArtifactSdmName; create() passes them to
     * ArtifactFactory.newArtifact to choose the type of a new artifact.
     */
    public static final String assertionArtifactName = "assertionArtifact";
    public static final String hpsoaTechnicalPolicyArtifactName = "hpsoaTechnicalPolicyArtifact";
    /**
     * Marker value: a search Property whose value equals this string, ignoring case, becomes a
     * filter on the assertion's qualified name instead of a plain value match, and that value also
     * names the filtered property.
     */
    public static final String assertionQName = "assertionQName";

    /**
     * Resolved from the localization bundle once, when the class is initialized, not on each call.
     */
    public static final String UNKNOWN_PROPERTY_TYPE = new L10n("store.documentation-type-unknown").getString();

    /**
     * Injected by Spring; builds the empty typed artifact that create() fills with metadata.
     */
    @Autowired
    private ArtifactFactory artifactFactory;

    /**
     * Injected; every create, read, update, delete, search and history call goes through this
     * service.
     */
    @Autowired
    private RepositoryService repositoryService;
    
    @Autowired
    private IdentifierResolver identifierResolver;

    /**
     * Maps between context-relative URLs and artifact UUIDs in both directions: save and delete
     * use it to find the target artifact, and create and update use it to build the returned URI.
     */
    @Autowired
    private ResourceIdentifierConverter identifierConverter;

    /**
     * Parses REST URIs into a UUID, a revision number and a revision time for getArtifactByUri.
     */
    @Autowired
    private PlatformRestUriBuilder platformRestUriBuilder;

    @Autowired
    private ArtifactTool platformArtifactTool;

    /**
     * Wraps serialized XML bytes as ArtifactData in createArtifactData.
     */
    @Autowired
    private ValuesFactory valuesFactory;

    @Autowired
    private DomainService domainService;

    /**
     * Creates or updates the artifact for a resource and returns its REST URI. withMeta matters
     * only on update, where it decides whether metadata is rewritten. With no uri, a URI is built
     * by appending the transliterated name to collectionURI with no separator inserted, so a
     * collection ending in "assertions/" plus the fallback "auto" gives ".../assertions/auto",
     * which getArtifactSdmName maps to assertionArtifact.
     */
    public String save(String collectionURI, String uri, RAResource resource,
        boolean withMeta) throws StoreException, XMLException {

        String name = resource.getMetadata().getName();

        // The metadata name is required even for an update, because it is checked before the
        // branch on uri.
        if(name == null) {
            throw new StoreException(new L10n("util.wrong-argument").
                arg("resource.metadata.name"));
        }

        if(uri == null) {
            
            if(collectionURI == null) {
                throw new StoreException(new L10n("util.wrong-argument").
                    arg("collection"));
            }

            // A null or whitespace-only transliteration would leave the URI ending at the
            // collection itself, so the fixed segment "auto" is used instead.
            String resName =  Transliterator.transliterate(name);
            if(resName == null || resName.trim().length() == 0) {
                resName = "auto";
            }

            // This URI only selects the artifact type in create(); the URI returned to the caller
            // is rebuilt from the new artifact's UUID rather than being this string.
            uri = collectionURI + resName;
            return create(uri, resource);
        } else {
            // A uri that maps to no UUID is treated as a request to create, so saving to an
            // unknown URI makes a new artifact whose returned URI differs from the one passed in.
            String path = ServerUtils.getJ2eePathFromUri(uri);
            Uuid uuid = identifierConverter.contextRelativeUrl2uuid(path);
            if(uuid == null) {
                return create(uri, resource);
            } else {
                return update(uuid, resource, withMeta);
            }
        }
    }
    
    /**
     * Loads all properties of the artifact the URI names, which may be a specific revision or
     * point in time, and wraps it as an RAResource. Missing and deleted artifacts both raise
     * DOCUMENT_NOT_FOUND, so callers cannot tell them apart by code.
     */
    public RAResource get(String uri) throws StoreException{
        ArtifactBase artifact = this.getArtifactByUri(uri, ArtifactPartSelector.ALL_PROPERTIES);

        if (artifact == null) {
            throw new RAStoreException(new L10n("store.artifact-not-found").arg(uri),
                RestException.Code.DOCUMENT_NOT_FOUND);
        }
        
        // getArtifactByUri returns null for deleted artifacts only when a revision or date is
        // given and returns the plain latest lookup unchecked, so this check covers that
        // latest-revision case.
        if (artifact.is_deleted() ){
          // deleted revisions shouldn't be exposed in API
          throw new RAStoreException(new L10n("store.artefact-deleted").arg(uri),
                RestException.Code.DOCUMENT_NOT_FOUND);  
        }
        
        // Anything after the last '?' is dropped from the URI stored in the resource; for example
        // "a/b?x=1" becomes "a/b". The artifact itself was already fetched using the full URI.
        if(uri.lastIndexOf('?') != -1) {
            uri = uri.substring(0, uri.lastIndexOf('?'));
        }
        return new RAResource(uri, artifact);
    }

    /**
     * Looks up the latest revision by UUID and names it collectionURI followed by the UUID text
     * with no separator added, so a collection "c/" and UUID u give "c/u".
     */
    public RAResource get(Uuid uuid, String collectionURI) throws StoreException{

        Validate.notNull(uuid);

        ArtifactBase artifact = repositoryService.getArtifact(uuid, ArtifactPartSelector.ALL_PROPERTIES);

        if (artifact == null ) {
            throw new RAStoreException(new L10n("store.artifact-not-found").arg(uuid.toString()),
                RestException.Code.DOCUMENT_NOT_FOUND);
        }
        
        if (artifact.is_deleted() ){
          // deleted revisions shouldn't be exposed in API
          throw new RAStoreException(new L10n("store.artefact-deleted").arg(uuid.toString()),
                RestException.Code.DOCUMENT_NOT_FOUND);  
        }

        String uri = collectionURI + uuid.toString();
        return new RAResource(uri, artifact);
    }

    /**
     * Removes an artifact from repository.
     *
     * @param uri artifact identification
     * @param purge if true, the artifact is purged instead of deleted
     * @throws StoreException
     */
    public void delete(String uri, boolean purge) throws StoreException {

        // The URI is reduced to a context-relative path and then to a UUID; purge chooses
        // purgeArtifact instead of deleteArtifact.
        String path = ServerUtils.getJ2eePathFromUri(uri);
        Uuid uuid = identifierConverter.contextRelativeUrl2uuid(path);
        
        try {
            if(purge) {
                repositoryService.purgeArtifact(uuid);
            } else {
                repositoryService.deleteArtifact(uuid);
            }
        } catch(AccessControlException e) {
            // Access denial maps to ACCESS_DENIED, and any other repository failure becomes an
            // RAStoreException with no REST code; the same mapping recurs throughout the class.
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
    }


    /**
     * Returns the metadata of one page of artifacts of the given type, together with the number of
     * matches before paging. A null parameter object means default parameters.
     */
    public SearchResult<Metadata> search(String artifactName,
            SearchParameters parameters) throws StoreException {


        parameters = fixSearchParameters(parameters);

        Pair<List<ArtifactBase>, Integer> output = searchImpl(
                artifactName, parameters.getPageNumber(), parameters.getPageSize(),
                parameters.getProperties());

        List<Metadata> results = new ArrayList<Metadata>(output.getFirst().size());
        for(ArtifactBase artifact : output.getFirst()) {
            RAResource resource = new RAResource(artifact);
            results.add(resource.getMetadata());
        }

        // The total comes from the unpaged count query in searchImpl, so it can exceed
        // results.size(); page number and size are echoed from the normalized parameters.
        return new SearchResult<Metadata>(output.getSecond(),
            parameters.getPageNumber(), parameters.getPageSize(), results);
        
    }

    /**
     * Modifies the caller's parameter object in place when one is given. Only a negative page
     * number is clamped, to 0; page size is left alone, and a negative size later disables paging.
     */
    private static SearchParameters fixSearchParameters(SearchParameters parameters) {
        if(parameters == null) {
            parameters = new SearchParameters();
        }
        if(parameters.getPageNumber() < 0) {
            parameters.setPageNumber(0);
        }
        return parameters;
    }

    /**
     * Runs the same find command twice. The first run uses NO_PROPERTIES and no paging to count
     * every non-deleted match; the second uses NO_RELATIONS, name ordering and optional paging to
     * fetch the page. Because the count and the page come from separate queries, changes made
     * between them can make the two disagree. The page and the count are returned as a pair.
     */
    private Pair<List<ArtifactBase>, Integer> searchImpl(String artifactName, int pgNumber, int pgSize,
            Set<Property> searchProperties) throws StoreException {

        if(artifactName == null) {
            throw new StoreException(new L10n("util.wrong-argument").
                arg("collection"));
        }

        FindCommand findCommand;
        // With no search properties only the non-deleted filter applies, so every live artifact of
        // the type matches.
        if (searchProperties.isEmpty()) {
            findCommand = new FindCommand(artifactName);
            findCommand.setFilter(new PropertyFilter("_deleted", false));
        } else if (searchProperties.size() > 0) {

            List<PropertyFilter> filters = new LinkedList<PropertyFilter>();
            ArtifactFilter filter = null;

            // Each property yields at most one PropertyFilter. The checks are ordered, so the
            // assertionQName marker wins over a taxonomy URI, and a taxonomy URI wins over the
            // name/description rule.
            for (Property property: searchProperties) {
                if (property.getValue().equalsIgnoreCase(assertionQName)) {
                    QName qname = property.getQName();
                    // The filter value takes the {namespace}localPart form: a QName with namespace
                    // "urn:a" and local part "P" gives "{urn:a}P", compared case-insensitively
                    // with ILIKE.
                    String qnameProperty = "{" + qname.getNamespaceURI() + "}" +  qname.getLocalPart();
                    filters.add(new PropertyFilter(property.getValue(), qnameProperty, PropertyFilter.Operator.ILIKE));
                } else if(property.getTaxonomyURI() != null && property.getTaxonomyURI().length() > 0) {
                    // Taxonomy-backed properties match the category value stored under
                    // "<localPart>.val", using a plain comparison instead of ILIKE.
                    filters.add(new PropertyFilter(
                            property.getQName().getLocalPart() + ".val",
                            property.getValue()));
                } else if(property.getQName().getLocalPart().equals("name") ||
                        property.getQName().getLocalPart().equals("description")) {
                    // Name and description values pass through WildcardUtils.getFilterValue before
                    // the case-insensitive ILIKE match.
                    String value = WildcardUtils.getFilterValue(property.getValue(), true);
                    filters.add(new PropertyFilter(property.getQName().getLocalPart(), value, PropertyFilter.Operator.ILIKE));
                } else {
                    // Other properties are skipped rather than rejected, so an unknown property
                    // widens the result instead of emptying it.
                    cat.debug("Unknown property " + property.getQName().getLocalPart() + " in search.");
                }
            }

            // Filters on the same property are OR-ed and filters on different properties AND-ed.
            // The deleted flag is then AND-ed on top, or used alone when createFilter returns null
            // because every property was skipped.
            filter = createFilter(filter, filters);
            // no filter is built when all search properties are unknown
            ArtifactFilter notDeleted = new PropertyFilter("_deleted", false);
            filter = filter == null ? notDeleted : filter.combineAnd(notDeleted);

            findCommand = new FindCommand(artifactName, filter);
        } else {
            findCommand = new FindCommand(artifactName);
            findCommand.setFilter(new PropertyFilter("_deleted", false));
        }
        
        // The counting query needs no property data, only the number of matches.
        ArtifactPartSelector partSelector = ArtifactPartSelector.NO_PROPERTIES;
        findCommand.setArtifactPartSelector(partSelector);


        List<ArtifactBase> artifacts;
        try {
            artifacts = repositoryService.findArtifacts(findCommand);
        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }

        // Counted from the full, unpaged list; paging is applied only to the second query.
        int totalItemCount = artifacts.size();
        
        Pagination paging = null;
        // A negative page size means no paging. Otherwise, page 2 with size 10 starts at offset 20
        // and fetches up to 10 items.
        if(pgSize >= 0) {
            paging = new Pagination(pgNumber * pgSize, pgSize);
        }

        partSelector = ArtifactPartSelector.NO_RELATIONS;
        findCommand.setArtifactPartSelector(partSelector);
        if(paging != null) {
            findCommand.setPaging(paging);
        }

        // Sorting by name ascending gives the pages a defined order; the count query is unsorted
        // because only its size is used.
        findCommand.setOrder(new ByPropertyArtifactOrderer("name",
                ArtifactOrderer.OrderDirection.ASCENDING));


        try {
            artifacts = repositoryService.findArtifacts(findCommand);
        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }

        return new Pair<List<ArtifactBase>, Integer>(artifacts, totalItemCount);
    }

    /**
     * Same query as search, but the page is returned as full RAResource objects instead of their
     * metadata.
     */
    public SearchResult<RAResource> searchForResources(String artifactName,
            SearchParameters parameters) throws StoreException {

        parameters = fixSearchParameters(parameters);

        Pair<List<ArtifactBase>, Integer> output = searchImpl(
                artifactName, parameters.getPageNumber(), parameters.getPageSize(),
                parameters.getProperties());

        List<RAResource> results = new ArrayList<RAResource>(output.getFirst().size());
        for(ArtifactBase artifact : output.getFirst()) {
            RAResource resource = new RAResource(artifact);
            results.add(resource);
        }

        return new SearchResult<RAResource>(output.getSecond(),
            parameters.getPageNumber(), parameters.getPageSize(), results);        
    }

    /**
     * Derives the artifact type from the URI, writes the resource metadata into a new artifact of
     * that type and its XML content as artifact data, then returns a REST URI built from the new
     * UUID; the uri argument only chooses the type.
     */
    private String create(String uri, RAResource resource) throws StoreException, XMLException {

        ArtifactBase typeArt = artifactFactory.newArtifact(getArtifactSdmName(uri));

        resource.serializeMetadata(typeArt);
        ArtifactBase newArt;
        try {
            newArt = repositoryService.createArtifact(typeArt, createArtifactData(resource));
        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
        
        // The URI is rebuilt from the repository-assigned UUID with EndpointSecurity.NONE and then
        // turned into a full URI, in the form that Configuration.isSharedSecureURI() tells
        // ServerUtils to use.
        uri = identifierConverter.uuid2ContextRelativeUrl(newArt.get_uuid(),
            ResourceIdentifierConverter.EndpointSecurity.NONE);

        uri = ServerUtils.createUriFromJ2eePath(uri, Configuration.isSharedSecureURI());
        
        return uri;
    }

    /**
     * Loads the current artifact and overwrites its metadata from the resource only when withMeta
     * is set. It always sends the resource's serialized XML as new data and returns the REST URI
     * of the updated artifact.
     */
    private String update(Uuid uuid, RAResource resource, boolean withMeta) throws StoreException, XMLException {

        try {
            ArtifactBase artifact = repositoryService.getArtifact(uuid);
            if(withMeta) {
                resource.serializeMetadata(artifact);
            }
            UpdateCommand updateCommand = new UpdateCommand(artifact);
            updateCommand.setArtifactData(createArtifactData(resource));
            updateCommand.setUpdateData(true);

            ArtifactBase newArt = repositoryService.updateArtifact(updateCommand);

            String uri = identifierConverter.uuid2ContextRelativeUrl(
                newArt.get_uuid(), ResourceIdentifierConverter.EndpointSecurity.NONE);

            uri = ServerUtils.createUriFromJ2eePath(uri, Configuration.isSharedSecureURI());

            return uri;

        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }               
    }

    /**
     * Gets metadata for given set of URIs. This operation is not atomic
     * - metadata can be updated concurrently.
     *
     * @param uris a set of uris to get metdata for
     * @return mapping from URI to metadata
     * @throws StoreException
     */
    public Map<String, Metadata> getMetadata(List<String> uris) throws StoreException {
        return getMetadata(uris, false);
    }

    /**
     * Get metadata for given uris. Exceptions are ignored.
     * 
     * @param uris a list of uris to get metadata for
     * @return map (uri -> metadata)
     * @throws StoreException
     */
    public Map<String, Metadata> getMetadataIgnoreExceptions(List<String> uris) throws StoreException
    {
        // Same as getMetadata(List) except that URIs whose lookup fails are left out of the map
        // instead of aborting the call.
        return getMetadata(uris, true);
    }

    /**
     * Gets metadata for given set of URIs. This operation is not atomic
     * - metadata can be updated in the background
     * 
     * @param uris simple list of resource URIs
     * @param ignoreExc if true, failures to get metadata are ignored
     * @return mapping between uris and resources metadata
     * @throws StoreException
     */
    private Map<String, Metadata> getMetadata(List<String> uris, boolean ignoreExc) throws StoreException {

        // Null or empty input yields an immutable empty map, so a caller must not add to the
        // result in that case.
        if(uris == null || uris.size() == 0) {
            return Collections.emptyMap();
        }

        // add each metadata to the map and throw an exception
        // if failed
        Map<String,Metadata> result = new HashMap<String,Metadata>(uris.size(), 1.1f);
        // Duplicate keys are looked up once. The map is keyed by the caller's original string,
        // while the lookup uses the rebuilt REST URI. The capacity of uris.size() with load factor
        // 1.1 keeps the map from resizing as it fills.
        for(String key : uris) {
            if(result.containsKey(key)) {
                // already resolved
                continue;
            }
            // build a full REST URI for the key
            String uri = OldURLHelper.createRestURI(key, -1,
                    OldURLHelper.LEAVE_TIMESTAMP, 14);
            // Any exception, not only StoreException, aborts the whole call unless ignoreExc is
            // set, and entries already resolved are then discarded; with ignoreExc the failed key
            // is simply absent from the map.
            try {
                Metadata meta = getMetadata(uri);
                result.put(key, meta);
            } catch (Exception e) {
                if(!ignoreExc) {
                    throw new StoreException(new L10n("store.cannot-get-resource").
                        arg(uri), e);
                }
            }

            cat.debug("Metadata successfully added under \"" + key + "\" URI");
        }
           
        return result;
    }

    /**
     * 
     * @param context
     * @return returns URI which is located in context or null
     * @throws XMLException
     */
    static String parseURI(Element context) throws XMLException {

        // Attributes are tried in a fixed order: the XLink href, then the revision URI, then the
        // read URI. The first one present wins, and null is returned when none is set.
        String result = DOMHelper.getAttribute(context, XMLConstants.Attribute.XLINK_HREF, false);

        if(result == null) {
            result = DOMHelper.getAttribute(context, Constants.Attribute.REVISION_URI, false);
            if(result == null) {
                result = DOMHelper.getAttribute(context, Constants.Attribute.READ_URI, false);
            }
        }
    
        return result;
   }

    /**
     * Determines artifact name from the given URI
     * 
     * @param uri
     * @return artifact name, or null if the URI is not recognized
     */
    public static String getArtifactSdmName(String uri) {
       // Plain substring tests on the whole URI: a URI containing "assertions/" maps to
       // assertionArtifact even if it also contains the other marker, since that test runs first.
       if(uri.indexOf("assertions/") != -1) {
           return assertionArtifactName;
       }
       if(uri.indexOf("hpsoaTechnicalPolicies/") != -1) {
           return hpsoaTechnicalPolicyArtifactName;
       }
       return null;
    }


    /**
     * Retrieve artifact from undeleted revision of given document
     *
     * @return null if artifact not found
     */
    public ArtifactBase getArtifactByUri(String uri, ArtifactPartSelector selector)
            throws StoreException {

        // Null and unparsable URIs throw IllegalArgumentException, not StoreException, so callers
        // catching only StoreException will not see them.
        if(uri == null) {
            throw new IllegalArgumentException(new
                L10n("util.wrong-argument").arg("URI").getString());
        }

        PlatformRestUriBuilder.OldRestURI restUri = platformRestUriBuilder.parseURI(uri);
        if(restUri==null) {
            throw new IllegalArgumentException(new
                L10n("util.wrong-argument").arg("URI").getString());
        }
        // A URI without a revision number passes -1, which getArtifactImpl reads as "latest"; the
        // URI's time is passed as the revision date and may be null.
        Integer revision = restUri.getRestUriRepresentation().getRevision();
        return getArtifactImpl(restUri.getUuid(), revision == null ? -1 : revision, 
                restUri.getRestUriRepresentation().getTime(),
                selector);
    }

    /**
     * Retrieve artifact from undeleted revision of given document with a given revision Number and revision Date
     *
     * @return null if artifact not found
     */
    public ArtifactBase getArtifactByUri(String uri, Integer revisionNumber, Date revisionDate)
            throws StoreException {

        if(uri == null) {
            throw new IllegalArgumentException(new
                L10n("util.wrong-argument").arg("URI").getString());
        }

        PlatformRestUriBuilder.OldRestURI restUri = platformRestUriBuilder.parseURI(uri);
        if(restUri==null) {
            throw new IllegalArgumentException(new
                L10n("util.wrong-argument").arg("URI").getString());
        }

        // Unlike the other overload, the revision number and date come from the caller, any
        // revision in the URI itself is ignored, and all properties are loaded.
        return getArtifactImpl(restUri.getUuid(),  revisionNumber, revisionDate, ArtifactPartSelector.ALL_PROPERTIES);
    }


    /**
     * Retrieves undeleted artifact
     *
     * @param uuid
     * @param revision only for artifacts identified by UUID contains the desired
     *          revision of the artifact, in all other cases it is -1
     * @param revisionDate get the document that was valid at this time
     * @throws StoreException
     */
    private ArtifactBase getArtifactImpl(Uuid uuid, Integer revision, Date revisionDate, ArtifactPartSelector selector) throws StoreException {

        // A URI that parses but names no UUID yields null, which callers treat as not found.
        if(uuid == null) {
            return null;
        }

        try {
            GetCommand gc;

            // The combination of revision (-1 or a number) and date (null or set) picks the
            // GetCommand constructor: revision 3 with no date asks for revision 3, and -1 with a
            // date asks for the revision valid at that time.
            if(revision == -1 && revisionDate == null) {
                // The latest-revision path returns directly and skips the deleted check below.
                return repositoryService.getArtifact(uuid, selector);
            } else if (revision != -1 && revisionDate != null) {
                gc = new GetCommand(uuid, selector, revision, revisionDate);
            } else if (revision != -1 && revisionDate == null) {
                gc = new GetCommand(uuid, revision, selector);
            } else if (revision == -1 && revisionDate != null) {
                gc = new GetCommand(uuid, selector, revisionDate);
            } else {
                gc = new GetCommand(uuid, selector);
            }
            ArtifactBase artifact = repositoryService.getArtifact(gc);
            // A deleted revision is reported as not found by returning null.
            if(artifact.is_deleted()) {
                return null;
            }
            return artifact;

        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
    }

    public ArtifactBase getArtifact(String artifactUuid, ArtifactPartSelector selector)
            throws StoreException {

        if(artifactUuid == null) {
            return null;
        }

        // The string is converted with PropertiesUtil.toUuid, and the artifact is returned whether
        // or not it is deleted.
        Uuid uuid = PropertiesUtil.toUuid(artifactUuid);
        try {
            return repositoryService.getArtifact(uuid, selector);  
        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
    }


    /**
     * Renders the resource into a fresh DOM document, serializes it and encodes it as UTF-8 bytes
     * tagged text/xml; both create and update send content through this method.
     */
    public ArtifactData createArtifactData(RAResource resource)
            throws StoreException, XMLException {

        Document doc = DOMHelper.createEmptyDocument();
        resource.store(doc);
        
        InputStream byteStream;
        String mime = "text/xml";

        try {
            byteStream = new ByteArrayInputStream(
                DOMHelper.serialize(doc, true, true).
                    getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new StoreException(new L10n("store.generic-error"), e);
        }
        
        return valuesFactory.newArtifactData(byteStream, mime);
    }




    /**
     * Goes through get(uri), so a missing or deleted document raises DOCUMENT_NOT_FOUND instead of
     * returning null.
     */
    public Metadata getMetadata(String uri) throws StoreException {
        RAResource resource = get(uri);
        return resource.getMetadata();
    }


    /**
     * Gets metadata of all revisions of the given document.
     *
     * @param uri URI of the document to get revisions for
     * @return list of metadata of the document revisions
     * @throws StoreException
     */
    public List<Metadata> getDocumentRevisions(String uri) throws StoreException {

        // The URI is rewritten into REST form with OldURLHelper.LEAVE_TIMESTAMP so that
        // getArtifactByUri can parse it.
        uri = OldURLHelper.createRestURI(uri, -1,
                OldURLHelper.LEAVE_TIMESTAMP, 20);

        // This lookup only checks that the document exists and obtains its UUID; the history that
        // follows covers every revision of that artifact, whatever revision the URI named.
        ArtifactBase artifact = 
            getArtifactByUri(uri, ArtifactPartSelector.ALL_PROPERTIES);
        if (artifact == null) {
            throw new RAStoreException(new L10n("store.artifact-not-found").arg(uri),
                RestException.Code.DOCUMENT_NOT_FOUND);
        }

        List<ArtifactBase> artifacts;
        try {
            // Each history entry becomes one Metadata, in the order the repository returns them;
            // deleted revisions are not filtered here.
            artifacts = repositoryService.getArtifactHistory(artifact.get_uuid(), ArtifactPartSelector.NO_RELATIONS);
        } catch(AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }

        List<Metadata> result = new ArrayList<Metadata>(artifacts.size());
        for(ArtifactBase revision : artifacts) {
            result.add(new RAResource(revision).getMetadata());
        }

        return result;
    }


    /**
     * Collects the artifact's initialized properties into a map from QName to their distinct
     * string values. Multi-valued properties put several values under one key, and value types
     * other than Category, string and boolean are left out.
     */
    public Map<QName, Set<String>> parseArtifactProperties(ArtifactBase artifact) {

        Map<QName, Set<String>> propertyMap = new HashMap<QName, Set<String>>();
        
        parseAndAddProperties(artifact, propertyMap);

        return propertyMap;
    }

    private void parseAndAddProperties(ArtifactBase artifact, Map<QName, Set<String>> propertyMap) {

        List<PropertyDescriptor> descriptors = artifact.getArtifactDescriptor().enumerateProperties();

        for (PropertyDescriptor desc: descriptors) {

            List<Property> properties = parseProperty(desc, artifact);

            for (Property property : properties) {

                if (cat.isDebugEnabled()) {
                    cat.debug("property: " + property.getQName());
                    cat.debug("   value: '" + property.getValue() + "'");
                }

                // Repeated values for one QName collapse in the set, so the map records which
                // values occur, not how often or in what order.
                Set<String> valueSet = propertyMap.get(property.getQName());
                if (valueSet != null) {
                    valueSet.add(property.getValue());
                } else {
                    valueSet = new HashSet<String>(4);
                    valueSet.add(property.getValue());
                    propertyMap.put(property.getQName(), valueSet);
                }
            }
        }
    }


    /**
     * Returns an empty list for an uninitialized property. Otherwise it returns one Property per
     * value of a multi-valued property, or at most one for a single-valued property.
     */
    public static List<Property> parseProperty(PropertyDescriptor desc, ArtifactBase artifact) {

        List<Property> properties = new ArrayList<Property>();

        String name = desc.getPropertyName();

        if (!artifact.isPropertyInitialized(name)) {
            return properties;
        }

        if (desc.getPropertyCardinality().isMultiple()) {
            List<? extends SinglePropertyValue> relations =
                    artifact.getMultiProperty(desc.getPropertyName());

            for (Object relation: relations) {
                PropertyValue value = (PropertyValue)relation;

                parseProperty(desc, name, value, properties);
            }
        } else {
            PropertyValue value = artifact.getProperty(name);

            parseProperty(desc, name, value, properties);
        }

        return properties;
    }


    private static void parseProperty(PropertyDescriptor desc, String name,
            PropertyValue pv, List<Property> properties) {

        // Every property gets the same fixed namespace, so QNames differ only by property name.
        QName qname = new QName("http://ixretia.com/2005/05/soa/model/property", name);

        /* Creates a new Property. Diferent signature of Property creation
        * is used according to property type. */

        Property property = null;

        // A Category keeps its value, its name and the descriptor's taxonomy URI, which searchImpl
        // later uses to choose the "<name>.val" filter; strings and booleans keep only their text.
        if ((Object)pv instanceof Category) {
            Category v = (Category)(Object)pv;
            property = new Property(qname, v.getVal(), v.getName(), desc.getTaxonomyUri(), null);
        } else if ((Object)pv instanceof StringProperty) {
            StringProperty v = (StringProperty)(Object)pv;
            property = new Property(qname, v.getStringValue());
        } else if ((Object)pv instanceof BooleanProperty) {
            BooleanProperty v = (BooleanProperty)(Object)pv;
            property = new Property(qname, v.getBooleanValue().toString());
        }

        // A null value or any other value type matches none of the branches and adds nothing.
        if(property != null)
        properties.add(property);
    }

    /**
     * Combines the filters into one filter tree: filters on the same property
     * are OR-ed, filters on different properties are AND-ed to the root.
     * @param root initial filter, may be null
     * @param filters filters to combine
     * @return combined filter, or null if there is nothing to combine
     */
    private static ArtifactFilter createFilter(ArtifactFilter root, List<PropertyFilter> filters) {

        // in the first phase collect all types
        List<String> types = new LinkedList<String>();
        // Property names are collected in first-seen order, so the AND chain follows the order of
        // the filters.
        for (PropertyFilter filter: filters) {
            if (!types.contains(filter.getPropertyName())) {
                types.add(filter.getPropertyName());
            }
        }

        // For filters name~a, name~b and description~c the result is (name~a OR name~b) AND
        // description~c, AND-ed onto root if one was given. With an empty list, root is returned
        // unchanged.
        for (String type: types) {
            ArtifactFilter property = null;

            for (PropertyFilter filter: filters) {
                if (type.equals(filter.getPropertyName())) {
                    if (property == null) {
                        property = filter;
                    } else {
                        property = property.combineOr(filter);
                    }
                }
            }

            if (root == null) {
                root = property;
            } else {
                root = root.combineAnd(property);
            }
        }
        
        return root;
    }

    /**
     * Package-level wrappers that call the repository directly and translate its exceptions as the
     * public methods do.
     */
    ArtifactBase getArtifactRS(Uuid uuid) throws StoreException {
        try {
            return repositoryService.getArtifact(uuid);
        } catch (AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
    }

    /**
     * This wrapper has a single catch, so every RepositoryException it catches becomes an
     * RAStoreException with no REST code.
     */
    List<Action> getEffectiveActionsRS(Uuid uuid) throws StoreException {
        try {
            return repositoryService.getEffectiveActions(uuid);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
    }

    /**
     * revisionNumber is passed straight to the repository, which decides what null means.
     */
    ArtifactData getArtifactDataRS(Uuid uuid, Integer revisionNumber) throws StoreException {
        try {
            return repositoryService.getArtifactData(uuid, revisionNumber);
        } catch (AccessControlException e) {
            throw new RAStoreException(e, RestException.Code.ACCESS_DENIED);
        } catch(RepositoryException e) {
            throw new RAStoreException(e, null);
        }
    }
}
