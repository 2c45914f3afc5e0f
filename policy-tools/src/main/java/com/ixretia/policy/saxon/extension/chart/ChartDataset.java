package com.ixretia.policy.saxon.extension.chart;

import com.ixretia.policy.saxon.extension.util.ColorConvertor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * @PremiumProductArea Chart Generation API
 * 
 * This class stores information about dataset, which is used by chart
 */
public class ChartDataset {
	
	/**
	 * Number of series in dataset 
	 */
	private int size = 0;
	
	/**
	 * List of labels
	 */
	private List labels = new ArrayList(5);
	
	/**
	 * List of series values for each label
	 */
	private List values = new ArrayList(5);
	
	/**
	 * List of colors for each label
	 */
	private List colors = new ArrayList(5);
	
	/**
	 * Adds new series to dataset
	 * @param label label name
	 * @param value  series value
	 * @param color color
	 */
	public void addSeries(String label, double value, String color) {
		this.labels.add(label);
		this.values.add(new Double(value));
		this.colors.add(ColorConvertor.convert(color));
		// The three lists stay index-aligned, so entry i of labels, values and colors is one
		// series. size must equal their length because the getters size their arrays by it.
		this.size++;
	}
	
	/**
	 * Returns all labels 
	 * @return labels
	 */
	protected String[] getLabels() {
		return (String [])labels.toArray(new String[size]);
	}
	
	/**
	 * Returns all values
	 * @return values
	 */
	protected double[] getValues() {
		// Builds a new primitive array on every call, unboxing each stored Double in the order the
		// series were added.
		double[] tmp = new double[this.size];
		for (int i=0; i<this.size; i++) {
			tmp[i] = ((Double)this.values.get(i)).doubleValue();
		}
		return tmp;
	}
	
	/**
	 * Returns all colors
	 * @return colors
	 */
	protected Color[] getColors() {
		return (Color [])colors.toArray(new Color[size]);
	}
	
	/**
	 * Returns size of dataset 
	 * @return the size of dataset (number of labels)
	 */
	protected int getSize() {
		return size;
	}	
}
