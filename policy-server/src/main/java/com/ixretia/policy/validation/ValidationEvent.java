/*
 * Names the audit event kinds for validation operations. All of them share the category and base
 * id 13000, exposed through one descriptor.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.audit.EventBaseDescriptor;

public enum ValidationEvent {
    DELETE,
    START,
    START_PERIODIC,
    CANCEL,
    START_JMS,
    END_JMS;
    public static final String CATEGORY = "policy-manager.validation";
    
    public static final long BASE_ID = 13000;
    private static final EventBaseDescriptor BASE = new EventBaseDescriptor(BASE_ID, CATEGORY);
    public static EventBaseDescriptor getBaseDescriptor() {
        return BASE;
    }
}
