package org.ixretia.policy.client;

import java.util.Date;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;

/**
 * Client of the Policy Manager server: requests validations that the server runs.
 */
public abstract class ValidationClient {

    /**
     * Returns the client of a server: it asks the server's remote validation endpoint over HTTP.
     *
     * @param serverURI the URI of the endpoint, e.g. <code>http://host:port/policymgr/</code>
     * @return the client
     */
    public static ValidationClient getInstance(String serverURI) throws ValidationClientException {
        // Always the HTTP client. Nothing is contacted and serverURI is not checked until
        // validate.
        return new HttpValidationClient(serverURI);
    }

    /**
     * Requests a validation.
     *
     * @param sourceURI the source
     * @param policyURIs the technical policies
     * @param credentials the credentials
     * @param priority 0 low, 1 high
     * @return the record of the requested validation
     */
    public abstract ValidationRecord validate(String sourceURI, String[] policyURIs, CredentialsList credentials,
                                              int priority) throws ValidationClientException, CredentialsException;

    /**
     * Record of a requested validation.
     */
    public static class ValidationRecord {

        /**
         * All four values come from the attributes of the server's validationRecord.
         */
        private final long id;

        private final String uuid;

        private final String viewURI;

        private final Date startTime;

        public ValidationRecord(long id, String uuid, String viewURI, Date startTime) {
            this.id = id;
            this.uuid = uuid;
            this.viewURI = viewURI;
            // The Date is stored as passed; it is mutable, so changes by the caller or the
            // getter's user change the record.
            this.startTime = startTime;
        }

        public long getId() {
            return id;
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * @return the URI of the page that shows the result
         */
        public String getViewURI() {
            return viewURI;
        }

        public Date getStartTime() {
            return startTime;
        }
    }
}
