/*
 * Part of the stand-in for the platform (see stubs.platform.PlatformServer): its cleaner scheduler's page. A POST
 * runs every cleaner job (CleanerRunner bean); its parameters first set the properties of the cleaner
 * configurations that have them (e.g. policymgr.validation.reports.ttl=0).
 */
package stubs.platform.pages;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import com.hp.ixretia.sc.cleaner.CleanerConfiguration;
import com.hp.ixretia.sc.cleaner.CleanerRunner;

import stubs.platform.PlatformL10n;

/**
 * Runs the cleaner jobs.
 */
public class CleanerPage extends HttpServlet implements ApplicationContextAware {

    private static final long serialVersionUID = 1L;

    private transient ApplicationContext context;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        for (CleanerConfiguration configuration : context.getBeansOfType(CleanerConfiguration.class).values()) {
            for (String name : configuration.getPropertyNames()) {
                if (request.getParameter(name) != null) {
                    configuration.setProperty(name, Long.valueOf(request.getParameter(name)));
                }
            }
        }
        for (Map.Entry<String, CleanerRunner> runner : context.getBeansOfType(CleanerRunner.class).entrySet()) {
            runner.getValue().run();
            out.println(new PlatformL10n("page.cleaner.ran").arg(runner.getKey()).getString());
        }
    }
}
