package com.ixretia.policy.tools.ant;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.ixretia.policy.localization.L10n;

/**
 * Task to format message using java.text.MessageFormat. User can set
 * define format string (JavaDoc available at java.text.MessageFormat)
 * directly or take it from a property.
 * Arguments of the message are defined by nested params.
 * For each parameter is used Object.toString() method.
 *
 */
public class FormatMessageTask extends Task {

    //store format string of message
    private String formatString;

    private String formatProperty;

    private String property;

    //store params of messages
    private List params = new ArrayList();

    /**
     * Structure to store one parameter of message
     *
     */
    public class Param {
        public String value;

        public void setValue(String value) {
            this.value = value;
        }

        public String toString() {
            return value;
        }
    }

    /**
     * Execute task
     */
    public void execute() throws BuildException {
        // Either a literal format or the name of a property holding one is required, and so is the
        // target property.
        if (property == null || (formatString == null && formatProperty == null) ) {
            throw new BuildException("Attributes 'property' and 'formatString' must be set");
        }
        // A format property wins over formatString when both are set, and that property must exist
        // when the task runs.
        if (formatProperty != null) {
            formatString = getProject().getProperty(formatProperty);
            if (formatString == null) {
                throw new BuildException(new L10n("tool.format-message.property-not-set").arg(getTaskName()).arg(formatProperty).getString());
            }
        }
        String value = formatString;
        // Without params the format is stored as written, so MessageFormat quoting is not applied:
        // "It''s" stays "It''s" rather than becoming "It's".
        if (params.size() > 0) {
            // Params fill {0}, {1}, ... in the order they were nested, so "{0}-{1}" with params a
            // and b gives "a-b".
            Object[] args = params.toArray();
            value = MessageFormat.format(formatString, args);
        }
        
        getProject().setProperty(property, value);
    }

    /**
     * Set a format string for message
     */
    public void setFormatString(String formatString) {
        this.formatString = formatString;
    }

    /**
     * Set a name of property, when is store resulting string.
     */
    public void setProperty(String property) {
        this.property = property;
    }

    public void setFormatProperty(String formatProperty) {
        this.formatProperty = formatProperty;
    }

    /**
     * Create a parameters of  message.
     */
    public Param createParam() {
        Param param = new Param();
        params.add(param);
        return param;
    }
}
