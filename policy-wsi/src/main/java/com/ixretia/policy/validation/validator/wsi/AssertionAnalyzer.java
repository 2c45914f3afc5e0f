/*
 * Runs the WS-I Basic Profile analyzer over a service description and an optional captured message
 * exchange, then answers queries about single assertions from the collected results. The static
 * block points the XML catalog at built-in schema copies and loads the profile assertions once per
 * class, and every instance shares them. The constructors need thread-local WSI properties, set
 * them to the same schemas, and load the WSDL if one is known. validateAssertion runs
 * validateConformance once for each analyzer config, caches every AssertionResult from the report
 * entries, and filters that cache by id on each call. validateConformance checks the discovery,
 * description, message and sometimes envelope artifacts in that order, and each one sits between
 * setCurrentArtifact and reporter.endCurrentArtifact.
 */
package com.ixretia.policy.validation.validator.wsi;

import com.ixretia.policy.validation.resolver.BuiltinResourceLocator;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.WSDLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.localization.L10n;
import org.wsi.WSIException;
import org.wsi.test.ToolInfo;
import org.wsi.test.analyzer.Analyzer;
import org.wsi.test.analyzer.AnalyzerContext;
import org.wsi.test.analyzer.ServiceReference;
import org.wsi.test.document.DocumentFactory;
import org.wsi.test.profile.ProfileAssertions;
import org.wsi.test.profile.ProfileAssertionsReader;
import org.wsi.test.profile.TestAssertion;
import org.wsi.test.profile.validator.EntryContext;
import org.wsi.test.profile.validator.EnvelopeValidator;
import org.wsi.test.profile.validator.MessageValidator;
import org.wsi.test.profile.validator.ProfileValidatorFactory;
import org.wsi.test.profile.validator.UDDIValidator;
import org.wsi.test.profile.validator.WSDLValidator;
import org.wsi.test.report.AssertionResult;
import org.wsi.test.report.Entry;
import org.wsi.test.report.Report;
import org.wsi.test.report.ReportArtifact;
import org.wsi.test.report.ReportContext;
import org.wsi.test.report.ReportWriter;
import org.wsi.test.report.impl.DefaultReporter;
import org.wsi.test.util.ArtifactType;
import org.wsi.util.WSIProperties;
import org.wsi.wsdl.WSDLDocument;
import org.wsi.wsdl.xsd.XMLCatalog;

/**
 * Asserts individual assertion. As an analyzing data, it uses data collected in
 * independent default analyzer run or run given by MessageLog.
 */
public class AssertionAnalyzer extends Analyzer
{
    /**
     * The logger is keyed to WSIMessageAssertionValidator rather than this class, so debug output
     * from here appears under that logger's name.
     */
    private static final Log cat = LogFactory.getLog(WSIMessageAssertionValidator.class);

    // locations of the built-in schemas
    private static final String LOC_XML_SCHEMA = BuiltinResourceLocator.getSchemaLocation(
        "http://www.w3.org/2001/XMLSchema");
    private static final String LOC_WSDL_SCHEMA = BuiltinResourceLocator.getSchemaLocation(
        "http://schemas.xmlsoap.org/wsdl/");
    private static final String LOC_WSDL_SOAP_SCHEMA = BuiltinResourceLocator.getSchemaLocation(
        "http://schemas.xmlsoap.org/wsdl/soap/");
    private static final String LOC_SOAP_SCHEMA = BuiltinResourceLocator.getSchemaLocation(
        "http://schemas.xmlsoap.org/soap/envelope/");
    
    /**
     * Container of all assertions.
     */
    private static final ProfileAssertions allAssertions;

    /**
     * Runs once when the class loads. Mapping each namespace to a built-in location lets schema
     * lookups resolve to bundled copies instead of the namespace URLs. Any failure while reading
     * the profile becomes an ExceptionInInitializerError, and after that every use of the class
     * fails with NoClassDefFoundError.
     */
    static
    {
        /*
         * Tells WSI analyzer where the schemas are.
         */
        XMLCatalog catalog = XMLCatalog.getInstance();
        catalog.addEntryToCatalog("http://www.w3.org/2001/XMLSchema", LOC_XML_SCHEMA);
        catalog.addEntryToCatalog("http://schemas.xmlsoap.org/wsdl/", LOC_WSDL_SCHEMA);
        catalog.addEntryToCatalog("http://schemas.xmlsoap.org/wsdl/soap/", LOC_WSDL_SOAP_SCHEMA);
        catalog.addEntryToCatalog("http://schemas.xmlsoap.org/soap/envelope/", LOC_SOAP_SCHEMA);
        // These three namespaces go straight into the catalog without constants, because the
        // constructor never sets WSI properties for them.
        catalog.addEntryToCatalog("http://schemas.xmlsoap.org/soap/encoding/", 
            BuiltinResourceLocator.getSchemaLocation("http://schemas.xmlsoap.org/soap/encoding/"));
        catalog.addEntryToCatalog("http://www.w3.org/XML/1998/namespace", 
            BuiltinResourceLocator.getSchemaLocation("http://www.w3.org/XML/1998/namespace"));        
        catalog.addEntryToCatalog("http://ixretia.com/mapping/", 
            BuiltinResourceLocator.getSchemaLocation("http://ixretia.com/mapping/"));        
        
        try
        {
            DocumentFactory df = DocumentFactory.newInstance();
            ProfileAssertionsReader profileAssertionsReader = df.newProfileAssertionsReader();

            // The resource path is relative to this class's package. If the resource is missing,
            // getResourceAsStream gives null, the InputStreamReader constructor throws
            // NullPointerException, and the catch below wraps it. Try-with-resources closes the
            // reader once the profile has been parsed.
            try (InputStreamReader reader = new InputStreamReader(AssertionAnalyzer.class
                            .getResourceAsStream("common/profiles/BP11_TAD_1-1.xml")))
            {
                allAssertions = profileAssertionsReader.readProfileAssertions(reader);
            }
        } catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final String TOOL_NAME = "Analyzer";

    /**
     * Holds the WSDL loaded by the constructor. Each validateConformance run replaces it with the
     * document returned by validateWSDL, so after the first run it holds that result.
     */
    private WSDLDocument wsdlDocument = null;

    /**
     * Null when the WSDL-URL constructor is used, and then the message and envelope validators
     * only mark their assertions as missing input.
     */
    private MessageLog messageLog;

    private String assertionId;
    
    /**
     * Raw list of AssertionResult gathered across all analyzer configs. Nothing clears it, so it
     * grows only during the first uncached run.
     */
    private List resultList = new ArrayList();
    
    /**
     * Set after a complete run. Later validateAssertion calls skip the analysis and only filter
     * resultList.
     */
    private boolean cachedResult = false;
    
    /**
     * Constructs new instance.
     * 
     * @param analyzerConfigList analyser configs
     * @param wsdlUrl url of WSDL; used when assertion depends on data from
     *            services own description
     * @throws WSIException
     */
    public AssertionAnalyzer(List analyzerConfigList, String wsdlUrl) throws WSIException
    {
        super(analyzerConfigList, new ToolInfo(TOOL_NAME));

        // TODO - is it good way to long schema location to analyzer? It is hard
        // to configure WSIProperties directly
        
        Properties props = WSIProperties.getThreadLocalProperties();
        // The caller must set WSIProperties thread-local properties on the current thread before
        // building an instance. Otherwise construction fails with a localized
        // IllegalStateException.
        if (props == null)
        {
            throw new IllegalStateException(new L10n("assertion.thread-local-wsiproperties-set").getString());
        }            
        // These point the analyzer's schema validation at the same built-in locations that the
        // static block put in the catalog.
        props.setProperty("wsi.analyzer.xmlschema.schema", LOC_XML_SCHEMA);
        props.setProperty("wsi.analyzer.wsdl.schema", LOC_WSDL_SCHEMA);
        props.setProperty("wsi.analyzer.wsdlsoap.schema", LOC_WSDL_SOAP_SCHEMA);
        props.setProperty("wsi.analyzer.soap.schema", LOC_SOAP_SCHEMA);
        
        // A null URL leaves wsdlDocument null. A WSDLException is rethrown as WSIException with
        // its message and cause kept.
        if (wsdlUrl != null)
        {
            try
            {
                this.wsdlDocument = new WSDLDocument(wsdlUrl);
            } catch (WSDLException e)
            {
                throw new WSIException(e.getMessage(), e);
            }
        }
    }

    /**
     * Constructs new instance. As an analyzing data, MessageLog is used. If
     * MessageLog does not contain WSDL location, WSDLDocument is set to null.
     * This triggers missing input in wsdl artifact test.
     * 
     * @param analyzerConfigList analyser configs
     * @param messageLog log of exchanged messages
     * @throws WSIException
     */
    public AssertionAnalyzer(List analyzerConfigList, MessageLog messageLog) throws WSIException
    {
        // Passing the log's definition URL to the other constructor loads the WSDL there, and the
        // same thread-local property check applies.
        this(analyzerConfigList, messageLog.getDefinitionUrl());
        
        this.messageLog = messageLog;
        
        // When the log has no WSDL reference, the preloaded document is dropped, so validateWSDL
        // gets no document from this field.
        if (messageLog.getWSDLReference() == null)
        {
            wsdlDocument = null;
        }
    }
    
    /**
     * Validates service conformance against given assertion.
     * 
     * @param assertionId id of the profile assertion
     * @return results of the given assertion
     */
    public List validateAssertion(String assertionId) throws WSIException
    {
        this.assertionId = assertionId;
        if (cachedResult == false)
        {
            cat.debug("   result not cached yet - running");
            // setAnalyzerConfig(i) chooses the config that getAnalyzerConfig returns inside
            // validateConformance. With two configs there are two full runs, and the results of
            // both land in resultList. If a run throws, cachedResult stays false and results
            // already added from earlier configs stay in the list.
            for (int i = 0; i < analyzerConfigList.size(); i++)
            {
                setAnalyzerConfig(i);
                validateConformance();
                
                // The cast expects the report created through documentFactory, which init sets to
                // a WSIDocumentFactory, to be a WSIReport. Entries are read right after each run
                // because the next run replaces reporter.
                List entries = ((WSIReport)reporter.getReport()).getEntries();
                if (entries != null)
                {
                    Iterator ientry = entries.iterator();
                    while (ientry.hasNext())
                    {
                        Entry entry = (Entry)ientry.next();
                        // Only the map's values are used. Entries with a null map add nothing.
                        Map assertionResults = entry.getAssertionResultList();
                        if (assertionResults != null)
                        {
                            for (Iterator iassertionResults = assertionResults.values().iterator(); iassertionResults.hasNext();)
                            {
                                AssertionResult ar = (AssertionResult)iassertionResults.next();
                                resultList.add(ar);
                                cat.debug("      " + ar.getAssertion().getId() + " - " + ar.getResult());
                            }
                        }
                    }
                }
            }
            cachedResult = true;
        }
        
        // find asserion's results
        List matchingResults = new ArrayList();
        // A linear scan that compares assertion ids with equals. For example, if both configs
        // produced a result for the requested id, the returned list has two elements. An unknown
        // id, or a null one, gives an empty list rather than an exception.
        Iterator iassertionResults = resultList.iterator();
        while (iassertionResults.hasNext())
        {
            AssertionResult ar = (AssertionResult)iassertionResults.next();
            TestAssertion ta = ar.getAssertion();
            if (ta.getId().equals(assertionId))
            {
                cat.debug("   RESULT: " + ar.getResult());
                matchingResults.add(ar);
            }
        }
        
        return matchingResults;
    }
    
    /**
     * Returns assertion for given id.
     * 
     * @param id the profile assertion id
     * @return the profile assertion
     */
    public TestAssertion getTestAssertion(String id) throws WSIException
    {
        // Looks up the statically loaded profile. An id missing from it is reported as an
        // unsupported-id WSIException instead of returning null.
        TestAssertion assertion = allAssertions.getTestAssertion(id);
        
        if (assertion == null)
        {
            throw new WSIException(new L10n("assertion.id-is-not-supported").arg(id).getString());
        }
        
        return assertion;
    }
    
    /**
     * Returns artifact to which assertion belongs.
     * 
     * @param id the profile assertion id
     * @return the type of artifact
     */
    public String getArtifactType(String id) throws WSIException
    {
        // Artifacts are checked in a fixed order and the first match wins. For example, an id
        // found only under "message" returns "message" after the description and discovery lookups
        // miss. An id in none of the four throws.
        if (allAssertions.getArtifact("description").getTestAssertion(id) != null)
            return "description";
        if (allAssertions.getArtifact("discovery").getTestAssertion(id) != null)
            return "discovery";
        if (allAssertions.getArtifact("message").getTestAssertion(id) != null)
            return "message";
        if (allAssertions.getArtifact("envelope").getTestAssertion(id) != null)
                return "envelope";
        
        throw new WSIException(new L10n("assertion.id-is-not-supported").arg(id).getString());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.wsi.test.analyzer.Analyzer#validateConformance()
     */
    public int validateConformance() throws WSIException
    {
        // Stays 0 for a passed summary. Any other summary gives 1.
        int statusCode = 0;
        Report report = null;
        ReportArtifact reportArtifact = null;
        String wsdlURI = null;

        // A fresh context is built from the currently selected config on every run.
        analyzerContext = new AnalyzerContext(new ServiceReference(getAnalyzerConfig()));

        try
        {
            // The inherited profileAssertions field is set to the shared static set, so every run
            // uses the bundled profile.
            profileAssertions = allAssertions; 
            
            report = documentFactory.newReport();
            report.setLocation(getAnalyzerConfig()
                    .getReportLocation());

            ReportContext reportContext = new ReportContext(
                    "WS-I Basic Profile Conformance Report.",
                    profileAssertions, this);

            report.setReportContext(reportContext);

            ReportWriter reportWriter = documentFactory.newReportWriter();
            reportWriter.setWriter(getAnalyzerConfig()
                    .getReportLocation());

            // A new reporter per run gives each config its own report, which validateAssertion
            // reads afterwards.
            reporter = new DefaultReporter(report, reportWriter);
            reporter.startReport();

            // discovery
            reportArtifact = setCurrentArtifact(ArtifactType.ARTIFACT_TYPE_DISCOVERY);
            // The WSDL URI comes from UDDI first. When UDDI yields null and the config has a WSDL
            // reference, the config's WSDL location is used instead.
            if ((wsdlURI = validateUDDI(reportArtifact, factory
                    .newUDDIValidator())) == null
                    && getAnalyzerConfig().isWSDLReferenceSet())
            {
                // uddi location is null but wsdl is set
                wsdlURI = getAnalyzerConfig().getWSDLLocation();
            } 
            reporter.endCurrentArtifact();

            // check existing wsdlDocument
            reportArtifact = setCurrentArtifact(ArtifactType.ARTIFACT_TYPE_DESCRIPTION);
            // The returned document overwrites the field and also feeds the message and envelope
            // validators below. A null result is an error only when the config declares a WSDL
            // reference.
            wsdlDocument = validateWSDL(reportArtifact,
                    factory.newWSDLValidator(), wsdlURI, wsdlDocument);
            if (wsdlDocument == null && getAnalyzerConfig().isWSDLReferenceSet())
            {
                throw new WSIException(messageList.getMessage("config05",
                        new L10n("assertion.wsdl-document-was-not-found").getString()));
            }
            reporter.endCurrentArtifact();

            // message
            reportArtifact = setCurrentArtifact(ArtifactType.ARTIFACT_TYPE_MESSAGE);
            validateMessages(reportArtifact, factory.newMessageValidator(),
                    wsdlDocument);
            reporter.endCurrentArtifact();

            // envelope
            
            if (!profileAssertions.getTADName().equals("Basic Profile Test Assertions"))
            {
                reportArtifact = setCurrentArtifact(ArtifactType.ARTIFACT_TYPE_ENVELOPE);
                validateEnvelopes(reportArtifact, factory.newEnvelopeValidator(),
                        wsdlDocument);
                reporter.endCurrentArtifact();
            }

            reporter.finishReport();

        }
        catch (Exception e)
        {
            // The stack trace goes to standard error and, when a reporter exists, is also written
            // into the report as the error text.
            e.printStackTrace();
            
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            String message = messageList.getMessage("error03",
                    new L10n("assertion.conformance-validation-process-failed").getString());

            // reporter can still be null if the failure came before a reporter was first created,
            // and then no error report is written.
            if (reporter != null)
            {
                pw.println(message);
                pw.println(messageList.getMessage("exception01", new L10n("assertion.exception").getString())
                        + e.getClass().getName());
                e.printStackTrace(pw);
                reporter.finishReportWithError(sw.toString());
            }

            // A WSIException is rethrown unchanged. Any other exception is wrapped with the
            // localized failure message.
            if (e instanceof WSIException)
            {
                throw (WSIException) e;
            } else
            {
                throw new WSIException(message, e);
            }

        }
        // report is non-null here because every failure path above throws. A summary of "passed"
        // maps to 0.
        if (report != null)
        {
            statusCode = (report.getSummaryResult().equals(
                    "passed")) ? 0 : 1;
        }
        return statusCode;
    }

    /**
     * The validator is always initialised, so even without a UDDI reference it can mark every
     * discovery assertion as missing input. cleanup is called only after a real validation.
     * Returns null when there is no UDDI reference or UDDI gives no URI.
     */
    private String validateUDDI(ReportArtifact reportArtifact,
            UDDIValidator uddiValidator) throws WSIException
    {
        String wsdlURI = null;
        uddiValidator.init(analyzerContext, profileAssertions
                .getArtifact("discovery"),
                reportArtifact, getAnalyzerConfig().getUDDIReference(),
                reporter);
        if (getAnalyzerConfig().isUDDIReferenceSet())
        {
            wsdlURI = uddiValidator.validate();
            uddiValidator.cleanup();
        } else
        {
            uddiValidator.setAllMissingInput();
        }
        return wsdlURI;
    }

    private WSDLDocument validateWSDL(ReportArtifact reportArtifact,
            WSDLValidator wsdlValidator, String wsdlURI,
            WSDLDocument wsdlDoc) throws WSIException
    {
        WSDLDocument returnWSDLDocument = null;
        // Validation runs when either a URI or a preloaded document exists. With neither, all
        // description assertions are marked as missing input and null is returned.
        wsdlValidator.init(analyzerContext, profileAssertions
                .getArtifact("description"),
                reportArtifact, wsdlURI, wsdlDoc, reporter);
        if (wsdlURI == null && wsdlDoc == null)
        {
            wsdlValidator.setAllMissingInput();
        } else
        {
            returnWSDLDocument = wsdlValidator.validate();
            wsdlValidator.cleanup();
        }
        return returnWSDLDocument;
    }

    private void validateMessages(ReportArtifact reportArtifact,
            MessageValidator messageValidator, WSDLDocument wsdlDoc)
            throws WSIException
    {
        messageValidator.init(analyzerContext, profileAssertions
                .getArtifact("message"),
                reportArtifact, wsdlDoc, reporter);
        
        // The request and the response each go through the same validator unless the log marks
        // that side's header as fake. cleanup follows both, and without a log every message
        // assertion is marked as missing input.
        if (messageLog != null)
        {
            if (!messageLog.isFakeRequestHeader())
            {
                EntryContext entryContext
            	    = messageLog.getRequestEntryContext();
                messageValidator.validate(entryContext);
            }
            
            if (!messageLog.isFakeResponseHeader())
            {
                EntryContext entryContext
                    = messageLog.getResponseEntryContext();
                messageValidator.validate(entryContext);
            }
            
            messageValidator.cleanup();
        }
        else
        {
            messageValidator.setAllMissingInput();
        }
    }
    private void validateEnvelopes(ReportArtifact reportArtifact,
            EnvelopeValidator envelopeValidator, WSDLDocument wsdlDoc)
    throws WSIException
    {
        envelopeValidator.init(analyzerContext, profileAssertions
                .getArtifact("envelope"),
                reportArtifact, wsdlDoc, reporter);
        
        if (messageLog != null)
        {
            // Envelopes are skipped on the body flags of the log, not on the header flags used for
            // messages.
            if (!messageLog.isFakeRequestBody())
            {
                EntryContext entryContext
                    = messageLog.getRequestEntryContext();
                envelopeValidator.validate(entryContext);
            }
            
            if (!messageLog.isFakeResponseBody())
            {
                EntryContext entryContext
                    = messageLog.getResponseEntryContext();
                envelopeValidator.validate(entryContext);
            }
            
            envelopeValidator.cleanup();
        }
        else
        {
            envelopeValidator.setAllMissingInput();
        }
    }    
    
    /**
     * Creates an artifact of the given type and makes it current in the reporter. The caller must
     * end it with reporter.endCurrentArtifact before opening the next one.
     */
    protected ReportArtifact setCurrentArtifact(ArtifactType artifactType)
            throws WSIException
    {
        ReportArtifact reportArtifact = reporter.createArtifact();
        reportArtifact.setType(artifactType);
        reporter.setCurrentArtifact(reportArtifact);
        return reportArtifact;
    }

    /**
     * Installs the profile validator factory and the WSIDocumentFactory that validateConformance
     * uses to create its validators, reports and report writers.
     */
    @Override
    protected void init(ToolInfo toolInfo) throws WSIException
    {
        super.init(toolInfo);
        factory = ProfileValidatorFactory.newInstance();
        documentFactory = new WSIDocumentFactory(); 
    }
}
