/*
 * Stand-in for the platform's security (com.ixretia.platform.security).
 */
package com.ixretia.platform.security;

/**
 * Permissions on repository resources.
 */
public enum Permission {
    READ
}
