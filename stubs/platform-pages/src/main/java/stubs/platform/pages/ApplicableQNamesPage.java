/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its administration page of the source
 * QNames that the validation of an artifact type applies to, through the Policy Manager's
 * ArtifactApplicableQNameConfig: GET artifactType=T reads them, POST artifactType=T&qname={ns}local.. sets them.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import com.hp.ixretia.policy.config.ArtifactApplicableQNameConfig;

import stubs.platform.PlatformL10n;

/**
 * Reads and sets the applicable source QNames of an artifact type.
 */
public class ApplicableQNamesPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient ArtifactApplicableQNameConfig config;

    public void setConfig(ArtifactApplicableQNameConfig config) {
        this.config = config;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        String type = request.getParameter("artifactType");
        response.getWriter().println(new PlatformL10n("page.qnames").arg(type)
            .arg(new TreeSet<String>(strings(config.getApplicableSourceQNames(type)))).getString());
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        List<QName> qnames = new ArrayList<QName>();
        String[] values = request.getParameterValues("qname");
        if (values != null) {
            for (String qname : values) {
                qnames.add(QName.valueOf(qname));
            }
        }
        config.setApplicableSourceQNames(request.getParameter("artifactType"), qnames);
        doGet(request, response);
    }

    private static List<String> strings(Iterable<QName> qnames) {
        List<String> strings = new ArrayList<String>();
        for (QName qname : qnames) {
            strings.add(qname.toString());
        }
        return strings;
    }
}
