/*
 * StoreException that turns an HTTPException into a RestException and exposes its error code and
 * URL. S2ResourceStore.save uses the code to tell "already exists" from "not found" failures.
 */
package com.ixretia.policy.store.s2;

import com.ixretia.policy.util.RestException;

import javax.xml.namespace.QName;

import org.hp.ixretia.http.HTTPException;
import org.ixretia.policy.StoreException;
import org.ixretia.xml.XMLException;

/**
 * StoreException holding RestException exception cause.
 */

public class S2StoreException extends StoreException {
    private RestException restException;

    public S2StoreException(HTTPException cause)
        throws XMLException {

        // Building the RestException can itself throw XMLException, which this constructor passes
        // on.
        this(new RestException(cause));
    }

    private S2StoreException(RestException cause) {
        super(cause);
        this.restException = cause;
    }

    public QName getCode() {
        return restException.getCode();
    }

    public String getURL() {
        return restException.getURL();
    }
}
