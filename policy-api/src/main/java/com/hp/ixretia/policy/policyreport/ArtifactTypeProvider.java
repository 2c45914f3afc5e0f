/*
 * Declares a single call that returns the available artifacts as strings.
 */
package com.hp.ixretia.policy.policyreport;

import java.util.List;

public interface ArtifactTypeProvider {

    List<String> getAvailableArtifacts();
}
