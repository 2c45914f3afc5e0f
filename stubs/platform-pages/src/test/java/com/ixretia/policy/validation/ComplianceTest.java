package com.ixretia.policy.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.hp.ixretia.repository.sdm.properties.Uuid;
import com.ixretia.policy.db.ComplianceStatusDao;
import com.ixretia.policy.validation.dbreport.persistence.mapping.ComplianceStatusCurrent;

import stubs.platform.Lifecycle;

/**
 * Compliance of governed artifacts through the platform's lifecycle, compliance and cleaner pages.
 */
public class ComplianceTest extends PagesTestSupport {

    private static final Pattern RESULT_PAGE = Pattern.compile("http://\\S+");

    private String lifecycle(String query) throws Exception {
        return page("POST", platform.getUri() + "lifecycle?" + query);
    }

    private String compliance(String artifact) throws Exception {
        return page("GET", platform.getUri() + "compliance?artifact=" + artifact);
    }

    /** Calculates the compliance of a tree and waits for its validations. */
    private void calculate(String artifact) throws Exception {
        Matcher pages = RESULT_PAGE.matcher(lifecycle("action=calculate&artifact=" + artifact));
        while (pages.find()) {
            result(pages.group());
        }
    }

    @Test
    public void complianceOfATreeWithTwoPolicies() throws Exception {
        String first = uuid(addPolicy("compliance/first"));
        String second = uuid(addPolicy("compliance/second"));
        String root = uuid(add("compliance/bad.wsdl", BAD));
        String sub = uuid(add("compliance/good.wsdl", GOOD));
        String warningOnly = uuid(addPolicy("compliance/warning"));
        lifecycle("action=govern&root=" + root + "&sub=" + sub + "&policy=" + first + "&policy=" + second
            + "&warning=" + warningOnly);
        calculate(root);
        String page = compliance(root);
        assertTrue(page, page.startsWith("Compliance of " + root + ": 50% (lifecycle policies 4, failed 2, warning 0), current"));
        assertTrue(page, page.contains("Policy " + first + ": 5 not compliant"));
        assertTrue(page, page.contains("Policy " + second + ": 5 not compliant"));
        assertFalse(page, page.contains(warningOnly));
        page = compliance(sub);
        assertTrue(page, page.startsWith("Compliance of " + sub + ": 100% (lifecycle policies 2, failed 0, warning 0)"));
        assertNotNull(platform.getContext().getBean(Lifecycle.class).findValidationsForArtifact(new Uuid(sub)).get(0)
            .getExecutionUuid());
        ComplianceStatusCurrent status = platform.getContext().getBean(ComplianceStatusDao.class)
            .getObsoleteStatusesByString(Collections.singletonList(root)).get(0);
        assertEquals(Arrays.asList(50, 4L, 2L, 0L), Arrays.asList(status.getComplianceStatus(),
            status.getLcPoliciesTotal(), status.getLcPoliciesFailed(), status.getLcPoliciesWarning()));
    }

    @Test
    public void requiredRequestsGetPendingPlaceholdersAndWarningOnlyOnesNone() throws Exception {
        String required = uuid(addPolicy("pending/required"));
        String warningOnly = uuid(addPolicy("pending/warning"));
        String source = uuid(add("pending/good.wsdl", GOOD));
        lifecycle("action=govern&root=" + source + "&policy=" + required + "&warning=" + warningOnly);
        List<ValidationRequest> requests = new ArrayList<ValidationRequest>();
        for (String policy : new String[] {required, warningOnly}) {
            ValidationRequestImpl request = new ValidationRequestImpl(ValidationType.VALIDATE_RESOURCE_WITH_TPS);
            request.setSourceUuid(source);
            request.setTpUuids(new String[] {policy});
            request.setWarningOnly(policy.equals(warningOnly));
            requests.add(request);
        }
        platform.getContext().getBean(ComplianceValidationApi.class).prepareComplianceRecordsForRequests(requests);
        String page = compliance(source);
        assertTrue(page, page.startsWith("Compliance of " + source + ": 0% (lifecycle policies 0, failed 0, warning 0)"));
        assertTrue(page, page.contains("Policy " + required + ": 0 not validated, validated -"));
        assertFalse(page, page.contains(warningOnly));
    }

    @Test
    public void nextStageClearsTheComplianceOfTheTree() throws Exception {
        String policy = uuid(addPolicy("stage"));
        String root = uuid(add("stage/good.wsdl", GOOD));
        String sub = uuid(add("stage/bad.wsdl", BAD));
        lifecycle("action=govern&root=" + root + "&sub=" + sub + "&policy=" + policy);
        calculate(sub);
        assertTrue(compliance(root).startsWith("Compliance of " + root + ": 50% (lifecycle policies 2, failed 1"));
        assertTrue(lifecycle("action=next&root=" + root).contains("stage 2"));
        compliance(root);
        assertEquals(404, status);
        compliance(sub);
        assertEquals(404, status);
    }

    @Test
    public void cleanerDeletesOldExecutionsButKeepsReusedResults() throws Exception {
        String policy = addPolicy("cleaner");
        String source = add("cleaner/good.wsdl", GOOD);
        String first = resultPage(validate(policy, source));
        String reusing = resultPage(validate(policy, source));
        page("POST", platform.getUri() + "cleaner");
        page("GET", first);
        assertEquals(200, status);
        page("POST", platform.getUri() + "cleaner?policymgr.validation.reports.ttl=0");
        page("GET", reusing);
        assertEquals(404, status);
        page("GET", first);
        assertEquals(200, status);
        page("POST", platform.getUri() + "cleaner?policymgr.validation.reports.ttl=30");
    }
}
