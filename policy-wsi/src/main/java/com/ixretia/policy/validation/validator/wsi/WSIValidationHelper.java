/*
 * Helps the WS-I validators by parsing WSDL through a resource-based locator and turning the
 * analyzer's assertion results into calls on a ValidationListener. reportResults walks each
 * AssertionResult and asks the ResultSourceResolver which resource and position it belongs to. For
 * failed, warning and prerequisite-failed results it builds a message through appendErrorInfo. It
 * reports each distinct outcome once, keyed by ReportedResult in the caller's alreadyReported set,
 * which can be shared across calls. appendErrorInfo follows failed prerequisites by re-running
 * them on the AssertionAnalyzer, and getPrereqAssertionFailed gets their ids by serializing the
 * prerequisite list to XML and reading the testAssertionID elements back.
 */
package com.ixretia.policy.validation.validator.wsi;

import com.ixretia.policy.util.ExceptionHelper;
import com.ixretia.policy.validation.resolver.ResourceWSDLLocator;
import com.ixretia.policy.validation.validator.XMLErrorHandler;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.hp.ixretia.http.CredentialsException;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceException;
import org.ixretia.policy.validation.ResourceLocator;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.wsi.WSIException;
import org.wsi.test.profile.TestAssertion;
import org.wsi.test.report.AssertionResult;
import org.wsi.test.report.impl.FailureDetailImpl;
import org.wsi.test.report.impl.PrereqFailedListImpl;
import org.wsi.wsdl.WSDLReaderImpl;
import org.xml.sax.InputSource;

public final class WSIValidationHelper
{
    public static final String ASSERTION_ID_ATTR = "AssertionID";

    /**
     * Return the parsed WSDL 1.1 document for the given URI and element. The
     * given ResourceLocator is used to read the WSDL.
     */
    public static Definition readWSDL(String wsdlURL, Element wsdlElement,
                                      ResourceLocator resourceLocator)
        throws WSDLException
    {
        // Verbose output is turned off; without a WSDL URI imports are not
        // followed.
        WSDLReaderImpl reader = new WSDLReaderImpl();
        reader.setFeature("javax.wsdl.verbose", false);
        // With a non-null URI nothing is changed, so the reader's own default for following
        // imports applies.
        if (wsdlURL == null)
        {
            reader.setFeature("javax.wsdl.importDocuments", false);
        }
        ResourceWSDLLocator wsdlLocator =
            new ResourceWSDLLocator(wsdlURL, wsdlElement, resourceLocator);
        return reader.readWSDL(wsdlLocator, wsdlElement);
    }

    /**
     * Key for deduplicating reports. Two results are equal when assertion id, result string,
     * source URI and message all match, so the same finding seen twice for one source is reported
     * once, while different messages are still reported separately.
     */
    private static class ReportedResult
    {
        private String assertionId;
        private String result;
        private String sourceURI;

        
        /**
         * The message starts empty so that equals and hashCode still work for results that never
         * get one (notApplicable, missingInput, passed). source must be non-null because its URI
         * is read here.
         */
        public ReportedResult(String assertionId, String result, Resource source)
        {
            this.assertionId = assertionId;
            this.result = result;
            this.sourceURI = source.getURI();
            this.message = "";
        }

        
        private String message;
        
        
        /**
         * The message takes part in equals and hashCode, so it has to be set before the key is
         * looked up in or added to a hash-based set; changing it afterwards would leave the entry
         * under the old hash.
         */
        public void setMessage(String message)
        {
            this.message = message;
        }
        
        public boolean equals(Object obj)
        {
            if (obj instanceof ReportedResult)
            {
                ReportedResult rr = (ReportedResult) obj;
                return message.equals(rr.message) &&
                    assertionId.equals(rr.assertionId) &&
                    result.equals(rr.result) &&
                    sourceURI.equals(rr.sourceURI);
            }
            return false;
        }
        
        /**
         * Sums the hashes of the same four fields that equals compares, so equal keys always hash
         * alike.
         */
        public int hashCode()
        {
            return assertionId.hashCode() + result.hashCode() +
                sourceURI.hashCode() + message.hashCode();
        }
    }

    /**
     * Dialect names for the message and WSDL validators; WSI_WSDL_DIALECT is what the WSDL
     * validator returns from getDialect.
     */
    public static final QName WSI_MESSAGE_DIALECT =
        new QName("http://ixretia.com/2005/10/soa/policy/validation/wsi-message",
                  "Message");

    public static final QName WSI_WSDL_DIALECT =
        new QName("http://ixretia.com/2005/10/soa/policy/validation/wsi-wsdl",
                  "WSDL");

    /**
     * Result kinds passed to listener.assertionFailed for a failed prerequisite, a failure and a
     * warning; the first two carry the "pm" prefix, the warning has none.
     */
    public static final QName ASSERTION_PREREQ_FAILED =
        new QName("http://ixretia.com/2005/10/soa/policy/report",
                  "PrerequisityFailed", "pm");

    public static final QName ASSERTION_FAILED =
        new QName("http://ixretia.com/2005/10/soa/policy/report",
                  "AssertionFailed", "pm");

    public static final QName ASSERTION_WARNING =
        new QName("http://ixretia.com/2005/10/soa/policy/report",
                  "AssertionWarning");

    /**
     * An empty result list produces a single assertionNotApplicable against document itself.
     * Otherwise each result is reported against the source chosen by the resolver. Result strings
     * other than failed, warning, prereqFailed, notApplicable, missingInput and passed produce no
     * call.
     */
    public static void reportResults(Set alreadyReported, List assertionResults,
                                     AssertionAnalyzer analyzer,
                                     ResultSourceResolver resultSourceResolver,
                                     ValidationListener listener,
                                     Resource document,
                                     PolicyAssertion assertion)
        throws ResourceException, CredentialsException
    {
        if (assertionResults.size() == 0)
        {
            listener.assertionNotApplicable(document, assertion);
        }

        Iterator it = assertionResults.iterator();
        while (it.hasNext())
        {
            AssertionResult ar = (AssertionResult) it.next();
            TestAssertion ta = ar.getAssertion();
            
            // The resolved source may be a different resource from document, for example an
            // imported WSDL; it is used both in the dedup key and in the listener call.
            ResultSourceResolver.Location location = resultSourceResolver.getSourceLocation(ar);
            Resource source = location.source;
            
            String r = ar.getResult();
            ReportedResult rr = new ReportedResult(ta.getId(), r, source);
            // For failed and warning, the message is the assertion's failure message and a
            // newline, then a localized "caused by" heading, then whatever detail lines
            // appendErrorInfo adds.
            if (r.equals("failed") ||
                r.equals("warning"))
            {
                StringBuffer message = new StringBuffer(200);
                message.append(ta.getFailureMessage()).append('\n');
                // mark and len bracket the heading so it can be dropped when no details follow.
                // For example, a 20-character failure message plus a newline gives mark 21, and a
                // 10-character heading gives len 31; if nothing is appended the length stays 31,
                // and it is cut back to 21.
                int mark = message.length();
                message.append(new L10n("validation.caused-by").getString());
                int len = message.length();
                
                Throwable t = null;
                try
                {
                    t = appendErrorInfo(message, ar, analyzer);
                }
                catch (WSIException e)
                {
                    message.append('\n');
                    message.append(e.getMessage());
                    t = e;
                }
                
                if (len == message.length())
                {
                    message.setLength(mark);
                }
                
                // The rewritten text is stored in the key, so deduplication compares messages
                // after their source references are fixed.
                String msg = XMLErrorHandler.fixSourceReferences(source, message.toString());
                rr.setMessage(msg);
                // Only the first occurrence reaches the listener; "failed" maps to
                // ASSERTION_FAILED and "warning" to ASSERTION_WARNING, with the message as the
                // argument of a localized hint.
                if (!alreadyReported.contains(rr))
                {
                    listener.assertionFailed(source, assertion,
                        r.equals("failed") ? ASSERTION_FAILED : ASSERTION_WARNING,
                        new L10n("validation.validator.wsi.hint").arg(msg),
                        null,
                        location.xpointer,
                        location.lineNumber, location.columnNumber);
                    alreadyReported.add(rr);
                }
            }

            else if (r.equals("prereqFailed"))
            {
                // No failure message or heading is added here; the text consists only of what
                // appendErrorInfo writes for each failed prerequisite.
                StringBuffer message = new StringBuffer(200);
                Throwable t = null;
                try
                {
                    appendErrorInfo(message, ar, analyzer);
                }
                catch (WSIException e)
                {
                    message.append('\n');
                    message.append(e.getMessage());
                    t = e;
                }
                String msg =
                    XMLErrorHandler.fixSourceReferences(source, message.toString());
                rr.setMessage(msg);
                if (!alreadyReported.contains(rr))
                {
                    listener.assertionFailed(source, assertion,
                        ASSERTION_PREREQ_FAILED,
                        new L10n("validation.validator.wsi.hint").arg(msg),
                        null,
                        location.xpointer,
                        location.lineNumber, location.columnNumber);
                    alreadyReported.add(rr);
                }
            }
            else if (r.equals("notApplicable") ||
                r.equals("missingInput"))
            {
                if (!alreadyReported.contains(rr))
                {
                    listener.assertionNotApplicable(source, assertion);
                    alreadyReported.add(rr);
                }
            }
            else if (r.equals("passed"))
            {
                if (!alreadyReported.contains(rr))
                {
                    listener.assertionOK(source, assertion);
                    alreadyReported.add(rr);
                }
            }
        }
    }

    /**
     * Appends detail text for ar and returns a Throwable parsed from the first exception-style
     * failure detail, or null. For failed or warning, each non-null failure detail message is
     * appended with a newline. For prereqFailed, each failed prerequisite gets a localized line
     * with its id and its failure message, and then its own results are appended under a "caused
     * by" heading. Any other result appends nothing.
     */
    private static Throwable appendErrorInfo(StringBuffer message, AssertionResult ar,
                                    AssertionAnalyzer analyzer)
        throws WSIException
    {
        if (ar.getResult().equals("failed") ||
        ar.getResult().equals("warning"))
        {
            Throwable t = null;
            List failureDetailList = ar.getFailureDetailList();
            if (failureDetailList != null)
            {
                Iterator errorMessages = failureDetailList.iterator();
                while (errorMessages.hasNext())
                {
                    FailureDetailImpl fdi = (FailureDetailImpl) errorMessages.next();
                    String m = fdi.getFailureMessage();
                    if (m != null)
                    {
                        Throwable tt = appendFailure(message, m);
                        message.append('\n');
                        // Only the first parsed exception is kept; later details still add their
                        // text.
                        if (t == null)
                        {
                            t = tt;
                        }
                    }
                }
            }
            return t;
        }

        if (ar.getResult().equals("prereqFailed"))
        {
            List failedPrereqList = getPrereqAssertionFailed(ar);
            for (int i = 0; i < failedPrereqList.size(); i++)
            {
                String prereqAssertionId = (String) failedPrereqList.get(i);
                TestAssertion ta = analyzer.getTestAssertion(prereqAssertionId);
                message.append(new L10n("validation.prerequisite-assertion-failed")
                               .arg(prereqAssertionId).getString());
                message.append(ta.getFailureMessage()).append('\n');

                // Re-running the prerequisite gives its own results, and the recursive call
                // appends their failures or their own failed prerequisites, so chains are followed
                // as deep as the analyzer reports them.
                List assertionResults = analyzer.validateAssertion(prereqAssertionId);
                if (assertionResults.size() != 0)
                {
                    // The same mark and len trimming as in reportResults: the heading is removed
                    // when none of the results append anything.
                    int mark = message.length();
                    message.append(new L10n("validation.caused-by").getString());
                    int len = message.length();
                    
                    Iterator assertionResultIterator = assertionResults.iterator();
                    while (assertionResultIterator.hasNext())
                    {
                        AssertionResult r = (AssertionResult)assertionResultIterator.next();
                        appendErrorInfo(message, r, analyzer);
                    }

                    if (len == message.length())
                    {
                        message.setLength(mark);
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * A failure beginning with "Exception" is treated as an exception dump. The text between the
     * first and second line breaks is appended, and everything after the first break goes to
     * ExceptionHelper.parseException. For example, "Exception\nFoo: bad\n\tat x" gives firstLine 9
     * and secondLine 18 and appends "Foo: bad". Without the prefix, or without a second line
     * break, the whole text is appended and null is returned.
     */
    private static Throwable appendFailure(StringBuffer message, String failure)
    {
        if (failure.startsWith("Exception"))
        {
            int firstLine = failure.indexOf("\n", "Exception".length());
            int secondLine = failure.indexOf("\n", firstLine + 1);
            if (secondLine > 0)
            {
                message.append(failure.substring(firstLine + 1, secondLine));
                return ExceptionHelper.parseException(failure.substring(firstLine + 1));
            }
        }
        
        message.append(failure);
        return null;
    }

    /**
     * Returns the ids of the failed prerequisites as strings in document order, or an empty list
     * when the result has no prerequisite list. The ids are the text of every testAssertionID
     * element in the serialized list, at any depth. Any error from encoding or parsing is wrapped
     * in a WSIException.
     */
    private static List getPrereqAssertionFailed(AssertionResult ar)
        throws WSIException
    {
        // List of strings
        PrereqFailedListImpl list = (PrereqFailedListImpl)
            ar.getPrereqFailedList();
        if (list == null) {
            return new LinkedList();
        }
        // serialize the list
        String xmlDoc = list.toXMLString("");

        // parse xmlDoc to W3C Node
        Element el = null;
        try
        {
            el = DOMHelper.parse(new InputSource(new ByteArrayInputStream(
                xmlDoc.getBytes("UTF-8"))), null);
        }
        catch (Exception e)
        {
            throw new WSIException("", e);
        }

        // read all testAssertionID
        NodeList allChild = el.getElementsByTagName("testAssertionID");
        List assertionList = new LinkedList();
        for (int i = 0; i < allChild.getLength(); i++)
        {
            Element child = (Element) allChild.item(i);
            assertionList.add(DOMHelper.getText(child));
        }
        return assertionList;
    }    
}
