/*
 * Validates one or more source documents from the command line against one or more technical
 * policies and writes a plain text or XML report for each. process checks the options and that the
 * local policy and assertion stores are present. It then expands the source and policy arguments
 * into URI lists, resolves the policies, and validates each source in turn with its own locator,
 * context and a listener picked by the output format. The field code holds the worst result so far
 * and sets the exit status. With several sources and XML output, the per-source data in reports
 * and sumSources is merged into a summary report after the loop. createReportFile must run for a
 * source before its results are recorded, because it creates the Report entry that the summary
 * step reads.
 */
package com.ixretia.policy.tools;

import com.ixretia.policy.Configuration;
import com.ixretia.policy.validation.ResourceLocatorImpl;
import com.ixretia.policy.validation.Result;
import com.ixretia.policy.validation.ValidationContextImpl;
import com.ixretia.policy.validation.ValidationEngine;
import com.ixretia.policy.validation.listeners.Source;
import com.ixretia.policy.validation.listeners.ValidationToStreamListener;
import com.ixretia.policy.validation.listeners.XmlValidationListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.hp.ixretia.localization.LocalizedException;
import org.ixretia.policy.Metadata;
import org.ixretia.policy.PolicyConstants;
import org.ixretia.policy.SearchParameters;
import org.ixretia.policy.SearchResult;
import org.ixretia.policy.StoreException;
import org.ixretia.policy.assertion.AssertionStore;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.technical.PolicyReference;
import org.ixretia.policy.technical.TechnicalPolicy;
import org.ixretia.policy.technical.TechnicalPolicyStore;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceNotFoundException;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationException;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ValidateTool allows the user validate resource against one or more policies
 * from command line. Resource is given by <code>String</code> URI
 * specification. Can be used also to
 * generate report in one or more files in a given directory.
 */
public class ValidateTool extends ValidateToolBase {

  /**
   * Name of the system property read as the default output directory when XML output is asked for
   * without -o.
   */
  public static final String USER_DIR = "user.dir";

  /**
   * Short option names that process looks up; they match the letters registered in the
   * constructor.
   */
  protected static final String formatOption = "t";
  protected static final String cancelOption = "c";
  protected static final String outputOption = "o";
  protected static final String patternOption = "e";
  protected static final String nameOption = "n";
  protected static final String sourceOption = "d";
  protected static final String policyOption = "p";

  /**
   * Element names kept as constants; the summary report itself is built from
   * PolicyConstants.Element names.
   */
  protected static final String resourcesElement = "resources";
  protected static final String resourceElement = "resource";
  protected static final String resultsElement = "results";
  protected static final String resultElement= "result";
  protected static final String dateFormat = "HH:mm:ss";
  /**
   * Base name of the summary report file. createReportFile also compares file stems against it to
   * decide whether -n applies.
   */
  protected static final String summaryName = "summary";
  
  /**
   * Current report target: the wrapped stream at first, then replaced by a file stream for each
   * source when an output directory is set.
   */
  protected PrintStream outputStream;
  
  /**
   * Source entries for the source being validated, replaced on each XML iteration; after the loop
   * it holds the last source's list, which the summary uses to fill in missing modification times.
   */
  private List<Source> sources = new LinkedList<Source>();
  /**
   * Source entries gathered across all sources (source documents and top-level policies) and used
   * to build the summary's resources and tpRefs.
   */
  private List<Source> sumSources = new LinkedList<Source>();
  /**
   * One Report per XML report file, keyed by the source URI string exactly as passed to
   * createReportFile.
   */
  private Map<String, Report> reports = new HashMap<String, Report>();
  /**
   * Worst result code so far, combined by worstResultCode; it starts at 0 and decides the exit
   * status at the end of process.
   */
  private int code = 0;
  /**
   * Set when more than one source URI remains after expansion, which switches XML reports to
   * collection mode and turns on the summary file.
   */
  private boolean summary = false;
  private boolean force = false;
  private boolean xmlOutput = false;
  /**
   * DOM of the summary report; root, resources and results are its parts, created only when
   * summary and XML output are both on.
   */
  private Document summaryReport;
  private Element root;
  private Element resources;
  private Element results;
  /**
   * Start time of the whole run, used for the summary root's startTime and duration.
   */
  private Date validationTime;
  private String reportName;
  private String pattern;
  private TechnicalPolicyStore tpStore;
  private AssertionStore assertionStore;
  /**
   * Path of the main report: the single report without summary, or the summary file with summary
   * on. getReportFile exposes it.
   */
  private String reportFile;
  /**
   * Every report path produced, in creation order, including the summary file.
   */
  private List<String> allReportFiles = new ArrayList<String>();
  
  /**
   * Constructs the <code>ValidateTool</code> tool object and sets
   * command line options.
   */
  public ValidateTool() {
    // Registers the tool under the name "validate" with the base class, then sets its help texts
    // and options.
    super("validate");

    shortDescription = new L10n("tool.validate.short-description-report")
        .getString();
    syntax = new L10n("tool.validate.description-syntax").getString();
    description = new L10n("tool.validate.description-report")
        .getString();

    // -f has no constant here, and process reads it with the char 'f'; -c reuses the same letter
    // as cancelOption.
    options.addOption("f", "force", false,
        new L10n("tool.validate.overwrite-report").getString());
    options.addOption("c", "stop", false,
        new L10n("tool.validate.stop-report").getString());
    // The options from here on take an argument; -d and -p can be given more than once, while
    // process rejects repeats of -n, -o and -e.
    Option o = new Option("t", "format", true,
        new L10n("tool.validate.format-report").getString());
    o.setArgName("format");
    options.addOption(o);
    o = new Option("o", "outDir", true,
        new L10n("tool.validate.write-report").getString());
    o.setArgName("directory");
    options.addOption(o);
    o = new Option("n", "name", true,
        new L10n("tool.validate.report-name").getString());
    o.setArgName("reportname");
    options.addOption(o);
    o = new Option("e", "pattern", true,
    new L10n("tool.validate.pattern-report").getString());
    o.setArgName("pattern");
    options.addOption(o);
    o = new Option("d", "source", true,
    new L10n("tool.validate.source-report").getString());
    o.setArgName("document");
    options.addOption(o);
    o = new Option("p", "policy", true,
    new L10n("tool.validate.policy-report").getString());
    o.setArgName("policy");
    options.addOption(o);
  }

  /**
   * Performs the validation according to the tool settings.
   * 
   * @param line
   *          command line
   */
  protected void process(CommandLine line) throws Exception {
    // Base-class processing runs first; credentials, FILE_SCHEME and FILE_DELIMITER used below are
    // inherited.
    super.process(line);

    // Default output goes to the wrapped stream; this is the only target for text output without
    // -o.
    outputStream = getWrappedStream();

    // Each store must be an existing, non-empty directory. A bad store URI or any other exception
    // in this block falls to the generic missing-store message.
    try {
      File storeDir = new File(new URI(Configuration.getLocalTechnicalPolicyStoreURI()));
      if ((!storeDir.exists()) || (!storeDir.isDirectory())
          || (storeDir.listFiles().length < 1)){
        throwError(new L10n("tool.validate.missing-policy-store").getString());
      }
      storeDir = new File(new URI(Configuration.getLocalAssertionStoreURI()));
      if ((!storeDir.exists()) || (!storeDir.isDirectory())
          || (storeDir.listFiles().length < 1)){
        throwError(new L10n("tool.validate.missing-assertion-store").getString());
      }
    } catch (Exception e) {
      throwError(new L10n("tool.validate.missing-store").getString());
    }

    // Positional arguments are an alternative to -p/-d; both arrays start empty so the later
    // length checks catch a missing side.
    String[] params = line.getArgs();
    String[] sourceURIs = new String[0];
    String[] policyURIs = new String[0];

    if (line.hasOption(patternOption)){
      pattern = line.getOptionValue(patternOption);
    }
    
    // -n, -o and -e name a single report, directory or wildcard, so only one value each is
    // accepted.
    if ((line.hasOption(nameOption) && (line.getOptionValues(nameOption).length > 1))
        || (line.hasOption(outputOption) && (line.getOptionValues(outputOption).length > 1))
        || (line.hasOption(patternOption) && (line.getOptionValues(patternOption).length > 1))) {
      throwError(new L10n("tool.too-many-options").getString());
    }
    
    // The positional form needs exactly two arguments, policy first and source second, and cannot
    // be mixed with -p or -d.
    if (params.length > 0) {
      if (line.hasOption(policyOption) || line.hasOption(sourceOption)) {
        throwError(new L10n("tool.validate.mixed-p-s-options").getString());
      }
      if (params.length > 2) {
        throwError(new L10n("tool.validate.too-many-params").getString());
      }
      if (params.length < 2) {
        throwError(new L10n("tool.validate.missing-param").getString());
      }
      policyURIs = new String[]{ getFileUri(params[0]) };
      // The positional source may be a directory and is expanded to its files; the policy argument
      // is taken as one URI.
      sourceURIs = getFileUris(new String[]{ params[1] }, true, false);
    }

    if (line.hasOption(policyOption))  {
      // Policies are not expanded from directories, and a path with no file behind it is kept so
      // getTechnicalPolicy can look it up by name.
      policyURIs = getFileUris(line.getOptionValues(policyOption), false, true);
    }

    if (line.hasOption(sourceOption)) {
      // A -d directory expands to its entries, filtered by the -e wildcard when given, so one -d
      // can yield many sources.
      sourceURIs = getFileUris(line.getOptionValues(sourceOption), true, false);
    }

    if (sourceURIs.length < 1) {
      throwError(new L10n("tool.validate.missing-source-param").getString());
    }

    if (policyURIs.length < 1) {
      throwError(new L10n("tool.validate.missing-policy-param").getString());
    }

    // The count is taken after expansion, for example one -d pointing at a directory with three
    // files turns summary on.
    if (sourceURIs.length > 1) {
      summary = true;
    }
    
    force = line.hasOption('f');
    boolean cancel = line.hasOption(cancelOption);
    
    // Only "xml" or "txt" is accepted, in any letter case; without -t the output is text.
    if (line.hasOption(formatOption)) {
      String format = line.getOptionValue(formatOption);
      if ("xml".equalsIgnoreCase(format)) {
        xmlOutput = true;
      } else if ("txt".equalsIgnoreCase(format)) {/*only for ignoring*/} else {
        setExitCode(1);
        throwError(new L10n("tool.validate.unknown-report-format")
            .arg(format).getString());
      }
    }

    // XML output always ends up with a directory, -o or else user.dir. Text output without -o goes
    // to the wrapped stream.
    String output = line.getOptionValue(outputOption);
    File outputDirectory = null;
    if (output != null) {
      outputDirectory = createDirectory(output);
    } else {
      if (xmlOutput
          && (System.getProperties().containsKey(USER_DIR))) {
        output = System.getProperty(USER_DIR);
        outputDirectory = createDirectory(output);
      } else if (xmlOutput) {
          setExitCode(1);
          throwError(new L10n(
            "tool.validate.directory.missing-param").getString());
      }
    }
    
    if (line.hasOption(nameOption)) {
      reportName = line.getOptionValue(nameOption);
    }

    // Both stores are opened before policies are collected, since collectPolicies resolves against
    // them and getTechnicalPolicy searches tpStore.
    tpStore = TechnicalPolicyStore.getInstance(
        Configuration.getLocalTechnicalPolicyStoreURI());
    assertionStore = AssertionStore.getInstance(
        Configuration.getLocalAssertionStoreURI());

    List<TechnicalPolicy> policiesList = collectPolicies(policyURIs);
    TechnicalPolicy[] policies = policiesList.toArray(
        new TechnicalPolicy[policiesList.size()]);

    // Skeleton of the summary document. The xlink namespace is declared on the root so the link
    // attributes added later are bound.
    if (summary && xmlOutput) {
      validationTime = new Date();
      summaryReport = DOMHelper.createEmptyDocument();
      root = DOMHelper.createElement(summaryReport, null,
          PolicyConstants.Element.REP_VALIDATION);
      root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xlink",
          "http://www.w3.org/1999/xlink");
      resources = DOMHelper.createElement(summaryReport, root,
          PolicyConstants.Element.REP_RESOURCES);
      results = DOMHelper.createElement(summaryReport, root,
          PolicyConstants.Element.REP_RESULTS);
    }

    // Each source gets a new locator and context, so the resource roles that setSourceNames reads
    // after validation belong to this source alone.
    for (int i = 0; i < sourceURIs.length; i++) {
      ResourceLocatorImpl locator = new ResourceLocatorImpl(credentials,
          null, true);
      ValidationContext context = new ValidationContextImpl(credentials,
          locator);
      if (outputDirectory != null) {
        if (xmlOutput) {
          // XML report files are registered in reports (addSource true); text report files are
          // not, and get a header naming the source.
          outputStream = new PrintStream(new FileOutputStream(createReportFile(
              sourceURIs[i], outputDirectory, ".xml", true)));
        } else {
          outputStream = new PrintStream(new FileOutputStream(createReportFile(
              sourceURIs[i], outputDirectory, ".txt", false)));
          outputStream.println(new L10n("tool.validate.result.header-source")
              .arg(sourceURIs[i]).getString());
          outputStream.println("");
        }
      }

      Object listener;
      if (xmlOutput) {
        // The XML listener gets a fresh list holding this source and every policy, assertion and
        // referenced policy behind the policies.
        sources = collectResources(sourceURIs[i], policiesList); 
        listener = new XmlValidationListener(sources, locator, sourceURIs[i]);
        // Within a summary run each per-source report is marked as a child of a collection.
        if (summary) {
          ((XmlValidationListener)listener).setValidationType("COLLECTION");
          ((XmlValidationListener)listener).setChild(true);
        }
      } else {
        // The text listener writes straight to the current stream, so the report file must be open
        // before validation starts.
        listener = new ValidationToStreamListener(outputStream, FILE_SCHEME);
      }

      // Missing resources end the run after closing the report file. Localized failures and any
      // other exception are recorded in the report, and the loop continues to the result step.
      try {
        // call validation
        ValidationEngine.validate(sourceURIs[i], policies, context, (ValidationListener)listener);
      } catch (ResourceNotFoundException exc) {
        if (outputDirectory != null) {
          outputStream.close();
        }
        throwError(new L10n("tool.validate.resource-not-found")
            .arg(exc.getResourceURI())
            .getString());
      } catch (LocalizedException ve) {
        // The crash is written into the current report, and in XML mode the source's Report is
        // marked as a fatal error.
        reportValidationCrash(outputStream, ve, (ValidationListener)listener, sourceURIs[i]);
      } catch (Exception e) {
        ValidationException ve = new ValidationException(
            new L10n("tool.validate.validation-crash").arg(sourceURIs[i]), e);
        reportValidationCrash(outputStream, ve, (ValidationListener)listener, sourceURIs[i]);
      }

      // write results
      if (!xmlOutput) {
        // Text mode appends the evaluated result line after the listener output and folds the
        // result into code.
        outputStream.println("");
        Result result = ValidationEngine.evaluateResult(((ValidationToStreamListener)listener).getStatistics());
        code = worstResultCode(result.getResultCode());
        outputStream.print(new L10n("tool.validate.result").getString() + " ");
        outputStream.print(getResultAsString(result.getResultCode()));
        outputStream.println("");
      } else {
        // In XML mode the listener's report document is written to the current stream, when there
        // is one.
        Document document = ((XmlValidationListener)listener).getReportAsDocument();
        if (document != null) {
          DOMHelper.serialize(document, outputStream, true, true);
        }

        Result result = ValidationEngine.evaluateResult(((XmlValidationListener)listener).getStatistics());
        code = worstResultCode(result.getResultCode());
        if (summary) {
          // Summary bookkeeping: fills missing source names from the locator, then records timing
          // and result on this source's Report.
          setSourceNames(locator);
          Report report = reports.get(sourceURIs[i]);
          report.setStartTime(((XmlValidationListener)listener).getStartTime());
          // If the listener recorded no end time, for example after a crash, the current time is
          // used instead.
          if (((XmlValidationListener)listener).getEndTime() != null) {
            report.setEndTime(((XmlValidationListener)listener).getEndTime());
          } else {  
            report.setEndTime(new Date());
          }
          // A fatal result already set by reportValidationCrash is kept; any other stored result
          // is replaced with the evaluated one.
          if ((report.getResult() == null) ||
                  (!report.getResult().equalsIgnoreCase(getResultAsString(Result.RESULT_CODE_FATAL_ERROR)))) {
            report.setResult(getResultAsString(result.getResultCode()));
          }
        }
      }
      // Per-source report files are closed here; the wrapped stream is left open for later
      // sources.
      if (outputDirectory != null) {
        outputStream.close();
      }
      // code is the worst result so far: an error or failure stops at this source
      if (cancel && (code == Result.RESULT_CODE_FATAL_ERROR || code == Result.RESULT_CODE_NOT_COMPLIANT)) {
        // With -c, later sources are not validated and get no Report, so the summary lists only
        // the sources processed so far.
        break;
      }
    }

    // Writes the summary only for XML output with several sources; the root takes the worst code
    // across all sources and the whole run's timing.
    if ((outputDirectory != null) && summary && xmlOutput) {
      root.setAttribute("type", "COLLECTION");
      root.setAttribute("child", DOMHelper.boolean2xml(false));
      root.setAttribute("code", getResultAsString(code));
      root.setAttribute("startTime", DOMHelper.date2xml(validationTime));
      Date endTime = new Date();
      root.setAttribute("endTime", DOMHelper.date2xml(endTime));
      root.setAttribute("duration", XmlValidationListener.computeDuration(validationTime, endTime));
      // tpRefs lists every policy source gathered in sumSources.
      root.setAttribute("tpRefs", XmlValidationListener.createXsdList(XmlValidationListener.getAllTpSources(sumSources).iterator()));

      // One resource element per summary source. A missing role defaults to SOURCE, and a missing
      // modification time is looked up in the last source's list, by xlink first and then by name.
      Iterator iter = sumSources.iterator();
      while (iter.hasNext()) {
        Source source = (Source)iter.next();
        Element resource = DOMHelper.createElement(summaryReport, resources,
            PolicyConstants.Element.REP_RESOURCE);
        resource.setAttribute("id", source.getId());
        resource.setAttribute(XmlValidationListener.XLINK_HREF, source.getXlink());
        if (source.getName() != null) {
          resource.setAttribute("name", source.getName());
        }
        if (source.getRole() != null) {
          resource.setAttribute("role", source.getRole());
        } else {
          resource.setAttribute("role", "SOURCE");
        }
        if (source.getModificationTime() == null) {
          Source modified;
          if (source.getXlink() != null) {
            modified = XmlValidationListener.getSource(sources, source.getXlink(), "SOURCE");
          } else if (source.getName() != null) {
            modified = XmlValidationListener.getSourceByName(sources, source.getName(), "SOURCE");
          } else {
            modified = null;
          }
          if ((modified != null) && (modified.getModificationTime() != null)) {
            resource.setAttribute("modificationTime", modified.getModificationTime());
          }
        } else {
          resource.setAttribute("modificationTime", source.getModificationTime());
        }
      }

      // One result element per Report. HashMap order means the results do not necessarily follow
      // source order.
      Iterator iter1 = reports.keySet().iterator();
      while (iter1.hasNext()) {
        String key = (String) iter1.next();
        Report report = reports.get(key);
        Element xmlResult = DOMHelper.createElement(summaryReport,
            results, PolicyConstants.Element.REP_RESULT);
        xmlResult.setAttribute("code", report.getResult());
        Source source = XmlValidationListener.getSource(sumSources, report.getSourceURI(), "SOURCE");
        if (source != null) {
          xmlResult.setAttribute("sourceRef", source.getId()); 
        }
        // Links to reports inside the output directory are made relative. For example, directory
        // /out and report /out/order.xml give "order.xml" once the leading separator is stripped.
        if (report.getReportURI().startsWith(outputDirectory.getAbsolutePath())) {
          String link = report.getReportURI().substring(outputDirectory.getAbsolutePath().length());
          if (link.startsWith(FILE_DELIMITER)) {
            link = link.substring(FILE_DELIMITER.length());
          }
          if (link.startsWith("\\")) {
              link = link.substring("\\".length());
            }
          xmlResult.setAttribute(XmlValidationListener.XLINK_HREF, link);
        } else {
          // Reports outside the output directory keep their absolute path as the link.
          xmlResult.setAttribute(XmlValidationListener.XLINK_HREF, report.getReportURI());
        }
        xmlResult.setAttribute("tpRefs", XmlValidationListener.createXsdList(XmlValidationListener.getAllTpSources(sumSources).iterator()));
        if (report.getStartTime() != null) {
          xmlResult.setAttribute("startTime", DOMHelper.date2xml(report.getStartTime()));
        }
        if (report.getEndTime() != null) {
          xmlResult.setAttribute("endTime", DOMHelper.date2xml(report.getEndTime()));
        }
        if ((report.getStartTime() != null) && (report.getEndTime() != null)) {
          xmlResult.setAttribute("duration", XmlValidationListener.computeDuration(report.getStartTime(), report.getEndTime()));
        }
      }

      // The summary file goes through the same naming as per-source reports, without a Report
      // entry, and it is subject to the same overwrite check.
      File sumFile = createReportFile(summaryName, outputDirectory, ".xml", false);
      outputStream = new PrintStream(new FileOutputStream(sumFile));
      DOMHelper.serialize(summaryReport, outputStream, true, true);
    } 

    // Closes whichever stream is current at this point: the summary file, the last report file, or
    // the wrapped stream.
    outputStream.close();

    // Exit status 0 only when the worst result is compliant; not-applicable, failure, error or the
    // untouched initial code all give 1.
    if (code == Result.RESULT_CODE_COMPLIANT) {
      setExitCode(0);
    } else {
      setExitCode(1);
    }

  }

  /**
   * Returns the directory for the given path, creating it and any missing parents first. An
   * existing path is returned as is, even when it is not a directory.
   */
  private File createDirectory(String directory) {
    File outputDirectory = new File(directory);
    if (!outputDirectory.exists()) {
      if (!outputDirectory.mkdirs()) {
        throwError(new L10n(
        "tool.validate.directory.creation-failed").arg(directory).getString());
      }
    }
    return outputDirectory;
  }

  /**
   * Records a validation failure in the report for uri. Text mode prints the stack trace to the
   * stream; XML mode adds an error result with hint and stack trace to the listener's report
   * document.
   */
  private void reportValidationCrash(PrintStream outputStream, 
      LocalizedException ve, ValidationListener listener, String uri) {
    if (!xmlOutput) {
      outputStream.println("");
      ve.printStackTrace(outputStream);
      outputStream.println("");
    } else {
      XmlValidationListener xmlListener = 
        (XmlValidationListener)(Object)listener;
      // The Report entry is marked fatal before the document is edited, so the summary step keeps
      // the error even if editing fails.
      Report report = reports.get(uri);
      if (report != null) {
        report.setResult(getResultAsString(Result.RESULT_CODE_FATAL_ERROR));
      }
      try {
        Document xmlReport = xmlListener.getReportAsDocument();
        Element root = xmlReport.getDocumentElement();
        
        // Reuses the report's results element when present and creates one otherwise.
        Element results = DOMHelper.getElement(root,
            PolicyConstants.Element.REP_RESULTS, false);
        if (results == null) {
          results = DOMHelper.createElement(xmlReport, root,
              PolicyConstants.Element.REP_RESULTS);
        }

        Element result = DOMHelper.createElement(xmlReport,
            results, PolicyConstants.Element.REP_RESULT);
        result.setAttribute("code", new L10n("tool.validate.result.error").toString());
        root.setAttribute("code", new L10n("tool.validate.result.error").toString());
        Source source = XmlValidationListener.getSource(xmlListener.getSources(), uri, "SOURCE");
        result.setAttribute("sourceRef", source.getId());
        result.setAttribute("tpRefs", XmlValidationListener.createXsdList(XmlValidationListener.getAllTpSources(xmlListener.getSources()).iterator()));
        result.setAttribute("startTime", DOMHelper.date2xml(xmlListener.getStartTime()));
        Date endTime = xmlListener.getEndTime();
        if (endTime == null) {
          endTime = new Date();
        }
        result.setAttribute("endTime", DOMHelper.date2xml(endTime));
        result.setAttribute("duration", XmlValidationListener.computeDuration(xmlListener.getStartTime(), endTime));

        // The message is added as a hint on both the root and the new result element; the full
        // stack trace goes only on the result.
        DOMHelper.createTextElement(xmlReport,
            root, new QName(PolicyConstants.REPORT_NS, "hint"),
            ve.getLocalizedMessage());
        DOMHelper.createTextElement(xmlReport,
            result, new QName(PolicyConstants.REPORT_NS, "hint"),
            ve.getLocalizedMessage());
        StringWriter sw = new StringWriter();
        ve.printStackTrace(new PrintWriter(sw));
        DOMHelper.createTextElement(xmlReport,
            result, new QName(PolicyConstants.REPORT_NS, "stackTrace"),
            sw.toString());
      } catch (MalformedURLException e) {
        e.printStackTrace(getWrappedStream());
      } catch (XMLException e) {
        e.printStackTrace(getWrappedStream());
      }
    }

  }
  
  /**
   * After a source is validated, copies the resource names the locator found onto the summary
   * entries with the same URI. Only entries without a name are filled, so the first name found
   * stays.
   */
  private void setSourceNames(ResourceLocatorImpl locator) {
    ResourceLocatorImpl.ResourceAndRole[] sourcesroles = locator.getResourceRoles();

    for (int i = 0; i < sourcesroles.length ; i++) {
      Resource resource = sourcesroles[i].getResource();
      // Only resources whose metadata holds a non-null value under resourceName are used.
      if (resource.getMetadata().containsKey(XmlValidationListener.resourceName)
          && (resource.getMetadata().get(XmlValidationListener.resourceName) != null)) {
        List sources = XmlValidationListener.getSources(sumSources, resource.getURI());
        Iterator iter = sources.iterator();
        while (iter.hasNext()) {
          Source source = (Source)iter.next();
          if (source.getName() == null) {
            source.setName(resource.getMetadata().
                get(XmlValidationListener.resourceName).toString());
          }
        }
      }
    }
  }
  
  /**
   * Combines a new result with the stored code, never lowering severity: fatal beats not
   * compliant, which beats compliant. Not applicable is taken only while code still holds 0. For
   * example, stored not compliant plus new compliant stays not compliant.
   */
  private int worstResultCode(int resultCode) {
    if (Result.RESULT_CODE_FATAL_ERROR == resultCode) {
      return Result.RESULT_CODE_FATAL_ERROR;
    } else if (Result.RESULT_CODE_NOT_COMPLIANT == resultCode && code != Result.RESULT_CODE_FATAL_ERROR) {
      return Result.RESULT_CODE_NOT_COMPLIANT;
    } else if (Result.RESULT_CODE_COMPLIANT == resultCode
        && code != Result.RESULT_CODE_FATAL_ERROR && code != Result.RESULT_CODE_NOT_COMPLIANT) {
      return Result.RESULT_CODE_COMPLIANT;
    } else if (Result.RESULT_CODE_NOT_APPLICABLE == resultCode && code == 0) {
      return Result.RESULT_CODE_NOT_APPLICABLE;
    } else {
      return code;
    }
  }
  
  /**
   * Loads and resolves each policy argument, stopping at the first policy with unresolved
   * assertions with a nested StoreException.
   */
  private List<TechnicalPolicy> collectPolicies(String[] policyURIs) throws Exception {
    List<TechnicalPolicy> policiesList = new LinkedList<TechnicalPolicy>();
    Map<String, TechnicalPolicy> policies = new HashMap<String, TechnicalPolicy>();

    for (int i = 0; i < policyURIs.length; i++) {
      TechnicalPolicy tp = getTechnicalPolicy(policyURIs[i]);

      // resolve Technical policy
      List unresolved = tp.resolve(assertionStore, tpStore, credentials, true);

      if (!unresolved.isEmpty()) {
        throw new StoreException(new L10n(
                "validation.tp.unresolved-assertions-outer").arg(policyURIs[i]),
                new StoreException(new L10n(
                        "validation.tp.unresolved-assertions-inner").arg(unresolved)));
      }

      // Policies with a metadata URI are keyed by it, so a repeated URI keeps the last one loaded.
      // Policies without one are all kept.
      if ((tp.getMetadata() != null) && (tp.getMetadata().getURI() != null)) {
        policies.put(tp.getMetadata().getURI(), tp);
      } else {
        policiesList.add(tp);
      }
    }

    // The result lists URI-less policies first, then the URI-keyed ones in map order.
    policiesList.addAll(policies.values()); // add policies with unique Uri
    
    return policiesList;
  }
  
  /**
   * Builds the Source list for one source: the source document first, then every policy and,
   * through addPolicyResource, its assertions and referenced policies.
   */
  private List<Source> collectResources(String sourceURI, List<TechnicalPolicy> policiesList){
    List<Source> resources = new LinkedList<Source>();

    if (sourceURI != null) {
      populateSources(resources, new String[]{sourceURI});
    }

    Iterator iter = policiesList.iterator();
    while (iter.hasNext()) {
      TechnicalPolicy tp = (TechnicalPolicy)iter.next();
      addPolicyResource(resources, tp, false);
    }
    
    return resources;
  }

  /**
   * Each id is ID_PREFIX plus 1000 + the list's current size, so the first entry in an empty list
   * gets "1000". Each source is added to both this list and sumSources.
   */
  private List<Source> populateSources(List<Source> resources, String[] sourceURIs) {
    for (int i = 0; i < sourceURIs.length; i++) {
      String sourceId = XmlValidationListener.ID_PREFIX + Integer.toString(1000 + resources.size());
      Source source = new Source(sourceId);
      source.setXlink(sourceURIs[i]);
      source.setRole("SOURCE");
      XmlValidationListener.addSource(resources, source);
      XmlValidationListener.addSource(sumSources, source);
    }
    return resources;
  }

  /**
   * Adds a policy as a TP source unless one with the same query-stripped URI is already listed,
   * then adds its assertions and recurses into the policies it references. Because a policy is
   * listed before recursing, a reference back to it ends the recursion at the lookup.
   */
  private List<Source> addPolicyResource(List<Source> resources, TechnicalPolicy tp, boolean referenced) {
    String uri = tp.getMetadata().getURI();
    // Anything from "?" on is dropped, so "urn:tp?rev=2" and "urn:tp" map to one entry.
    if ((uri != null) && (uri.indexOf("?") != -1)) {
      uri = uri.substring(0, uri.indexOf("?"));
    }
    Source source = XmlValidationListener.getSource(resources, uri, "TP");
    if (source == null) {
      source = new Source(XmlValidationListener.ID_PREFIX + Integer.toString(1000 + resources.size()));
      if (referenced) {
        source.setReferenced(true);
      }
      source.setXlink(uri);
      source.setRole("TP");
      Metadata meta = tp.getMetadata();
      source.setModificationTime(meta.getRevisionTime());
      source.setName(meta.getName());
      source.setPath(meta.getPath());
      source.setArtifact(meta.getArtifactType().getLocalPart());
      source.setRevision(Integer.toString(meta.getRevision()));
      if (meta.getName() != null) {
        source.setName(meta.getName());
      }
      XmlValidationListener.addSource(resources, source);
      // Only top-level policies with a link go into sumSources; referenced policies stay in the
      // per-source list.
      if ((source.getXlink() != null) && (!referenced)) {
        XmlValidationListener.addSource(sumSources, source);
      }
      Iterator assertions = tp.getAssertions().iterator();
      while (assertions.hasNext()) {
        PolicyAssertion assertion = (PolicyAssertion)assertions.next();
        meta = assertion.getAssertionDefinition().getMetadata();
        uri = meta.getURI();
        // Assertions are listed once per URI. The name prefers the assertion's QName local part
        // and falls back to the definition metadata name.
        if (XmlValidationListener.getSource(resources, uri, "ASSERTION") == null) {
          source = new Source(XmlValidationListener.ID_PREFIX + Integer.toString(1000 + resources.size()));
          source.setXlink(uri);
          source.setRole("ASSERTION");
          source.setModificationTime(meta.getRevisionTime());
          source.setPath(meta.getPath());
          source.setArtifact(meta.getArtifactType().getLocalPart());
          source.setRevision(Integer.toString(meta.getRevision()));
          if ((assertion.getName() != null) && (assertion.getName().getLocalPart() != null)) {
            source.setName(assertion.getName().getLocalPart());
          } else if (meta.getName() != null) {
            source.setName(meta.getName());
          }
          XmlValidationListener.addSource(resources, source);
        }
      }
      // Referenced policies are added with referenced set to true, which marks them and keeps them
      // out of sumSources.
      List referencedPolicies = tp.getAllPolicyReferences(false);
      if (referencedPolicies != null && referencedPolicies.size() > 0) {
        Iterator iter = referencedPolicies.iterator();
        while (iter.hasNext()) {
          PolicyReference reference = (PolicyReference) iter.next();
          addPolicyResource(resources, reference.getReferencedPolicy(), true);
        }
      }
    }
    return resources;
  }
  
  /**
   * Builds the report path from the source's last path segment without its extension, for example
   * ".../docs/order.wsdl" with ".xml" gives "<dir>/order.xml". The -n name replaces the stem for
   * the single report without summary, or for a stem equal to "summary" with summary on.
   */
  private File createReportFile(String source, File directory,
          String extension, boolean addSource) throws Exception {
    String uri = getFileUri(source);
    
    if (uri.lastIndexOf(FILE_DELIMITER) != -1) {
      uri = uri.substring(uri.lastIndexOf(FILE_DELIMITER) + 1);
    }
    
    if (uri.lastIndexOf(".") > 0){
      uri = uri.substring(0, uri.lastIndexOf("."));
    }

    boolean saveReportFile = false;
    
    if ((summary && uri.equalsIgnoreCase(summaryName)) || (!summary)) {
      if (reportName != null) {
        uri = reportName;
      }
      saveReportFile = true;
    }
    
    // A separator is added only when the directory path does not already end in "/" or "\".
    if (!directory.getAbsolutePath().endsWith(FILE_DELIMITER) && !directory.getAbsolutePath().endsWith("\\")) {
      uri = directory.getAbsolutePath() + FILE_DELIMITER + uri + extension;
    } else {
      uri = directory.getAbsolutePath() + uri + extension;
    }
    
    if (saveReportFile) {
      this.reportFile = uri;
    }
    this.allReportFiles.add(uri);

    File reportFile = new File(uri);
    // Without -f an existing file is an error; the path has already been added to allReportFiles
    // at this point.
    if (!force && reportFile.exists()) {
      throwError(new L10n("tool.file.already-exists").arg(uri).getString());
    }
    
    // The Report is keyed by the source exactly as given, matching the lookups in process and
    // reportValidationCrash.
    if (addSource) {
      Report report = new Report(source, reportFile.getAbsolutePath());
      reports.put(source, report);
    }

    return reportFile;
  }

  /**
   * Finds a policy first by URI in tpStore, treating any exception as not found. It then falls
   * back to a name search that must match exactly one policy, whose URI is then loaded.
   */
  private TechnicalPolicy getTechnicalPolicy(String policy) throws Exception {
    // 1 load from URI
    TechnicalPolicy tp = null;
    try {
      tp = tpStore.get(policy, false, credentials);
    } catch (Exception e) {
      tp = null;
    }

    // 2 load from name
    if (tp == null) {
      // Search for the name using the parameter values 0 and 10.
      SearchParameters params = new SearchParameters(0, 10);

      params.setNameSearchString(policy);

      SearchResult result = null;
      try {
        result = tpStore.search(params, null);
      } catch (Exception e) {
        throwError(new L10n("tool.validate.policy-not-found").arg(policy).getString());
      }

      assert result != null;
      // Zero hits and more than one hit are both errors, so an ambiguous name never picks a
      // policy.
      if (result.getTotalItemsCount() < 1) {
        throwError(new L10n("tool.validate.policy-not-found").arg(policy).getString());
      }

      if (result.getTotalItemsCount() > 1) {
        throwError(new L10n("tool.validate.too-much-policies").arg(policy).getString());
      }

      Metadata meta = (Metadata) result.getResults().get(0);

      // The second load passes null credentials, unlike the URI lookup above.
      tp = tpStore.get(meta.getURI(), false, null);
    }
    return tp;
  }

  /**
   * Maps a result code to its localized label; unknown codes, including the initial 0, give the
   * "unknown" label.
   */
  private String getResultAsString(int resultCode) {
    String resultString;
    switch (resultCode) {
    case Result.RESULT_CODE_FATAL_ERROR:
      resultString = new L10n("tool.validate.result.error").getString();
      break;
    case Result.RESULT_CODE_NOT_COMPLIANT:
      resultString = new L10n("tool.validate.result.fail").getString();
      break;
    case Result.RESULT_CODE_COMPLIANT:
      resultString = new L10n("tool.validate.result.ok").getString();
      break;
    case Result.RESULT_CODE_NOT_APPLICABLE:
      resultString = new L10n("tool.validate.result.na").getString();
      break;
    default:
      resultString = new L10n("tool.validate.result.unknown").getString();
      break;
    }
    return resultString;
  }

  /**
   * Turns arguments into URIs. URIs with no scheme or a non-file scheme are passed through
   * unchecked. File URIs must exist unless searchPolicy allows a name, and directories are listed
   * only when searchDirectory is set.
   */
  private String[] getFileUris(String[] uris, boolean searchDirectory, boolean searchPolicy)
          throws URISyntaxException, IOException {
    List<String> canonizedUris = new LinkedList<String>();
    
    for (int i = 0; i < uris.length; i++) {
      String canonizedUri = getFileUri(uris[i]);

      try {
        boolean isFile = true;

        URI uri = null;
        try {
          uri = new URI(canonizedUri);
          // A scheme other than file, or no scheme at all, is added as is and skips the file
          // checks.
          if ((uri.getScheme() == null) || !(uri.getScheme().equalsIgnoreCase(FILE_SCHEME_NAME))) {
            canonizedUris.add(canonizedUri);
            isFile = false;
          }
        } catch (URISyntaxException e) { }

        if (isFile) {
          File file;
          if (uri == null) {
            file = new File(canonizedUri);
          } else {
            file = new File(uri);
          }

          if (!file.exists()) {
            if (searchPolicy){
              canonizedUris.add(canonizedUri);
            } else {
              throwError(new L10n("tool.validate.missing-source")
                  .arg(canonizedUri).getString());
            }
          }
          
          // A directory contributes the names of its direct entries, filtered by the -e wildcard
          // when set. Without searchDirectory it contributes nothing.
          if (file.isDirectory()) {
            if (searchDirectory) {
              String directory = file.getAbsolutePath();
  
              if (!directory.endsWith(FILE_DELIMITER) && !directory.endsWith("\\")) {
                directory = directory + FILE_DELIMITER;
              }
              String[] files;
              if (pattern == null) {
                files = file.list();
              } else {
                files = file.list(new WildcardFileFilter(pattern));
              }
                
              for (int j = 0; j < files.length; j++) {
                canonizedUri = getFileUri(directory + files[j]);
                canonizedUris.add(canonizedUri);
              }
            }
          } else {
            canonizedUris.add(canonizedUri);
          }
        }

      } catch (URISyntaxException e) {
        if (searchPolicy){
          canonizedUris.add(canonizedUri);
        } else {
          throwError(e.getLocalizedMessage());
        }
      }
    }

    return canonizedUris.toArray(new String[canonizedUris.size()]);
  }
  
  /**
   * Path of the main report from the last run of process, or null if none was created.
   */
  public String getReportFile() {
    return this.reportFile;
  }
  
  /**
   * Returns the live list, so callers see all report paths in creation order.
   */
  public List<String> getAllReportFiles() {
    return this.allReportFiles;
  }

  /**
   * Entry point of the tool if is invoked from command line.
   * 
   * @param args
   *          processed from command line
   */
  public static void main(String[] args) {
    // Runs the tool and exits with the status it set; mainImpl comes from the base class.
    ValidateTool validateTool = new ValidateTool();

    validateTool.mainImpl(args);

    System.exit(validateTool.getExitCode());
  }
  
  /**
   * Per-source data for the summary: source, report file path, result label and timing. Entries
   * are created in createReportFile and filled in process and reportValidationCrash.
   */
  private class Report {
    private String sourceURI;
    private String reportURI;
    /**
     * Localized result label rather than a code; the summary writes it straight into the code
     * attribute.
     */
    private String result;
    private Date startTime;
    private Date endTime;
    
    public Report(String sourceURI, String reportURI) {
      this.sourceURI = sourceURI;
      this.reportURI = reportURI;
    }
    
    public String getSourceURI() {
      return sourceURI;
    }
    
    public void setSourceURI(String sourceURI) {
      this.sourceURI = sourceURI;
    }
    
    public String getReportURI() {
      return reportURI;
    }
    
    public void setReportURI(String reportURI) {
      this.reportURI = reportURI;
    }
   
    public String getResult() {
      return result;
    }
    
    public void setResult(String result) {
      this.result = result;
    }
    
    public Date getStartTime() {
      return startTime;
    }
    
    public void setStartTime(Date startTime) {
      this.startTime = startTime;
    }
    
    public Date getEndTime() {
      return endTime;
    }
    
    public void setEndTime(Date endTime) {
      this.endTime = endTime;
    }
  }
}
