/*
 * Stand-in for the maker's HTTP library (org.hp.ixretia.http): the set of credentials
 * available to a request, looked up by URI prefix.
 */
package org.hp.ixretia.http;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * List of per-URI basic credentials.
 */
public class CredentialsList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<BasicCredentials> credentials = new ArrayList<BasicCredentials>();

    /**
     * Creates an empty list.
     */
    public CredentialsList() {
    }

    /**
     * Creates a list with the entries of another.
     *
     * @param other the list to copy
     */
    public CredentialsList(CredentialsList other) {
        credentials.addAll(other.credentials);
    }

    public synchronized boolean isEmpty() {
        return credentials.isEmpty();
    }

    /**
     * Adds credentials. Later entries win over earlier ones for the same prefix.
     *
     * @param c the credentials
     */
    public synchronized void addCredentials(BasicCredentials c) {
        if (c == null) {
            throw new IllegalArgumentException("credentials must not be null");
        }
        credentials.add(c);
    }

    /**
     * Finds the credentials for a request URI: the entry with the longest matching prefix.
     *
     * @param uri the request URI
     * @return the credentials, or null when none apply
     */
    public synchronized BasicCredentials getCredentials(String uri) {
        if (uri == null || credentials.isEmpty()) {
            return null;
        }
        URI request;
        try {
            request = new URI(uri);
        } catch (URISyntaxException e) {
            return null;
        }
        BasicCredentials best = null;
        int bestLength = -1;
        for (BasicCredentials c : credentials) {
            int length = c.match(request);
            if (length >= 0 && length >= bestLength) {
                best = c;
                bestLength = length;
            }
        }
        return best;
    }

    /**
     * Returns the entries (for logs; passwords are hidden).
     *
     * @return a description
     */
    public synchronized String toString() {
        return "CredentialsList" + credentials;
    }
}
