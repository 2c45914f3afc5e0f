/*
 * Stand-in for the platform's SOA repository API (com.hp.ixretia.repository.sdm).
 */
package com.hp.ixretia.repository.sdm;

import org.hp.ixretia.localization.L10n;

/**
 * Display names of artifact types.
 */
public interface SdmUiLabelResolver {

    L10n getArtifactLabel(String sdmName);
}
