/*
 * Bundles several JMS requests of any AbstractJMSRequest kind into one message with its own
 * priority; items keep insertion order and are read back through getIterator. The batch captures
 * its own security context when built, apart from the contexts of its items.
 */
package com.ixretia.policy.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JMSValidationBatchRequest extends AbstractJMSRequest implements Serializable {

    private static final long serialVersionUID = 2819069494109689822L;

    private List<AbstractJMSRequest> items;

    public JMSValidationBatchRequest(int priority) {
        super(priority);
        items = new ArrayList<AbstractJMSRequest>();
    }


    public void addRequest(AbstractJMSRequest request) {
        items.add(request);
    }

    public int size() {
        return items.size();
    }

    public Iterator<AbstractJMSRequest> getIterator() {

        return items.iterator();
    }

    @Override
    public String toString() {
        // Reports only the item count, not the items.
        StringBuffer sb = new StringBuffer(200);
        sb.append("JMSValidationBatchRequest[size=");
        sb.append(size());
        sb.append(']');
        return sb.toString();
    }
}
