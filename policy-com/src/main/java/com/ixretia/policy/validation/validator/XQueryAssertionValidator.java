/*
 * Checks source documents against policy assertions whose validation definitions are XQuery text,
 * using Saxon. validate builds one Saxon Configuration per call. For each assertion it compiles
 * the query once, then runs it on every source of the requested type, binding source metadata and
 * assertion parameters as external variables. A single PMContext is registered as a hidden query
 * parameter, so PMCallbacks methods called from the query can report outcomes straight to the
 * listener; if none do, the query's result list decides between OK, failed and implementation
 * error. XQueryFunctionLibrary admits extension calls only for known namespaces, plus an l10n
 * function that builds messages from the assertion's own resource bundle.
 */
package com.ixretia.policy.validation.validator;

import com.hp.ixretia.spring.BeanFactoryHelper;
import com.ixretia.policy.validation.ErrorCode;
import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.resolver.ResourceURIResolver;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FunctionCall;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.JavaExtensionLibrary;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.ModuleURIResolver;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trace.InstructionInfo;
import net.sf.saxon.trace.TraceListener;
import net.sf.saxon.trans.DynamicError;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ExternalObjectType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BigIntegerValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.assertion.Assertion;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.ResourceRole;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.ixretia.xml.XPointer;
import org.w3c.dom.Element;

/**
 * Has no instance fields; everything a run needs lives in locals of validate and in the PMContext
 * it creates.
 */
public class XQueryAssertionValidator implements AssertionValidator {

    private static final Log cat = LogFactory.getLog(XQueryAssertionValidator.class);
    private static final Log trace = LogFactory.getLog(XQueryAssertionValidator.class.getName() + ".trace");

    /**
     * One instance is shared by every Configuration; error and fatalError log and rethrow, so
     * Saxon errors reach validate as exceptions instead of only being logged.
     */
    private static final ErrorListener errorListener = new XQueryErrorListener();

    /**
     * External variable names a query can declare: the source URI, whether the source metadata has
     * a "Subdocument" key, and the source's "DescriptionURI" metadata value.
     */
    private static final String VAR_SOURCE_URL = "metadata.source.url";
    private static final String VAR_SOURCE_SUBDOCUMENT = "metadata.source.is.subdocument";
    private static final String VAR_DESCRIPTION_URL = "metadata.description.url";

    /**
     * Return value of every reporting callback; validate never reads it and instead checks
     * PMContext.listenerCalled to see whether the query reported by itself.
     */
    private static final String RESULT_STRING = "validation-listener-called";

    /**
     * The Configuration is shared by all assertions in the call, so per-assertion settings such as
     * the trace listener must be set again for each one.
     */
    public void validate(final ValidationListener listener, final SourceCollection sources, final SourceType sourceType, final AssertionValidator.ValidatedAssertion[] assertions, final ValidationContext context) {

        Resource[] sourceArray = sources.getSources(sourceType);
        Configuration cfg = new Configuration();
        // Documents the query loads by URI are resolved through the validation context's resource
        // locator, and library modules through PMModuleURIResolver.
        cfg.setURIResolver(new ResourceURIResolver(context.getResourceLocator()));
        cfg.setModuleURIResolver(new PMModuleURIResolver());
        cfg.setExtensionBinder(new XQueryFunctionLibrary(cfg));
        cfg.setErrorListener(errorListener);
        // Keeps line numbers on parsed nodes so that assertionFailed can pass a real line for a
        // context node to the listener.
        cfg.setLineNumbering(true);

        // One PMContext serves the whole run; setPolicyAssertion and setSource move it to the
        // current pair before each evaluation.
        PMContext pmCtx = new PMContext(context, listener);
        for (int ai = 0; ai < assertions.length; ai++) {
            PolicyAssertion policyAssertion = assertions[ai].getPolicyAssertion();
            cat.debug("     validating assertion " + policyAssertion.getID() + " - " + policyAssertion.getName());

            pmCtx.setPolicyAssertion(policyAssertion);
            Element definition = assertions[ai].getValidationDefinition().getDefinition();
            String xquery;
            try {
                xquery = DOMHelper.getText(definition);
            } catch (RuntimeException e) {
                cat.debug("XQUERY DEFINITION: " + definition);
                throw e;
            }

            // An empty definition is reported once with a null source, and the assertion is
            // skipped for all sources.
            if (xquery.length() == 0) {
                listener.assertionImplementationError(null, policyAssertion, new L10n("validation.validator.xquery.missing-xquery"));
                continue;
            }

            boolean debug;
            try {
                // The debug attribute defaults to false; if it cannot be read, the XMLException is
                // swallowed and the trace listener stays as the previous assertion left it.
                debug = DOMHelper.xml2boolean(DOMHelper.getAttribute(definition, "debug", false), false);
                if (debug) {
                    cfg.setTraceListener(new XQueryTraceListener());
                } else {
                    cfg.setTraceListener(null); // set by an earlier assertion of the run
                }
            } catch (XMLException ignore) {
            }

            StaticQueryContext staticCtx = new StaticQueryContext(cfg);
            // Relative URIs in the query, such as imports, resolve against the URI of the
            // assertion definition's metadata.
            staticCtx.setBaseURI(assertions[ai].getPolicyAssertion().getAssertionDefinition().getMetadata().getURI());
            XQueryExpression expr;
            // A compile error (XPathException) is reported with a null source and the assertion is
            // skipped; any other runtime exception is logged with the query text and rethrown,
            // ending the run.
            try {
                try {
                    expr = staticCtx.compileQuery(xquery);
                } catch (XPathException e) {
                    cat.debug("XQUERY: " + xquery);
                    listener.assertionImplementationError(null, policyAssertion, e);
                    continue;
                }
            } catch (RuntimeException x) {
                cat.debug("XQUERY: " + xquery);
                throw x;
            }
            for (int si = 0; si < sourceArray.length; si++) {
                Resource source = sourceArray[si];
                cat.debug("       processing source " + source.getURI());

                pmCtx.setSource(source);
                // A new dynamic context per source keeps variables from the previous source out;
                // pmCtx.set registers the shared PMContext on it so callbacks can find it through
                // XQueryContext.get.
                DynamicQueryContext dynamicCtx = new DynamicQueryContext(cfg);
                dynamicCtx.setParameter(VAR_SOURCE_URL, source.getURI());
                // Uses containsKey, so the variable is true whenever the key is present, whatever
                // value it maps to.
                dynamicCtx.setParameter(VAR_SOURCE_SUBDOCUMENT, source.getMetadata().containsKey("Subdocument"));
                dynamicCtx.setParameter(VAR_DESCRIPTION_URL, source.getMetadata().get("DescriptionURI"));
                pmCtx.set(dynamicCtx);

                Map params = policyAssertion.getParameters();
                // Each assertion parameter becomes a string external variable under its own name;
                // keys and values are cast to String, so other types throw ClassCastException.
                for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    String name = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    dynamicCtx.setParameter(name, value);
                }

                List result;
                try {
                    // The source is parsed into a Saxon tree and made the context item; parse
                    // errors and evaluation errors alike are reported for this source only, and
                    // the loop moves on.
                    DocumentInfo di = expr.getStaticContext().buildDocument(new StreamSource(source.getContent(), source.getURI()));
                    dynamicCtx.setContextItem(di);
                    result = expr.evaluate(dynamicCtx);
                } catch (XPathException e) {
                    listener.assertionImplementationError(source, policyAssertion, e);
                    continue;
                }

                // the query already reported its outcome through the callbacks
                if (pmCtx.listenerCalled()) {
                    // The flag is cleared by setSource and set by any getListener call, so once a
                    // callback has run, the result list is ignored entirely.
                    continue;
                }

                // Boolean items and Long items are ORed together: (false, 0, 1) gives OK, while
                // (false, 0) gives XQUERY_RET_FALSE. Each item of another type reports one
                // implementation error, so ("a", "b") reports two and suppresses OK and failed. A
                // null or empty result gives XQUERY_NO_MATCH.
                if (result != null && !result.isEmpty()) {
                    boolean ok = false;
                    boolean unexpected = false;
                    for (Iterator ri = result.iterator(); ri.hasNext();) {
                        Object r = ri.next();
                        if (r instanceof Boolean) {
                            ok |= ((Boolean) r).booleanValue();
                        } else if (r instanceof Long) {
                            ok |= ((Long) r).longValue() != 0;
                        } else {
                            listener.assertionImplementationError(source, policyAssertion, new L10n("validation.validator.xquery.unexpected-result"));
                            unexpected = true;
                        }
                    }
                    if (unexpected) {
                        // already reported as an implementation error
                    } else if (ok) {
                        listener.assertionOK(source, policyAssertion);
                    } else {
                        listener.assertionFailed(source, policyAssertion, ErrorCode.XQUERY_RET_FALSE, new L10n("validation.validator.xquery.false-result"), null, null);
                    }
                } else {
                    listener.assertionFailed(source, policyAssertion, ErrorCode.XQUERY_NO_MATCH, new L10n("validation.validator.xquery.not-matched"), null, null);
                }
            }
        }
    }

    public QName getDialect() {
        return ValidationConstants.Dialect.XQUERY;
    }

    /**
     * Run state for validate: the validation context and listener are fixed, while the assertion
     * and source are replaced before each evaluation.
     */
    private static class PMContext extends XQueryContext {
        private final ValidationContext context;
        private final ValidationListener listener;
        private boolean listenerCalled;
        private Resource source;
        private PolicyAssertion policyAssertion;

        public PMContext(final ValidationContext context, final ValidationListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public PolicyAssertion getPolicyAssertion() {
            return this.policyAssertion;
        }

        public void setPolicyAssertion(PolicyAssertion policyAssertion) {
            this.policyAssertion = policyAssertion;
        }

        public Resource getSource() {
            return this.source;
        }

        public void setSource(Resource source) {
            this.source = source;
            // Clearing the flag here makes it track one source at a time, because validate calls
            // setSource before each evaluation.
            this.listenerCalled = false;
        }

        public ValidationContext getValidationContext() {
            return this.context;
        }

        /**
         * Fetching the listener marks it as called, so the flag records that a callback asked for
         * the listener, whether or not a method was invoked on it.
         */
        public ValidationListener getListener() {
            this.listenerCalled = true;
            return this.listener;
        }

        public boolean listenerCalled() {
            return this.listenerCalled;
        }

    }

    /**
     * Warnings are only logged to the trace log; errors and fatal errors are logged and then
     * rethrown.
     */
    private static class XQueryErrorListener implements ErrorListener {
        public void warning(TransformerException e) throws TransformerException {
            trace.warn(e);
        }

        public void error(TransformerException e) throws TransformerException {
            trace.error(e);
            throw e;
        }

        public void fatalError(TransformerException e) throws TransformerException {
            trace.error(e);
            throw e;
        }
    }

    /**
     * Logs entry into and exit from each query instruction to the trace log, with two spaces of
     * indent per nesting level.
     */
    private static class XQueryTraceListener implements TraceListener {
        private String indent = "";

        public void close() {
            trace.debug("close");
        }

        public void open() {
            trace.debug("open");
        }

        public void enter(InstructionInfo instruction, XPathContext context) {
            // A negative name code means the instruction has no name, so the name suffix is left
            // out.
            String name = instruction.getObjectNameCode() >= 0
                    ? ", name = " + context.getController().getNamePool().getDisplayName(instruction.getObjectNameCode())
                    : "";

            trace.debug(indent + "enter at " + instruction.getLineNumber() + ":" + instruction.getColumnNumber() + " - " + instruction.getConstructType() + name);
            indent = indent + "  ";
        }

        public void leave(InstructionInfo instruction) {
            // Keeps the indent from being cut below zero if leave is called more often than enter.
            if (indent.length() >= 2) {
                indent = indent.substring(0, indent.length() - 2);
            }
            trace.debug(indent + "leave at " + instruction.getLineNumber() + ":" + instruction.getColumnNumber() + " - " + instruction.getConstructType());
        }

        public void startCurrentItem(Item item) {
            trace.debug(indent + "startCurrentItem: " + item.getStringValue());
        }

        public void endCurrentItem(Item item) {
            trace.debug(indent + "endCurrentItem: " + item.getStringValue());
        }
    }

    /**
     * Binds l10n in the validator namespace directly. Other functions bind only if their namespace
     * is in known, and then through JavaExtensionLibrary, which has PMCallbacks declared for the
     * validator namespace and each extension bean's class for that bean's namespace. The Saxon and
     * EXSLT namespaces pass the filter with no declared class and are left to
     * JavaExtensionLibrary.
     */
    private static class XQueryFunctionLibrary implements FunctionLibrary {

        private static final long serialVersionUID = 7681360461357682554L;

        private static final String XQUERY_NS = ValidationConstants.Dialect.XQUERY.getNamespaceURI();

        private Set known;
        private JavaExtensionLibrary java;

        public XQueryFunctionLibrary(Configuration cfg) {
            this.known = new HashSet();
            known.add("http://saxon.sf.net/");
            known.add("http://exslt.org/common");
            known.add("http://exslt.org/sets");
            known.add("http://exslt.org/math");
            known.add("http://exslt.org/dates-and-times");
            known.add("http://exslt.org/random");
            known.add(XQUERY_NS);

            this.java = new JavaExtensionLibrary(cfg);
            java.declareJavaClass(XQUERY_NS, PMCallbacks.class);
            // Each XQueryExtension bean in the application context registers its own class under
            // the namespace it reports, and that namespace becomes known.
            Map<String, XQueryExtension> map = BeanFactoryHelper.getApplicationContext().getBeansOfType(XQueryExtension.class);
            for (XQueryExtension ext : map.values()) {
                String extNamespace = ext.getNamespace();
                java.declareJavaClass(extNamespace, ext.getClass());
                known.add(extNamespace);
            }

        }

        /**
         * Used only by copy: the copy shares the same known set and receives a copy of the Java
         * library.
         */
        private XQueryFunctionLibrary(Set known, JavaExtensionLibrary java) {
            this.known = known;
            this.java = java;
        }

        public boolean isAvailable(int fingerprint, String uri, String local, int arity) {
            // l10n is available at any arity here; the argument count is checked later by
            // L10nFunction.checkArguments.
            if (uri.equals(XQUERY_NS) && local.equals("l10n")) {
                return true;
            }
            if (!known.contains(uri)) {
                return false;
            }
            return java.isAvailable(fingerprint, uri, local, arity);
        }

        public Expression bind(int nameCode, String uri, String local, Expression[] staticArgs) throws XPathException {
            if (uri.equals(XQUERY_NS) && local.equals("l10n")) {
                FunctionCall fc = new L10nFunction();
                fc.setFunctionNameCode(nameCode);
                fc.setArguments(staticArgs);
                return fc;
            }
            if (!known.contains(uri)) {
                // Returning null means this library does not supply the function.
                return null;
            }
            return java.bind(nameCode, uri, local, staticArgs);
        }

        public FunctionLibrary copy() {
            return new XQueryFunctionLibrary(this.known, (JavaExtensionLibrary) this.java.copy());
        }
    }

    /**
     * Query-callable reporting functions bound under the validator namespace. Each one finds the
     * run's XQueryContext through the dynamic context, reports to the listener, which also marks
     * the source as handled, and returns RESULT_STRING.
     */
    public static abstract class PMCallbacks {
        public static String assertionOK(XPathContext ctx) throws XPathException {
            XQueryContext pmCtx = XQueryContext.get(ctx);
            pmCtx.getListener().assertionOK(pmCtx.getSource(), pmCtx.getPolicyAssertion());
            return RESULT_STRING;
        }

        public static String assertionNotApplicable(XPathContext ctx) throws XPathException {
            XQueryContext pmCtx = XQueryContext.get(ctx);
            pmCtx.getListener().assertionNotApplicable(pmCtx.getSource(), pmCtx.getPolicyAssertion());
            return RESULT_STRING;
        }

        /**
         * String hints are wrapped in the generic hint message, while hints from l10n are passed
         * as they are. Without an error code, XQUERY_FAIL is used; the two-string form builds a
         * QName with no prefix, and the QNameValue form keeps the prefix.
         */
        public static String assertionFailed(XPathContext ctx, String hint) throws XPathException {
            return assertionFailed(ctx, hint, null, ErrorCode.XQUERY_FAIL);
        }

        public static String assertionFailed(XPathContext ctx, String hint, Object contextNode) throws XPathException {
            return assertionFailed(ctx, hint, contextNode, ErrorCode.XQUERY_FAIL);
        }

        public static String assertionFailed(XPathContext ctx, String hint, Object contextNode, String errorCodeNamespace, String errorCodeLocalName) throws XPathException {
            return assertionFailed(ctx, hint, contextNode, new QName(errorCodeNamespace, errorCodeLocalName));
        }

        public static String assertionFailed(XPathContext ctx, String hint, Object contextNode, QNameValue errorCode) throws XPathException {
            QName ec = new QName(errorCode.getNamespaceURI(), errorCode.getLocalName(), errorCode.getPrefix());
            return assertionFailed(ctx, hint, contextNode, ec);
        }

        private static String assertionFailed(XPathContext ctx, String hint, Object contextNode, QName errorCode) throws XPathException {
            return assertionFailed(ctx, new L10n("validation.validator.xquery.hint").arg(hint), contextNode, errorCode);
        }
        
        public static String assertionFailed(XPathContext ctx, org.hp.ixretia.localization.L10n hint) throws XPathException {
            return assertionFailed(ctx, hint, null, ErrorCode.XQUERY_FAIL);
        }

        public static String assertionFailed(XPathContext ctx, org.hp.ixretia.localization.L10n hint, Object contextNode) throws XPathException {
            return assertionFailed(ctx, hint, contextNode, ErrorCode.XQUERY_FAIL);
        }

        public static String assertionFailed(XPathContext ctx, org.hp.ixretia.localization.L10n hint, Object contextNode, String errorCodeNamespace, String errorCodeLocalName) throws XPathException {
            return assertionFailed(ctx, hint, contextNode, new QName(errorCodeNamespace, errorCodeLocalName));
        }

        public static String assertionFailed(XPathContext ctx, org.hp.ixretia.localization.L10n hint, Object contextNode, QNameValue errorCode) throws XPathException {
            QName ec = new QName(errorCode.getNamespaceURI(), errorCode.getLocalName(), errorCode.getPrefix());
            return assertionFailed(ctx, hint, contextNode, ec);
        }

        /**
         * A context that is not a node leaves the XPointer null and the line at -1. For a node,
         * the failure is attributed to the resource located by its document's base URI, so a
         * failure found in another document the query loaded is reported against that document; if
         * the lookup throws, the current source is kept.
         */
        private static String assertionFailed(XPathContext ctx, org.hp.ixretia.localization.L10n hint, Object contextNode, QName errorCode) throws XPathException {
            XQueryContext pmCtx = XQueryContext.get(ctx);

            Resource source = pmCtx.getSource();
            String xptr = null;
            int line = -1;

            if (contextNode instanceof NodeInfo) {
                NodeInfo node = (NodeInfo) contextNode;
                DocumentInfo doc = node.getDocumentRoot();
                if (doc != null) {
                    String uri = doc.getBaseURI();
                    if (uri != null) {
                        try {
                            source = pmCtx.getValidationContext().getResourceLocator().getResource(uri, ResourceRole.VALIDATED_SOURCE);
                        } catch (Exception ignore) {
                        }
                    }
                }

                // The pointer is built from the node's path, and the node's line number is
                // reported with it.
                XPointer xpointer = new XPointer(true);
                constructXPointer(xpointer, node);
                xptr = xpointer.getXPointer();
                line = node.getLineNumber();
            }

            pmCtx.getListener().assertionFailed(source, pmCtx.getPolicyAssertion(), errorCode, hint, null, xptr, line, -1);
            return RESULT_STRING;
        }

        /**
         * Recurses to the parent first, so steps are added from the root down to the node. An
         * element's position is 1-based and counts only preceding siblings with the same local
         * name and namespace: for siblings a, b, a, the second a gets position 2. An attribute
         * adds a step with no position, and the document node adds none. Text, comment and other
         * kinds throw a DynamicError, which ends the callback.
         */
        private static void constructXPointer(XPointer xpointer, NodeInfo node) throws XPathException {
            if (node.getParent() != null) {
                constructXPointer(xpointer, node.getParent());
            }
            switch (node.getNodeKind()) {
            case Type.ELEMENT:
                String localName = node.getLocalPart();
                String namespaceURI = node.getURI();
                int pos = 1;
                AxisIterator it = node.iterateAxis(Axis.PRECEDING_SIBLING);
                while (true) {
                    NodeInfo ni = (NodeInfo) it.next();
                    if (ni == null) {
                        break;
                    }
                    if (ni.getNodeKind() == Type.ELEMENT) {
                        if (ni.getLocalPart().equals(localName) && ni.getURI().equals(namespaceURI)) {
                            pos++;
                        }
                    }
                }
                xpointer.addElement(node.getURI(), node.getLocalPart(), pos);
                break;

            case Type.ATTRIBUTE:
                xpointer.addAttribute(node.getURI(), node.getLocalPart());
                break;

            case Type.DOCUMENT:
                break;

            default:
                throw new DynamicError(new L10n("validation.validator.xquery.unexpected-node").arg(node.getDisplayName()).getString());
            }
        }
    }

    /**
     * l10n(key, args...) returns exactly one external object of the localization L10n type, whose
     * key is resolved against the current assertion's resource bundle; this matches the
     * L10n-taking overloads of assertionFailed.
     */
    private static class L10nFunction extends FunctionCall {

        protected void checkArguments(StaticContext ctx) throws XPathException {
            // Requires at least one argument: the first must be a single string, and each later
            // one an atomic sequence.
            checkArgumentCount(1, Integer.MAX_VALUE, ctx);
            checkArgument(0, SequenceType.SINGLE_STRING, ctx);
            for (int i = 1; i < argument.length; i++) {
                checkArgument(i, SequenceType.ATOMIC_SEQUENCE, ctx);
            }
        }

        private void checkArgument(int i, SequenceType type, StaticContext ctx) throws XPathException {
            RoleLocator role = new RoleLocator(RoleLocator.FUNCTION, new Integer(getFunctionNameCode()), i, ctx.getNamePool());
            role.setSourceLocator(this);
            // Each argument is replaced by its type-checked and simplified form.
            argument[i] = TypeChecker.staticTypeCheck(argument[i], type, ctx.isInBackwardsCompatibleMode(), role, ctx);
            argument[i] = argument[i].simplify(ctx);
        }

        protected int computeCardinality() {
            return StaticProperty.EXACTLY_ONE;
        }

        public ItemType getItemType(TypeHierarchy th) {
            return new ExternalObjectType(org.hp.ixretia.localization.L10n.class);
        }

        /**
         * Declaring a context-item dependency and returning itself from preEvaluate keep Saxon
         * from evaluating the call at compile time, which would fail because the XQueryContext is
         * bound only at run time.
         */
        public int getIntrinsicDependencies() {
            return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
        }

        public Expression preEvaluate(StaticContext env) {
            return this;
        }

        public SequenceIterator iterate(XPathContext ctx) throws XPathException {
            AtomicValue v = (AtomicValue) argument[0].evaluateItem(ctx);
            // An empty sequence, an empty key or a key of only whitespace raises a dynamic error.
            String key = v == null ? "" : v.getStringValue();
            if (key == null || key.trim().length() == 0) {
                throw new DynamicError(new L10n("validation.validator.xquery.empty-key").getString());
            }

            XQueryContext pmCtx = XQueryContext.get(ctx);
            XQueryL10n l10n = new XQueryL10n(pmCtx.getPolicyAssertion().getAssertionDefinition(), key);
            for (int i = 1; i < argument.length; i++) {
                v = (AtomicValue) argument[i].evaluateItem(ctx);
                if (v == null) {
                    l10n.arg(null);
                } else {
                    Object arg;
                    // Saxon values are turned into Java arguments: wrapped objects are unwrapped,
                    // strings become String, numbers become Long, Float, Double, BigInteger or the
                    // decimal's value, booleans become Boolean, and calendar values become
                    // Calendar. Any other atomic value is passed as the Saxon value itself, and an
                    // empty argument is passed as null.
                    if (v instanceof ObjectValue) {
                        arg = ((ObjectValue) v).getObject();
                    } else if (v instanceof StringValue) {
                        arg = v.getStringValue();
                    } else if (v instanceof IntegerValue) {
                        arg = new Long(((IntegerValue) v).longValue());
                    } else if (v instanceof FloatValue) {
                        arg = new Float(((FloatValue) v).getFloatValue());
                    } else if (v instanceof DoubleValue) {
                        arg = new Double(((DoubleValue) v).getDoubleValue());
                    } else if (v instanceof BigIntegerValue) {
                        arg = ((BigIntegerValue) v).getBigInteger();
                    } else if (v instanceof DecimalValue) {
                        arg = ((DecimalValue) v).getValue();
                    } else if (v instanceof BooleanValue) {
                        arg = Boolean.valueOf(((BooleanValue) v).getBooleanValue());
                    } else if (v instanceof CalendarValue) {
                        arg = ((CalendarValue) v).getCalendar();
                    } else {
                        arg = v;
                    }
                    l10n.arg(arg);
                }
            }
            return new ObjectValue(l10n).iterate(ctx);
        }
    }

    /**
     * Looks its key up in the resource bundle of the assertion it was built for, at the requested
     * locale.
     */
    public static class XQueryL10n extends org.hp.ixretia.localization.L10n {
        private Assertion assertion;

        public XQueryL10n(Assertion assertion, String key) {
            super(key);
            this.assertion = assertion;
        }

        protected ResourceBundle getBundle(Locale locale) {
            return this.assertion.getResourceBundle(locale);
        }
    }

    /**
     * Supplies a module only for the validator's own module namespace, returning null for any
     * other module URI.
     */
    public static class PMModuleURIResolver implements ModuleURIResolver {

        private static final long serialVersionUID = -373015227189023384L;

        private static final String PM_XQUERY_MODULE_FNAME = "pm-xquery-module.xqy";
        /**
         * System ID of the bundled module, "resource:/" plus this package's path, which becomes
         * its base URI.
         */
        private static final String PM_XQUERY_MODULE_URL =
                "resource:/"
                + XQueryAssertionValidator.class.getPackage().getName().replace('.', '/')
                + "/" + PM_XQUERY_MODULE_FNAME;

        public StreamSource[] resolve(String moduleURI, String baseURI, String[] locations) throws XPathException {
            if (!"http://ixretia.com/2005/10/soa/policy/validation/xquery".equals(moduleURI)) {
                return null;
            }
            // The module file is loaded from the classpath relative to this class's package.
            return new StreamSource[]{new StreamSource(getClass().getResourceAsStream(PM_XQUERY_MODULE_FNAME), PM_XQUERY_MODULE_URL)};
        }
    }
}
