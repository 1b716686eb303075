package org.calmelio.ytanalytics.chart.utils.smoothed.model;

/**
 * A point of a chart line in data coordinates: x in pixels from the left, y as the value's height
 * above the bottom edge.
 */
public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
