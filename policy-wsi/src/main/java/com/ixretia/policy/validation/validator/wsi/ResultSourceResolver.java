package com.ixretia.policy.validation.validator.wsi;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.wsi.test.report.AssertionResult;

/* No localization needed. */

/**
 * Maps assertion result to a source document and its location.
 *
 */
interface ResultSourceResolver {
    /**
     * Get assertion source document and location.
     * @param assertionResult assertion result
     * @return location
     * @throws ResourceException Resource was not evaluated and throwing flag was set.
     * @throws CredentialsException evaluation of invalid credentials is prohibited
     */
    Location getSourceLocation(AssertionResult assertionResult) throws ResourceException, CredentialsException;
    
    /**
     * Holds source document and location of assertion result.
     */
    static class Location {
        /**
         * The fields are public and mutable, so code holding a Location can change what it points
         * to.
         */
        public Resource source;
        public String xpointer;
        public int lineNumber;
        public int columnNumber;
        
        /**
         * Full position: an xpointer into the source plus a line and column.
         */
        public Location(Resource source, String xpointer, int lineNumber, int columnNumber) {
            this.source = source;
            this.xpointer = xpointer;
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }
        
        /**
         * Only the document is known here: line and column are -1 to mean unknown, and xpointer
         * stays null.
         */
        public Location(Resource source) {
            this.source = source;
            this.columnNumber = -1;
            this.lineNumber = -1;
        }
    }
}
