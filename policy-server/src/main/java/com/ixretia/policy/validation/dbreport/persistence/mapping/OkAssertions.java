/*
 * Marks assertion records whose result is compliant, adding to AbstractAssertions only a fixed
 * result, its own entity class and a hash offset.
 */
package com.ixretia.policy.validation.dbreport.persistence.mapping;

import com.ixretia.policy.validation.AssertionResult;

/** Class representing passed assertions.
 * 
 */
public class OkAssertions extends AbstractAssertions {

    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#getAssertionResult()
     */
    @Override
    public AssertionResult getAssertionResult() {
        // Every instance reports compliant, whatever else the record holds.
        return AssertionResult.RESULT_COMPLIANT;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();

        // constant offset distinguishing OK assertions
        result = prime * result + 200;
        // The result is 31 times the parent hash plus 200; a parent hash of 0 gives 200, a parent
        // hash of 1 gives 231.
        return result;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Equality is left entirely to AbstractAssertions, as this class has no fields of its own.
        if (!super.equals(obj))
            return false;

        return true;
    }


    /* (non-Javadoc)
     * @see com.ixretia.policy.validation.dbreport.persistence.mapping.AbstractAssertions#getEntityClass()
     */
    @Override
    public Class getEntityClass() {
        // The class check in AbstractBaseEntity.equals compares this value, so these records do
        // not equal another entity class that has the same id.
        return OkAssertions.class;
    }
}
