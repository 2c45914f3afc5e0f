/*
 * Builds policy metadata from one repository artifact, all in the constructor. It copies the uuid,
 * name, description, revision, timestamp and owner, then works out the base URI, the request URI
 * and a repository path without a leading slash. It then fills properties, effective permissions
 * and related documents, in that order. The identifier resolver, resource store, relation resolver
 * and naming strategy are fetched as beans on every call through static helpers rather than held
 * in fields. A StoreException from the permission lookup ends construction.
 */
package com.ixretia.policy.store;

import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.RelationResolver;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.desc.ArtifactDescriptor;
import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor;
import com.hp.ixretia.repository.sdm.generated.artifacts.DocumentationArtifact;
import com.hp.ixretia.repository.sdm.properties.Relation;
import com.hp.ixretia.repository.sdm.propertytypes.Category;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.security.acl.Action;
import com.hp.ixretia.soa.tools.sdm.namingstrategy.SdmQNameNamingStrategy;
import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.Configuration;
import com.ixretia.policy.util.ServerUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixretia.policy.Document;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.Property;
import org.ixretia.policy.StoreException;

/**
 * Metadata read from a repository artifact. The artifact's <em>name</em> and
 * <em>description</em> are mapped to the metadata name and description, the other
 * non-system properties are mapped as <em>property</em> elements.
 * Related documentation artifacts are mapped as documents.
 */


public class RAMetadata extends Metadata {

    // name of the name property
    public static final String PROPERTY_NAME = "name";

    // name of the description property
    public static final String PROPERTY_DESCRIPTION = "description";

    // name of assertionQName property
    public static final String PROPERTY_ASSERTIONQNAME = "assertionQName";


    /**
     * Serves both as the property checked on the artifact and as the single relation type resolved
     * for documents.
     */
    private final static String docParameter = "documentation";

    /**
     * Creates a new instance of artifact metadata
     *
     *
     * @param uri      the metadata uri
     * @param artifact the artifact containing data
     * @param baseURI  the base URI used when no REST repository URI is configured
     * @throws StoreException the store access failed
     */
    public RAMetadata(String uri, ArtifactBase artifact, String baseURI) throws StoreException {
        this.uri = uri;
        this.uuid = artifact.get_uuid().toString();
        this.name = artifact.getStringProperty(PROPERTY_NAME);

        // The description is read only when the artifact has that property initialized; otherwise
        // the field is left untouched.
        if (artifact.isPropertyInitialized(PROPERTY_DESCRIPTION)) {
            this.description = artifact.getStringProperty(PROPERTY_DESCRIPTION);
        }

      // A configured REST repository URI takes precedence over the baseURI argument; when both are
      // null the baseURI field is never assigned.
      String buri = Configuration.getRestRepositoryURI();
      if (buri == null) {
        buri = baseURI;
      }
      if (buri != null) {
         this.baseURI = URI.create(buri);
      }
      
        try {
            String url = artifact.getProperty("locationUrl").toString();
            if (!url.startsWith("htt")) {
                if (url.startsWith("/ixretia/")) {
                    url = ServerUtils.createUriFromJ2eePath(url);
                }
            }
            this.requestURI = url;
        } catch (Exception e) {
            this.requestURI = URI.create(uri).toString();
        }

        this.revision = artifact.get_revision();
        this.revisionTime = artifact.get_revisionTimestamp();
        String rpath = getIdentifierResolver().getArtifactPath(artifact.get_uuid());
        // Only one leading slash is dropped, so "/a/b" becomes "a/b" and "//a" becomes "/a".
        if (rpath.startsWith("/")) {
          rpath = rpath.substring(1);
        }
        this.path = rpath;

        // The latest revision is fetched from the store by uuid, separately from the revision of
        // the artifact passed in.
        this.latestRevision = getResourceStore().getArtifactRS(artifact.get_uuid()).get_revision();
        this.owner = artifact.get_owner();

        // These steps run after the scalar fields are set; parseACLs is the only one declared to
        // throw StoreException.
        this.parseProperties(artifact);
        this.parseACLs(artifact);
        this.parseDocumentation(artifact);
    }


    /**
     * Parse properties from the given artifact
     *
     * @param artifact the artifact from the store
     */
    private void parseProperties(ArtifactBase artifact) {
        ArtifactDescriptor descriptor = artifact.getArtifactDescriptor();
        // The artifact type is a QName derived from the descriptor's SDM name, not from the
        // artifact instance.
        this.artifactType = getSdmQNameNamingStrategy().getQNameForArtifact(descriptor.getArtifactSdmName());
        List<PropertyDescriptor> descList = descriptor.enumerateProperties();
        // Name and description are skipped because they are already mapped to dedicated fields.
        // The comparison ignores case, so a property called "Name" is skipped too.
        for (PropertyDescriptor desc : descList) {
            // exclude system and magic properties
            if (!desc.isSystemProperty() && !desc.getPropertyName().equalsIgnoreCase(PROPERTY_NAME) && !desc.getPropertyName().equalsIgnoreCase(PROPERTY_DESCRIPTION)) {
                parseProperty(desc, artifact);
            }
        }
    }

    private void parseProperty(PropertyDescriptor desc, ArtifactBase artifact) {
        // One descriptor can expand to several Property objects, which are added in the order
        // returned.
        List<Property> properties = RAResourceStore.parseProperty(desc, artifact);
        for (Property property : properties) {
            this.addProperty(property);
        }
    }


    /**
     * Parse ACLs
     *
     * @param artifact the artifact from the store
     * @throws StoreException an error occured
     */
    private void parseACLs(ArtifactBase artifact) throws StoreException {
        // get effective rights
        List<Action> acls = this.getResourceStore().getEffectiveActionsRS(artifact.get_uuid());

        // Action names are lowercased, so "READ" is stored as "read"; duplicates are kept and the
        // list is replaced on each call.
        this.effectivePerms = new ArrayList<>(acls.size());
        for (Action action : acls) {
            this.effectivePerms.add(action.getAction().toLowerCase());
        }
    }


    /**
     * Gets documentation.
     *
     * @param artifact the artifact from the store
     */
    private void parseDocumentation(ArtifactBase artifact) {
        // The list is always reset, so an artifact without documentation ends with an empty list
        // rather than null.
        this.documentation = new ArrayList<>();
        // Relations are resolved only when the descriptor defines the property and the artifact
        // has it initialized.
        if (artifact.getArtifactDescriptor().isPropertyDefined(docParameter) && artifact.isPropertyInitialized(docParameter)) {
            Set<String> types = new HashSet<>(1);
            types.add(docParameter);
            List<Relation> relations = getRelationResolver().resolveSpecificRelations(artifact, types, ArtifactPartSelector.ALL_PROPERTIES);

            for (Relation relation : relations) {
                // Only targets whose SDM name matches "documentationArtifact", ignoring case, are
                // used; a null target artifact is skipped.
                if ("documentationArtifact".equalsIgnoreCase(relation.getTargetSdmName())) {
                    DocumentationArtifact documentation = (DocumentationArtifact) relation.getTargetArtifact();
                    if (documentation != null) {
                        String uri = Configuration.getDocumentDataURI() + documentation.get_uuid().toString();
                        // Falls back to the store's unknown type when the document has no type
                        // category.
                        String type = RAResourceStore.UNKNOWN_PROPERTY_TYPE;
                        Category ptype = documentation.getDocumentType();
                        if (ptype != null) {
                            type = ptype.getName();
                        }
                        Document document = new Document(documentation.getStringProperty("name"), documentation.getStringProperty("description"), uri, type);
                        document.setRevisionTime(documentation.get_revisionTimestamp());
                        this.documentation.add(document);
                    }
                }
            }
        }
    }

	/**
	 * Looked up from the bean factory on each call, as are the other collaborators below.
	 */
	private static com.hp.ixretia.repository.IdentifierResolver getIdentifierResolver() {
	    return (IdentifierResolver) BeanFactoryHelper.getBean(com.hp.ixretia.repository.IdentifierResolver.class);
    }

	private static RAResourceStore getResourceStore() {
        return (RAResourceStore)BeanFactoryHelper.getBean(RAResourceStore.class);
    }

    private static RelationResolver getRelationResolver() {
        return (RelationResolver)BeanFactoryHelper.getBean(RelationResolver.class);
    }
    
    private static SdmQNameNamingStrategy getSdmQNameNamingStrategy() {
      return (SdmQNameNamingStrategy)BeanFactoryHelper.getBean(SdmQNameNamingStrategy.class);
    }

}
