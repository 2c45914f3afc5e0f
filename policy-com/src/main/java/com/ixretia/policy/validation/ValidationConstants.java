/*
 * Holds only static final constants, grouped in nested classes, with no methods or state. The
 * Dialect QNames all share DIALECT_NS. The SourceType values are what resource type sets are
 * matched against: ResourceImpl adds a QNameSourceType for each parsed root element, and
 * SourceCollectionImpl.getSources filters resources with supportsType. The remaining classes group
 * request parameter names, action result codes, validation kinds, report formats and file
 * extensions.
 */
package com.ixretia.policy.validation;

import com.ixretia.policy.store.Constants;

import javax.xml.namespace.QName;

import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.assertion.MIMESourceType;
import org.ixretia.policy.assertion.QNameSourceType;
import org.ixretia.xml.XMLConstants;

/**
 * Collection of various constants related to validation.
 */
public final class ValidationConstants {

    /**
     * Namespace URI of validation assertions.
     */
    public static final String DIALECT_NS = "http://ixretia.com/2005/10/soa/policy/validation";

    /**
     * The namespace used in scripts. Defaults are provided by the PM.
     */
    public static final String PM_XQUERY_NS = "http://ixretia.com/2005/10/soa/policy/validation/xquery";

    /**
     * Variable name containing the debug mode flag (true/false).
     */
    public static final String XQUERY_DEBUG = "debug";

    /**
     * The role that allows/disallows validation assertions to pass without candidate fact
     */
    public static final String VALIDATION_ROLE = "allow_validation";

    /**
     * Definitions of validation assertion dialects.
     */
    public static final class Dialect {

        /**
         * XPath validation dialect - {http://ixretia.com/2005/10/soa/policy/validation}XPath
         */
        public static final QName XPATH = new QName(DIALECT_NS, "XPath", "vxp");

        /**
         * XQuery validation dialect - {http://ixretia.com/2005/10/soa/policy/validation}XQuery
         */
        public static final QName XQUERY = new QName(DIALECT_NS, "XQuery", "vxq");

        /**
         * Valid XML doc validation dialect (XML well-formed) - {http://ixretia.com/2005/10/soa/policy/validation}XMLSyntaxValidity
         */
        public static final QName XML = new QName(DIALECT_NS, "XMLSyntaxValidity", "vxml");

         /**
         * WSDL validation dialect - {http://ixretia.com/2005/10/soa/policy/validation}WSDLReferencesValidity
         */
        public static final QName WSDL = new QName(DIALECT_NS, "WSDLReferencesValidity", "vwsdl");

        /**
         * SOAP validation dialect - {http://ixretia.com/2005/10/soa/policy/validation}SOAPMessageValidity
         */
        public static final QName SOAP = new QName(DIALECT_NS, "SOAPMessageValidity", "vsoap");

        /**
         * XML Schema validation dialect (Syntax) - {http://ixretia.com/2005/10/soa/policy/validation}XMLSchemaReferencesValidity
         */
        public static final QName XSD = new QName(DIALECT_NS, "XMLSchemaReferencesValidity", "vxsd");

        /**
         * Validation of encoding of the uri pointers.
         */
        public static final QName ENCODING = new QName(DIALECT_NS, "Encoding", "venc");
    }


    /**
     * Contains definitions of validation assertion source types.
     */
    public static final class SourceType {

        /**
         * BusinessEntity element
         */
        private static final String BUSINESS_ENTITY = "businessEntity";

        /**
         * BusinessService element
         */
        private static final String BUSINESS_SERVICE = "businessService";

        /**
         * These wrap QNames from PolicyConstants. A resource carries one of them only if its
         * parsed root element has that name or it was added with addType. Matching rests on
         * QNameSourceType's equals and hashCode, because supportsType uses Set.contains.
         */
        public static final QNameSourceType CONVERSATION = new QNameSourceType(PolicyConstants.Element.CONV_CONVERSATION);
        public static final QNameSourceType MESSAGE = new QNameSourceType(PolicyConstants.Element.MSG_MESSAGE);

        /**
         * XML Schema Nodes
         */
        public static final QNameSourceType XSD_1999_SCHEMA = new QNameSourceType(XMLConstants.Element.XSD_1999_SCHEMA);
        /**
         * The three schema constants are separate values. ResourceImpl's constructor adds one root
         * QName type, so getSources called with one of them does not return resources typed with
         * another; code wanting all three must query each.
         */
        public static final QNameSourceType XSD_2000_SCHEMA = new QNameSourceType(XMLConstants.Element.XSD_2000_SCHEMA);
        public static final QNameSourceType XSD_2001_SCHEMA = new QNameSourceType(XMLConstants.Element.XSD_2001_SCHEMA);


        /**
         * UDDI Nodes
         */
        public static final QNameSourceType UDDI_V2_BUSINESS_ENTITY = new QNameSourceType(
            new QName("urn:uddi-org:api_v2", BUSINESS_ENTITY));
        /**
         * The v2 and v3 constants differ only in namespace URI and reuse the private local names;
         * for example, UDDI_V2_BUSINESS_ENTITY is {urn:uddi-org:api_v2}businessEntity. They are
         * built without a prefix, which does not affect QName equality, since that compares only
         * namespace URI and local part.
         */
        public static final QNameSourceType UDDI_V3_BUSINESS_ENTITY = new QNameSourceType(
            new QName("urn:uddi-org:api_v3", BUSINESS_ENTITY));
        public static final QNameSourceType UDDI_V2_BUSINESS_SERVICE = new QNameSourceType(
            new QName("urn:uddi-org:api_v2", BUSINESS_SERVICE));
        public static final QNameSourceType UDDI_V3_BUSINESS_SERVICE = new QNameSourceType(
            new QName("urn:uddi-org:api_v3", BUSINESS_SERVICE));


        /**
         * WSDL Nodes
         */
        public static final QNameSourceType WSDL_DEFINITIONS = new QNameSourceType(XMLConstants.Element.WSDL_DEFINITIONS);

        /**
         * SOAP Nodes
         */
        public static final QNameSourceType SOAP_ENVELOPE = new QNameSourceType(XMLConstants. Element.SOAP_ENVELOPE);

        /**
         * Resource
         */
        public static final QNameSourceType RESOURCE = new QNameSourceType(Constants.Element.RESOURCE);

        /**
         * Endpoint artifact
         */
        public static final QNameSourceType ENDPOINT_ARTIFACT = new QNameSourceType(new QName(
            "http://ixretia.com/2005/05/soa/model/artifact", "endpointArtifact", "a"));

        /**
         * ResourceImpl's constructor adds only the root element's QNameSourceType, so a resource
         * matches these MIME types only after addType has been called with them.
         */
        public static final MIMESourceType TEXT_XML = new MIMESourceType("text/xml");

        public static final MIMESourceType APPLICATION_XML = new MIMESourceType("application/xml");

    }

    /**
     * Parameters used in the REST API
     */
    public static final class RESTParams {

        /**
         * The values differ from the constant names in case and form; for example, RESULT_ID is
         * "resultid" and REPORT_DEFINITION_ID is "rdefid". Code matching raw parameter text must
         * therefore use the values, not the names.
         */
        public static final String SOURCE = "source";

        public static final String POLICY = "policy";

        public static final String CREDENTIALS = "credentials";

        public static final String PRIORITY = "priority";

        public static final String RESULT_ID = "resultid";

        public static final String ASSERTION_ID = "assertionid";

        public static final String SUCCESS = "success";

        public static final String IDHINT = "idhint";

        public static final String CANCEL = "cancel";

        public static final String EXECUTION_ID = "executionid";

        public static final String DELETE = "delete";

        public static final String STATUS = "status";

        public static final String VALIDATION_COUNT = "validationCount";

        public static final String REPORT_DEFINITION_ID = "rdefid";

        public static final String REPORT_TITLE = "title";

        public static final String MIME_TYPE = "mime";

        public static final String DATE = "date";

        public static final String ID = "id";

        public static final String REPORT_DOCUMENT_ID = "rdocid";

        public static final String REST_ACTION = "action";

        public static final String REST_ACTION_RENDER_SUMMARY = "renderSummary";

        public static final String REST_ACTION_RENDER_DETAIL = "renderDetail";

        public static final String REST_ACTION_RENDER_ANY = "renderAny";

        public static final String REST_ACTION_GET_RENDERING_STATUS = "renderingStatus";

        public static final String REST_ACTION_GET_REPORT = "getReport";
    }

    /**
     * Result codes of actions.
     */
    public static final class ResultCodes {

        /**
         * These action codes do not overlap Result's codes 2 to 5. Passed to Result.fromCode, 101
         * falls to the default branch and yields RESULT_NOT_APPLICABLE, so the two code sets must
         * not be mixed.
         */
        public static final int ACTION_SUCCEED  = 101;

        public static final int ALREADY_CANCELED    = 102;

        public static final int ALREADY_FINISHED    = 103;

        public static final int ACTION_FAILED   = 500;
    }

    /**
     * Types of validation.
     */
    public static final class ValidationTypes {

        /**
         * These are upper-case strings, and case-sensitive String.equals tells "ADHOC" apart from
         * "adhoc".
         */
        public static final String ADHOC  = "ADHOC";

        public static final String COLLECTION  = "COLLECTION";

    }

    /**
     * Format names are bare extensions without the dot; the matching FileExtensions value is the
     * dot plus this text, so "." + XML gives ".xml", which is XML_FILE_EXTENSION. Its XML constant
     * shares a simple name with Dialect.XML, a QName, so references need the nested class name.
     */
    public static final class ValidationReportFormat {

        public static final String TXT  = "txt";

        public static final String XML  = "xml";

        public static final String HTML =    "html";

    }

    /**
     * Common file extensions used in various on demand validation elements.
     */
    public static final class FileExtensions {

        /**
         * The leading dot is part of each value, so appending one to a base name such as "report"
         * gives "report.xml" with no separator added.
         */
        public static final String XML_FILE_EXTENSION    = ".xml";

        public static final String TXT_FILE_EXTENSION    = ".txt";

        public static final String HTML_FILE_EXTENSION   = ".html";

    }
}
