/*
 * Holds one chart series as a list of nullable values and an optional upper bound. max stays null
 * unless the three-argument constructor is used, and the chart drawers then use the largest
 * non-null value. getData returns the stored list itself.
 */
package org.calmelio.ytanalytics.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for a chart data series
 */
public class LineChartModel {

    private List<Double> data = new ArrayList<>();
    private Double max;

    public LineChartModel() {

    }

    public LineChartModel(List<Double> data) {
        this.data = data;
    }

    public LineChartModel(List<Double> data, Double max) {
        this.data = data;
        this.max = max;
    }

    public List<Double> getData() {
        return data;
    }

    public Double getMax() {
        return max;
    }
}
