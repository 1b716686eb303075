/*
 * Builds a smoothed chart line from the samples up to the first null. The first two points are
 * joined by a straight segment and every later pair by a cubic Bézier whose control points come
 * from getBezierCurveParameters. Points are kept in value space, with x in pixels and y as the
 * sample's height, and are turned into screen y as maxY - y - leftOffset only when drawn. With
 * fewer than three usable samples the straight-line builder draws the whole series instead.
 */
package org.calmelio.ytanalytics.chart.utils.smoothed;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.ytanalytics.chart.LineChartConfig;
import org.calmelio.ytanalytics.chart.LineChartModel;
import org.calmelio.ytanalytics.chart.utils.piecewicelinear.PiecewiseLinearCurveUtils;
import org.calmelio.ytanalytics.chart.utils.smoothed.model.BezierCurveParameters;
import org.calmelio.ytanalytics.chart.utils.smoothed.model.Point;

public class SmoothedCurveUtils {

    private SmoothedCurveUtils() {

    }

    public static Path getPath(LineChartModel lineChartModel, LineChartConfig lineChartConfig, boolean isClosed, float leftOffset) {
        Path path;

        // The step is taken from the full data size, nulls included, so a series cut short by a
        // null stops before the right edge.
        float stepAimPointX = lineChartConfig.getWidth() / (lineChartModel.getData().size() - 1);

		List<Double> filteredList = getSuitable(lineChartModel.getData());

        if (filteredList.size() < 3) {
            path = PiecewiseLinearCurveUtils.getPath(lineChartModel, lineChartConfig, isClosed, 0);
            return path;
        }

		float maxY = lineChartConfig.getHeight() + lineChartConfig.getTop();

        path = new Path();

		float aimPointX;
		if(isClosed) {
			aimPointX = lineChartConfig.getLeft();
			path.moveTo(lineChartConfig.getLeft(), maxY);
			path.lineTo(lineChartConfig.getLeft(), maxY - filteredList.get(0).floatValue() - leftOffset);
		} else {
			aimPointX = lineChartConfig.getLeft();
			path.moveTo(lineChartConfig.getLeft(), maxY - filteredList.get(0).floatValue() - leftOffset);
		}

		// The first segment, from sample 0 to sample 1, has no earlier neighbour for a control
		// point, so it is drawn straight.
		Point p1 = new Point(aimPointX + stepAimPointX, filteredList.get(1).floatValue());
		path.lineTo(p1.getX(), maxY - p1.getY() - leftOffset);


        int startIndex = 0;

        if (filteredList.size() > 3) {

            // Each pass draws the curve from point startIndex+1 to startIndex+2, with startIndex
            // and startIndex+3 as neighbours, then moves aimPointX one step so it stays on point
            // startIndex. With 5 points the passes draw 1→2 and 2→3, leaving aimPointX at left + 2
            // steps.
            while (startIndex < filteredList.size() - 3) {
                if (filteredList.get(startIndex + 3) == null) {
                    break;
                }

                Point p0 = new Point(aimPointX, filteredList.get(startIndex).floatValue());
                p1 = new Point(aimPointX + stepAimPointX, filteredList.get(startIndex + 1).floatValue());
                Point p2 = new Point(aimPointX + 2 * stepAimPointX, filteredList.get(startIndex + 2).floatValue());
                Point p3 = new Point(aimPointX + 3 * stepAimPointX, filteredList.get(startIndex + 3).floatValue());

                BezierCurveParameters nextCurve = getBezierCurveParameters(p0, p1, p2, p3, stepAimPointX, leftOffset);

                path.cubicTo(nextCurve.getPivotPoint1().getX(),
                        maxY - nextCurve.getPivotPoint1().getY() - leftOffset,
                        nextCurve.getPivotPoint2().getX(),
                        maxY - nextCurve.getPivotPoint2().getY() - leftOffset,
                        nextCurve.getAimPoint().getX(),
                        maxY - nextCurve.getAimPoint().getY() - leftOffset);

                startIndex++;
                aimPointX += stepAimPointX;
            }
            // The final segment, from the second-to-last to the last point, has no following
            // neighbour, so its second control point lands on the end point. It ends at aimPointX
            // + 2 steps, the x that the dot and the closing edge reuse.
            BezierCurveParameters lastCurve = getBezierCurveParameters(
                    new Point(aimPointX,
                            filteredList.get(filteredList.size() - 3).floatValue()),
                    new Point(aimPointX+ 1 * stepAimPointX, filteredList.get(filteredList.size() - 2).floatValue()),
                    new Point(aimPointX+ 2 * stepAimPointX,
                            filteredList.get(filteredList.size() - 1).floatValue()
                    ),
                    null, stepAimPointX, leftOffset);

            path.cubicTo(lastCurve.getPivotPoint1().getX(),
                    maxY - lastCurve.getPivotPoint1().getY() - leftOffset,
                    lastCurve.getPivotPoint2().getX(),
                    maxY - lastCurve.getPivotPoint2().getY() - leftOffset,
                    lastCurve.getAimPoint().getX(),
                    maxY - lastCurve.getAimPoint().getY() - leftOffset);

        } else if(filteredList.size() == 3) {
            // With exactly three points the loop is skipped. The last point is repeated one step
            // further right as the following neighbour, so the curve 1→2 flattens into point 2 as
            // if the series levelled off.
            BezierCurveParameters nextCurve = getBezierCurveParameters(
                    new Point(aimPointX,
                            filteredList.get(0).floatValue()),
                    new Point(aimPointX + stepAimPointX, filteredList.get(1).floatValue()),
                    new Point(aimPointX + 2 * stepAimPointX,
                            filteredList.get(2).floatValue()
                    ),
                    new Point(aimPointX + 3 * stepAimPointX,
                            filteredList.get(2).floatValue()
                    ),
                    stepAimPointX, leftOffset);
            path.cubicTo(nextCurve.getPivotPoint1().getX(),
                    maxY - nextCurve.getPivotPoint1().getY() - leftOffset,
                    nextCurve.getPivotPoint2().getX(),
                    maxY - nextCurve.getPivotPoint2().getY() - leftOffset,
                    nextCurve.getAimPoint().getX(),
                    maxY - nextCurve.getAimPoint().getY() - leftOffset);
        }


        if(lineChartConfig.isDrawLastPoint()) {
            // The dot sits on the last sample, at aimPointX + 2 * step as below.
            path.addCircle(aimPointX + 2 * stepAimPointX,
                    maxY - filteredList.get(filteredList.size() - 1).floatValue() - leftOffset,
                    (lineChartConfig.getLineWidth() * 0.5f), Path.Direction.CW);
        }
		if(isClosed) {
			path.lineTo(aimPointX + 2 * stepAimPointX, maxY);
			path.close();
		}

        return path;
    }



	/**
	 * Keeps the leading run of non-null samples: [5, 7, null, 9] gives [5, 7], since everything
	 * after the first null is dropped.
	 */
	private static List<Double> getSuitable(List<Double> data) {
		List<Double> filteredList = new ArrayList<>();

		for (Double value: data) {
			if (value == null) {
				break;
			}

			filteredList.add(value);
		}

		return filteredList;
	}

	/**
	 * Returns the control points and end point for a cubic from p0 to p1, with prev and next as
	 * the neighbouring samples, either of which may be null. Both control points keep a y between
	 * p0.y and p1.y, so by the Bézier convex-hull property the curve never overshoots the two
	 * samples vertically.
	 */
	private static BezierCurveParameters getBezierCurveParameters(Point prev, Point p0, Point p1, Point next, float stepAimPointX, float dy) {

		// Without a neighbouring point a pivot falls back to the segment's own end point.
		float pivx1 = p0.getX();
		float piv1y = p0.getY();
		float pivx2 = p0.getX() + (0.5f) * (p1.getX() - p0.getX());
		float piv2y = 0;


		// Falling segment. The second control y becomes p1.y, flattening the curve into p1, when
		// the line turns up or levels after p1. If the line keeps falling, that y sits above p1 by
		// half the next drop, capped at p0.y: p0 = 100, p1 = 60, next = 40 gives 60 + 10 = 70.
		if (p0.getY() > p1.getY()) {
			if (next == null) {
				pivx2 = p1.getX();
				piv2y = p1.getY();
			} else {
				if (p1.getY() <= next.getY()) {
					piv2y = p1.getY();
				} else {
					piv2y = p1.getY() + (p1.getY() - next.getY()) / 2;
					if (piv2y > p0.getY()) {
						piv2y = p0.getY();
					}
				}
			}

			// The first control point moves to the segment's x midpoint. Its y stays at p0.y when
			// p0 is a peak; otherwise it drops by half the previous fall, floored at p1.y: prev =
			// 120, p0 = 100 gives 90.
			if (prev != null) {
				if (p0.getY() >= prev.getY()) {
					pivx1 = p0.getX() + (0.5f) * (p1.getX() - p0.getX());
					piv1y = p0.getY();
				} else {
					pivx1 = p0.getX() + (0.5f) * (p1.getX() - p0.getX());
					piv1y = p0.getY() - (prev.getY() - p0.getY()) / 2;
					if (piv1y < p1.getY()) {
						piv1y = p1.getY();
					}
				}
			}

		} else if (p0.getY() < p1.getY()) {
			// Rising segment, mirroring the falling one: with p0 = 20, p1 = 60 and next = 80 the
			// second control y is 60 - 10 = 50, floored at p0.y.
			if (next  == null) {
				pivx2 = p1.getX();
				piv2y = p1.getY();
			} else {
				if (p1.getY() >= next.getY()) {
					piv2y = p1.getY();
				} else {
					piv2y = p1.getY() - (next.getY() - p1.getY()) / 2;
					if (piv2y < p0.getY()) {
						piv2y = p0.getY();
					}
				}
			}

			if (prev != null) {
				if (p0.getY() <= prev.getY()) {
					pivx1 = p0.getX() + (0.5f) * (p1.getX() - p0.getX());
					piv1y = p0.getY();
				} else {
					pivx1 = p0.getX() + (0.5f)  * (p1.getX() - p0.getX());
					piv1y = p0.getY() + (p0.getY() - prev.getY()) / 2;
					if (piv1y > p1.getY()) {
						piv1y = p1.getY();
					}
				}
			}

		} else {
			// Equal heights: the second control point sits on p1 and the first stays on p0, so the
			// segment is drawn straight.
			pivx2 = p1.getX();
			piv2y = p1.getY();
		}

		BezierCurveParameters bezierCurveParameters = new BezierCurveParameters(
				new Point(pivx1, piv1y),
				new Point(pivx2, piv2y),
				new Point(p1.getX(), p1.getY())
		);

		return bezierCurveParameters;
	}
}
