/*
 * Renders an XML validation report into HTML using XSLT templates from 'templates/<name>' under
 * the policy manager local directory. process parses the input and asks isSummaryReport which path
 * to take: a summary is rendered with summary.xsl into the output directory, and every report it
 * links by xlink:href is rendered with single.xsl into a '<name>_files' directory. A single report
 * is rendered with single.xsl and then rewritten by decodeHtmlFile. Both paths finish by copying
 * the template's resources directory into '<name>_files'. The force field, set from -f first,
 * decides whether existing HTML files may be overwritten.
 */
package com.ixretia.policy.tools;

import com.ixretia.policy.Configuration;
import com.ixretia.policy.saxon.extension.chart.ChartExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.io.FileUtils;
import org.ixretia.policy.localization.L10n;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointerHelper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class RenderTool extends CommandLineTool {

    protected static final String TOOL_NAME = "render";

    private static final String DEFAULT_TEMPLATE_NAME = "default";
    private static final String REPORT_FILE_POSTFIX = ".html";
    private static final String RESOURCES_DIR_POSTFIX = "_files";
    private static final String REPORT_TEMPLATES_DIR = "templates/";
    private static final String REPORT_RESOURCES_DIR = "resources/";
    private static final String REPORT_TEMPLATE_SINGLE = "single.xsl";
    private static final String REPORT_TEMPLATE_SUMMARY = "summary.xsl";

    private static final String XSL_PARAM_REPORT_NAME = "reportName";
    private static final String XSL_PARAM_OUT_DIR = "outDir";
    private static final String XSL_PARAM_RESOURCES_DIR = "resourcesDir";

    /**
     * Selects the results element in the report namespace; getSubReports reads its child elements.
     */
    private static final String XPOINTER_GET_RESULTS_NODE = "xmlns(r=http://ixretia.com/2007/10/soa/policy/report)xpointer(/r:validation/r:results)";
    /**
     * Selects a result element under results; isSummaryReport checks it for an xlink:href
     * attribute.
     */
    private static final String XPOINTER_GET_FIRST_RESULT = "xmlns(r=http://ixretia.com/2007/10/soa/policy/report)xpointer(/r:validation/r:results/r:result)";

    private static final QName XLINK_HREF = new QName("http://www.w3.org/1999/xlink", "href", "xlink");

    protected static final String PARAM_INPUT_SHORT = "i";
    protected static final String PARAM_INPUT_LONG = "input";
    protected static final String PARAM_INPUT_ARGNAME = "xmlReport";
    protected static final String PARAM_OUTDIR_SHORT = "o";
    protected static final String PARAM_OUTDIR_LONG = "outDir";
    protected static final String PARAM_OUTDIR_ARGNAME = "outDir";
    protected static final String PARAM_REPORTNAME_SHORT = "n";
    protected static final String PARAM_REPORTNAME_LONG = "name";
    protected static final String PARAM_REPORTNAME_ARGNAME = "reportName";
    protected static final String PARAM_TEMPLATENAME_SHORT = "m";
    protected static final String PARAM_TEMPLATENAME_LONG = "template";
    protected static final String PARAM_TEMPLATENAME_ARGNAME = "templateName";
    protected static final String PARAM_FORCE_SHORT = "f";
    protected static final String PARAM_FORCE_LONG = "force";

    /**
     * Read from -f in process and used by createHtmlOutFile; false keeps existing HTML files from
     * being overwritten.
     */
    private boolean force = false;


    public RenderTool() {
        super(TOOL_NAME);

        shortDescription = new L10n("tool.render.short-description").getString();
        syntax = new L10n("tool.render.syntax").getString();
        description = new L10n("tool.render.description").getString();

        Option o;
        // -i carries the report path and is required by process; -o, -n and -m are optional, and
        // -f is a flag without a value.
        o = new Option(PARAM_INPUT_SHORT, PARAM_INPUT_LONG, true, new L10n("tool.render.input-desc").getString());
        o.setArgName(PARAM_INPUT_ARGNAME);
        options.addOption(o);

        o = new Option(PARAM_OUTDIR_SHORT, PARAM_OUTDIR_LONG, true, new L10n("tool.render.out-dir-desc").getString());
        o.setArgName(PARAM_OUTDIR_ARGNAME);
        options.addOption(o);

        o = new Option(PARAM_REPORTNAME_SHORT, PARAM_REPORTNAME_LONG, true, new L10n("tool.render.report-name-desc").getString());
        o.setArgName(PARAM_REPORTNAME_ARGNAME);
        options.addOption(o);

        o = new Option(PARAM_TEMPLATENAME_SHORT, PARAM_TEMPLATENAME_LONG, true, new L10n("tool.render.template-desc").getString());
        o.setArgName(PARAM_TEMPLATENAME_ARGNAME);
        options.addOption(o);

        o = new Option(PARAM_FORCE_SHORT, PARAM_FORCE_LONG, false, new L10n("tool.render.force-desc").getString());
        options.addOption(o);
    }

    /**
     * Main method for the tool.
     *
     * @param args
     */
    public static void main(String[] args) {
        new RenderTool().mainImpl(args);
    }

    /**
     * @see com.ixretia.policy.tools.CommandLineTool#process(org.apache.commons.cli.CommandLine)
     */
    protected void process(CommandLine line) throws Exception {
        // Handles -h, -q and -r first; -h exits before any rendering.
        super.process(line);

        force = line.hasOption(PARAM_FORCE_SHORT);

        String pInputXML = line.getOptionValue(PARAM_INPUT_SHORT);
        if (pInputXML == null) {
            // throwError either exits or throws, so a missing input never reaches the parsing
            // below.
            throwError(new L10n("tool.render.input-must-be-set").getString());
        }
        // The output directory defaults to the current directory.
        String pOutDir = line.getOptionValue(PARAM_OUTDIR_SHORT, ".");
        String pTemplateName = (line.hasOption(PARAM_TEMPLATENAME_SHORT) ? line.getOptionValue(PARAM_TEMPLATENAME_SHORT) : DEFAULT_TEMPLATE_NAME);
        String pReportName = (line.hasOption(PARAM_REPORTNAME_SHORT) ? line.getOptionValue(PARAM_REPORTNAME_SHORT) : null);

        // For '-m default' this is the local directory followed by 'templates/default' and
        // File.separator; no separator is inserted after the local directory.
        String templateDir = Configuration.getPolicyManagerLocalDirectory() + REPORT_TEMPLATES_DIR + pTemplateName + File.separator;

        // Get input report file and compute some values
        File renderInputFile = getFile(pInputXML, false, true);
        Element documentRoot;
        try {
            // getFile has already required the file to exist, so a FileNotFoundException here,
            // such as for a file that cannot be opened for reading, is reported with the
            // missing-input message.
            documentRoot = DOMHelper.parse(new InputSource(new FileInputStream(renderInputFile)), null);
        } catch (FileNotFoundException fnfex) {
            throw new IOException(new L10n("tool.render.missing-input-file").arg(renderInputFile.getPath()).getString());
        }
        boolean isSummary = isSummaryReport(documentRoot);
        if (pReportName == null) {
            // Without -n, the input file name minus its last extension is used, so 'run.xml' gives
            // 'run'.
            pReportName = getFileName(renderInputFile);
        }
        // For '-o out' and the name 'run' this is the canonical 'out/run_files', created when
        // missing; an existing one is reused.
        File resourcesDirFile = getFolder(pOutDir + File.separator + pReportName + RESOURCES_DIR_POSTFIX, false, false, true);
        // Index 0 is the directory the sub-report HTML is written to, and index 1 is passed to the
        // templates as resourcesDir.
        String[] resourcesDirPaths = ChartExtension.relativizePath(pOutDir, resourcesDirFile.getPath());

        File inFile;
        File outFile;
        File xslFile;
        String outName;
        if (isSummary) {
            // Summary report renders the 'summary' file in the outputDir dir
            xslFile = getFile(templateDir + REPORT_TEMPLATE_SUMMARY, false, true);
            inFile = renderInputFile;
            outName = pReportName;
            // Without -f, an existing 'out/run.html' makes this call fail before anything is
            // written.
            outFile = createHtmlOutFile(pOutDir, outName);
            xslTransform(inFile, outFile, xslFile, outName, resourcesDirPaths[1]);
            // Get report sub-reports
            List subReports = getSubReports(documentRoot);
            Iterator iter = subReports.iterator();
            // Render sub-reports
            xslFile = getFile(templateDir + REPORT_TEMPLATE_SINGLE, false, true);
            String renderInputDir = renderInputFile.getParent();
            // renders reports referenced in the 'summary' file into resources dir
            while (iter.hasNext()) {
                String reportUri = (String)iter.next();
                // Each href is resolved against the directory holding the summary input file, and
                // the result must exist.
                reportUri = ChartExtension.getAbsolutePath(renderInputDir, reportUri);
                inFile = getFile(reportUri, false, true);
                outName = getFileName(inFile);
                // Each sub-report is named after its own file, so two sub-reports with the same
                // file stem share one output, and without -f the second one fails.
                outFile = createHtmlOutFile(resourcesDirPaths[0], outName);
                // Sub-reports get an empty resourcesDir parameter.
                xslTransform(inFile, outFile, xslFile, outName, "");
            }
        } else {
            // Single policy subject report renders the file itself in the outputDir directory
            inFile = renderInputFile;
            outName = pReportName;
            outFile = createHtmlOutFile(pOutDir, outName);
            xslFile = getFile(templateDir + REPORT_TEMPLATE_SINGLE, false, true);
            xslTransform(inFile, outFile, xslFile, outName, resourcesDirPaths[1]);
            // Only the single-report HTML goes through the report-name decoding.
            outFile = decodeHtmlFile(outFile, outName);
        }

        // copy resources folder
        File templateResourcesDirFile = getFolder(templateDir + REPORT_RESOURCES_DIR, false, true, false);
        FileUtils.copyDirectory(templateResourcesDirFile, resourcesDirFile);
    }

    private File createHtmlOutFile(String outDir, String reportName) throws IOException {
        // Builds 'outDir/name.html'; failIfExists is the inverse of force, and a missing file is
        // the expected case.
        return getFile(outDir + File.separator + reportName + REPORT_FILE_POSTFIX, !force, false);
    }

    private String getFileName(File inputFile) {
        String fileName = inputFile.getName();
        int i = fileName.lastIndexOf('.');
        // Strips only the last extension: 'a.b.xml' gives 'a.b', 'README' stays as it is, and
        // '.xml' gives an empty name.
        return (i < 0 ? fileName : fileName.substring(0, i));
    }

    private File getFile(String fileName, boolean failIfExists, boolean failIfNotExists) throws IOException {
        // Paths are canonicalized before checking, so both the messages and the returned file
        // carry resolved absolute paths.
        File file = new File(fileName).getCanonicalFile();
        if (file.exists()) {
            // An existing path that is not a regular file, such as a directory, fails whatever the
            // flags say.
            if (!file.isFile()) {
                throw new IOException(new L10n("tool.render.not-a-file").arg(file.getPath()).getString());
            }
            if (failIfExists) {
                throw new IOException(new L10n("tool.render.file-exist").arg(file.getPath()).getString());
            }
        } else {
            if (failIfNotExists) {
                throw new IOException(new L10n("tool.render.file-not-exist").arg(file.getPath()).getString());
            }
        }
        return file;
    }

    private File getFolder(String folderName, boolean failIfExists, boolean failIfNotExists, boolean createIfNotExists) throws IOException {
        File file = new File(folderName).getCanonicalFile();
        if (file.exists()) {
            if (failIfExists) {
                throw new IOException(new L10n("tool.render.folder-already-exists").arg(file.getPath()).getString());
            }
        } else {
            if (failIfNotExists) {
                throw new IOException(new L10n("tool.render.folder-not-exist").arg(file.getPath()).getString());
            } else if (createIfNotExists) {
                // mkdirs also creates any missing parent directories.
                if (!file.mkdirs()) {
                    throw new IOException(new L10n("tool.render.failed-to-create-folder").arg(file.getPath()).getString());
                }
            }
        }
        // With neither fail flag nor the create flag set, a missing folder is returned as it is.
        return file;
    }

    private boolean isSummaryReport(Element documentRoot) throws ToolException {
        try {
            Node node = XPointerHelper.getNode(documentRoot, XPOINTER_GET_FIRST_RESULT);
            // A report with no result element is treated as a summary.
            if (node == null) {
                return true;
            } else {
                // Otherwise the selected result decides: an xlink:href attribute marks a summary
                // whose results link to separate report files.
                return (DOMHelper.getAttribute((Element)node, XLINK_HREF, false) != null);
            }
        } catch (XMLException xmlex) {
            // XPointer failures become a localized ToolException.
            throw new ToolException(new L10n("tool.render.input-parse-failed"));
        }
    }

    private List getSubReports(Element documentRoot) throws ToolException {
        List list = new ArrayList();
        try {
            Node node = XPointerHelper.getNode(documentRoot, XPOINTER_GET_RESULTS_NODE);
            // With no results element the list stays empty, so the render loop in process does
            // nothing.
            if (node != null) {
                List resultElements = DOMHelper.getElements((Element)node);
                Iterator iter = resultElements.iterator();
                while (iter.hasNext()) {
                    Element element = (Element) iter.next();
                    // Every child element of results adds its xlink:href value, matched by
                    // namespace URI and local name rather than by prefix.
                    String value = element.getAttributeNS(XLINK_HREF.getNamespaceURI(), XLINK_HREF.getLocalPart());
                    list.add(value);
                }
            }
            return list;
        } catch (XMLException xmlex) {
            throw new ToolException(new L10n("tool.render.input-parse-failed"));
        }
    }

    protected static void xslTransform(File xmlFile, File outFile, File xslFile, String reportName, String resourcesDir) throws ToolException {
        OutputStream fos = null;
        InputStream fis = null;
        try {
            // byte streams: the parser reads the report's encoding, the serializer writes the template's
            fos = new FileOutputStream(outFile);
            fis = new FileInputStream(xmlFile);
            // read XSL template
            TransformerFactory tfactory = TransformerFactory.newInstance();
            Transformer transformer;
            // translate XML file to the output file
            transformer = tfactory.newTransformer(new StreamSource(xslFile));
            transformer.setParameter(XSL_PARAM_REPORT_NAME, reportName);
            // outDir is the parent directory of the HTML file being written.
            transformer.setParameter(XSL_PARAM_OUT_DIR, outFile.getParent());
            transformer.setParameter(XSL_PARAM_RESOURCES_DIR, resourcesDir);
            transformer.transform(new StreamSource(fis), new StreamResult(fos));
        } catch (TransformerConfigurationException tcex) {
            // All four failure kinds are wrapped in the same localized ToolException, with the
            // original cause attached.
            throw new ToolException(new L10n("tool.render.failed-to-render-report"), tcex);
        } catch (TransformerFactoryConfigurationError tfcex) {
            throw new ToolException(new L10n("tool.render.failed-to-render-report"), tfcex);
        } catch (TransformerException tex) {
            throw new ToolException(new L10n("tool.render.failed-to-render-report"), tex);
        } catch (IOException ex) {
            throw new ToolException(new L10n("tool.render.failed-to-render-report"), ex);
        } finally {
            // Close failures are ignored so they cannot replace an exception already in flight.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Replaces the URL-encoded report name in the HTML file with the plain report name.
     */
    protected File decodeHtmlFile(File htmlFile, String reportName) throws IOException, ToolException {
        String nameEncoded = "";
        try {
            // UTF-8 form encoding turns 'my report' into 'my+report', and that text is replaced by
            // 'my report' on every line.
            nameEncoded = URLEncoder.encode(reportName, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            nameEncoded = reportName;
        }

        File inFile = null;
        File outFile = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        PrintWriter pw = null;
        boolean decoded = false;
        try {
            inFile = htmlFile;

            fis = new FileInputStream(inFile);
            isr = new InputStreamReader(fis, "UTF-8");
            br = new BufferedReader(isr);

            // open output file
            outFile = new File(inFile.getAbsolutePath() + System.currentTimeMillis());
            fos = new FileOutputStream(outFile);
            osw = new OutputStreamWriter(fos, "UTF-8");
            pw = new PrintWriter(osw);

            // read input file and write to output file
            String line = null;
            while ((line = br.readLine()) != null) {
                // Lines are written back with println, so line endings become the platform
                // separator.
                String lineDecoded = line.replace(nameEncoded, reportName);
                pw.println(lineDecoded);
            }
            // PrintWriter swallows write errors, so checkError is the only way to see them; a
            // failure leaves decoded false and the temporary file is deleted.
            if (pw.checkError()) {
                throw new IOException(outFile.getPath());
            }
            decoded = true;
        } catch (IOException ex) {
            throw new ToolException(new L10n("tool.render.failed-to-decode-report"), ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    throw new ToolException(new L10n("tool.render.failed-to-decode-report"), ex);
                }
            }
            if (pw != null) {
                pw.close();
            }
            // replace htmlFile by temporary file once it is written whole, else drop the temporary file
            if (decoded) {
                String path = inFile.getAbsolutePath();
                inFile.delete();
                outFile.renameTo(new File(path));
            } else if (outFile != null) {
                outFile.delete();
            }
        }
        return outFile;
    }

}
