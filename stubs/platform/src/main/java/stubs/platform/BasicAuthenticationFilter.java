/*
 * Part of the stand-in for the platform (see PlatformServer): its sign-in, HTTP basic authentication against
 * the users given at start.
 */
package stubs.platform;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.hp.ixretia.security.auth.SecurityContext;

/**
 * Lets a request through as its user (the current {@link SecurityContext} of the thread), or answers 401.
 */
public class BasicAuthenticationFilter implements Filter {

    private final Map<String, String> passwords;

    private final Map<String, SecurityContext> users;

    /**
     * @param passwords the password of each user
     * @param users the identity of each user
     */
    public BasicAuthenticationFilter(Map<String, String> passwords, Map<String, SecurityContext> users) {
        this.passwords = passwords;
        this.users = users;
    }

    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        String authorization = ((HttpServletRequest) request).getHeader("Authorization");
        String user = null;
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0 && pair.substring(colon + 1).equals(passwords.get(pair.substring(0, colon)))) {
                user = pair.substring(0, colon);
            }
        }
        if (user == null) {
            HttpServletResponse http = (HttpServletResponse) response;
            http.setHeader("WWW-Authenticate", "Basic realm=\"platform\"");
            http.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            http.setContentType("text/plain; charset=UTF-8");
            http.getWriter().println(new PlatformL10n("server.unauthorized").getString());
            return;
        }
        SecurityContext.setCurrent(users.get(user));
        try {
            chain.doFilter(request, response);
        } finally {
            SecurityContext.setCurrent(null);
        }
    }

    public void destroy() {
    }
}
