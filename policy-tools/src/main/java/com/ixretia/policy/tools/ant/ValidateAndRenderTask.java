/*
 * Validate task whose tool can also render; it adds a template and an html switch on top of
 * ValidateTask's options.
 */
package com.ixretia.policy.tools.ant;

import com.ixretia.policy.tools.CommandLineTool;
import com.ixretia.policy.tools.ValidateAndRenderTool;

import java.util.List;

import org.apache.tools.ant.BuildException;

public class ValidateAndRenderTask extends ValidateTask {

    private String template;
    private boolean html = false;

    /**
     * Overrides ValidateTask.setTemplate, so the parent's template stays null and --template is
     * added only here.
     */
    public void setTemplate(String template) { this.template = template; }

    public void setHtml(boolean html) { this.html = html; }

    protected CommandLineTool getTool() {
        return new ValidateAndRenderTool();
    }

    protected void prepareArguments(List list) throws BuildException {
        super.prepareArguments(list);

        if (template != null) {
            list.add("--template");
            list.add(template);
        }

        // a format attribute, if given, is already on the list
        if (html && !list.contains("--format")) {
            list.add("--format");
            list.add("html");
        }
    }

 }
