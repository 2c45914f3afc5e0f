package com.ixretia.policy.validation.validator.wsi;

import java.util.List;

import org.wsi.test.report.Report;
import org.wsi.test.report.impl.ReportImpl;

/**
 * The returned lists are the report's own fields, not copies, so changing them changes the report.
 */
public class WSIReport extends ReportImpl implements Report {
    
    /**
     * Returns all entries of this Report
     * 
     * @return List of Entry objects
     */    
    public List getEntries() {
        return entryList;
    }
    
    /**
     * Returns all artifacts of this Report
     * 
     * @return List of Artifact objects
     */
    public List getArtifacts() {
        return artifactList;
    }
    
}
