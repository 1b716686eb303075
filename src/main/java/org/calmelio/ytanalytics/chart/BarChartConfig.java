/*
 * Immutable settings for drawing one bar series: the plot rectangle, bar colour and stroke width,
 * point size, and the comparison and simple flags. Values are set once in the constructor and only
 * read afterwards through the getters.
 */
package org.calmelio.ytanalytics.chart;

/**
 * The plot area and the look of one series of BarChartUtils, in pixels. comparison draws the
 * fainter comparison bars; simple keeps the colour as given.
 */
public class BarChartConfig {
    private final float width;
    private final float height;
    private final float left;
    private final float top;
    private final String lineColor;
    private final float lineWidth;
    private final float pointSize;
    private final boolean comparison;
    private final boolean simple;

    /**
     * The last two booleans are positional, so swapping comparison and simple in a call still
     * compiles; callers must keep this order.
     */
    public BarChartConfig(float width, float height, float left, float top, String lineColor,
                          float lineWidth, float pointSize, boolean comparison, boolean simple) {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.pointSize = pointSize;
        this.comparison = comparison;
        this.simple = simple;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public String getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isComparison() {
        return comparison;
    }

    public boolean isSimple() {
        return simple;
    }
}
