/*
 * Ant task that turns its attributes into RenderTool long options, which TaskBase.execute then
 * passes to the tool. input is required; every other option is added only when it is set.
 */
package com.ixretia.policy.tools.ant;

import com.ixretia.policy.tools.CommandLineTool;
import com.ixretia.policy.tools.RenderTool;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.ixretia.policy.localization.L10n;

public class RenderTask extends TaskBase {
    private File input;
    private File output;
    private String reportName;
    private boolean force = false;
    private String template;
    private boolean quiet = false;


    public void setInput(File file) { input = file; }

    public void setOutput(File output) { this.output = output; }

    public void setReportName(String reportName) { this.reportName = reportName; }

    public void setForce(boolean force) { this.force = force; }

    public void setTemplate(String template) { this.template = template; }

    /**
     * Overrides TaskBase.setQuiet, so the base class's flag stays false and --quiet is added once,
     * at the end of this task's list rather than at the front.
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    protected CommandLineTool getTool() {
        return new RenderTool();
    }

    protected void prepareArguments(List list) throws BuildException {
        super.prepareArguments(list);

        // Fails before this class adds any option when no input is set; the message names this
        // task.
        if (input == null) {
            throw new BuildException((new L10n("tool.render.input-must-be-set").arg(getTaskName()).getString()));
        }

        if (input != null) {
            list.add("--input");
            list.add(input.toString());
        }
        if (output != null) {
            list.add("--outDir");
            list.add(output.toString());
        }

        if (reportName != null) {
            list.add("--name");
            list.add(reportName);
        }

        if (force) {
            list.add("--force");
        }

        if (template != null) {
            list.add("--template");
            list.add(template);
        }
        

        if (quiet) list.add("--quiet");
    }
}
