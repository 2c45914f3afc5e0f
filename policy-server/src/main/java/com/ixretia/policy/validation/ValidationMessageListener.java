/*
 * Takes JMS object messages carrying either one validation request or a batch, and runs each
 * single request through ServerValidationImpl under the security context stored in that request.
 * Each request is handled in process inside its own try, so a failing member of a batch does not
 * stop the members after it. A failed run is logged; while its redelivery count is below the
 * limit, the count is raised and the request is sent again to the queue chosen by its priority.
 * Past the limit it is only logged as failed.
 */
package com.ixretia.policy.validation;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.policy.util.EJBUtils;

import java.util.Iterator;
import java.util.concurrent.Callable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.validation.ValidationException;

/**
 * Consumer of the validation queues (the message-driven part of the server): runs each
 * {@link JMSValidationRequest}, also those of a {@link JMSValidationBatchRequest}, as the user who sent it.
 * A request that fails is sent again, up to {@link AbstractJMSRequest#MAX_REDELIVERY_COUNT} times.
 */
public class ValidationMessageListener implements MessageListener {

    private static final Log cat = LogFactory.getLog(ValidationMessageListener.class);

    private ServerValidationImpl serverValidation;

    /**
     * Spring checks at context start that this setter was called, since process uses the field
     * without a null check.
     */
    @Required
    public void setServerValidation(ServerValidationImpl serverValidation) {
        this.serverValidation = serverValidation;
    }

    public void onMessage(Message message) {
        try {
            // The message must be an ObjectMessage whose payload is an AbstractJMSRequest; any
            // other kind causes a ClassCastException that this method does not catch.
            AbstractJMSRequest request = (AbstractJMSRequest) ((ObjectMessage) message).getObject();
            if (request instanceof JMSValidationBatchRequest) {
                for (Iterator<AbstractJMSRequest> i = ((JMSValidationBatchRequest) request).getIterator(); i.hasNext();) {
                    process((JMSValidationRequest) i.next());
                }
            } else {
                process((JMSValidationRequest) request);
            }
        } catch (JMSException e) {
            // An unreadable payload is only logged; no resend happens because no request could be
            // read.
            cat.error(new L10n("validation.error.jms-message-unreadable").getString(), e);
        }
    }

    private void process(final JMSValidationRequest request) {
        try {
            // Runs the validation as the user who sent the request, using the context carried
            // inside it rather than the listener thread's own.
            SecurityContext.doAs(request.getSecurityContext(), new Callable<Object>() {
                public Object call() throws ValidationException {
                    serverValidation.validate(request);
                    return null;
                }
            });
        } catch (Exception e) {
            // With count c a resend happens only while c < MAX_REDELIVERY_COUNT, and each resend
            // raises c by one, so a request starting at 0 is resent MAX_REDELIVERY_COUNT times
            // before the error branch.
            if (request.getRedeliveryCount() < AbstractJMSRequest.MAX_REDELIVERY_COUNT) {
                cat.warn(new L10n("validation.error.jms-message-redelivered").arg(request).getString(), e);
                // Raised before sending, so the object placed in the new message already carries
                // the new count.
                request.setRedeliveryCount(request.getRedeliveryCount() + 1);
                try {
                    // The queue name and the JMS priority both come from the request's priority;
                    // if this send fails the error is only logged and the request is not sent
                    // again.
                    EJBUtils.jmsSendMessage(EJBUtils.getQueueName(request.getPriority()), request.getPriority(), request);
                } catch (Exception x) {
                    cat.error(new L10n("ejb-utils.failed-send-jms-message").arg(request).getString(), x);
                }
            } else {
                cat.error(new L10n("validation.error.jms-message-failed").arg(request).getString(), e);
            }
        }
    }
}
