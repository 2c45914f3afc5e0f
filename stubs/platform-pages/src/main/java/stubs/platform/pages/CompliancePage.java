/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its compliance page,
 * compliance?artifact=U, which shows through the Policy Manager's ComplianceStatusApi the compliance of an
 * artifact and its status per technical policy.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ixretia.policy.db.ComplianceStatusApi;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusByPolicyCurrent;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import stubs.platform.PlatformL10n;

/**
 * Shows the compliance of a governed artifact.
 */
public class CompliancePage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient ComplianceStatusApi complianceStatusApi;

    public void setComplianceStatusApi(ComplianceStatusApi complianceStatusApi) {
        this.complianceStatusApi = complianceStatusApi;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        String artifact = request.getParameter("artifact");
        ComplianceStatusCurrent status = complianceStatusApi.getObsoleteComplianceStatus(artifact);
        if (status == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            out.println(new PlatformL10n("page.compliance.none").arg(artifact).getString());
            return;
        }
        out.println(new PlatformL10n("page.compliance.status").arg(artifact).arg(status.getComplianceStatus())
            .arg(status.getLcPoliciesTotal()).arg(status.getLcPoliciesFailed()).arg(status.getLcPoliciesWarning())
            .arg(new PlatformL10n(status.isObsolete() ? "page.compliance.obsolete" : "page.compliance.current"))
            .getString());
        for (ComplianceStatusByPolicyCurrent policy : complianceStatusApi.getComplianceStatusesByPolicy(artifact)) {
            out.println(new PlatformL10n("page.compliance.policy").arg(policy.getPolicyUuid()).arg(policy.getResultCode())
                .arg(new PlatformL10n("page.compliance.code." + policy.getResultCode()))
                .arg(policy.getValidationTime() == null ? "-" : new Date(policy.getValidationTime())).getString());
        }
    }
}
