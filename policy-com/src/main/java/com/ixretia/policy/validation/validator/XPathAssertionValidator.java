/*
 * Evaluates the XPath expression held as text in each assertion's validation definition against
 * each source of the requested type, and reports a source OK when the expression matches. One
 * Saxon Configuration is shared for the call, and it resolves document references through the
 * context's ResourceLocator. For each assertion, namespace prefixes come from the definition
 * element and the assertion's parameters become XPath variables. For each source, two more
 * variables carry its URL and description URL before the expression is created and evaluated
 * against the source's XML.
 */
package com.ixretia.policy.validation.validator;

import com.ixretia.policy.validation.ErrorCode;
import com.ixretia.policy.validation.ValidationConstants;
import com.ixretia.policy.validation.resolver.ResourceURIResolver;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.IndependentContext;
import net.sf.saxon.trans.Variable;
import net.sf.saxon.trans.XPathException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.policy.assertion.SourceType;
import org.ixretia.policy.localization.L10n;
import org.ixretia.policy.technical.PolicyAssertion;
import org.ixretia.policy.validation.AssertionValidator;
import org.ixretia.policy.validation.Resource;
import org.ixretia.policy.validation.SourceCollection;
import org.ixretia.policy.validation.ValidationContext;
import org.ixretia.policy.validation.ValidationListener;
import org.ixretia.xml.DOMHelper;
import org.ixretia.xml.XMLException;
import org.w3c.dom.Element;

public class XPathAssertionValidator implements AssertionValidator {

      private static final Log cat = LogFactory.getLog(XPathAssertionValidator.class);


    private static final String VAR_SOURCE_URL = "metadata.source.url";
    private static final String VAR_DESCRIPTION_URL = "metadata.description.url";

    public QName getDialect() {
	return ValidationConstants.Dialect.XPATH;
    }

    public void validate(ValidationListener listener, SourceCollection sources, SourceType sourceType, ValidatedAssertion[] validatedAssertions, ValidationContext context) {
        Resource[] targets = sources.getSources(sourceType);

        Configuration cfg = new Configuration();
        cfg.setURIResolver(new ResourceURIResolver(context.getResourceLocator()));

        for (int j = 0; j < validatedAssertions.length; j++) {
            PolicyAssertion assertion = validatedAssertions[j].getPolicyAssertion();
            cat.debug("     validating assertion " + assertion.getID());

	    Element xpathDef = validatedAssertions[j].getValidationDefinition().getDefinition();
	    // The text content of the definition element is the expression. Empty text leaves nothing
	    // to evaluate, so an implementation error is reported instead.
	    String xpath = DOMHelper.getText(xpathDef);
            if (xpath.length() == 0) {
                listener.assertionImplementationError(null, assertion, new L10n("validation.validator.xpath.missing-xpath"));
            } else {
                try {

                    XPathEvaluator evaluator = new XPathEvaluator(cfg);
                    IndependentContext ctx = evaluator.getStaticContext();
                    DocumentWrapper dw = new DocumentWrapper(xpathDef.getOwnerDocument(), null, cfg);
                    // Prefixes in scope on the definition element become the static context's
                    // namespaces, so the expression can use the prefixes declared in the policy
                    // document.
                    ctx.setNamespaces(dw.wrap(xpathDef));

                    // set the parameters as variables
                    Map params = assertion.getParameters();
                    // Each parameter becomes a string variable of the same name, so a parameter
                    // "minVersion" with value "2" is referenced as $minVersion.
                    for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext();) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        String varName = (String)entry.getKey();
                        String varValue = (String)entry.getValue();
                        setVariable(ctx, varName, varValue);
                    }

                    for (int i = 0; i < targets.length; i++) {
                        Resource target = targets[i];
                        cat.debug("       processing source " + target.getURI());
                        // Set for each source before the expression is created, so the expression
                        // can refer to $metadata.source.url and $metadata.description.url.
                        setVariable(ctx, VAR_SOURCE_URL, target.getURI());
                        setVariable(ctx, VAR_DESCRIPTION_URL, (String)target.getMetadata().get("DescriptionURI"));
                        // Created anew for every source, after all variables have been declared.
                        XPathExpression expr = evaluator.createExpression(xpath);
                        List result = expr.evaluate(new DOMSource(target.getContentAsXML(), target.getURI()));
                        // matched unless the result is empty or its first item is Boolean false
                        if (result == null || result.size() == 0 || Boolean.FALSE.equals(result.get(0))) {
                            org.hp.ixretia.localization.L10n message = new L10n("validation.validator.xpath.not-matched").arg(xpath);
                            listener.assertionFailed(target, assertion, ErrorCode.XPATH_NO_MATCH, message, null, null);
                        } else {
                            listener.assertionOK(target, assertion);
                        }
                    }
                } catch (XPathException e) {
                    listener.assertionImplementationError(null, assertion, e);
                } catch (XMLException e) {
                    listener.assertionImplementationError(null, assertion, e);
                }
            }
        }
    }

    /**
     * Declares varName in the static context and stores varValue on the returned Variable.
     */
    private void setVariable(IndependentContext ctx, String varName, Object varValue) throws XPathException {
        Variable var = ctx.declareVariable(varName);
        var.setValue(varValue);
    }
}
