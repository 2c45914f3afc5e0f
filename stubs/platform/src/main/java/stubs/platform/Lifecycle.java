/*
 * Part of the stand-in for the platform (see PlatformServer): its lifecycle, in plain form. A governance
 * record is a root artifact, its sub-artifacts and the technical policies of its current stage (required or
 * warning only); the history of stage changes is kept in rylf_governanceHistory.
 */
package stubs.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.jdbc.core.JdbcTemplate;

import com.hp.ixretia.platform.lifecycle.GovernanceRecord;
import com.hp.ixretia.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.ixretia.platform.lifecycle.eventing.LifecycleEventListenerDescriptor;
import com.hp.ixretia.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.ixretia.platform.lifecycle.governance.GovernanceApi;
import com.hp.ixretia.platform.lifecycle.validation.ArtifactLifecycleInfo;
import com.hp.ixretia.platform.lifecycle.validation.GovernanceTreeInfo;
import com.hp.ixretia.platform.lifecycle.validation.Validation;
import com.hp.ixretia.platform.lifecycle.validation.ValidationApi;
import com.hp.ixretia.platform.lifecycle.validation.ValidationPmApi;
import com.hp.ixretia.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.ixretia.repository.sdm.properties.Uuid;

/**
 * Governance records and their validations; moving a record to its next stage tells the listener beans.
 */
public class Lifecycle implements ValidationPmApi, ValidationApi, GovernanceApi, ApplicationContextAware {

    /** A governed tree and the policies of its current stage (policy UUID to required). */
    private static final class Record implements GovernanceTreeInfo {
        private final String root;
        private final List<String> subs;
        private final Map<String, Boolean> policies;
        private int stage = 1;

        Record(String root, List<String> subs, Map<String, Boolean> policies) {
            this.root = root;
            this.subs = subs;
            this.policies = policies;
        }

        public String getRootArtifactUuid() {
            return root;
        }

        public List<String> getSubArtifactUuids() {
            return subs;
        }

        public boolean isRootArtifact(String artifactUuid) {
            return root.equals(artifactUuid);
        }

        List<String> tree() {
            List<String> tree = new ArrayList<String>(subs);
            tree.add(0, root);
            return tree;
        }
    }

    private final Map<String, Record> records = new LinkedHashMap<String, Record>();

    private final Map<String, ValidationRuntimeData> runtimeData = new LinkedHashMap<String, ValidationRuntimeData>();

    private ApplicationContext context;

    private JdbcTemplate jdbc;

    public void setDataSource(DataSource dataSource) {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Governs a tree: sets (or replaces) its record, at stage 1.
     *
     * @param policies the technical policies of the stage (UUID to whether it is required)
     */
    public synchronized void govern(String root, List<String> subArtifacts, Map<String, Boolean> policies) {
        Record record = new Record(root, new ArrayList<String>(subArtifacts), new LinkedHashMap<String, Boolean>(policies));
        records.put(root, record);
        history(record);
    }

    /**
     * Moves a governed tree to its next stage and tells the listeners of NEXT_STAGE_SELECTED.
     *
     * @return the new stage
     * @throws IllegalArgumentException when the artifact is not the root of a record
     */
    public int nextStage(String root) {
        Record record;
        synchronized (this) {
            record = records.get(root);
            if (record == null) {
                throw new IllegalArgumentException(new PlatformL10n("lifecycle.not-governed").arg(root).getString());
            }
            record.stage++;
            history(record);
        }
        for (Object bean : context.getBeansOfType(LifecycleEventListener.class).values()) {
            LifecycleEventListenerDescriptor descriptor =
                AnnotationUtils.findAnnotation(bean.getClass(), LifecycleEventListenerDescriptor.class);
            if (descriptor != null && Arrays.asList(descriptor.types()).contains(LifecycleEventType.NEXT_STAGE_SELECTED)) {
                ((LifecycleEventListener) bean).onEvent(LifecycleEventType.NEXT_STAGE_SELECTED,
                    new GovernanceRecord(new Uuid(root)));
            }
        }
        return record.stage;
    }

    private void history(Record record) {
        long now = System.currentTimeMillis();
        for (String artifact : record.tree()) {
            jdbc.update("INSERT INTO rylf_governanceHistory (artifactUuid, validFrom) VALUES (?, ?)", artifact, now);
        }
    }

    private Record recordOf(String artifactUuid) {
        for (Record record : records.values()) {
            if (record.tree().contains(artifactUuid)) {
                return record;
            }
        }
        return null;
    }

    public synchronized ArtifactLifecycleInfo getArtifactLifecycleInfo(String artifactUuid) {
        return new ArtifactLifecycleInfo(artifactUuid, recordOf(artifactUuid));
    }

    public synchronized List<Validation> getValidations(List<String> artifactUuids) {
        List<Validation> validations = new ArrayList<Validation>();
        for (String artifact : artifactUuids) {
            Record record = recordOf(artifact);
            if (record != null) {
                for (Map.Entry<String, Boolean> policy : record.policies.entrySet()) {
                    validations.add(new Validation(new Uuid(artifact), new Uuid(record.root), new Uuid(policy.getKey()),
                        policy.getValue()));
                }
            }
        }
        return validations;
    }

    public synchronized List<ValidationRuntimeData> findValidationsForArtifact(Uuid artifactUuid) {
        List<ValidationRuntimeData> found = new ArrayList<ValidationRuntimeData>();
        Record record = recordOf(artifactUuid.toString());
        if (record != null) {
            for (String policy : record.policies.keySet()) {
                String key = artifactUuid + " " + policy;
                if (!runtimeData.containsKey(key)) {
                    runtimeData.put(key, new ValidationRuntimeData((long) runtimeData.size() + 1, new Uuid(policy)));
                }
                found.add(runtimeData.get(key));
            }
        }
        return found;
    }

    public synchronized ValidationRuntimeData getValidationRuntimeData(Long id) {
        for (ValidationRuntimeData data : runtimeData.values()) {
            if (data.getId().equals(id)) {
                return data;
            }
        }
        return null;
    }

    public synchronized Set<Uuid> getArtifactUuidsForTree(Uuid rootArtifactUuid) {
        Set<Uuid> tree = new LinkedHashSet<Uuid>();
        Record record = records.get(rootArtifactUuid.toString());
        if (record != null) {
            for (String artifact : record.tree()) {
                tree.add(new Uuid(artifact));
            }
        }
        return tree;
    }
}
