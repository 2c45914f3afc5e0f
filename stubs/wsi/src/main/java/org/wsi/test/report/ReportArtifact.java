/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.report.ReportArtifact.
 */
package org.wsi.test.report;

import org.wsi.test.util.ArtifactType;

/**
 * The part of a report for one artifact type. The stand-in keeps the entries in the report itself.
 */
public class ReportArtifact {

    public void setType(ArtifactType type) {
    }
}
