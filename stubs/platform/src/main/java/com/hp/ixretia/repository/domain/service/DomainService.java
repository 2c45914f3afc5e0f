/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.domain.service): its domain service, which the product only injects.
 */
package com.hp.ixretia.repository.domain.service;

/**
 * The repository's domains.
 */
public class DomainService {
}
