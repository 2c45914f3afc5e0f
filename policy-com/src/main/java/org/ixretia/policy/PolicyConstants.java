/*
 * Holds the namespace URIs of policy, messaging and report documents and the qualified names of
 * their elements and attributes, so that code reading or writing these documents compares names
 * against one shared set. Each QName pairs a namespace with a fixed prefix: pm for POLICY_NS, msg
 * for MESSAGING_NS and rep for REPORT_NS. QName equality compares only namespace and local part,
 * so changing a prefix changes serialized output but not which elements match.
 */
package org.ixretia.policy;

import javax.xml.namespace.QName;

/**
 * Namespaces and element names of the policy documents: technical policies, assertion definitions,
 * messages, conversations and validation reports.
 */
public final class PolicyConstants {

    /** Namespace of technical policies and assertion definitions. */
    public static final String POLICY_NS = "http://ixretia.com/2005/10/soa/policy";

    /** Namespace of message and conversation documents. */
    public static final String MESSAGING_NS = "http://ixretia.com/2005/10/soa/messaging";

    /** Namespace of validation reports. */
    public static final String REPORT_NS = "http://ixretia.com/2007/10/soa/policy/report";

    private PolicyConstants() {
    }

    /**
     * Local names repeat across namespaces but stay distinct QNames: AD_MESSAGE and MSG_MESSAGE
     * are both "message", while AD_VALIDATION and REP_VALIDATION are both "validation". A lookup
     * must therefore use the constant of the right namespace.
     */
    public static final class Element {

        public static final QName TP_TECHNICAL_POLICY = new QName(POLICY_NS, "technicalPolicy", "pm");
        public static final QName TP_POLICY_REFERENCE = new QName(POLICY_NS, "policyReference", "pm");
        public static final QName AD_ASSERTION_DEFINITION = new QName(POLICY_NS, "assertionDefinition", "pm");
        public static final QName AD_TEMPLATE = new QName(POLICY_NS, "template", "pm");
        public static final QName AD_VALIDATION = new QName(POLICY_NS, "validation", "pm");
        public static final QName AD_MESSAGE = new QName(POLICY_NS, "message", "pm");
        public static final QName DESCRIPTION = new QName(POLICY_NS, "description", "pm");

        public static final QName CONV_CONVERSATION = new QName(MESSAGING_NS, "conversation", "msg");
        public static final QName CONV_MESSAGE_REFERENCE = new QName(MESSAGING_NS, "messageReference", "msg");
        public static final QName MSG_MESSAGE = new QName(MESSAGING_NS, "message", "msg");
        public static final QName MSG_CONTENT = new QName(MESSAGING_NS, "content", "msg");
        public static final QName MSG_DESCRIPTION = new QName(MESSAGING_NS, "description", "msg");
        public static final QName MSG_TRANSPORT_HEADERS = new QName(MESSAGING_NS, "transportHeaders", "msg");

        public static final QName REP_VALIDATION = new QName(REPORT_NS, "validation", "rep");
        public static final QName REP_RESOURCES = new QName(REPORT_NS, "resources", "rep");
        public static final QName REP_RESOURCE = new QName(REPORT_NS, "resource", "rep");
        public static final QName REP_RESULTS = new QName(REPORT_NS, "results", "rep");
        public static final QName REP_RESULT = new QName(REPORT_NS, "result", "rep");
        public static final QName REP_ASSERTIONS = new QName(REPORT_NS, "assertions", "rep");
        public static final QName REP_ASSERTION = new QName(REPORT_NS, "assertion", "rep");
    }

    /**
     * ID, SEVERITY and DEFINITION are namespace-qualified attributes in the policy namespace. The
     * String constants are unqualified local names, read without a namespace, as Assertion does
     * with getAttribute(KEY) on pm:message.
     */
    public static final class Attribute {

        public static final QName ID = new QName(POLICY_NS, "id", "pm");
        public static final QName SEVERITY = new QName(POLICY_NS, "severity", "pm");
        public static final QName DEFINITION = new QName(POLICY_NS, "definition", "pm");
        public static final String NAME = "name";
        public static final String HREF = "href";
        public static final String TYPE = "type";
        public static final String KEY = "key";
        /**
         * Holds the source type that a pm:validation element declares, such as wsdl:definitions in
         * the Assertion example.
         */
        public static final String SOURCE_TYPE = "sourceType";
        public static final String MIME_TYPE = "mimeType";
    }
}
