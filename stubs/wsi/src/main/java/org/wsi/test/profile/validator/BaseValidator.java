/*
 * Part of the stand-in for the WS-I Testing Tools (org.wsi.test.profile.validator): what its validators share.
 */
package org.wsi.test.profile.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.wsi.test.profile.ProfileArtifact;
import org.wsi.test.profile.TestAssertion;
import org.wsi.test.report.AssertionResult;
import org.wsi.test.report.Entry;
import org.wsi.test.report.impl.DefaultReporter;
import org.wsi.test.report.impl.EntryImpl;
import org.wsi.test.report.impl.FailureDetailImpl;
import org.wsi.test.report.impl.PrereqFailedListImpl;
import org.wsi.test.util.EntryType;

/**
 * Base of the validators of one artifact: records results on entries and hands the entries to the reporter.
 */
abstract class BaseValidator {

    static final String PASSED = "passed";

    static final String FAILED = "failed";

    static final String PREREQ_FAILED = "prereqFailed";

    static final String NOT_APPLICABLE = "notApplicable";

    static final String MISSING_INPUT = "missingInput";

    private final String entryTypeName;

    private ProfileArtifact artifact;

    private DefaultReporter reporter;

    /**
     * @param entryTypeName the type of the entry that setAllMissingInput reports
     */
    BaseValidator(String entryTypeName) {
        this.entryTypeName = entryTypeName;
    }

    void init(ProfileArtifact artifact, DefaultReporter reporter) {
        this.artifact = artifact;
        this.reporter = reporter;
    }

    /**
     * Ends the validation.
     */
    public void cleanup() {
    }

    /**
     * Reports every assertion of the artifact as missing input.
     */
    public void setAllMissingInput() {
        EntryImpl entry = new EntryImpl();
        entry.setEntryType(EntryType.getEntryType(entryTypeName));
        setMissingInput(entry, Collections.<String>emptySet());
        reporter.addEntry(entry);
    }

    /**
     * Records a result of an assertion of the artifact; assertions that the artifact lacks are skipped.
     *
     * @param entry the checked entry
     * @param id the assertion ID
     * @param result the result
     * @param failures the failure details of a failed result, or null
     * @param prerequisite the failed prerequisite of a prereqFailed result, or null
     */
    void setResult(Entry entry, String id, String result, List<String> failures, String prerequisite) {
        TestAssertion ta = artifact == null ? null : artifact.getTestAssertion(id);
        if (ta == null) {
            return;
        }
        List<FailureDetailImpl> details = null;
        if (failures != null) {
            details = new ArrayList<FailureDetailImpl>();
            for (String f : failures) {
                details.add(new FailureDetailImpl(f));
            }
        }
        PrereqFailedListImpl prerequisites = null;
        if (prerequisite != null) {
            prerequisites = new PrereqFailedListImpl();
            prerequisites.add(prerequisite);
        }
        entry.getAssertionResultList().put(id, new AssertionResult(ta, result, entry, details, prerequisites));
    }

    /**
     * Records the result of a check: passed when nothing failed, else failed with the failures.
     */
    void setResult(Entry entry, String id, List<String> failures) {
        setResult(entry, id, failures.isEmpty() ? PASSED : FAILED, failures.isEmpty() ? null : failures, null);
    }

    /**
     * Reports the assertions of the artifact that are not checked as missing input.
     *
     * @param entry the entry
     * @param checked the IDs of the checked assertions
     */
    void setMissingInput(Entry entry, Collection<String> checked) {
        if (artifact != null) {
            for (TestAssertion ta : artifact.getTestAssertions()) {
                if (!checked.contains(ta.getId())) {
                    setResult(entry, ta.getId(), MISSING_INPUT, null, null);
                }
            }
        }
    }

    void addEntry(Entry entry) {
        reporter.addEntry(entry);
    }
}
