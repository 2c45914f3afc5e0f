/*
 * Runs a validation and, when html output is requested, builds it in two stages: the validation
 * writes an xml report, RenderTool turns that report into the final output, and then the
 * intermediate report files are deleted. process rewrites the format argument in place before
 * handing the arguments to the inherited validation. It then re-parses the same array to copy the
 * output, name, template and force options onto the render call.
 */
package com.ixretia.policy.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.PosixParser;
import org.ixretia.policy.localization.L10n;

public class ValidateAndRenderTool extends ValidateTool {

    protected static final String PARAM_TEMPLATE_SHORT = "m";
    protected static final String PARAM_HTML_LONG = "html";

    public ValidateAndRenderTool() {
    	// Adds the -m/--template option, which process forwards to RenderTool.
    	options.addOption(PARAM_TEMPLATE_SHORT, "template", true, new L10n("tool.render.template-desc").getString());
    }

    /**
     *
     * @param args command line parameters
     * @throws Exception any exception
     */
    public void process(String[] args) throws Exception {
        if (args.length == 0) {
            help();
        }

        boolean xmlGenerated = false;

        // an html report is produced by validating to xml and rendering it afterwards
        for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			try {
				// A format option as the last argument makes args[i+1] go out of bounds, which is
				// reported as a missing parameter for that option. The array is changed in place,
				// so super.process and the later re-parse both see xml.
				if ((arg.equals("-t") || arg.equals("--format")) ) {
	        		if (args[i+1].equals("html"))  {
	        			args[i+1] = "xml";
	        			xmlGenerated = true;
	        		}
				}
			} catch (Exception e) {
				throw new Exception(new L10n("tool.param.missing").arg(arg).getString());
			}
		}

        super.process(args);

        if (xmlGenerated) {
            CommandLine line = new PosixParser().parse(options, args);

            String xmlReport = getReportFile();

            List argsList = new ArrayList();
            argsList.add("-i");
            argsList.add(xmlReport);

            if (line.hasOption("o")) {
                argsList.add("-o");
                argsList.add(line.getOptionValue("o"));
            }

            if (line.hasOption("n")) {
                argsList.add("-n");
                argsList.add(line.getOptionValue("n"));
            }

            if (line.hasOption(PARAM_TEMPLATE_SHORT)) {
                argsList.add("-" + PARAM_TEMPLATE_SHORT);
        		argsList.add(line.getOptionValue(PARAM_TEMPLATE_SHORT));
            }

            if (line.hasOption("f")) {
                argsList.add("-f");
            }

            RenderTool renderTool = new RenderTool();
            renderTool.process((String[])argsList.toArray(new String[argsList.size()]));
                        
            // Each report file listed by the validation is deleted after rendering, including the
            // xml report fed to RenderTool.
            List allReportFiles = getAllReportFiles();
            for (int i = 0; i < allReportFiles.size(); i++) {
				String singleFile = (String) allReportFiles.get(i);
				new File(singleFile).delete();
			}
        }
    }


    /**
     * Main method
     *
     * @param args command line arguments
     */
    public static void main(String[] args) {
        ValidateAndRenderTool tool = new ValidateAndRenderTool();

        tool.mainImpl(args);
        // The JVM exits with the code the tool reports once mainImpl returns.
        System.exit(tool.getExitCode());

    }

}
