package org.ixretia.policy.client;

import java.util.Date;

import org.hp.ixretia.http.CredentialsException;
import org.hp.ixretia.http.CredentialsList;
import org.ixretia.policy.localization.L10n;

/**
 * Client of the Policy Manager server: requests validations that the server runs.
 */
public abstract class ValidationClient {

    /**
     * Returns the client of a server. The server part is not in this build, so no client is available.
     *
     * @param serverURI the server URI
     * @return the client
     * @throws ValidationClientException always, as no client is available
     */
    public static ValidationClient getInstance(String serverURI) throws ValidationClientException {
        throw new ValidationClientException(new L10n("validation.client.not-available").arg(serverURI));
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

        private final long id;

        private final String uuid;

        private final String viewURI;

        private final Date startTime;

        public ValidationRecord(long id, String uuid, String viewURI, Date startTime) {
            this.id = id;
            this.uuid = uuid;
            this.viewURI = viewURI;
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
