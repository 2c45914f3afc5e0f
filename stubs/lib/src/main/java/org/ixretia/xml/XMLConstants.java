/*
 * Stand-in for the maker's XML library (org.ixretia.xml): names of well-known XML elements and attributes.
 */
package org.ixretia.xml;

import javax.xml.namespace.QName;

/**
 * Qualified names of the XML Schema, WSDL 1.1, SOAP 1.1, XML and XLink items the product reads.
 */
public final class XMLConstants {

    /** XML Schema namespace of 1999. */
    private static final String XSD_1999_NS = "http://www.w3.org/1999/XMLSchema";

    /** XML Schema namespace of 2000/10. */
    private static final String XSD_2000_NS = "http://www.w3.org/2000/10/XMLSchema";

    /** XML Schema namespace (recommendation). */
    private static final String XSD_2001_NS = "http://www.w3.org/2001/XMLSchema";

    /** WSDL 1.1 namespace. */
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

    /** SOAP 1.1 envelope namespace. */
    private static final String SOAP_ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** XML namespace (xml: prefix). */
    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /** XLink namespace (no trailing slash). */
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    private XMLConstants() {
    }

    /**
     * Element names.
     */
    public static final class Element {

        /** {http://www.w3.org/1999/XMLSchema}schema */
        public static final QName XSD_1999_SCHEMA = new QName(XSD_1999_NS, "schema", "xsd");

        /** {http://www.w3.org/2000/10/XMLSchema}schema */
        public static final QName XSD_2000_SCHEMA = new QName(XSD_2000_NS, "schema", "xsd");

        /** {http://www.w3.org/2001/XMLSchema}schema */
        public static final QName XSD_2001_SCHEMA = new QName(XSD_2001_NS, "schema", "xsd");

        /** {http://schemas.xmlsoap.org/wsdl/}definitions */
        public static final QName WSDL_DEFINITIONS = new QName(WSDL_NS, "definitions", "wsdl");

        /** {http://schemas.xmlsoap.org/wsdl/}types */
        public static final QName WSDL_TYPES = new QName(WSDL_NS, "types", "wsdl");

        /** {http://schemas.xmlsoap.org/wsdl/}import */
        public static final QName WSDL_IMPORT = new QName(WSDL_NS, "import", "wsdl");

        /** {http://schemas.xmlsoap.org/soap/envelope/}Envelope */
        public static final QName SOAP_ENVELOPE = new QName(SOAP_ENV_NS, "Envelope", "soapenv");

        /** {http://schemas.xmlsoap.org/soap/envelope/}Header */
        public static final QName SOAP_HEADER = new QName(SOAP_ENV_NS, "Header", "soapenv");

        /** {http://schemas.xmlsoap.org/soap/envelope/}Body */
        public static final QName SOAP_BODY = new QName(SOAP_ENV_NS, "Body", "soapenv");

        /** {http://schemas.xmlsoap.org/soap/envelope/}Fault */
        public static final QName SOAP_FAULT = new QName(SOAP_ENV_NS, "Fault", "soapenv");

        private Element() {
        }
    }

    /**
     * Attribute names.
     */
    public static final class Attribute {

        /** xml:base */
        public static final QName XML_BASE = new QName(XML_NS, "base", "xml");

        /** xlink:href, in {http://www.w3.org/1999/xlink} */
        public static final QName XLINK_HREF = new QName(XLINK_NS, "href", "xlink");

        /** Unqualified location (of wsdl:import). */
        public static final QName WSDL_IMPORT_LOCATION = new QName("", "location");

        /** Unqualified schemaLocation (of xsd:import and xsd:include). */
        public static final QName XSD_SCHEMA_LOCATION = new QName("", "schemaLocation");

        /** soapenv:actor */
        public static final QName SOAP_ACTOR = new QName(SOAP_ENV_NS, "actor", "soapenv");

        /** soapenv:mustUnderstand */
        public static final QName SOAP_MUST_UNDERSTAND = new QName(SOAP_ENV_NS, "mustUnderstand", "soapenv");

        private Attribute() {
        }
    }
}
