/*
 * Implements the pieChart extension element for Saxon stylesheets. At compile time,
 * prepareAttributes turns the attributes into expressions in a shared map, validate type-checks
 * them, and compile turns the series children and a copy of the map into an Expr. At run time,
 * Expr evaluates the attributes and series, turns the series values into whole percentages, and
 * writes the chart image into a resources directory under outDir. It returns the image path
 * relative to outDir as the element's string value.
 */
package com.ixretia.policy.saxon.extension.chart;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.ExtensionInstruction;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

import org.ixretia.policy.localization.L10n;

/**
 * @PremiumProductArea Chart Generation API
 * 
 * <pre>
 * {@code
 * <!-- imgFormat defaults to png and can be omitted -->
 * <tns:pieChart name="{$data/exportInfo/name}" title="{$data/title}" width="{$data/dimensions/@width}"
 * 		height="{$data/dimensions/@height}" outDir="{$data/outDir}"
 * 		resourcesDir="{$data/resourcesDir}" reportName="{$data/exportInfo/name}" imgFormat="png">	
 * 
 * 		<tns:series label="{$labels/review_approved}" color="{$data/@colorApproved}" value="{count($data/tasks/task/taskreview/review[@action='Approved'])}" />
 * 		<tns:series label="{$labels/review_rejected}" color="{$data/@colorRejected}" value="{count($data/tasks/task/taskreview/review[@action='Rejected'])}" />
 * 		<tns:series label="{$labels/review_notApplicable}" color="{$data/@colorNa}" value="{count($data/tasks/task/taskreview/review[@action='Not Applicable'])}" />
 * 		<tns:series label="{$labels/review_none}" color="{$data/@colorNone}" value="{count($data/tasks/task/taskreview[not(review)])}" />	
 * 
 * </tns:pieChart>
 * }
 * </pre>
 */
public class PieChartInstruction extends ExtensionInstruction {

	public static final String ID = "pieChart";

	public static final String PARAM_NAME = "name";
	public static final String PARAM_TITLE = "title";
	public static final String PARAM_WIDTH = "width";
	public static final String PARAM_HEIGHT = "height";
	public static final String PARAM_OUT_DIR = "outDir";
	public static final String PARAM_RESOURCES_DIR = "resourcesDir";
	public static final String PARAM_REPORT_NAME = "reportName";
	public static final String PARAM_IMG_FORMAT = "imgFormat";

	public static final String IMAGE_FORMAT_JPG = "jpg";
	public static final String IMAGE_FORMAT_PNG = "png";

	/**
	 * Keyed by the PARAM_* names; every value is an Expression except imgFormat, which is a
	 * lowercase String. The map is filled by prepareAttributes, its expressions are replaced in
	 * validate, and it is copied by compile.
	 */
	private Map parameters = new HashMap();

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.style.StyleElement#prepareAttributes()
	 */
	public void prepareAttributes() throws XPathException {
		AttributeCollection attributes = getAttributeList();

		Expression e = null;
		String p = null;

		p = attributes.getValue("", PARAM_NAME);
		if (p == null) {
			// Each required attribute that is absent is reported through reportAbsence; name,
			// title, width and height are kept as attribute value templates.
			reportAbsence(PARAM_NAME);
		} else {
			parameters.put(PARAM_NAME, makeAttributeValueTemplate(p));
		}

		p = attributes.getValue("", PARAM_TITLE);
		if (p == null) {
			reportAbsence(PARAM_TITLE);
		} else {
			parameters.put(PARAM_TITLE, makeAttributeValueTemplate(p));
		}

		p = attributes.getValue("", PARAM_WIDTH);
		if (p == null) {
			reportAbsence(PARAM_WIDTH);
		} else {
			// an attribute value template, checked to be an integer when the chart is drawn
			parameters.put(PARAM_WIDTH, makeAttributeValueTemplate(p));
		}

		p = attributes.getValue("", PARAM_HEIGHT);
		if (p == null) {
			reportAbsence(PARAM_HEIGHT);
		} else {
			// an attribute value template, checked to be an integer when the chart is drawn
			parameters.put(PARAM_HEIGHT, makeAttributeValueTemplate(p));
		}

		p = attributes.getValue("", PARAM_OUT_DIR);
		if (p == null) {
			reportAbsence(PARAM_OUT_DIR);
		} else {
			// outDir, resourcesDir and reportName are parsed as XPath expressions; an
			// ErrorExpression means the text did not parse, and it is reported with the attribute
			// name and its text.
			e = makeExpression(p);
			if (e instanceof ErrorExpression) {
				compileError(new L10n("tool.ext.chart.invalid-attr").arg(PARAM_OUT_DIR).arg(p).toString(), null);
			}
			parameters.put(PARAM_OUT_DIR, e);
		}

		// without resourcesDir the expression of outDir is reused
		p = attributes.getValue("", PARAM_RESOURCES_DIR);
		if (p != null) {
			e = makeExpression(p);
			if (e instanceof ErrorExpression) {
				compileError(new L10n("tool.ext.chart.invalid-attr").arg(PARAM_RESOURCES_DIR).arg(p).toString(), null);
			}
		}
		// This relies on e still holding the outDir expression, so the outDir block must stay
		// directly before this one; if outDir is also absent, e is null here.
		parameters.put(PARAM_RESOURCES_DIR, e);

		p = attributes.getValue("", PARAM_REPORT_NAME);
		if (p == null) {
			reportAbsence(PARAM_REPORT_NAME);
		} else {
			e = makeExpression(p);
			if (e instanceof ErrorExpression) {
				compileError(new L10n("tool.ext.chart.invalid-attr").arg(PARAM_REPORT_NAME).arg(p).toString(), null);
			}
			parameters.put(PARAM_REPORT_NAME, e);
		}

		// imgFormat is plain text, not a template or expression, and is matched ignoring case:
		// "PNG" becomes "png", while "gif" is a compile error.
		p = attributes.getValue("", PARAM_IMG_FORMAT);
		if (p == null) {
			p = IMAGE_FORMAT_PNG;
		}
		p = p.toLowerCase();

		if (!(IMAGE_FORMAT_PNG.equals(p) || IMAGE_FORMAT_JPG.equals(p))) {
			compileError(new L10n("tool.ext.chart.invalid-attr").arg(PARAM_IMG_FORMAT).arg(p).toString(), null);
		}
		parameters.put(PARAM_IMG_FORMAT, p.toLowerCase());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.sf.saxon.style.StyleElement#validate()
	 */
	public void validate() throws XPathException {
		// imgFormat is left out because it is stored as a String, not an Expression.
		super.validate();

		Expression value = null;
		value = (Expression) parameters.get(PARAM_NAME);
		parameters.put(PARAM_NAME, typeCheck(PARAM_NAME, value));
		value = (Expression) parameters.get(PARAM_TITLE);
		parameters.put(PARAM_TITLE, typeCheck(PARAM_TITLE, value));
		value = (Expression) parameters.get(PARAM_WIDTH);
		parameters.put(PARAM_WIDTH, typeCheck(PARAM_WIDTH, value));
		value = (Expression) parameters.get(PARAM_HEIGHT);
		parameters.put(PARAM_HEIGHT, typeCheck(PARAM_HEIGHT, value));
		value = (Expression) parameters.get(PARAM_OUT_DIR);
		parameters.put(PARAM_OUT_DIR, typeCheck(PARAM_OUT_DIR, value));
		value = (Expression) parameters.get(PARAM_RESOURCES_DIR);
		parameters.put(PARAM_RESOURCES_DIR, typeCheck(PARAM_RESOURCES_DIR, value));
		value = (Expression) parameters.get(PARAM_REPORT_NAME);
		parameters.put(PARAM_REPORT_NAME, typeCheck(PARAM_REPORT_NAME, value));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * net.sf.saxon.style.ExtensionInstruction#compile(net.sf.saxon.instruct.Executable
	 * )
	 */
	public Expression compile(final Executable executable) throws XPathException {
		// The series children are compiled first; Expr then receives them along with its own copy
		// of the parameters.
		return new Expr(parameters, getAcceptableChildNodes(executable));
	}

	/**
	 * Compile series child nodes to acceptable expressions for this instruction
	 * 
	 * @param executable
	 * @return list of compiled child nodes (series only) in parent (pieChart)
	 *         node
	 * @throws XPathException
	 */
	private List getAcceptableChildNodes(final Executable executable) throws XPathException {
		List list = new ArrayList(10);

		// Only SeriesInstruction children are compiled; any other child element is skipped without
		// an error.
		AxisIterator iter = iterateAxis(Axis.CHILD);

		NodeInfo child;
		while (true) {
			child = (NodeInfo) iter.next();
			if (child == null) {
				break;
			}

			if (child instanceof SeriesInstruction) {
				SeriesInstruction series = (SeriesInstruction) child;
				list.add(series.compile(executable));
			}
		}

		return list;
	}

	/**
	 * 
	 * @PremiumProductArea Chart Generation API
	 * 
	 */
	private static class Expr extends SimpleExpression {

		private static final long serialVersionUID = 4014467891115377620L;
		private Map parameters;
		private List childNodes;

		/**
		 * Initialize current expression
		 * @param parameters parameters for chart
		 * @param childNodes series (expressions)
		 */
		public Expr(Map parameters, List childNodes) {
			// This is a shallow copy of the instruction's map, so later puts into that map do not
			// reach this Expr.
			this.parameters = new HashMap(parameters);
			this.childNodes = childNodes;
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
		 * @see
		 * net.sf.saxon.expr.Expression#evaluateItem(net.sf.saxon.expr.XPathContext)
		 */
		public Item evaluateItem(XPathContext xpathContext) throws XPathException {
			// The three directory and name expressions are evaluated to an item and read as
			// strings, while the templates below use evaluateAsString.
			String outDir = ((Expression) parameters.get(PARAM_OUT_DIR)).evaluateItem(xpathContext).getStringValue();
			String resourcesDir = ((Expression) parameters.get(PARAM_RESOURCES_DIR)).evaluateItem(xpathContext).getStringValue();
			String reportName = ((Expression) parameters.get(PARAM_REPORT_NAME)).evaluateItem(xpathContext).getStringValue();

			String imgName = ((Expression) parameters.get(PARAM_NAME)).evaluateAsString(xpathContext);
			String title = ((Expression) parameters.get(PARAM_TITLE)).evaluateAsString(xpathContext);
			int width = evaluateSize(PARAM_WIDTH, xpathContext);
			int height = evaluateSize(PARAM_HEIGHT, xpathContext);
			String imgFormat = (String) parameters.get(PARAM_IMG_FORMAT);

			// The first pass parses every series value and sums them; for example, values 3 and 1
			// give a total of 4.
			String value = null;
			double[] values = new double[childNodes.size()];
			double total = 0d;
			for (int i = 0; i < childNodes.size(); i++) {
				SeriesInstruction.Expr item = (SeriesInstruction.Expr) childNodes.get(i);
				Item result = item.getValue().evaluateItem(xpathContext);
				value = (result == null) ? null : result.getStringValue();
				if (value != null) {
					try {
						values[i] = Double.parseDouble(value);
						total += values[i];
					} catch (NumberFormatException e) {
						dynamicError(new L10n("tool.ext.chart.invalid-series-value").arg(value).toString(), null, xpathContext);
					}
				} else {
					// An empty result from a series value is reported as well, with null as the
					// message argument.
					dynamicError(new L10n("tool.ext.chart.invalid-series-value").arg(value).toString(), null, xpathContext);
				}
			}

			// rounded percentages; the last series gets the remainder so the sum is 100 (0 when all values are 0)
			ChartDataset dataset = new ChartDataset();
			SeriesInstruction.Expr item;
			double percentages = 0d;
			// Labels and colors are evaluated in this second pass, after all values have been
			// parsed.
			for (int i = 0; i < childNodes.size(); i++) {
				item = (SeriesInstruction.Expr) childNodes.get(i);
				String label = item.getLabel().evaluateAsString(xpathContext);
				String color = item.getColor().evaluateAsString(xpathContext);
				if (i != (childNodes.size()-1)) {
					// Example: values 1, 1, 1 give a total of 3, so the first two slices get
					// Math.round(33.33) = 33 each and the last gets 100 - 66 = 34. If the total is
					// 0, 0/0 is NaN and Math.round(NaN) is 0, so the earlier slices are 0 as well.
					double percentage = Math.round(((values[i]/total)*100));
					percentages += percentage;
					dataset.addSeries(label, percentage, color);
				}else {
					dataset.addSeries(label, (total == 0d) ? 0d : 100.0-percentages, color);
				}
			}

			short outputFormat = ChartRenderer.FORMAT_PNG;
			if (IMAGE_FORMAT_JPG.equals(imgFormat)) {
				outputFormat = ChartRenderer.FORMAT_JPG;
			}

			String[] resourcesDirs = null;
			try {
				// Resolves resourcesDir against outDir and returns the absolute directory and the
				// same directory relative to outDir, each ending with a separator. For example,
				// outDir "/out" and resourcesDir "img" give "/out/img/" and "img/".
				resourcesDirs = ChartExtension.relativizePath(outDir, resourcesDir);
			} catch (IOException e) {
				dynamicError(new L10n("tool.ext.chart.invalid-img-dir").arg(resourcesDir).toString(), null, xpathContext);
			}

			// The image directory is created, with any missing parents, when it does not exist
			// yet.
			File absImgDir = new File(resourcesDirs[0]);
			if (!absImgDir.exists()) {
				if (!absImgDir.mkdirs()) {
					dynamicError(new L10n("tool.ext.chart.failed-to-create-img-dir").arg(resourcesDirs[0]).toString(), null, xpathContext);
				}
			}

			// Example: reportName "weekly", name "status" and format "png" give
			// "weekly_status.png".
			imgName = reportName + "_" + imgName + "." + imgFormat;
			String imgAbsPath = resourcesDirs[0] + imgName;
			String imgRelPath = resourcesDirs[1] + imgName;

			try {
				File imgFile = new File(imgAbsPath);
				// The result of createNewFile is not checked; FileOutputStream then opens the file
				// for writing from its start.
				imgFile.createNewFile();
				FileOutputStream out = new FileOutputStream(imgFile);
				try {
					ChartRenderer.renderPieChart(dataset, title, width, height, outputFormat, out);
				} finally {
					// The stream is closed even when rendering throws, before the catch clauses
					// below map the failure to a dynamic error.
					out.close();
				}
			} catch (ChartException e) {
				dynamicError(new L10n("tool.ext.chart.failed-to-create").toString(), null, xpathContext);
			} catch (FileNotFoundException e) {
				dynamicError(new L10n("tool.ext.chart.could-not-find-file").arg(imgAbsPath).toString(), null, xpathContext);
			} catch (IOException e) {
				dynamicError(new L10n("tool.ext.chart.failed-to-create-file").arg(imgAbsPath).toString(), null, xpathContext);
			}
			// The stylesheet receives the path relative to outDir, such as
			// "img/weekly_status.png", not the absolute file path.
			return new StringValue(imgRelPath);
		}

		/**
		 * Evaluates the width or height attribute as an integer.
		 * 
		 * @param name attribute name
		 * @param xpathContext dynamic context
		 * @return the size in pixels
		 * @throws XPathException if the value is no integer
		 */
		private int evaluateSize(String name, XPathContext xpathContext) throws XPathException {
			String p = ((Expression) parameters.get(name)).evaluateAsString(xpathContext);
			try {
				// For example, "200" gives 200, while "200px" or "" is reported as an invalid
				// attribute.
				return Integer.parseInt(p);
			} catch (NumberFormatException e) {
				dynamicError(new L10n("tool.ext.chart.invalid-attr").arg(name).arg(p).toString(), null, xpathContext);
				// This is reached only if dynamicError returns; it also gives the method a result
				// on every path.
				return 0;
			}
		}
	}
}
