/*
 * Ant task that runs ServerValidateTool with options built from its attributes and stores the view
 * URI of the resulting validation record in a project property. Passing itself as the tool's
 * listener is what routes the record to setValidationRecord instead of standard output.
 */
package com.ixretia.policy.tools.ant;

import com.ixretia.policy.tools.CommandLineTool;
import com.ixretia.policy.tools.ServerValidateTool;

import java.util.List;

import org.apache.tools.ant.BuildException;
import org.ixretia.policy.client.ValidationClient;
import org.ixretia.policy.localization.L10n;

public class ServerValidateTask extends TaskBase implements ServerValidateTool.Listener {

        private String server;

        private String username;

        private String password;

        private boolean lowPriority;

        private String uri;

        private String policy;

        private String property;

        public void setServer(String server) {
            this.server = server;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setLowPriority(boolean lowPriority) {
            this.lowPriority = lowPriority;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setPolicy(String policy) {
            this.policy = policy;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        protected CommandLineTool getTool() {
            return new ServerValidateTool(this);
        }

        protected void prepareArguments(List list) throws BuildException {
            super.prepareArguments(list);

            // At least one of uri and policy, and also the property, must be set before any option
            // is added.
            if (uri == null && policy== null) {
                throw new BuildException((new L10n("tool.validate.uri-policy-must-be-set").arg(getTaskName()).getString()));
            }

            if (property == null) {
                throw new BuildException((new L10n("tool.validate.property-must-be-set").arg(getTaskName()).getString()));
            }

            if (server != null) {
                list.add("--server");
                list.add(server);
            }
            if (username != null) {
                list.add("--username");
                list.add(username);
            }
            if (password != null) {
                list.add("--password");
                list.add(password);
            }

            if (lowPriority) {
                list.add("--low-priority");
            }

            // With only a policy or only a uri, the value goes with an option naming its role.
            // With both, they are passed positionally, policy first, matching the
            // policy-then-source order that ServerValidateTool.process reads.
            if (uri == null) {
                list.add("--business-policy");
                list.add(policy);
            } else if (policy == null) {
                list.add("--artifact");
                list.add(uri);
            } else {
                list.add(policy);
                list.add(uri);
            }
            
        }

        public void setValidationRecord(ValidationClient.ValidationRecord validationRecord) {
            // setNewProperty leaves an existing property unchanged, so a property already defined
            // in the build keeps its value.
            getProject().setNewProperty(property, validationRecord.getViewURI());
        }
}
