/*
 * Holds the string and QName constants used to read repository resources. These are XPointer
 * expressions that pick parts of a rest:resource document, URI prefixes built by concatenation,
 * namespace URIs with their prefixes, element and attribute names, and REST request parameter
 * names. Every member is static final, and the nested holder classes only group names, so nothing
 * here keeps state or needs a call order.
 */
package com.ixretia.policy.db.platform;

import javax.xml.namespace.QName;

/**
 * Constants that are in use by XML Repository.
 */
public final class Constants {

    /*
     * General constants
     */

    public static final String XPOINTER_TO_METADATA =
            "xmlns(rest=" + Constants.REST_NS + ")" +
                    "xpointer(/rest:resource/rest:metadata)";

    /**
     * Like the other XPointer constants, this reaches REST_NS by qualified name ahead of its
     * declaration. That works because REST_NS is a compile-time constant whose value is inlined.
     * The result is an xmlns(rest=...) binding followed by an xpointer that selects the descriptor
     * child of rest:resource.
     */
    public static final String XPOINTER_TO_DESCRIPTOR =
            "xmlns(rest=" + Constants.REST_NS + ")" +
                    "xpointer(/rest:resource/rest:descriptor)";

    /**
     * Same shape as the descriptor expression; only the last step differs, selecting rest:data.
     */
    public static final String XPOINTER_TO_DATA =
            "xmlns(rest=" + Constants.REST_NS + ")" +
                    "xpointer(/rest:resource/rest:data)";

    /**
     * Selects the rest:acl child; the rest prefix in the path is bound only by the xmlns(...) part
     * before it, so both parts must stay together.
     */
    public static final String XPOINTER_TO_ACL =
            "xmlns(rest=" + Constants.REST_NS + ")" +
                    "xpointer(/rest:resource/rest:acl)";

    /**
     * Name of the URL parameter that carries a revision.
     */
    public static final String URLPARAM_REVISION =
            "revision";

    /*
     * XML namespaces and prefixes of commonly used elements, attributes and PIs
     */

    public static final String REST = "rest";
    /**
     * Begins with '?', so it can only be appended to a URI that has no query string yet.
     */
    public static final String METADATADESC_POSTFIX = "?meta&data&desc";
    public static final String URI_POSTFIX_REPOSITORY = "repository/";
    /**
     * Evaluates to "/repository/"; the prefixes below append their own segment to it, each ending
     * in '/' so a resource name can follow directly.
     */
    public static final String URI_PREFIX_REPOSITORY = "/" + URI_POSTFIX_REPOSITORY;
    // assertions
    public static final String ARTIFACT_PREFIX_ASSERTIONS = "assertions/";
    /**
     * Evaluates to "/repository/assertions/".
     */
    public static final String URI_PREFIX_ASSERTIONS = URI_PREFIX_REPOSITORY + ARTIFACT_PREFIX_ASSERTIONS;

    // technical policies
    public static final String ARTIFACT_PREFIX_TECHNICAL_POLICIES = "hpsoaTechnicalPolicies/";
    /**
     * Built the same way as the assertions prefix: the repository prefix plus a segment ending in
     * '/'.
     */
    public static final String URI_PREFIX_TECHNICAL_POLICIES = URI_PREFIX_REPOSITORY + ARTIFACT_PREFIX_TECHNICAL_POLICIES;

    public static final String URI_PREFIX_ANY_RESOURCE = URI_PREFIX_REPOSITORY;
    /**
     * The namespace for xmlns declarations and the one bound to the xml prefix are fixed by the
     * XML namespace rules, so these values and their prefixes must not change.
     */
    public static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";
    public static final String XMLNS_PREFIX = "xmlns";
    public static final String XML_NS = "http://www.w3.org/XML/1998/namespace";
    public static final String XML_PREFIX = "xml";
    /**
     * Namespace of rest:resource documents; the XPointer constants and several Element names use
     * it with the prefix "rest".
     */
    public static final String REST_NS = "http://ixretia.com/2005/05/soa/resource";
    public static final String REST_PREFIX = REST;
    public static final String XLINK_NS = "http://www.w3.org/1999/xlink";
    public static final String XLINK_PREFIX = "xlink";

    /*
     *  ORM specific constants
     */

    public static final String RDBMS_MAPPING_NS = "http://ixretia.com/2005/05/soa/model/rdbms/mapping";

    /*
     *  Property constants
     */

    public static final String DOCUMENTATION_ARTIFACT_URN = "urn:com:ixretia:soa:model:artifacts:content:documentation";
    /**
     * Written in {namespaceURI}localPart notation, the form QName.toString produces and
     * QName.valueOf parses, using the same namespace as the "p" property names in Element.
     */
    public static final String DOCUMENTATION_TYPE = "{http://ixretia.com/2005/05/soa/model/property}documentation";

    /**
     * Qualified element names; QName equality compares only namespace URI and local part, so the
     * prefix given as third argument affects output but not matching.
     */
    public static final class Element {

        /*
         * XML elements
         */

        // search results and search
        public static final QName SEARCH_RESULTS = new QName(REST_NS, "searchResults", REST);
        public static final QName SEARCH_RESULT = new QName(REST_NS, "searchResult", REST);

        // not found resource
        public static final QName NOT_FOUND = new QName(REST_NS, "notFound", REST);

        // assertion, dependency
        public static final QName ASSERTION_QNAME_PROPERTY = new QName("http://ixretia.com/2005/05/soa/model/property", "assertionQName", "p");
        /**
         * Uses its own artifact namespace with prefix "a", unlike the property names, which use
         * prefix "p".
         */
        public static final QName ASSERTION_ARTIFACT = new QName("http://ixretia.com/2005/05/soa/model/artifact", "assertionArtifact", "a");

        //common
        public static final QName ARTIFACT_TYPE_GROUP = new QName("http://ixretia.com/2005/05/soa/model/propertyGroup", "artifactTypeGroup", "g");
        /**
         * Property names share one namespace with prefix "p", while property groups such as
         * artifactTypeGroup and nameGroup use a separate namespace with prefix "g".
         */
        public static final QName ARTIFACT_TYPE = new QName("http://ixretia.com/2005/05/soa/model/property", "artifactType", "p");
        public static final QName ARTIFACT_TYPE_SELECTOR = new QName("http://ixretia.com/2005/05/soa/model/property", "artifactTypeSelector", "p");
        public static final QName INCLUDED_ARTIFACT_SELECTOR = new QName("http://ixretia.com/2005/05/soa/model/property", "includedArtifactSelector", "p");
        public static final QName EXCLUDED_ARTIFACT_SELECTOR = new QName("http://ixretia.com/2005/05/soa/model/property", "excludedArtifactSelector", "p");

        public static final QName DOCUMENTATION = new QName(REST_NS, "documentation", REST);
        public static final QName DOCUMENT = new QName(REST_NS, "document", REST);
        public static final QName REVISION = new QName(REST_NS, "revision", REST);
        public static final QName NUMBER = new QName(REST_NS, "number", REST);
        public static final QName TIMESTAMP = new QName(REST_NS, "timestamp", REST);
        public static final QName NAME_GROUP = new QName("http://ixretia.com/2005/05/soa/model/propertyGroup", "nameGroup", "g");
        public static final QName NAME = new QName("http://ixretia.com/2005/05/soa/model/property", "name", "p");
        public static final QName DESCRIPTION_GROUP = new QName("http://ixretia.com/2005/05/soa/model/propertyGroup", "descriptionGroup", "g");
        public static final QName DESCRIPTION = new QName("http://ixretia.com/2005/05/soa/model/property", "description", "p");


    }

    /**
     * Attribute names: the two QNames are namespace-qualified, while the plain strings name
     * attributes that have no namespace.
     */
    public static final class Attribute {

        /**
         * Local parts are kept apart so that the qualified XLINK_HREF and XML_BASE below are built
         * from them.
         */
        public static final class LocalName {

            public static final String HREF = "href";
            public static final String BASE = "base";
        }

        /**
         * Resolves to the href attribute in the XLink namespace, with prefix xlink.
         */
        public static final QName XLINK_HREF = new QName(XLINK_NS, LocalName.HREF, XLINK_PREFIX);
        public static final QName XML_BASE = new QName(XML_NS, LocalName.BASE, XML_PREFIX);
        public static final String REVISION = "revision";
        public static final String REVISION_TIME = "revisionTime";
        public static final String PATH = "path";
        public static final String NOT_FOUND_NAME = "name";
        public static final String NOT_FOUND_NAMESPACE_URI = "namespaceURI";

        /**
         * Paging attributes on search results; RESULT_PAGE_SIZE holds the same text as
         * RESTParams.PAGE_SIZE.
         */
        public static final String RESULT_TOTAL_ITEM_COUNT = "totalItemCount";
        public static final String RESULT_PAGE = "page";
        public static final String RESULT_PAGE_SIZE = "pageSize";

        public static final String CONTENT_TYPE = "contentType";
    }

    /**
     * Names of REST request parameters, kept as plain strings.
     */
    public static final class RESTParams {

        public static final String ARTIFACT_TYPE = "artifactType";
        public static final String INCLUDED_PROPERTIES = "includedProperties";
        public static final String EXCLUDED_PROPERTIES = "excludedProperties";
        public static final String INCLUDED_ARTIFACTS = "includedArtifacts";
        public static final String EXCLUDED_ARTIFACTS = "excludedArtifacts";
        public static final String TEMPLATE_NAMES = "templateNames";
        public static final String IF_NEWER_THAN = "ifNewerThan";
        public static final String PAGE_SIZE = "pageSize";
        public static final String PAGE = "page";

        public static final String ARTIFACTS = "artifacts";
        public static final String APPLICATION = "application";
        public static final String APPLICATION_PLATFORM = "platform";
    }
}
