/*
 * Helper bean for validation that turns policy report artifacts into per-source validation
 * requests and repository UUIDs into REST URIs. getPolicyReport loads the report artifact, and
 * getTechnicalPolicyUris turns its applied technical policy group relationships into URIs.
 * createSubrequestForPolicyReportRequest reads the report's serialized source selector and
 * produces one cloned request per source, either for an external URI or for each artifact a search
 * returns. Searches are limited to artifact types from the injected ArtifactTypeProvider. All four
 * collaborators are injected through @Required setters.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.annotation.NotNull;
import com.hp.ixretia.policy.policyreport.ArtifactTypeProvider;
import com.hp.ixretia.policy.policyreport.ExternalSourceSelector;
import com.hp.ixretia.policy.policyreport.SourceSelector;
import com.hp.ixretia.policy.policyreport.SourceSelectorSerializer;
import com.hp.ixretia.repository.IdentifierResolver;
import com.hp.ixretia.repository.RepositoryService;
import com.hp.ixretia.repository.sdm.generated.artifacts.sys.HpsoaPolicyReportArtifact;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.sdm.propertytypes.DocumentRelationship;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.hp.ixretia.repository.structures.ArtifactPartSelector;
import com.hp.ixretia.sc.datasource.Column;
import com.hp.ixretia.sc.datasource.DataSource;
import com.hp.ixretia.sc.datasource.Filter;
import com.hp.ixretia.sc.datasource.Paginator;
import com.hp.ixretia.sc.datasource.ResultRow;
import com.hp.ixretia.sc.datasource.ResultSet;
import com.hp.ixretia.sc.datasource.filter.CustomFilterDescriptor;
import com.hp.ixretia.sc.datasource.filter.FilterValues;
import com.hp.ixretia.sc.datasource.filter.ValueCondition;
import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.util.URIHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.ixretia.localization.LocalizedRuntimeException;
import org.springframework.beans.factory.annotation.Required;
import org.ixretia.http.OldURLHelper;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ValidationException;

class Utils {

    private static final Log log = LogFactory.getLog(Utils.class);

    /**
     * Name of the custom filter added to search selectors; findFilter uses it to detect that the
     * type restriction is already present.
     */
    private static final String ARTIFACT_TYPE_FILTER = "artifactType";

    private RepositoryService repositoryService;

    private SourceSelectorSerializer sourceSelectorSerializer;

    private IdentifierResolver identifierResolver;

    /**
     * mark the compatible types of artifacts
     */
    private ArtifactTypeProvider artifactTypeProvider;

    public Utils() {
    }

    @Required
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Required
    public void setSourceSelectorSerializer(SourceSelectorSerializer sourceSelectorSerializer) {
        this.sourceSelectorSerializer = sourceSelectorSerializer;
    }

    @Required
    public void setIdentifierResolver(IdentifierResolver identifierResolver) {
        this.identifierResolver = identifierResolver;
    }

    @Required
    public void setArtifactTypeProvider(ArtifactTypeProvider artifactTypeProvider) {
        this.artifactTypeProvider = artifactTypeProvider;
    }

    /**
     * Wraps both a runtime failure from the repository and a null result in the same localized
     * ValidationException naming the report UUID.
     */
    @NotNull
    public HpsoaPolicyReportArtifact getPolicyReport(@NotNull Uuid policyReportUuid) throws ValidationException {
        HpsoaPolicyReportArtifact policyReport;
        try {
            // An artifact that is not a policy report fails this cast, which is a RuntimeException
            // and so is reported the same way.
            policyReport = (HpsoaPolicyReportArtifact) repositoryService.getArtifact(policyReportUuid, ArtifactPartSelector.ALL_PROPERTIES);
        } catch (RuntimeException e) {
            throw new ValidationException(L10n.newL10n("dbreport.error.failed_get_policyReport", new Object[]{policyReportUuid}), e);
        }
        if (policyReport == null) {
            throw new ValidationException(L10n.newL10n("dbreport.error.failed_get_policyReport", new Object[]{policyReportUuid}));
        }
        return policyReport;
    }


    /**
     * Returns an empty list when the report artifact or its data stream is absent. Otherwise each
     * returned request is a clone of request carrying the given technical policy URIs, and the
     * input request itself is not changed here.
     */
    @NotNull
    public List<ValidationRequest> createSubrequestForPolicyReportRequest(
            @NotNull ValidationRequest request,
            @NotNull Uuid policyReportUuid,
            @NotNull List<String> tpUris) {

        ArtifactData policyReportData = repositoryService.getArtifactData(policyReportUuid);
        if (policyReportData == null) {  // check if artifact exists in DB
            //this should not happen
            return Collections.emptyList();
        }

        InputStream sourceSelectorStream = policyReportData.getInputStream();
        if (sourceSelectorStream == null) {  //check if exists data
            //this could happen
            return Collections.emptyList();
        }
        SourceSelector sourceSelector = sourceSelectorSerializer.deserializeFromStream(sourceSelectorStream);

        // An external selector yields exactly one request, for the selector's URI, without running
        // any search.
        if (sourceSelector.getExternalSourceSelector() != null) {
            // if is set ExternalSourceSelector just send next request
            ExternalSourceSelector externalSource = sourceSelector.getExternalSourceSelector();
            ValidationRequest nr = (ValidationRequest) request.clone();
            nr.setSourceURI(externalSource.getUri());
            nr.setTpURIs(tpUris.toArray(new String[0]));
            return Arrays.asList(nr);
        }

        //if not external, then it should be search
        List<ValidationRequest> newRequests = new ArrayList<ValidationRequest>();

        DataSource selector = sourceSelector.getSearchSelector();
        String columnId = "a._uuid";
        // Only the artifact UUID column is selected, and each row's value is read back under the
        // same id.
        selector.setColumns(new Column[]{new Column(columnId, columnId)});

        Paginator paginator = new Paginator(0, Integer.MAX_VALUE);

        // The type filter has to be in place before getResult, so the search returns only
        // artifacts of supported types.
        filterUnsupportedArtifactTypes(selector);

        ResultSet result = selector.getResult(paginator);
        // Each found UUID becomes one request; a UUID with no resolvable path throws from
        // getUriFromUuid and aborts the whole list.
        for (ResultRow row : result.getData()) {
            Uuid uuid = (Uuid) row.get(columnId);
            ValidationRequest newRequest = (ValidationRequest) request.clone();
            newRequest.setSourceURI(getUriFromUuid(uuid));
            newRequest.setTpURIs(tpUris.toArray(new String[0]));
            newRequests.add(newRequest);
        }
        return newRequests;
    }

    /**
     * Adds one custom filter holding a value condition for each available artifact type, unless a
     * filter with this name is already on the data source, so repeated calls do not stack filters;
     * an empty type list adds a filter with no values.
     */
    private void filterUnsupportedArtifactTypes(DataSource dataSource) {
        List<String> artifactTypes = artifactTypeProvider.getAvailableArtifacts();
        CustomFilterDescriptor fd = (CustomFilterDescriptor) dataSource.createFilterDescriptor("custom");
        fd.setName(ARTIFACT_TYPE_FILTER);
        if (dataSource.findFilter(fd) == null) {
            Filter<String> filter = dataSource.createFilter(fd);
            FilterValues<String> filterValues = filter.getValues();
            for (String artifactType: artifactTypes) {
                ValueCondition<String> valueCondition = filterValues.newValue();
                valueCondition.setValue(artifactType);
                filterValues.add(valueCondition);
            }
            dataSource.addFilter(filter);
        }
    }

    /**
     * Resolves each applied technical policy group target in relationship order; an unresolvable
     * target throws, because the one-argument getUriFromUuid is used.
     */
    @NotNull
    public List<String> getTechnicalPolicyUris(@NotNull  HpsoaPolicyReportArtifact policyReport) {
        List<String> uris = new ArrayList<String>();
        for (DocumentRelationship relationship : policyReport.getR_appliedTechnicalPolicyGroup()) {
            Uuid uuid = relationship.getTargetId();
            String uri = getUriFromUuid(uuid);
            uris.add(uri);
        }
        return uris;
    }

    @NotNull
    public String getUriFromUuid(@NotNull Uuid uuid) {
        return getUriFromUuid(uuid, true);
    }

    /**
     * With throwNotFoundException false, an unknown UUID returns null instead of raising a
     * localized exception. Leading slashes are stripped before the REST URI is built, so "//a/b"
     * becomes "a/b".
     */
    public String getUriFromUuid(@NotNull Uuid uuid, boolean throwNotFoundException) {

        String uri = identifierResolver.getArtifactPath(uuid);
        if (uri == null) {
            if(throwNotFoundException){
                throw new LocalizedRuntimeException(new L10n("validation.resource.uuid-not-found").arg(uuid));
            }else{
                return null;
            }
        }

        while (uri.startsWith("/")) uri = uri.substring(1); //strip leading "/" characters

        uri = OldURLHelper.createRestURI(uri, -1, OldURLHelper.LEAVE_TIMESTAMP, 47);
        uri = URIHelper.normalizeUriParameters(uri);

        return uri;
    }

    /**
     * Reads the caller's name from the current SecurityContext; a context without a name stops
     * validation with a localized ValidationException instead of running as an unknown user.
     */
    public static String getUserNameForValidation() throws ValidationException {
        String userName = SecurityContext.current().getName();
        if (userName == null) {
            throw new ValidationException(new L10n("validation.error.unknown-user"));
        }

        return userName;
    }

}
