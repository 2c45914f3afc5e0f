/*
 * Keeps read-only Assertion and TechnicalPolicy objects in the inherited cache map as soft
 * references keyed by getKey(uri), and revalidates every hit with a conditional GET before
 * returning it. An ObjectProcessor supplies the per-type construction and metadata access, so one
 * getObject routine serves both types. getAssertion additionally stores each assertion under a key
 * built from the store base and its template QName.
 */
package com.ixretia.policy.store.s2;

import com.ixretia.policy.store.Resource;
import com.ixretia.policy.store.ResourceCache;

import java.lang.ref.SoftReference;
import java.util.Date;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.xml.XMLException;

/**
 * In contrast to base ResourceCache its getObject uses conditional GET.
 */
final class S2ResourceCache extends ResourceCache {

    /**
     * Per-type strategy: create builds a read-only object from a fetched Resource, and getMetadata
     * reads back its revision time for revalidation.
     */
    protected static interface ObjectProcessor {
        public Metadata getMetadata(Object o);

        public Object create(Resource r)
            throws XMLException;
    }

    protected static final ObjectProcessor assertionProcessor = new ObjectProcessor() {
        public Metadata getMetadata(Object o) {
            return ((Assertion)o).getMetadata();
        }

        public Object create(Resource r)
            throws XMLException {

            return new Assertion(r.getMetadata(), r.getData(), true);
        }
    };

    protected static final ObjectProcessor tpProcessor = new ObjectProcessor() {
        public Metadata getMetadata(Object o) {
            return ((TechnicalPolicy)o).getMetadata();
        }

        public Object create(Resource r)
            throws XMLException {

            return new TechnicalPolicy(r.getMetadata(), r.getData(), true);
        }
    };

    protected static Object getObject(String uri, CredentialsList c, ObjectProcessor op)
        throws XMLException, StoreException, CredentialsException {

        String key = getKey(uri);

        Object o = cache.get(key);
        if (o != null) {
            // The soft reference may have been cleared by the garbage collector, which turns a hit
            // into a miss here.
            o = ((SoftReference)o).get();
        }

        if (o == null) {

            // Do not have cached object or it was garbage collected. Read
            // actual representation and add to cache.

            Resource r = S2ResourceStore.get(getFullURI(uri), c);
            o = op.create(r);

            cache.put(key, new SoftReference(o));
        } else {
            // There is cached object. Try to re-read only if the
            // resource was updated.

            Date revision = op.getMetadata(o).getRevisionTime();
            // The cached revision time is sent as If-Modified-Since; without a revision, time 0 is
            // sent, so the server returns the full resource.
            Resource r = S2ResourceStore.get(getFullURI(uri), (revision == null) ? 0 : revision.getTime(), c);
            // A null result means 304 Not Modified and the cached object is returned as is;
            // otherwise the newer copy replaces the entry.
            if (r != null) {
                // Actual representation was retrieved. Re-add to cache.

                o = op.create(r);
                cache.put(key, new SoftReference(o));
            }
        }

        return o;
    }

    public static Assertion getAssertion(String uri, CredentialsList c, String base)
        throws StoreException, CredentialsException, XMLException {

        Assertion a = (Assertion)getObject(uri, c, assertionProcessor);

        // The same object becomes reachable by template QName, replacing any earlier entry for
        // that QName under this base.
        cache.put(getQNameKey(base, a.getTemplateQName()), new SoftReference(a));

        return a;
    }

    public static TechnicalPolicy getTechnicalPolicy(String uri, CredentialsList c)
        throws StoreException, CredentialsException, XMLException {

        return (TechnicalPolicy)getObject(uri, c, tpProcessor);
    }
}
