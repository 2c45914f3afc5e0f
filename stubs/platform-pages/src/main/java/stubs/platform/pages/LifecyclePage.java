/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its lifecycle page. It governs an
 * artifact tree (action=govern&root=U&sub=U..&policy=U..&warning=U..: the root, its sub-artifacts, the technical
 * policies of its stage, required or warning only), calculates its compliance through the Policy Manager's
 * ComplianceValidationApi (action=calculate&artifact=U), and moves it to its next stage (action=next&root=U),
 * which tells the lifecycle's listeners.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ixretia.policy.validation.ValidationException;

import com.ixretia.policy.validation.ComplianceValidationApi;
import com.ixretia.policy.validation.ValidationApi.ValidationEntry;

import stubs.platform.Lifecycle;
import stubs.platform.PlatformL10n;

/**
 * Governs artifact trees, calculates their compliance and moves them to their next stage.
 */
public class LifecyclePage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient Lifecycle lifecycle;

    private transient ComplianceValidationApi complianceValidationApi;

    private String resultPageUri;

    public void setLifecycle(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public void setComplianceValidationApi(ComplianceValidationApi complianceValidationApi) {
        this.complianceValidationApi = complianceValidationApi;
    }

    /**
     * @param resultPageUri the URI of the result page, the execution UUID is appended to
     */
    public void setResultPageUri(String resultPageUri) {
        this.resultPageUri = resultPageUri;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        String action = request.getParameter("action");
        try {
            if ("govern".equals(action)) {
                Map<String, Boolean> policies = new LinkedHashMap<String, Boolean>();
                for (String policy : values(request, "policy")) {
                    policies.put(policy, Boolean.TRUE);
                }
                for (String policy : values(request, "warning")) {
                    policies.put(policy, Boolean.FALSE);
                }
                lifecycle.govern(request.getParameter("root"), values(request, "sub"), policies);
                out.println(new PlatformL10n("page.lifecycle.governed").arg(request.getParameter("root")).getString());
            } else if ("calculate".equals(action)) {
                for (ValidationEntry entry : complianceValidationApi.calculateComplianceStatus(request.getParameter("artifact"))) {
                    out.println(new PlatformL10n("page.lifecycle.validation").arg(entry.getValidationRequest().getSourceUuid())
                        .arg(Arrays.toString(entry.getValidationRequest().getTpUuids()))
                        .arg(entry.getError() == null ? resultPageUri + entry.getUuid() : entry.getError().getLocalizedMessage())
                        .getString());
                }
            } else if ("next".equals(action)) {
                out.println(new PlatformL10n("page.lifecycle.stage").arg(request.getParameter("root"))
                    .arg(lifecycle.nextStage(request.getParameter("root"))).getString());
            } else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                out.println(new PlatformL10n("page.lifecycle.unknown-action").arg(action).getString());
            }
        } catch (ValidationException e) {
            response.setStatus(e.getErrorCode() == HttpServletResponse.SC_FORBIDDEN ? HttpServletResponse.SC_FORBIDDEN
                : HttpServletResponse.SC_BAD_REQUEST);
            out.println(e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(e.getMessage());
        }
    }

    /**
     * @return the values of a request parameter, empty when it has none
     */
    static List<String> values(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        return values == null ? Collections.<String>emptyList() : Arrays.asList(values);
    }
}
