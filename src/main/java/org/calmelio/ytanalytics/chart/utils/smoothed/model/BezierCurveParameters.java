/*
 * Holds one cubic Bézier step for the smoothed chart line: two control points and the end point,
 * all in value space. The curve starts wherever the path already is.
 */
package org.calmelio.ytanalytics.chart.utils.smoothed.model;

public class BezierCurveParameters {
    private Point pivotPoint1;
    private Point pivotPoint2;
    /**
     * The end point of one segment is the point the next segment starts from.
     */
    private Point aimPoint;

    public BezierCurveParameters(Point pivotPoint1, Point pivotPoint2, Point aimPoint) {
        this.pivotPoint1 = pivotPoint1;
        this.pivotPoint2 = pivotPoint2;
        this.aimPoint = aimPoint;
    }

    public Point getPivotPoint1() {
        return pivotPoint1;
    }

    public void setPivotPoint1(Point pivotPoint1) {
        this.pivotPoint1 = pivotPoint1;
    }

    public Point getPivotPoint2() {
        return pivotPoint2;
    }

    public void setPivotPoint2(Point pivotPoint2) {
        this.pivotPoint2 = pivotPoint2;
    }

    public Point getAimPoint() {
        return aimPoint;
    }

    public void setAimPoint(Point aimPoint) {
        this.aimPoint = aimPoint;
    }
}
