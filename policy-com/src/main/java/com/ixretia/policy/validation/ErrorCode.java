/*
 * Holds the qualified names used as error codes for validation issues; all five share one
 * namespace URI and differ only in their local part, and the private constructor keeps the class a
 * pure constant holder.
 */
package com.ixretia.policy.validation;

import javax.xml.namespace.QName;

/**
 * Error codes for issues returned by the Policy Manager validation framework
 */
public final class ErrorCode {


    public static final QName XPATH_NO_MATCH = new QName("http://ixretia.com/2005/10/soa/policy", "XPathNoMatch");
    public static final QName XPATH_FALSE = new QName("http://ixretia.com/2005/10/soa/policy", "XPathFalse");
    public static final QName XQUERY_NO_MATCH = new QName("http://ixretia.com/2005/10/soa/policy", "XQueryNoMatch");
    public static final QName XQUERY_RET_FALSE = new QName("http://ixretia.com/2005/10/soa/policy", "XQueryFalseReturnValue");
    public static final QName XQUERY_FAIL = new QName("http://ixretia.com/2005/10/soa/policy", "XQueryFail");


    private ErrorCode() {
        // prevent instantiation
    }
    
}
