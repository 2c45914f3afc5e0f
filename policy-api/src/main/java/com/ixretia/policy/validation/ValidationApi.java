package com.ixretia.policy.validation;

import com.hp.ixretia.annotation.NotNull;

import java.util.Date;
import java.util.List;

import org.ixretia.policy.client.model.ValidationData;
import org.ixretia.policy.validation.ValidationException;

/**
 * Validation ids are longs, with -1 reserved for "not started". An entry built from an error
 * always carries that id, so callers should test getId() or getError() before calling
 * getValidationStatus.
 */
public interface ValidationApi {

    /**
     * Bean id of ValidationApi.
     */
    String BEAN_ID = "pm-validationApi";

    /**
     * Creates a new validation request object.
     *
     * @param type the type of the validation
     * @return a new validation request
     * @throws ValidationException any problem of validation
     */
    ValidationRequest createRequest(@NotNull ValidationType type) throws ValidationException;

    /**
     * Asynchronously starts a single validation from given validation request.
     *
     * @param request the validation request object
     * @return entry of the started validation, its id is -1 if the validation was not started
     * @throws ValidationException any problem of validation
     */
    ValidationEntry startValidation(ValidationRequest request) throws ValidationException;

    /**
     * Starts a list of validations asynchronously. Each request is started in own process preventing
     * from overloading the approximate request processor thread pool size. You can also specify
     * priority of validation - a higher priority validation is started before lower ones.
     *
     * <h4>Scheduling</h4>
     *
     * <p>The validations are started asynchronously in async thread pool.</p>
     *
     * <h4>Returns</h4>
     *
     * <p>A list of validation entries which carry currently available validation status information.</p>
     *
     * @param requests a list of validation requests created previously using {@link #createRequest(ValidationType)} which
     *                 describe what and how to validate
     * @return a list of validation entries
     * @throws ValidationException any problem of validation
     */
    List<ValidationEntry> startValidation(List<ValidationRequest> requests) throws ValidationException;

    /**
     * Deletes validation results by source UUID.
     *
     * @param sourceUuid the validations source UUID
     * @param ids ID of artifact validations to delete. If not specified, all validations are deleted.
     * @throws ValidationException any problem of validation
     */
    void deleteValidations(String sourceUuid, Long[] ids) throws ValidationException;

    /**
     * Cancels a validation and removes it from the list of currently running validations as well as removes
     * all its validation data results.
     *
     * @param validationId the validation identifier
     * @return number of affected rows by deleted validation
     * @throws ValidationException any problem of validation
     */
    int cancelValidation(long validationId) throws ValidationException;

    /**
     * Gets status of one validation.
     *
     * @param validationId the validation identifier
     * @return validation status
     * @throws ValidationException any problem of validation
     */
    ValidationStatus getValidationStatus(long validationId) throws ValidationException;

    /**
     * Return result of validation request specified by requests UUID. Returns null when
     * there are no available validation results or the validation is timed out.
     *
     * @param requestUuid the request UUID
     *
     * @return validation data in case of successful validation otherwise null
     *
     * @throws ValidationException any problem of validation
     */
    ValidationData getValidationData(String requestUuid) throws ValidationException;

    /**
     * Used to adapt status of validation with details of it.
     */
    class ValidationEntry {

        /**
         * Validation request to which this entry corresponds.
         */
        private ValidationRequest request;

        /**
         * ID of the ValidationData created on the server or <code>-1</code> if the validation was not started.
         */
        private long id;

        /**
         * The user who requested the validation.
         */
        private String userName;

        /**
         * UUID of request to create and proceed requested validation.
         */
        private String uuid;

        /**
         * Error when last validation attempt failed.
         */
        private ValidationException error;

        /**
         * Constructs the validation entry.
         * @param request the validation request
         * @param userName who submitted the validation request
         * @param id ID of ValidationData created on server for status retrieval
         * @param uuid UUID of request to create and proceed requested validation
         */
        public ValidationEntry(ValidationRequest request, String userName, long id, String uuid) {
            // Entry for an accepted validation. The request must not be null, because
            // getStartTime, getType and toString read it.
            this.request = request;
            this.userName = userName;
            this.id = id;
            this.uuid = uuid;
            // No error is recorded here, so getError() returns null for every entry built by this
            // constructor.
            this.error = null;
        }

         /**
         * Constructs the validation entry.
         * @param request the validation request
         * @param userName who submitted the validation request
         * @param error error which caused the validation failed
         */
        public ValidationEntry(ValidationRequest request, String userName, ValidationException error) {
            // Entry for a failed attempt. The request must still be non-null for getStartTime,
            // getType and toString.
            this.request = request;
            this.userName = userName;
            // -1 is the same "not started" sentinel that getId() and startValidation document. Any
            // other value would be taken as a real ValidationData id.
            this.id  = -1;
            // A failed attempt has no request uuid, so getUuid() returns null for these entries.
            this.uuid = null;
            this.error = error;
        }

        /**
         * Gets the ID of the ValidationData created on the server.
         * @return  id of the ValidationData created on the server or <code>-1</code> if the validation was not started
         */
        public long getId() {
            return id;
        }

        /**
         * Gets UUID of request to create and proceed requested validation.
         * @return  uuid of request to create and proceed requested validation
         */
        public String getUuid() {
            return uuid;
        }

        /**
         * When the validation was submitted.
         *
         * @return start time
         */
        public Date getStartTime() {
            // The time comes from the request, not from when this entry was built, so entries
            // sharing one request report the same start time.
            return this.request.getValidationTime();
        }

        /**
         * Gets validation request to which this entry belong.
         *
         * @return validation request
         */
        public ValidationRequest getValidationRequest() {
            return this.request;
        }

        /**
          * Gets user name who started the validation.
          *
          * @return user name
          */
        public String getUserName() {
            return this.userName;
        }

        /**
         * Gets the type of the validation, meaningful, when getId() returns != -1.
         * @return type of the validation
         */
        public ValidationType getType() {
            // Read from the request, so it returns a value even for failed entries whose id is -1.
            return this.request.getType();
        }

        /**
         * Gets error when last validation attempt failed.
         * @return error when last validation attempt failed
         */
        public ValidationException getError() {
            return error;
        }

        @Override
        public String toString() {
            // Prints type, user, start time and id. For example, a failed entry's text ends with "
            // -> -1", and the error itself is not included.
            return getType() + " by " + userName + " at " + getStartTime() + " -> " + id;
        }
    }                          

}
