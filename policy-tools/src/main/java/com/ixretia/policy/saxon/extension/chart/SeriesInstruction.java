/*
 * Implements the series child of pieChart, which describes one pie slice through label, color and
 * value attributes. prepareAttributes reads label and color as attribute value templates and value
 * as an XPath expression, and validate checks that the parent is a pieChart and type-checks the
 * three. compile wraps them in an Expr that only holds them. PieChartInstruction.Expr reads them
 * through its getters and evaluates them itself.
 */
package com.ixretia.policy.saxon.extension.chart;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Item;
import net.sf.saxon.style.XSLGeneralVariable;
import net.sf.saxon.trans.XPathException;

import org.ixretia.policy.localization.L10n;

/**
 * @PremiumProductArea Chart Generation API
 * 
 * <pre>
 * {@code <tns:pieChart ... />
 * 		<tns:series label="{$labels/review_approved}" color="{$data/@colorApproved}" value="{count($data/tasks/task/taskreview/review[@action='Approved'])}" />
 * 		<tns:series label="{$labels/review_rejected}" color="{$data/@colorRejected}" value="{count($data/tasks/task/taskreview/review[@action='Rejected'])}" />
 * 		<tns:series label="{$labels/review_notApplicable}" color="{$data/@colorNa}" value="{count($data/tasks/task/taskreview/review[@action='Not Applicable'])}" />
 * 		<tns:series label="{$labels/review_none}" color="{$data/@colorNone}" value="{count($data/tasks/task/taskreview[not(review)])}" />
 * </tns:pieChart>
 * }
 * </pre>
 */
public class SeriesInstruction extends XSLGeneralVariable {

	public static final String ID = "series";

	public static final String PARAM_LABEL = "label";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_COLOR = "color";

	/**
	 * Keyed by PARAM_LABEL, PARAM_COLOR and PARAM_VALUE, each holding an Expression; a missing
	 * attribute leaves its key without an entry.
	 */
	private Map parameters = new HashMap(4);
	
	public boolean isInstruction() {
		return true;
	}

	public boolean mayContainSequenceConstructor() {
		return true;
	}

	
	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.style.StyleElement#validate()
	 */
	public void validate() throws XPathException {
		// A series placed anywhere but directly inside pieChart is a compile error whose message
		// names the pieChart element.
		if (!(getParent() instanceof PieChartInstruction)) {
			compileError(new L10n("tool.ext.chart.parent-node-type").arg(PieChartInstruction.ID).toString());
		}
		
		Expression value = null;
		value = (Expression) parameters.get(PARAM_LABEL);
		// Each stored expression is replaced by its type-checked form, and compile later passes
		// these on to Expr.
		parameters.put(PARAM_LABEL, typeCheck(PARAM_LABEL, value));
		value = (Expression) parameters.get(PARAM_COLOR);
		parameters.put(PARAM_COLOR, typeCheck(PARAM_COLOR, value));
		value = (Expression) parameters.get(PARAM_VALUE);
		parameters.put(PARAM_VALUE, typeCheck(PARAM_VALUE, value));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.style.ExtensionInstruction#compile(net.sf.saxon.instruct.Executable)
	 */
	public Expression compile(Executable exec) throws XPathException {
		// Only the attribute expressions are passed on; any content inside the series element is
		// not used by the Expr.
		return new Expr(parameters);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.style.StyleElement#prepareAttributes()
	 */
	public void prepareAttributes() throws XPathException {
		AttributeCollection attributes = getAttributeList();
		
		Expression e = null;
		String p = null;
		
		p = attributes.getValue("", PARAM_LABEL);
		if (p == null) {
			reportAbsence(PARAM_LABEL);
		} else {
			parameters.put(PARAM_LABEL, makeAttributeValueTemplate(p));
		}
		
		
		p = attributes.getValue("", PARAM_COLOR);
		if (p == null) {
			reportAbsence(PARAM_COLOR);
		} else {
			parameters.put(PARAM_COLOR, makeAttributeValueTemplate(p));
		}

		p = attributes.getValue("", PARAM_VALUE);
		if (p == null) {
			reportAbsence(PARAM_VALUE);
		} else {
			// value is parsed as an XPath expression rather than a template; a parse failure shows
			// up as an ErrorExpression and is reported with the attribute text.
			e = makeExpression(p);
			if (e instanceof ErrorExpression) {
				compileError(new L10n("tool.ext.chart.invalid-attr").arg(PARAM_VALUE).arg(p).toString(), null);
			}
			parameters.put(PARAM_VALUE, e);
		}
	}
	
	/**
	 * Holds the three compiled attribute expressions of one series. It cannot be evaluated itself;
	 * PieChartInstruction.Expr calls getValue, getLabel and getColor and evaluates each expression
	 * in its own context.
	 */
	protected static class Expr extends SimpleExpression {

		private static final long serialVersionUID = 8572857212357643221L;
		private Expression label;
		private Expression value;
		private Expression color;

		/**
		 * Init current evaluation
		 * 
		 * @param parameters
		 */
		public Expr(Map parameters) {
			// An attribute that was absent and reported at compile time leaves its field null.
			this.label = (Expression) parameters.get(PARAM_LABEL);
			this.color = (Expression) parameters.get(PARAM_COLOR);
			this.value = (Expression) parameters.get(PARAM_VALUE);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see net.sf.saxon.expr.Expression#computeCardinality()
		 */
		public int computeCardinality() {
			return StaticProperty.EXACTLY_ONE;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see net.sf.saxon.expr.Expression#getImplementationMethod()
		 */
		public int getImplementationMethod() {
			return Expression.EVALUATE_METHOD;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see net.sf.saxon.expr.Expression#evaluateItem(net.sf.saxon.expr.XPathContext)
		 */
		public Item evaluateItem(XPathContext xpathContext) throws XPathException {
			// Any attempt to evaluate a series on its own fails, because its expressions are
			// evaluated only by the enclosing pie chart.
			throw new UnsupportedOperationException();
		}

		protected Expression getColor() {
			return color;
		}

		protected Expression getLabel() {
			return label;
		}
		
		protected Expression getValue(){
			return value;
		}
	}
}
