/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm): its artifact tool, which the product only injects.
 */
package com.hp.ixretia.repository.sdm;

/**
 * Helpers for artifacts.
 */
public class ArtifactTool {
}
