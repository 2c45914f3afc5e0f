/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.log.MessageEntry.
 */
package org.wsi.test.log;

/**
 * One logged HTTP message: its headers and its SOAP envelope. The stand-in keeps what its validators read.
 */
public class MessageEntry {

    private String id;

    private String type;

    private String message;

    public void setConversationId(String conversationId) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * @param type "request" or "response"
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setTimestamp(String timestamp) {
    }

    /**
     * @param httpHeaders the start line and the headers, each line ending with CRLF
     */
    public void setHTTPHeaders(String httpHeaders) {
    }

    /**
     * @param message the SOAP envelope as text
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setReceiverHostAndPort(String hostAndPort) {
    }

    public void setSenderHostAndPort(String hostAndPort) {
    }
}
