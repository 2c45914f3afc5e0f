package com.ixretia.policy.store;

import javax.xml.namespace.QName;

/**
 * Names of the IxretiaREST resource format:
 * <pre>
 * &lt;rest:resource&gt;
 *     &lt;rest:metadata revision="2" revisionTime="2007-10-01T12:00:00Z" path="/repository/services/x" uuid="..."/&gt;
 *     &lt;rest:descriptor&gt;
 *         &lt;a:businessServiceArtifact&gt;
 *             &lt;g:nameGroup&gt;&lt;p:name&gt;Name&lt;/p:name&gt;&lt;/g:nameGroup&gt;
 *             &lt;g:definitionGroup&gt;&lt;p:definition xlink:href="../wsdl/x"/&gt;&lt;/g:definitionGroup&gt;
 *         &lt;/a:businessServiceArtifact&gt;
 *     &lt;/rest:descriptor&gt;
 *     &lt;rest:data xml:base="content URI"&gt;one content element&lt;/rest:data&gt;
 * &lt;/rest:resource&gt;
 * </pre>
 */
public final class Constants {

    /**
     * Namespace URIs are compared literally with those in the documents and must match exactly.
     */
    public static final String REST_NS = "http://ixretia.com/2005/05/soa/resource";
    public static final String ARTIFACT_NS = "http://ixretia.com/2005/05/soa/model/artifact";
    public static final String GROUP_NS = "http://ixretia.com/2005/05/soa/model/propertyGroup";
    public static final String PROPERTY_NS = "http://ixretia.com/2005/05/soa/model/property";

    private Constants() {
    }

    /**
     * QName.equals() compares only the namespace URI and local part. The prefixes serve when
     * writing and do not matter when matching.
     */
    public static final class Element {

        public static final QName RESOURCE = new QName(REST_NS, "resource", "rest");
        public static final QName METADATA = new QName(REST_NS, "metadata", "rest");
        public static final QName DESCRIPTOR = new QName(REST_NS, "descriptor", "rest");
        public static final QName DATA = new QName(REST_NS, "data", "rest");
        public static final QName SEARCH_RESULTS = new QName(REST_NS, "searchResults", "rest");
        public static final QName SEARCH_RESULT = new QName(REST_NS, "searchResult", "rest");
        public static final QName ASSERTION_ARTIFACT = new QName(ARTIFACT_NS, "assertionArtifact", "a");

        /**
         * Group elements are in GROUP_NS and wrap a property element in PROPERTY_NS, e.g.
         * g:nameGroup holds p:name.
         */
        public static final QName NAME_GROUP = new QName(GROUP_NS, "nameGroup", "g");
        public static final QName NAME = new QName(PROPERTY_NS, "name", "p");
        public static final QName DESCRIPTION_GROUP = new QName(GROUP_NS, "descriptionGroup", "g");
        public static final QName DESCRIPTION = new QName(PROPERTY_NS, "description", "p");
        public static final QName DEFINITION_GROUP = new QName(GROUP_NS, "definitionGroup", "g");
        public static final QName DEFINITION = new QName(PROPERTY_NS, "definition", "p");
        public static final QName UDDI_DEFINITION_GROUP = new QName(GROUP_NS, "uddiDefinitionGroup", "g");
        public static final QName UDDI_DEFINITION = new QName(PROPERTY_NS, "uddiDefinition", "p");
        public static final QName ENDPOINT_GROUP = new QName(GROUP_NS, "endpointGroup", "g");
        public static final QName ENDPOINT = new QName(PROPERTY_NS, "endpoint", "p");
        public static final QName SERVICE_DEFINITION_GROUP = new QName(GROUP_NS, "serviceDefinitionGroup", "g");
        public static final QName SERVICE = new QName(PROPERTY_NS, "service", "p");
        /** Properties of a stored policy or definition: disabled, and the sources it applies to. */
        public static final QName DISABLED = new QName(PROPERTY_NS, "disabled", "p");
        public static final QName APPLICABLE_TO = new QName(PROPERTY_NS, "applicableTo", "p");
        public static final QName APPLICABLE_SOURCE = new QName(PROPERTY_NS, "applicableSource", "p");
    }

    /**
     * DELETED is a QName with no namespace, while the others are plain strings for unqualified
     * attribute names.
     */
    public static final class Attribute {

        public static final QName DELETED = new QName("deleted");
        /**
         * Attributes of rest:metadata.
         */
        public static final String REVISION = "revision";
        public static final String REVISION_TIME = "revisionTime";
        public static final String PATH = "path";
        public static final String UUID = "uuid";
        /** On rest:data: "history" when it holds one rest:resource per revision. */
        public static final String REPRESENTATION = "representation";
        /** On the answer of a create or update: the URI of the new revision, or of the resource. */
        public static final String REVISION_URI = "revisionUri";
        public static final String READ_URI = "readUri";
        /** On rest:searchResults: the number of all matches, the page (from 1) and the page size. */
        public static final String TOTAL_ITEM_COUNT = "totalItemCount";
        public static final String PAGE = "page";
        public static final String PAGE_SIZE = "pageSize";
    }
}
