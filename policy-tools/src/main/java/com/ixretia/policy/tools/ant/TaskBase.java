/*
 * Base for Ant tasks that drive a command-line tool: subclasses choose the tool and append their
 * options to a shared list, and execute turns that list into the argument array for process.
 */
package com.ixretia.policy.tools.ant;

import com.ixretia.policy.tools.CommandLineTool;

import java.util.LinkedList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public abstract class TaskBase extends Task {
    private boolean quiet = false;

    private String credentials;

    private String policyPropsFile;

    public void setQuiet(boolean quiet) { this.quiet = quiet; }

    public void setCredentials(String credentials) { this.credentials = credentials; }

    public void setPolicyPropsFile(String policyPropsFile) { this.policyPropsFile = policyPropsFile; }

    protected abstract CommandLineTool getTool();

    /**
     * Subclasses call this first, so the common options lead the list. The properties file is set
     * as a JVM-wide system property rather than passed as an argument, and it stays set after the
     * task ends.
     */
    protected void prepareArguments(List list) throws BuildException {
        if (quiet) list.add("--quiet");
        if (credentials != null) {
            list.add("--credentials");
            list.add(credentials);
        }
        if (policyPropsFile != null) {
            System.setProperty("policy.manager.properties.file", policyPropsFile);
        }
    }

    public void execute() throws BuildException {
        List list = new LinkedList();

        prepareArguments(list);

        String[] args = (String[]) list.toArray(new String[list.size()]);
        try {
            getTool().process(args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BuildException(e);
        }

        getTool().getWrappedStream().close();
    }
}
