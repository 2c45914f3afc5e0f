/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its validation result report page,
 * reports/policy/validationResultReport?validationExecutionUuid=U, here in plain text, calling the Policy Manager's
 * ValidationApi. A POST with action=cancel or action=delete cancels or deletes the execution.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hp.ixretia.localization.L10n;
import org.ixretia.policy.client.model.Assertion;
import org.ixretia.policy.client.model.Location;
import org.ixretia.policy.client.model.Result;
import org.ixretia.policy.client.model.ResultCode;
import org.ixretia.policy.client.model.ValidationData;
import org.ixretia.policy.validation.ValidationException;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.validation.ValidationApi;

import stubs.platform.PlatformL10n;

/**
 * Shows a validation execution: its status and result, each source with its result and failed assertions.
 */
public class ValidationResultPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient ValidationApi validationApi;

    public void setValidationApi(ValidationApi validationApi) {
        this.validationApi = validationApi;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ValidationData data = find(request, response);
        if (data == null) {
            return;
        }
        PrintWriter out = response.getWriter();
        out.println(text("page.result.execution").arg(request.getParameter("validationExecutionUuid"))
            .arg(data.getStatus()).arg(data.getResultCode()).getString());
        if (data.getHint() != null) {
            out.println(data.getHint());
        }
        for (Result result : data.getResults()) {
            out.println(text("page.result.source").arg(result.getSource().getName()).arg(result.getSource().getUrl())
                .arg(result.getResultCode()).getString());
            if (result.getHints() != null) {
                for (String hint : result.getHints()) {
                    out.println("  " + hint.trim());
                }
            }
            for (Assertion assertion : result.getAssertions()) {
                if (assertion.getResultCode() == ResultCode.NOT_COMPLIANT) {
                    Location location = assertion.getLocation();
                    String place = location.getDocument().getUrl()
                        + (location.getXPointer() == null ? "" : "#" + location.getXPointer())
                        + (location.getLine() == null ? "" : text("page.result.line").arg(location.getLine()).getString())
                        + (location.getColumn() == null ? "" : text("page.result.column").arg(location.getColumn()).getString());
                    out.println("  " + text("page.result.failed").arg(assertion.getSeverityName())
                        .arg(assertion.getAssertionDefinition().getName()).arg(assertion.getHint()).arg(place).getString());
                }
            }
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ValidationData data = find(request, response);
        if (data == null) {
            return;
        }
        String action = request.getParameter("action");
        try {
            if ("cancel".equals(action)) {
                action += "." + validationApi.cancelValidation(Long.parseLong(data.getId()));
            } else if ("delete".equals(action)) {
                validationApi.deleteValidations(SecurityContext.current().getName(), new Long[] {Long.valueOf(data.getId())});
            } else {
                answer(response, HttpServletResponse.SC_BAD_REQUEST, text("page.result.unknown-action").arg(action));
                return;
            }
        } catch (ValidationException e) {
            answer(response, e.getErrorCode() == HttpServletResponse.SC_FORBIDDEN ? HttpServletResponse.SC_FORBIDDEN
                : HttpServletResponse.SC_BAD_REQUEST, text("page.error").arg(e.getLocalizedMessage()));
            return;
        }
        answer(response, HttpServletResponse.SC_OK, text("page.result." + action).arg(data.getId()));
    }

    /**
     * @return the execution that the request names, null when there is none (answered with 404)
     */
    private ValidationData find(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        String uuid = request.getParameter("validationExecutionUuid");
        try {
            ValidationData data = uuid == null ? null : validationApi.getValidationData(uuid);
            if (data == null) {
                answer(response, HttpServletResponse.SC_NOT_FOUND, text("page.result.not-found").arg(uuid));
            }
            return data;
        } catch (ValidationException e) {
            answer(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, text("page.error").arg(e.getLocalizedMessage()));
            return null;
        }
    }

    private static void answer(HttpServletResponse response, int status, L10n message) throws IOException {
        response.setStatus(status);
        response.getWriter().println(message.getString());
    }

    private static PlatformL10n text(String key) {
        return new PlatformL10n(key);
    }
}
