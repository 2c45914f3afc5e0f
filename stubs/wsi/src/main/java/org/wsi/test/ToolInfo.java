/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.ToolInfo.
 */
package org.wsi.test;

/**
 * Description of the running test tool. The stand-in does not use it.
 */
public class ToolInfo {

    /**
     * @param toolName the tool's name
     */
    public ToolInfo(String toolName) {
    }
}
