/*
 * Stand-in for the platform's security subsystem (com.hp.ixretia.security.auth): the identity a thread runs as.
 */
package com.hp.ixretia.security.auth;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * A user and its roles. The current one is the identity of the thread: the authenticated user of a
 * request, or the one that {@link #doAs} runs with; anonymous (no name, no role) otherwise.
 */
public class SecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final SecurityContext ANONYMOUS = new SecurityContext(null, Collections.<String>emptySet());

    private static final ThreadLocal<SecurityContext> CURRENT = new ThreadLocal<SecurityContext>();

    private final String name;

    private final Set<String> roles;

    public SecurityContext(String name, Set<String> roles) {
        this.name = name;
        this.roles = new HashSet<String>(roles);
    }

    public static SecurityContext current() {
        SecurityContext context = CURRENT.get();
        return context == null ? ANONYMOUS : context;
    }

    /**
     * Makes a context the current one of this thread; null makes it anonymous.
     */
    public static void setCurrent(SecurityContext context) {
        CURRENT.set(context);
    }

    /**
     * Runs a task as a user.
     *
     * @return what the task returns
     * @throws Exception what the task throws
     */
    public static <T> T doAs(SecurityContext context, Callable<T> task) throws Exception {
        SecurityContext previous = CURRENT.get();
        CURRENT.set(context);
        try {
            return task.call();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * @return the user name, null when anonymous
     */
    public String getName() {
        return name;
    }

    public boolean isInRole(String role) {
        return roles.contains(role);
    }
}
