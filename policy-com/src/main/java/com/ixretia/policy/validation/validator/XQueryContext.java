/*
 * Lets extension code running inside Saxon reach the state of the current validation run. set
 * stores an instance as a hidden parameter of a dynamic query context, and get reads it back
 * through the running controller. Subclasses supply the validation context, assertion, source and
 * listener.
 */
package com.ixretia.policy.validation.validator;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.query.DynamicQueryContext;

import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;

public abstract class XQueryContext {
    /**
     * Name of the hidden external variable under which the instance is stored; queries are not
     * expected to declare it.
     */
    private static final String VAR_INTERNAL_PM_CONTEXT = "metadata.internal.pm.context";

    /**
     * set must already have been called on the dynamic context of this evaluation; validate does
     * this once per source.
     */
    public static XQueryContext get(XPathContext ctx) {
        return (XQueryContext) ctx.getController().getParameter(VAR_INTERNAL_PM_CONTEXT);
    }

    /**
     * Package-private, so only code in this package can register a context on a query.
     */
    void set(DynamicQueryContext ctx) {
        ctx.setParameter(VAR_INTERNAL_PM_CONTEXT, this);
    }

    public abstract ValidationContext getValidationContext();

    public abstract PolicyAssertion getPolicyAssertion();

    public abstract Resource getSource();

    public abstract ValidationListener getListener();

    /**
     * Reports whether the listener was handed out since the current source was set.
     */
    public abstract boolean listenerCalled();
}
