/*
 * Stand-in for the WS-I Testing Tools class org.wsi.test.analyzer.Analyzer.
 */
package org.wsi.test.analyzer;

import java.util.List;

import org.wsi.WSIException;
import org.wsi.test.ToolInfo;
import org.wsi.test.analyzer.config.AnalyzerConfig;
import org.wsi.test.document.DocumentFactory;
import org.wsi.test.profile.ProfileAssertions;
import org.wsi.test.profile.validator.ProfileValidatorFactory;
import org.wsi.test.report.impl.DefaultReporter;
import org.wsi.util.MessageList;

/**
 * Base of the analyzers: runs the profile validators for one analyzer configuration at a time.
 * Subclasses implement the run itself.
 */
public abstract class Analyzer {

    /** The analyzer configurations (AnalyzerConfig). */
    protected List analyzerConfigList;

    /** Index of the current configuration. */
    private int analyzerConfigIndex;

    protected DefaultReporter reporter;

    protected AnalyzerContext analyzerContext;

    protected ProfileAssertions profileAssertions;

    protected DocumentFactory documentFactory;

    protected ProfileValidatorFactory factory;

    protected MessageList messageList;

    /**
     * Constructor; calls {@link #init(ToolInfo)}.
     *
     * @param analyzerConfigList the analyzer configurations
     * @param toolInfo the tool description
     * @throws WSIException if the initialization fails
     */
    public Analyzer(List analyzerConfigList, ToolInfo toolInfo) throws WSIException {
        this.analyzerConfigList = analyzerConfigList;
        init(toolInfo);
    }

    /**
     * Initializes the factories and the messages.
     *
     * @param toolInfo the tool description
     * @throws WSIException if the initialization fails
     */
    protected void init(ToolInfo toolInfo) throws WSIException {
        messageList = new MessageList();
        documentFactory = DocumentFactory.newInstance();
        factory = ProfileValidatorFactory.newInstance();
    }

    /**
     * Runs the validation for the current configuration.
     *
     * @return 0 when the profile is met, else 1
     * @throws WSIException if the validation fails
     */
    public abstract int validateConformance() throws WSIException;

    /**
     * @param index the index of the configuration to use
     */
    public void setAnalyzerConfig(int index) {
        analyzerConfigIndex = index;
    }

    public AnalyzerConfig getAnalyzerConfig() {
        return (AnalyzerConfig) analyzerConfigList.get(analyzerConfigIndex);
    }
}
