package com.ixretia.policy.store;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.ixretia.http.OldURLHelper;

/**
 * Cache of the objects read from repository resources, shared by all stores: soft references by key.
 */
public class ResourceCache {

    /** The cached objects (SoftReference values) by key. */
    protected static final Map cache = Collections.synchronizedMap(new HashMap());

    /**
     * @param uri a resource URI
     * @return the cache key of the resource: the normalized URI without query
     */
    protected static String getKey(String uri) {
        int pos = uri.indexOf('?');
        return URI.create(pos < 0 ? uri : uri.substring(0, pos)).normalize().toString();
    }

    /**
     * @param uri a resource URI
     * @return the URI of the resource's metadata, descriptor and data
     */
    protected static String getFullURI(String uri) {
        return OldURLHelper.createRestURI(uri, -1, OldURLHelper.LEAVE_TIMESTAMP, 7);
    }

    /**
     * @param base the base URI of a store
     * @param templateQName the template QName of an assertion definition
     * @return the cache key of the definition with that template in that store
     */
    protected static String getQNameKey(String base, QName templateQName) {
        return base + '#' + templateQName;
    }
}
