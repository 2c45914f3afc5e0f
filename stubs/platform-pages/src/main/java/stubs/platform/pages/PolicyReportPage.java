/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its policy report pages. GET lists the
 * artifact types that a report's search may select (the Policy Manager's ArtifactTypeProvider). A POST with
 * action=create&name=N&policy=U.. and artifactType=T.. (a saved search of those types, of all without one) or
 * external=URI makes a policy report whose data the Policy Manager's SourceSelectorSerializer writes;
 * action=validate&report=U starts its validation through the Policy Manager's ValidationApi.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.ixretia.policy.validation.ValidationException;

import com.hp.ixretia.policy.policyreport.ArtifactTypeProvider;
import com.hp.ixretia.policy.policyreport.ExternalSourceSelector;
import com.hp.ixretia.policy.policyreport.SourceSelector;
import com.hp.ixretia.policy.policyreport.SourceSelectorSerializer;
import com.hp.ixretia.repository.sdm.ArtifactBase;
import com.hp.ixretia.repository.sdm.generated.artifacts.sys.HpsoaPolicyReportArtifact;
import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.hp.ixretia.repository.sdm.propertytypes.DocumentRelationship;
import com.hp.ixretia.repository.structures.ArtifactData;
import com.hp.ixretia.sc.datasource.DataSource;
import com.hp.ixretia.sc.datasource.Filter;
import com.hp.ixretia.sc.datasource.filter.CustomFilterDescriptor;
import com.hp.ixretia.sc.datasource.filter.ValueCondition;
import com.hp.ixretia.sc.search.SavedSearchService;
import com.ixretia.policy.validation.ValidationApi;
import com.ixretia.policy.validation.ValidationRequest;
import com.ixretia.policy.validation.ValidationType;

import stubs.platform.ArtifactTypes;
import stubs.platform.PlatformL10n;
import stubs.platform.PlatformRepository;

/**
 * Makes and validates policy reports.
 */
public class PolicyReportPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient ArtifactTypeProvider artifactTypeProvider;

    private transient SourceSelectorSerializer sourceSelectorSerializer;

    private transient ValidationApi validationApi;

    private transient SavedSearchService savedSearchService;

    private transient PlatformRepository repository;

    private String resultPageUri;

    public void setArtifactTypeProvider(ArtifactTypeProvider artifactTypeProvider) {
        this.artifactTypeProvider = artifactTypeProvider;
    }

    public void setSourceSelectorSerializer(SourceSelectorSerializer sourceSelectorSerializer) {
        this.sourceSelectorSerializer = sourceSelectorSerializer;
    }

    public void setValidationApi(ValidationApi validationApi) {
        this.validationApi = validationApi;
    }

    public void setSavedSearchService(SavedSearchService savedSearchService) {
        this.savedSearchService = savedSearchService;
    }

    public void setRepository(PlatformRepository repository) {
        this.repository = repository;
    }

    /**
     * @param resultPageUri the URI of the result page, the execution UUID is appended to
     */
    public void setResultPageUri(String resultPageUri) {
        this.resultPageUri = resultPageUri;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        for (String type : artifactTypeProvider.getAvailableArtifacts()) {
            response.getWriter().println(type);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        String action = request.getParameter("action");
        if ("create".equals(action)) {
            SourceSelector selector;
            if (request.getParameter("external") != null) {
                selector = new SourceSelector(new ExternalSourceSelector(request.getParameter("external"), false));
            } else {
                DataSource search = savedSearchService.newDataSource();
                if (!LifecyclePage.values(request, "artifactType").isEmpty()) {
                    CustomFilterDescriptor types = (CustomFilterDescriptor) search.createFilterDescriptor("custom");
                    types.setName(DataSource.ARTIFACT_TYPE);
                    Filter<String> filter = search.createFilter(types);
                    for (String type : LifecyclePage.values(request, "artifactType")) {
                        ValueCondition<String> value = filter.getValues().newValue();
                        value.setValue(type);
                        filter.getValues().add(value);
                    }
                    search.addFilter(filter);
                }
                selector = new SourceSelector(search);
            }
            ArtifactBase report = new ArtifactTypes().newArtifact(ArtifactTypes.POLICY_REPORT);
            report.setStringProperty("name", request.getParameter("name"));
            List<DocumentRelationship> policies = new ArrayList<DocumentRelationship>();
            for (String policy : LifecyclePage.values(request, "policy")) {
                policies.add(new DocumentRelationship(new Uuid(policy)));
            }
            report.setMultiProperty(HpsoaPolicyReportArtifact.APPLIED_TECHNICAL_POLICIES, policies);
            report = repository.createArtifact(report,
                new ArtifactData(IOUtils.toByteArray(sourceSelectorSerializer.serializeToStream(selector)), "text/xml"));
            out.println(new PlatformL10n("page.report.created").arg(report.get_uuid())
                .arg(repository.getArtifactPath(report.get_uuid())).getString());
        } else if ("validate".equals(action)) {
            try {
                ValidationRequest validation = validationApi.createRequest(ValidationType.VALIDATE_POLICY_REPORT);
                validation.setPolicyReportUuid(request.getParameter("report"));
                out.println(resultPageUri + validationApi.startValidation(validation).getUuid());
            } catch (ValidationException e) {
                response.setStatus(e.getErrorCode() == HttpServletResponse.SC_FORBIDDEN ? HttpServletResponse.SC_FORBIDDEN
                    : HttpServletResponse.SC_BAD_REQUEST);
                out.println(e.getLocalizedMessage());
            }
        } else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(new PlatformL10n("page.report.unknown-action").arg(action).getString());
        }
    }
}
