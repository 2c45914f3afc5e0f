/*
 * Ant task that validates sources against policies through ValidateAndRenderTool. Single policy,
 * file and uri attributes can be combined with any number of nested policies and sources elements,
 * each holding filesets and uri children. prepareArguments checks that some source and some policy
 * were given and adds the plain options. It then adds a --policy pair per policy file or uri and a
 * --source pair per source file or uri, and finally the single policy, file and uri values as
 * positional arguments in that order.
 */
package com.ixretia.policy.tools.ant;

import com.ixretia.policy.tools.CommandLineTool;
import com.ixretia.policy.tools.ValidateAndRenderTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;
import org.ixretia.policy.localization.L10n;

public class ValidateTask extends TaskBase {
        private File file;

        private String uri;

        private String policy;

        private String reportName;
        
        private File output;
        
        private boolean force = false;

        /**
         * One Sources object per nested element, kept in declaration order, which is the order
         * their entries reach the argument list.
         */
        private List sources = new ArrayList();

        private List policies = new ArrayList();

        private boolean stop = false;

		private String template;
		
		private String format;

		public void setFile(File file) { this.file = file; }

		public void setUri(String uri) { this.uri = uri; }

        public void setPolicy(String policy) { this.policy = policy; }

        public void setReportName(String reportName) { this.reportName = reportName; }

        public void setOutput(File output) {this.output = output;}

        public void setForce(boolean force) { this.force = force; }

        public void setStop(boolean stop) { this.stop = stop; }

		public void setTemplate(String template) { this.template = template; }
		
		public void setFormat(String format) { this.format = format; }

        /**
         * Collects one nested policies element; its filesets and uri children are read only later,
         * when prepareArguments expands them.
         */
        public class Policies {
            private List filesets = new ArrayList();
            private List uris = new ArrayList();

            public class Uri {
                private String value;

                public void setValue(String value) { this.value = value; }
            }

            /**
             * Ant sets the child's value on the returned object after this call, so the list
             * already holds the object that receives it.
             */
            public Uri createUri() {
                Uri uri = new Uri();
                uris.add(uri);
                return uri;
            }

            public void addFileset(FileSet set) {
                filesets.add(set);
            }
        }

        public Policies createPolicies() {
            Policies policies = new Policies();
            this.policies.add(policies);
            return policies;
        }

        public class Sources {
            private List filesets = new ArrayList();
            private List uris = new ArrayList();

            public class Uri {
                private String value;

                public void setValue(String value) { this.value = value; }
            }

            public Uri createUri() {
                Uri uri = new Uri();
                uris.add(uri);
                return uri;
            }

            public void addFileset(FileSet set) {
                filesets.add(set);
            }
        }

        public Sources createSources() {
            Sources sources = new Sources();
            this.sources.add(sources);
            return sources;
        }

        /**
         * The tool returned can also render, so this task takes the two-stage html path when
         * format is html.
         */
        protected CommandLineTool getTool() {
            return new ValidateAndRenderTool();
        }

        protected void prepareArguments(List list) throws BuildException {
            super.prepareArguments(list);

            // Counts nested elements, not their contents, so an empty sources element satisfies
            // the check.
            if (file == null && uri == null && sources.isEmpty()) {
                throw new BuildException((new L10n("tool.validate.file-uri-must-be-set").arg(getTaskName()).getString()));
            }

            if (policy == null && policies.isEmpty()) {
                throw new BuildException((new L10n("tool.validate.policy-must-be-set").arg(getTaskName()).getString()));
            }

            if (force) {
            	list.add("--force");
			}

            // Only txt, xml and html are recognised, ignoring case, and each is passed in lower
            // case; any other value adds no format option.
            if ("txt".equalsIgnoreCase(format)) {
            	list.add("--format");
            	list.add("txt");
            }
            if ("xml".equalsIgnoreCase(format)) {
            	list.add("--format");
            	list.add("xml");
			}
            if ("html".equalsIgnoreCase(format)) {
            	list.add("--format");
            	list.add("html");
			}

            if (stop) {
                list.add("--stop");
            }

            if (output != null) {
            	list.add("--outDir");
                list.add(output.toString());
            }

            if (reportName != null) {
            	list.add("--name");
                list.add(reportName);
            }
        	
			if (template != null) {
            	list.add("--template");
            	list.add(template);
            }
            
            if (policies != null) {
                Iterator iter = policies.iterator();

                while (iter.hasNext()) {
                    Policies o = (Policies)iter.next();

                    for(int i = 0; i < o.filesets.size(); i++){
                        FileSet fileSet = (FileSet)o.filesets.get(i);
                        // Each fileset is scanned when the task runs. Each included file becomes
                        // its own --policy pair, with the scan's base directory joined by the
                        // platform separator; for example, base /p and a/x.xml give /p/a/x.xml on
                        // Unix.
                        DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
                        File basedir = ds.getBasedir();
                        String[] srcFiles = ds.getIncludedFiles();
                        for (int i1 = 0; i1 < srcFiles.length; i1++) {
                            String srcFile = srcFiles[i1];
                            list.add("--policy");
                            list.add(basedir + System.getProperty("file.separator") + srcFile);
                        }
                    }

                    // uri children follow the fileset files of the same element, and their values
                    // are passed as written.
                    for (int i = 0; i < o.uris.size(); i++) {
                        Policies.Uri uri = (Policies.Uri)o.uris.get(i);
                        list.add("--policy");
                        list.add(uri.value);
                    }
                }
            }

            if (sources != null) {
                Iterator iter = sources.iterator();

                while (iter.hasNext()) {
                    Sources o = (Sources)iter.next();

                    for(int i = 0; i < o.filesets.size(); i++){
                        FileSet fileSet = (FileSet)o.filesets.get(i);
                        DirectoryScanner ds = fileSet.getDirectoryScanner(getProject());
                        File basedir = ds.getBasedir();
                        String[] srcFiles = ds.getIncludedFiles();
                        for (int i1 = 0; i1 < srcFiles.length; i1++) {
                            String srcFile = srcFiles[i1];
                            list.add("--source");
                            list.add(basedir + System.getProperty("file.separator") + srcFile);
                        }
                    }

                    for (int i = 0; i < o.uris.size(); i++) {
                        Sources.Uri uri = (Sources.Uri)o.uris.get(i);
                        list.add("--source");
                        list.add(uri.value);
                    }
                }
            }

            // The positional values come last, after all options: policy, then file, then uri,
            // each only when set.
            if (policy != null) {
                list.add(policy);
            }

            if (file != null) {
                list.add(file.toString());
            }

            if (uri != null) {
                list.add(uri);
            }

		}
}
