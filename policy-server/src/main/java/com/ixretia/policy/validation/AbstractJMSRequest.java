/*
 * Base for JMS request messages: each request carries a priority, a redelivery counter and the
 * security context of the thread that built it, so a consumer can tell who issued the work.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.security.auth.SecurityContext;

import java.io.Serializable;

public class AbstractJMSRequest implements Serializable {

    private static final long serialVersionUID = 2819069494109689820L;
    public static final int MAX_REDELIVERY_COUNT = 3;

    private int priority;
    /**
     * Starts at zero and is changed only through the setter.
     */
    private int redeliveryCount = 0;
    private SecurityContext securityContext = null;

    protected AbstractJMSRequest() {
        this(ValidationRequest.PRIORITY_LOW);
    }

    protected AbstractJMSRequest(int priority) {
        this.priority = priority;
        // Captured once, at construction; there is no setter, so the context stays the one current
        // when the request was built.
        this.securityContext = SecurityContext.current();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getRedeliveryCount() {
        return redeliveryCount;
    }

    public void setRedeliveryCount(int redeliveryCount) {
        this.redeliveryCount = redeliveryCount;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

}
