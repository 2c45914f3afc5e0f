/*
 * Stand-in for the WS-I Testing Tools interface org.wsi.test.common.AddStyleSheet.
 */
package org.wsi.test.common;

/**
 * Style sheet reference added to a report. The stand-in writes no reports.
 */
public interface AddStyleSheet {
}
