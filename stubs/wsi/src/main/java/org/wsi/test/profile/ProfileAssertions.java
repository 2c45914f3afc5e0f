/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.ProfileAssertions.
 */
package org.wsi.test.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * A test assertion document: its name and its artifacts.
 */
public class ProfileAssertions {

    private final String tadName;

    private final Map<String, ProfileArtifact> artifacts = new HashMap<String, ProfileArtifact>();

    ProfileAssertions(String tadName) {
        this.tadName = tadName;
    }

    void addArtifact(String type, ProfileArtifact artifact) {
        artifacts.put(type, artifact);
    }

    public String getTADName() {
        return tadName;
    }

    /**
     * @param type "discovery", "description", "message" or "envelope"
     * @return the artifact, or null when the document has none of that type
     */
    public ProfileArtifact getArtifact(String type) {
        return artifacts.get(type);
    }

    /**
     * @param id an assertion ID
     * @return the test assertion of any artifact, or null
     */
    public TestAssertion getTestAssertion(String id) {
        for (ProfileArtifact artifact : artifacts.values()) {
            TestAssertion ta = artifact.getTestAssertion(id);
            if (ta != null) {
                return ta;
            }
        }
        return null;
    }
}
