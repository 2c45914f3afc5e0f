package org.ixretia.policy.source;

import java.util.ArrayList;
import java.util.List;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

/**
 * Conversation document: messages in order, inline or referenced.
 * <pre>
 * &lt;msg:conversation&gt;
 *     &lt;msg:messageReference href="request.xml"/&gt;
 *     &lt;msg:message&gt;...&lt;/msg:message&gt;
 * &lt;/msg:conversation&gt;
 * </pre>
 */
public class ConversationSource {

    /**
     * Holds String hrefs and MessageSource objects side by side, in document order; callers tell
     * them apart by type.
     */
    private final List<Object> messages = new ArrayList<Object>();

    /**
     * Constructor
     *
     * @param conversation the msg:conversation element
     * @throws XMLException if the element is no conversation
     */
    public ConversationSource(Element conversation) throws XMLException {
        if (!PolicyConstants.Element.CONV_CONVERSATION.equals(DOMHelper.getElementName(conversation))) {
            throw new XMLException(new L10n("policy.not-conversation").arg(DOMHelper.getElementName(conversation)));
        }
        // Child elements other than message and message reference are skipped without error.
        for (Object o : DOMHelper.getElements(conversation)) {
            Element e = (Element) o;
            if (PolicyConstants.Element.MSG_MESSAGE.equals(DOMHelper.getElementName(e))) {
                messages.add(new MessageSource(e));
            } else if (PolicyConstants.Element.CONV_MESSAGE_REFERENCE.equals(DOMHelper.getElementName(e))) {
                // The href is kept as written, not resolved against the conversation's location.
                messages.add(DOMHelper.getAttribute(e, PolicyConstants.Attribute.HREF, true));
            }
        }
    }

    /**
     * @return the messages: a String for a referenced message, a MessageSource for an inline one
     */
    public List getMessages() {
        // This is the live list, not a copy, so changes made through it alter this source.
        return messages;
    }
}
