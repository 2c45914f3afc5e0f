/*
 * Stand-in for the platform's security subsystem (com.hp.ixretia.security.acl).
 */
package com.hp.ixretia.security.acl;

/**
 * An action that a user may take on an artifact.
 */
public class Action {

    private final String action;

    public Action(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
