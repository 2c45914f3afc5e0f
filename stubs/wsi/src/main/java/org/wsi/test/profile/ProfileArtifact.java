/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.profile.ProfileArtifact.
 */
package org.wsi.test.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The test assertions of one artifact type: discovery, description, message or envelope.
 */
public class ProfileArtifact {

    private final List<TestAssertion> testAssertions = new ArrayList<TestAssertion>();

    void add(TestAssertion testAssertion) {
        testAssertions.add(testAssertion);
    }

    /**
     * @return the test assertions in document order
     */
    public List<TestAssertion> getTestAssertions() {
        return Collections.unmodifiableList(testAssertions);
    }

    /**
     * @param id an assertion ID
     * @return the test assertion, or null when the artifact has none of that ID
     */
    public TestAssertion getTestAssertion(String id) {
        for (TestAssertion ta : testAssertions) {
            if (ta.getId().equals(id)) {
                return ta;
            }
        }
        return null;
    }
}
