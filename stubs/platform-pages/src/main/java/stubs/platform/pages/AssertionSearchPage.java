/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its REST search service's assertion
 * search, search/assertions?templateNames=(ns,local,..)[&ifNewerThan=(ms,..)]. The Policy Manager's
 * SearchAssertionsParameters and SearchAssertionsQueryBuilder make the query, which the platform's relational
 * runtime runs on its database; the service keeps the definitions newer than the time given for their template.
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.platform.RepositoryException;
import com.ixretia.policy.db.platform.SearchAssertionsParameters;
import com.ixretia.policy.db.platform.SearchAssertionsQueryBuilder;
import com.ixretia.policy.db.platform.SearchAssertionsQueryBuilder.ResourceEntryWithQName;
import com.ixretia.utils.rdbms.RdbmsCoreException;

import stubs.platform.PlatformL10n;

/**
 * Finds assertion definitions by template.
 */
public class AssertionSearchPage extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private transient DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            SearchAssertionsParameters parameters = SearchAssertionsParameters.parseFromRequest(
                request.getParameter("templateNames"), request.getParameter("ifNewerThan"));
            Map<?, ?> newerThan = parameters.getTemplateNamesMap();
            for (Object row : new SearchAssertionsQueryBuilder(parameters).getQuery(SecurityContext.current())
                .execute(dataSource)) {
                ResourceEntryWithQName entry = (ResourceEntryWithQName) row;
                if (entry.getRevisionTime() > (Long) newerThan.get(entry.getQname())) {
                    out.println(new PlatformL10n("page.search.assertion").arg(entry.getPath()).arg(entry.getRevision())
                        .arg(entry.getRevisionTime()).arg(entry.getQname()).getString());
                }
            }
        } catch (RepositoryException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println(e.getMessage());
        } catch (RdbmsCoreException e) {
            throw new IllegalStateException(e);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
