/*
 * Stand-in for the platform's service catalog (com.hp.ixretia.sc).
 */
package com.hp.ixretia.sc;

import java.util.List;

import com.hp.ixretia.lang.Pair;

/**
 * The artifact types that the catalog offers.
 */
public interface ArtifactTypeHelper {

    /**
     * @param includeSystem whether the platform's own types (e.g. policy reports) are listed
     * @param includeAbstract whether the types that only others extend are listed
     * @return (type name, caption) pairs sorted by caption
     */
    List<Pair<String, String>> getArtifactTypeCaptionSortedList(boolean includeSystem, boolean includeAbstract);
}
