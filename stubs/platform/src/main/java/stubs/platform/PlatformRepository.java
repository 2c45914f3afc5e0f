/*
 * Part of the stand-in for the platform (see PlatformServer): its repository, in memory, with the rows of the
 * host tables that the product's SQL reads (ry_resource, ry_property, ry_docRel) kept in the database.
 */
package stubs.platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.jdbc.core.JdbcTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

import com.hp.ixretia.platform.bc.runtime.ResourceIdentifierConverter;
import com.hp.ixretia.platform.rest.resolver.ArtifactRestNameResolver;
import com.hp.ixretia.platform.rest.uri.PlatformRestUriRepresentation;
import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.RelationResolver;
import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.repository.command.FindCommand;
import com.hp.ixretia.repository.command.GetCommand;
import com.hp.ixretia.repository.command.UpdateCommand;
import com.hp.ixretia.repository.exceptions.RepositoryException;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.desc.PropertyDescriptor;
import com.hp.ixretia.repository.sdm.properties.Relation;
import com.hp.ixretia.repository.sdm.properties.SinglePropertyValue;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.sdm.propertytypes.DocumentRelationship;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.repository.util.PropertiesUtil;
import com.hp.ixretia.security.acl.Action;
import com.hp.ixretia.security.auth.SecurityContext;

/**
 * The repository: artifacts by UUID and path, each write a new revision with its time, owner and data.
 * A new artifact's path is <code>/COLLECTION/NAME</code>, the collection following its type (assertions,
 * hpsoaTechnicalPolicies, policyReports, documents); the REST URI of an artifact is
 * <code>ixretia/platform/rest/repository</code> + its path, which a technical policy also holds as its
 * <code>location</code>.
 */
public class PlatformRepository implements RepositoryService, IdentifierResolver, RelationResolver,
    ResourceIdentifierConverter, ArtifactRestNameResolver {

    public static final String REPOSITORY_NS = "http://ixretia.com/2005/05/repository";

    public static final String REST_PREFIX = "ixretia/platform/rest/repository";

    private static final String REST_BASIC_PREFIX = "ixretia/platform/restBasic/repository";

    private static final String[] TEXT_PROPERTIES = {"name", "description", "assertionQName"};

    /** The revisions of an artifact, from 1, with the data of each and the revision it was written in. */
    private static final class Entry {
        private final Uuid uuid;
        private final String path;
        private final List<ArtifactBase> revisions = new ArrayList<ArtifactBase>();
        private final List<ArtifactData> data = new ArrayList<ArtifactData>();
        private final List<Integer> dataRevisions = new ArrayList<Integer>();

        Entry(Uuid uuid, String path) {
            this.uuid = uuid;
            this.path = path;
        }

        ArtifactBase latest() {
            return revisions.get(revisions.size() - 1);
        }
    }

    private final Map<Uuid, Entry> byUuid = new LinkedHashMap<Uuid, Entry>();

    private final Map<String, Entry> byPath = new LinkedHashMap<String, Entry>();

    private ArtifactTypes artifactTypes;

    private JdbcTemplate jdbc;

    private long lastTime;

    public void setArtifactTypes(ArtifactTypes artifactTypes) {
        this.artifactTypes = artifactTypes;
    }

    public void setDataSource(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    /**
     * Puts every XML document under a folder into the repository; its path is its path in the folder.
     * The type follows the root element; the name is the root's <code>name</code> attribute, else the
     * file name; the description the text of a <code>description</code> child; the assertionQName of
     * an assertion definition the name of its template's element.
     *
     * @return the artifacts added
     */
    public List<ArtifactBase> load(File folder) throws IOException {
        List<ArtifactBase> added = new ArrayList<ArtifactBase>();
        load(folder, "", added);
        return added;
    }

    private void load(File folder, String path, List<ArtifactBase> added) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                load(file, path + "/" + file.getName(), added);
                continue;
            }
            Element root = parse(file);
            if (root == null) {
                continue;
            }
            ArtifactBase artifact = artifactTypes.newArtifact(ArtifactTypes.typeOfRoot(root.getNamespaceURI(),
                root.getLocalName()));
            artifact.setStringProperty("name", root.hasAttribute("name") ? root.getAttribute("name") : file.getName());
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if ("description".equals(n.getLocalName())) {
                    artifact.setStringProperty("description", n.getTextContent().trim());
                } else if ("template".equals(n.getLocalName()) && ArtifactTypes.ASSERTION.equals(artifact.get_artifactSdmName())) {
                    for (Node t = n.getFirstChild(); t != null; t = t.getNextSibling()) {
                        if (t.getNodeType() == Node.ELEMENT_NODE) {
                            artifact.setStringProperty("assertionQName", "{" + (t.getNamespaceURI() == null ? ""
                                : t.getNamespaceURI()) + "}" + t.getLocalName());
                            break;
                        }
                    }
                }
            }
            String mime = file.getName().endsWith(".xsl") ? "application/xslt+xml" : "text/xml";
            added.add(create(path + "/" + file.getName(), artifact, new ArtifactData(Files.readAllBytes(file.toPath()), mime)));
        }
    }

    private static Element parse(File file) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            InputStream in = new FileInputStream(file);
            try {
                return builder.parse(in).getDocumentElement();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the latest revision of the artifact at a path, null when there is none
     */
    public synchronized ArtifactBase findByPath(String path) {
        Entry entry = byPath.get(path);
        return entry == null ? null : entry.latest().clone();
    }

    /**
     * @param number the revision number, 0 or less for any
     * @param date the time the revision must be valid at, null for now
     * @return the revision, null when there is none or it marks the artifact deleted
     */
    public synchronized ArtifactBase getRevision(Uuid uuid, int number, Date date) {
        ArtifactBase revision = select(byUuid.get(uuid), number, date);
        return revision == null || revision.is_deleted() ? null : revision;
    }

    private static ArtifactBase select(Entry entry, int number, Date date) {
        if (entry == null) {
            return null;
        }
        if (number > 0) {
            return number <= entry.revisions.size() ? entry.revisions.get(number - 1).clone() : null;
        }
        ArtifactBase found = null;
        for (ArtifactBase revision : entry.revisions) {
            if (date == null || !revision.get_revisionTimestamp().after(date)) {
                found = revision;
            }
        }
        return found == null ? null : found.clone();
    }

    /**
     * @return the number of the revision whose data a revision has, 0 when it has none
     */
    public synchronized int getLastDataRevision(Uuid uuid, int revision) {
        Entry entry = byUuid.get(uuid);
        return entry == null ? 0 : entry.dataRevisions.get(revision - 1);
    }

    /**
     * @return the repository's descriptor of an artifact: its type element with its name and description
     */
    public Element describe(ArtifactBase artifact, String namespace, String localName) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element descriptor = doc.createElementNS(namespace, "r:" + localName);
            Element type = doc.createElementNS(ArtifactTypes.ARTIFACT_NS, "a:" + artifact.get_artifactSdmName());
            descriptor.appendChild(type);
            property(type, "name", artifact.getName());
            if (artifact.isPropertyInitialized("description")) {
                property(type, "description", artifact.getStringProperty("description"));
            }
            return descriptor;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void property(Element type, String name, String value) {
        Element group = type.getOwnerDocument().createElementNS("http://ixretia.com/2005/05/soa/model/propertyGroup",
            "g:" + name + "Group");
        Element property = type.getOwnerDocument().createElementNS(ArtifactTypes.PROPERTY_NS, "p:" + name);
        property.setTextContent(value);
        group.appendChild(property);
        type.appendChild(group);
    }

    public synchronized ArtifactBase getArtifact(Uuid uuid) {
        Entry entry = byUuid.get(uuid);
        return entry == null ? null : entry.latest().clone();
    }

    public ArtifactBase getArtifact(Uuid uuid, ArtifactPartSelector selector) {
        return getArtifact(uuid);
    }

    public synchronized ArtifactBase getArtifact(GetCommand command) {
        Integer number = command.getRevision();
        return select(byUuid.get(command.getUuid()), number == null ? 0 : number, command.getDate());
    }

    public synchronized ArtifactData getArtifactData(Uuid uuid) {
        Entry entry = byUuid.get(uuid);
        return entry == null ? null : entry.data.get(entry.data.size() - 1);
    }

    public synchronized ArtifactData getArtifactData(Uuid uuid, Integer revision) {
        Entry entry = byUuid.get(uuid);
        if (entry == null || revision == null) {
            return getArtifactData(uuid);
        }
        return revision > 0 && revision <= entry.data.size() ? entry.data.get(revision - 1) : null;
    }

    public synchronized List<ArtifactBase> findArtifacts(FindCommand command) {
        List<ArtifactBase> found = new ArrayList<ArtifactBase>();
        for (Entry entry : byUuid.values()) {
            ArtifactBase latest = entry.latest();
            if (ArtifactTypes.isA(latest.get_artifactSdmName(), command.getSdmName())
                && (command.getFilter() == null || command.getFilter().accept(latest))) {
                found.add(latest.clone());
            }
        }
        if (command.getOrder() != null) {
            Collections.sort(found, command.getOrder());
        }
        if (command.getPaging() != null) {
            int from = Math.min(found.size(), command.getPaging().getFirstResult());
            found = found.subList(from, Math.min(found.size(), from + command.getPaging().getMaxResults()));
        }
        return found;
    }

    public synchronized List<ArtifactBase> getArtifactHistory(Uuid uuid, ArtifactPartSelector selector) {
        List<ArtifactBase> history = new ArrayList<ArtifactBase>();
        for (ArtifactBase revision : entry(uuid).revisions) {
            history.add(revision.clone());
        }
        return history;
    }

    public List<Action> getEffectiveActions(Uuid uuid) {
        return Arrays.asList(new Action("read"), new Action("write"), new Action("delete"));
    }

    public synchronized ArtifactBase createArtifact(ArtifactBase artifact, ArtifactData data) {
        String collection = ArtifactTypes.ASSERTION.equals(artifact.get_artifactSdmName()) ? "assertions"
            : ArtifactTypes.TECHNICAL_POLICY.equals(artifact.get_artifactSdmName()) ? "hpsoaTechnicalPolicies"
            : ArtifactTypes.POLICY_REPORT.equals(artifact.get_artifactSdmName()) ? "policyReports" : "documents";
        String name = artifact.getName() == null ? "auto" : artifact.getName().replaceAll("[^A-Za-z0-9._-]+", "-");
        String path = "/" + collection + "/" + name;
        for (int i = 1; byPath.containsKey(path); i++) {
            path = "/" + collection + "/" + name + "." + i;
        }
        return create(path, artifact, data);
    }

    private synchronized ArtifactBase create(String path, ArtifactBase artifact, ArtifactData data) {
        Entry entry = new Entry(PropertiesUtil.newUuid(), path);
        if (artifact.getArtifactDescriptor().isPropertyDefined("location")) {
            artifact.setStringProperty("location", path);
        }
        byUuid.put(entry.uuid, entry);
        byPath.put(path, entry);
        jdbc.update("INSERT INTO ry_resource (uuid, m_path, m_deleted, m_revision_number) VALUES (?, ?, '0', 0)",
            entry.uuid.toString(), path);
        return addRevision(entry, artifact, data, false);
    }

    public synchronized ArtifactBase updateArtifact(UpdateCommand command) {
        Entry entry = entry(command.getArtifact().get_uuid());
        return addRevision(entry, command.getArtifact(), command.isUpdateData() ? command.getArtifactData() : null, false);
    }

    public synchronized void deleteArtifact(Uuid uuid) {
        Entry entry = entry(uuid);
        addRevision(entry, entry.latest(), null, true);
    }

    public synchronized void purgeArtifact(Uuid uuid) {
        Entry entry = entry(uuid);
        byUuid.remove(uuid);
        byPath.remove(entry.path);
        Long id = resourceId(uuid);
        jdbc.update("DELETE FROM ry_property WHERE id = ?", id);
        jdbc.update("UPDATE ry_docRel SET obsoletedOn = ? WHERE sourceId = ? AND obsoletedOn IS NULL", now(), id);
        jdbc.update("DELETE FROM ry_resource WHERE id = ?", id);
    }

    private Entry entry(Uuid uuid) {
        Entry entry = uuid == null ? null : byUuid.get(uuid);
        if (entry == null) {
            throw new RepositoryException(new PlatformL10n("repository.not-found").arg(uuid));
        }
        return entry;
    }

    /**
     * Adds a revision with the properties of an artifact; null data keeps the data of the revision before.
     */
    private ArtifactBase addRevision(Entry entry, ArtifactBase artifact, ArtifactData data, boolean deleted) {
        ArtifactBase revision = artifact.clone();
        int number = entry.revisions.size() + 1;
        Date time = new Date(now());
        String owner = entry.revisions.isEmpty() ? SecurityContext.current().getName() : entry.latest().get_owner();
        revision.setSystemProperties(entry.uuid, number, time, owner == null ? "system" : owner, deleted);
        entry.revisions.add(revision);
        if (data == null && !entry.data.isEmpty()) {
            entry.data.add(entry.data.get(entry.data.size() - 1));
            entry.dataRevisions.add(entry.dataRevisions.get(entry.dataRevisions.size() - 1));
        } else {
            entry.data.add(data);
            entry.dataRevisions.add(data == null ? 0 : number);
        }
        Long id = resourceId(entry.uuid);
        jdbc.update("UPDATE ry_resource SET m_change_timestamp = ?, m_deleted = ?, m_revision_number = ?,"
            + " m_revision_timestamp = ?, fk_artifactType = ? WHERE id = ?", time.getTime(), deleted ? "1" : "0", number,
            time.getTime(), revision.get_artifactSdmName(), id);
        jdbc.update("DELETE FROM ry_property WHERE id = ?", id);
        for (String name : TEXT_PROPERTIES) {
            if (revision.getArtifactDescriptor().isPropertyDefined(name) && revision.isPropertyInitialized(name)) {
                jdbc.update("INSERT INTO ry_property (id, name, val) VALUES (?, ?, ?)", id, name,
                    revision.getStringProperty(name));
            }
        }
        jdbc.update("UPDATE ry_docRel SET obsoletedOn = ? WHERE sourceId = ? AND obsoletedOn IS NULL", time.getTime(), id);
        for (Relation relation : relations(revision)) {
            jdbc.update("INSERT INTO ry_docRel (sourceId, targetId, createdOn) VALUES (?, ?, ?)", id,
                resourceId(relation.getTargetArtifact().get_uuid()), time.getTime());
        }
        return revision.clone();
    }

    private Long resourceId(Uuid uuid) {
        return jdbc.queryForObject("SELECT id FROM ry_resource WHERE uuid = ?", Long.class, uuid.toString());
    }

    /** A time after the one before, so that revisions are ordered. */
    private synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private List<Relation> relations(ArtifactBase artifact) {
        List<Relation> relations = new ArrayList<Relation>();
        for (PropertyDescriptor property : artifact.getArtifactDescriptor().enumerateProperties()) {
            if (ArtifactTypes.getRelationshipTarget(property.getPropertyName()) != null) {
                relations.addAll(resolveSpecificRelations(artifact,
                    Collections.singleton(property.getPropertyName()), ArtifactPartSelector.ALL_PROPERTIES));
            }
        }
        return relations;
    }

    public synchronized String getArtifactPath(Uuid uuid) {
        Entry entry = byUuid.get(uuid);
        return entry == null ? null : entry.path;
    }

    public synchronized List<Relation> resolveSpecificRelations(ArtifactBase artifact, Set<String> propertyNames,
                                                                ArtifactPartSelector selector) {
        List<Relation> relations = new ArrayList<Relation>();
        for (String name : propertyNames) {
            for (SinglePropertyValue value : artifact.getMultiProperty(name)) {
                Entry target = byUuid.get(((DocumentRelationship) value).getTargetId());
                if (target != null) {
                    relations.add(new Relation(target.latest().clone()));
                }
            }
        }
        return relations;
    }

    public synchronized String uuid2ContextRelativeUrl(Uuid uuid, EndpointSecurity security) {
        try {
            return REST_PREFIX + new URI(null, null, entry(uuid).path, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized Uuid contextRelativeUrl2uuid(String url) {
        String path = url.startsWith("/") ? url.substring(1) : url;
        if (path.indexOf('?') >= 0) {
            path = path.substring(0, path.indexOf('?'));
        }
        for (String prefix : new String[] {REST_PREFIX, REST_BASIC_PREFIX}) {
            if (path.startsWith(prefix + "/")) {
                try {
                    Entry entry = byPath.get(URLDecoder.decode(path.substring(prefix.length()), "UTF-8"));
                    return entry == null ? null : entry.uuid;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    public synchronized Uuid getArtifactUuid(PlatformRestUriRepresentation uri) {
        Entry entry = byPath.get(uri.getPath());
        return entry == null ? null : entry.uuid;
    }
}
