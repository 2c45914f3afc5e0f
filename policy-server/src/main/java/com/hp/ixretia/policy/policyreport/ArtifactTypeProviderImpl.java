/*
 * Lists the artifact type names offered for policy reports, taking the first element of each pair
 * from the helper's caption-sorted list and dropping "artifactBase".
 */
package com.hp.ixretia.policy.policyreport;

import com.hp.ixretia.lang.Pair;
import com.hp.ixretia.sc.ArtifactTypeHelper;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;

public class ArtifactTypeProviderImpl implements ArtifactTypeProvider {

    private ArtifactTypeHelper artifactTypeHelper;

    @Required
    public void setArtifactTypeHelper(ArtifactTypeHelper artifactTypeHelper) {
        this.artifactTypeHelper = artifactTypeHelper;
    }

    public List<String> getAvailableArtifacts() {
        List<Pair<String, String>> artifactTypePairs = artifactTypeHelper.getArtifactTypeCaptionSortedList(false, true);
        List<String> result = new ArrayList<String>();
        for (Pair<String, String> pair : artifactTypePairs) {
            // The result keeps the helper's sorted order, one entry per pair.
            result.add(pair.getFirst());
        }

        // filter out the artifactBase
        result.remove("artifactBase");

        // List.remove(Object) drops only the first "artifactBase" entry and does nothing when it
        // is absent.
        return result;
    }
}
