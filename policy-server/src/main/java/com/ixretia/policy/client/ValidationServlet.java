/*
 * Starts a validation for a form POST and answers with the new record as one XML element. The
 * handler reads the source, the repeated policy fields and an optional priority, and passes them
 * to the injected ServerValidationClient. It then writes the returned id, uuid, view URI and start
 * time. Failures from the client, the credentials or the priority are turned into plain-text
 * refusals by refuse. The client must be set through setValidationClient before any request
 * arrives.
 */
package com.ixretia.policy.client;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.client.ValidationClientException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ValidationException;
import org.ixretia.xml.DOMHelper;

/**
 * The server's remote validation endpoint (<code>policymgr/</code>), which {@link ValidationClient#getInstance}
 * reaches: a POST with the form fields <code>source</code>, <code>policy</code> (repeated) and <code>priority</code>
 * starts a validation as the authenticated user through {@link ServerValidationClient} and answers
 * <pre>
 * &lt;validationRecord id=".." uuid=".." viewURI=".." startTime="xsd:dateTime"/&gt;
 * </pre>
 * A refusal is answered with status 403 (no permission) or 400 and the message as plain text.
 */
public class ValidationServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Marked transient so it is left out of the servlet's serialized form; it is filled only
     * through the setter below.
     */
    private transient ServerValidationClient validationClient;

    public void setValidationClient(ServerValidationClient validationClient) {
        this.validationClient = validationClient;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The servlet API gives null when no policy field is sent, so that case becomes an empty
        // array and the client always gets an array.
        String[] policies = request.getParameterValues("policy");
        // A missing priority means 0; a value such as "high" makes Integer.parseInt throw, which
        // the last catch answers with 400 naming the priority argument.
        String priority = request.getParameter("priority");
        try {
            ValidationClient.ValidationRecord record = validationClient.validate(request.getParameter("source"),
                policies == null ? new String[0] : policies, new CredentialsList(),
                priority == null ? 0 : Integer.parseInt(priority));
            // Set before getWriter is called, because the writer's character encoding is fixed at
            // that moment.
            response.setContentType("application/xml; charset=UTF-8");
            // Only viewURI is escaped, so characters such as & in it cannot break the attribute;
            // id and uuid are written as returned.
            response.getWriter().println("<validationRecord id=\"" + record.getId() + "\" uuid=\"" + record.getUuid()
                + "\" viewURI=\"" + StringEscapeUtils.escapeXml(record.getViewURI()) + "\" startTime=\""
                + DOMHelper.date2xml(record.getStartTime()) + "\"/>");
        } catch (ValidationClientException e) {
            // Only a ValidationException cause carrying code 403 yields 403; a cause with code
            // 404, or any other cause, yields 400.
            boolean forbidden = e.getCause() instanceof ValidationException
                && ((ValidationException) e.getCause()).getErrorCode() == HttpServletResponse.SC_FORBIDDEN;
            refuse(response, forbidden ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_BAD_REQUEST,
                e.getLocalizedMessage());
        } catch (CredentialsException e) {
            refuse(response, HttpServletResponse.SC_BAD_REQUEST, e.getLocalizedMessage());
        } catch (NumberFormatException e) {
            refuse(response, HttpServletResponse.SC_BAD_REQUEST, new L10n("util.wrong-argument").arg("priority").getString());
        }
    }

    /**
     * Every caller is a catch block whose exception comes before any output is written, so status
     * and content type can still be changed here.
     */
    private static void refuse(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.println(message);
    }
}
