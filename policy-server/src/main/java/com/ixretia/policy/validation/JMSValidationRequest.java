/*
 * Message that asks for validation or a policy report over a fixed list of items, each pairing a
 * ValidationRequest with an execution id and uuid. The constructor rejects a null type, or a null
 * or empty list, with a localized runtime exception. It copies the list, and getItems hands out a
 * read-only view, so the item list cannot change after construction.
 */
package com.ixretia.policy.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hp.ixretia.localization.LocalizedRuntimeException;
import org.ixretia.policy.localization.L10n;

/**
 * Request message
 */
public class JMSValidationRequest extends AbstractJMSRequest implements Serializable {

    private static final long serialVersionUID = 2819069494109689821L;

    public enum MessageType {
        VALIDATE,
        PREPARE_POLICY_REPORT;
    }

    /**
     * Holder whose references are final; the request is stored as given, not copied.
     */
    public static final class ValidationItem implements Serializable {
        private final ValidationRequest request;
        private final Long executionId;
        private final String executionUuid;

        public ValidationItem(ValidationRequest request, Long executionId,
                String executionUuid) {
            this.request = request;
            this.executionId = executionId;
            this.executionUuid = executionUuid;
        }

        public Long getExecutionId() {
            return executionId;
        }

        public String getExecutionUuid() {
            return executionUuid;
        }

        public ValidationRequest getRequest() {
            return request;
        }

        @Override
        public String toString() {
            return "Item[execId=" + executionId +
                    ",execUuid=" + executionUuid +
                    "," + request + ']';
        }
    }

    private final MessageType messageType;
    private final List<ValidationItem> items;

    public JMSValidationRequest(MessageType messageType, int priority,
            List<ValidationItem> items) {
        super(priority);
        if (messageType == null) {
            throw new LocalizedRuntimeException(
                    new L10n("validation.error.jms-message-no-type"));
        }
        if (items == null || items.isEmpty()) {
            throw new LocalizedRuntimeException(
                    new L10n("validation.error.jms-message-no-items"));
        }
        this.messageType = messageType;
        // Copied so that later changes to the caller's list do not alter the message; the items
        // themselves are shared.
        this.items = new ArrayList<ValidationItem>(items);
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public List<ValidationItem> getItems() {
        // Read-only view over the copy; add or remove throws UnsupportedOperationException.
        return Collections.unmodifiableList(items);
    }

    @Override
    public String toString() {
        // Lists every item, each including its request's toString, so the text grows with the
        // number of items.
        return "JMSValidationRequest[type=" + messageType +
                ",P:" + getPriority() +
                "," + items + ']';
    }

}
