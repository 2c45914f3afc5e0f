/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its applicability page, which shows
 * through the Policy Manager's AssertionApplicabilityResolver what an assertion definition (assertion=U) or a
 * technical policy (policy=U) applies to, what applies to an artifact type (artifactType=T: the technical policies,
 * the source QNames without and with its subtypes), and the artifact types of QNames (qname={ns}local..).
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.ixretia.policy.technical.TechnicalPolicy;

import com.hp.ixretia.policy.AssertionApplicabilityResolver;
import com.hp.ixretia.repository.sdm.properties.Uuid;

import stubs.platform.PlatformL10n;

/**
 * Shows applicability.
 */
public class ApplicabilityPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient AssertionApplicabilityResolver resolver;

    public void setResolver(AssertionApplicabilityResolver resolver) {
        this.resolver = resolver;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        if (request.getParameter("assertion") != null) {
            print(out, "assertion", resolver.getApplicableToForAssertion(new Uuid(request.getParameter("assertion"))));
        }
        if (request.getParameter("policy") != null) {
            print(out, "policy", resolver.getApplicableToForTechnicalPolicy(new Uuid(request.getParameter("policy"))));
        }
        String type = request.getParameter("artifactType");
        if (type != null) {
            List<String> names = new ArrayList<String>();
            for (TechnicalPolicy policy : resolver.getApplicableTechnicalPolicies(type)) {
                names.add(policy.getMetadata().getName());
            }
            print(out, "policies", names);
            print(out, "qnames", resolver.getApplicableSourceQNames(type, false));
            print(out, "qnames-with-subtypes", resolver.getApplicableSourceQNames(type, true));
        }
        if (request.getParameterValues("qname") != null) {
            List<QName> qnames = new ArrayList<QName>();
            for (String qname : request.getParameterValues("qname")) {
                qnames.add(QName.valueOf(qname));
            }
            print(out, "artifact-types", resolver.getArtifactTypes(qnames));
        }
    }

    private static void print(PrintWriter out, String what, Collection<?> values) {
        TreeSet<String> sorted = new TreeSet<String>();
        for (Object value : values) {
            sorted.add(value.toString());
        }
        out.println(new PlatformL10n("page.applicability." + what).arg(sorted).getString());
    }
}
