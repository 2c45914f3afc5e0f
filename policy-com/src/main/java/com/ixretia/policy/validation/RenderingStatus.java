/*
 * Type-safe status values with a fixed set of three shared instances that map to and from the
 * integers 1 to 3.
 */
package com.ixretia.policy.validation;

public final class RenderingStatus {

    // possible values for enumeration
    public static final RenderingStatus PENDING = new RenderingStatus(1);
    public static final RenderingStatus DONE    = new RenderingStatus(2);
    public static final RenderingStatus FAILED  = new RenderingStatus(3);
    
    // discriminator of this instance
    private final int value;
    
    // private constructor
    private RenderingStatus(int value) {
        // The private constructor limits instances to the three constants, so they can be compared
        // by reference.
        this.value = value;
    }
    
    // an discriminator
    public final int getDiscriminator() {
        return value;
    } 
    
    // retrieve an instance of enum from int value
    public static RenderingStatus getInstance(int discriminator) {
        // Converts a stored integer back to the shared constant; any value outside 1 to 3 throws
        // IllegalArgumentException naming that value.
        switch (discriminator) {
            case 1:
                return PENDING;
            case 2: 
                return DONE;
            case 3: 
                return FAILED;
            default:
                throw new IllegalArgumentException("discriminator = " + discriminator);
        }
    }
    
    @Override
    public String toString() {
        // Gives the constant's name, matching the cases in getInstance().
        switch(value) {
        case 1:
            return "PENDING";
        case 2: 
            return "DONE";
        case 3: 
            return "FAILED";
        default: 
            return null;
    }
    }
        
}
