/*
 * Immutable settings for one chart line: the plot rectangle, whether the area under the line is
 * filled, whether points are drawn, the colour, stroke width and point size, and whether the last
 * point is drawn and the line smoothed. The constructor fixes every value and the getters only
 * read them.
 */
package org.calmelio.ytanalytics.chart;

/**
 * The plot area and the look of one line of LineChartUtils, in pixels. The line colour is a
 * #AARRGGBB string.
 */
public class LineChartConfig {
    private final float width;
    private final float height;
    private final float left;
    private final float top;
    private final boolean fillUnderLine;
    private final boolean drawPoints;
    private final String lineColor;
    private final float lineWidth;
    private final float pointSize;
    private final boolean drawLastPoint;
    private final boolean smoothed;

    /**
     * Four of the parameters are positional booleans, so two of them swapped in a call still
     * compile; callers must follow this exact order.
     */
    public LineChartConfig(float width, float height, float left, float top, boolean fillUnderLine,
                           boolean drawPoints, String lineColor, float lineWidth, float pointSize,
                           boolean drawLastPoint, boolean smoothed) {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.fillUnderLine = fillUnderLine;
        this.drawPoints = drawPoints;
        this.lineColor = lineColor;
        this.lineWidth = lineWidth;
        this.pointSize = pointSize;
        this.drawLastPoint = drawLastPoint;
        this.smoothed = smoothed;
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

    public boolean isFillUnderLine() {
        return fillUnderLine;
    }

    public boolean isDrawPoints() {
        return drawPoints;
    }

    public String getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public float getPointSize() {
        return pointSize;
    }

    public boolean isDrawLastPoint() {
        return drawLastPoint;
    }

    public boolean isSmoothed() {
        return smoothed;
    }
}
