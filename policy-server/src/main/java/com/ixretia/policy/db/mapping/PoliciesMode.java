package com.ixretia.policy.db.mapping;

/**
 * Mode determining what business and lifecycle policies store to DB
 */
public enum PoliciesMode {
    /** all policies by default*/
    ALL,
    /** only lifecycle policies*/
    LIFECYCLE,
    /** only business policies*/
    BUSINESS_POLICIES
}
