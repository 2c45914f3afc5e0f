/*
 * Integer codes for resource roles, four distinct values ranging from 2 to 5.
 */
package com.ixretia.policy.db;

public class MappingConstants {
    public static final int RESOURCE_ROLE_SOURCE = 3;
    public static final int RESOURCE_ROLE_TP = 2;
    public static final int RESOURCE_ROLE_UNSPECIFIED = 4;
    public static final int RESOURCE_ROLE_POLICY_REPORT = 5;
}
