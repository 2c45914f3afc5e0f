/*
 * Draws a pie chart from a ChartDataset with jCharts and writes it to a caller's stream as JPEG or
 * PNG. The dataset's values, labels and colors are passed as parallel arrays, so entry i of each
 * describes one slice. jCharts data and property errors become a ChartException with one shared
 * message, while I/O errors from the encoders pass through unchanged.
 */
package com.ixretia.policy.saxon.extension.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.OutputStream;

import org.jCharts.chartData.ChartDataException;
import org.jCharts.chartData.PieChartDataSet;
import org.jCharts.encoders.JPEGEncoder;
import org.jCharts.encoders.PNGEncoder;
import org.jCharts.nonAxisChart.PieChart2D;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.LegendProperties;
import org.jCharts.properties.PieChart2DProperties;
import org.jCharts.properties.PropertyException;
import org.jCharts.properties.util.ChartFont;
import org.jCharts.types.PieLabelType;
import org.ixretia.policy.localization.L10n;

/**
 * @PremiumProductArea Chart Generation API
 */
public class ChartRenderer {
	
	/**
	 * Output format codes for renderPieChart; any code other than FORMAT_JPG, including
	 * FORMAT_PNG, produces PNG.
	 */
	public static final short FORMAT_JPG = 1;
	public static final short FORMAT_PNG = 2;
	
	public static void renderPieChart(final ChartDataset dataset, final String title, final int width, final int height, 
			final short outputFormat, final OutputStream out) throws ChartException, IOException {

		try {
			Font font = new Font("sans-serif", Font.PLAIN, 11);
			ChartFont chartFont = new ChartFont(font, Color.BLACK);

			PieChart2DProperties pcProps = new PieChart2DProperties();
			pcProps.setBorderStroke(new BasicStroke(0.0f));
			pcProps.setPieLabelType(PieLabelType.VALUE_LABELS);
			pcProps.setValueLabelFont(chartFont);
			pcProps.setBorderPaint(null);
			PieChartDataSet pcDataSet = new PieChartDataSet(title, dataset.getValues(), dataset.getLabels(), dataset.getColors(), pcProps);

			LegendProperties legendProps = new LegendProperties();
			legendProps.setPlacement(1);
			legendProps.setNumColumns(1);
			legendProps.setBorderStroke(null);
			legendProps.setChartPadding(50);
			legendProps.setIconBorderPaint(Color.GRAY);
			legendProps.setIconPadding(10);
			legendProps.setFont(font);

			ChartProperties cProps = new ChartProperties();
			cProps.setTitleFont(chartFont);

			PieChart2D pc = new PieChart2D(pcDataSet, legendProps, cProps, width, height);

			// The stream is only written to, never closed here; the caller opens it and closes it.
			switch (outputFormat) {
			case FORMAT_JPG:
				JPEGEncoder.encode(pc, 1.0f, out);
				break;
			default:
				PNGEncoder.encode(pc, out);
				break;
			}
		} catch (ChartDataException e) {
			// Both jCharts failures map to the same localized message and keep the original
			// exception as the cause.
			throw new ChartException(new L10n("tool.ext.chart.failed-to-render"), e);
		} catch (PropertyException e) {
			throw new ChartException(new L10n("tool.ext.chart.failed-to-render"), e);
		}
	}
}
