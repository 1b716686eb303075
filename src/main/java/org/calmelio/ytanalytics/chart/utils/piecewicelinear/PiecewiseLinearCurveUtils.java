/*
 * Turns a series of chart samples into an Android Path of straight segments spaced evenly across
 * the configured width. Each value is taken as a pixel height above the bottom edge (top + height)
 * and raised by leftOffset. A closed path rises from the bottom edge to the first sample, follows
 * the line and drops back down to close. An open one is only the line, optionally ending in a dot.
 */
package org.calmelio.ytanalytics.chart.utils.piecewicelinear;

import android.graphics.Path;

import java.util.Iterator;

import org.calmelio.ytanalytics.chart.LineChartConfig;
import org.calmelio.ytanalytics.chart.LineChartModel;

public class PiecewiseLinearCurveUtils {
    private PiecewiseLinearCurveUtils() {

    }

    public static Path getPath(LineChartModel lineChartModel, LineChartConfig lineChartConfig,
							   boolean isClosed, float leftOffset) {

        float aimPointX = lineChartConfig.getLeft();
        // Samples are spread over the width: 4 samples on a width of 300 give a step of 100, so x
        // runs left, left+100, left+200, left+300.
        float stepAimPointX = lineChartConfig.getWidth() /(lineChartModel.getData().size() - 1);
        Path path = new Path();
        Float aimPointY = null;
		Float y = null;
		Float x = null;
        float maxY = lineChartConfig.getHeight() + lineChartConfig.getTop();
		Double valueY;
		if(isClosed) {
			// A closed shape starts on the bottom edge below the first sample and rises to it. A
			// null first sample is drawn as 0, as in the loop below.
			path.moveTo(lineChartConfig.getLeft(), maxY);
			valueY = lineChartModel.getData().get(0);
			path.lineTo(lineChartConfig.getLeft(), maxY - (valueY == null ? 0 : valueY.floatValue()));

		}

        for (Iterator<Double> it = lineChartModel.getData().iterator(); it.hasNext(); ) {
            valueY = it.next();
            // Only the first sample takes this branch, and a null there is drawn as 0. Later nulls
            // are skipped below but still advance x, so the line bridges the gap straight to the
            // next value.
            if (aimPointY == null) {
                if (valueY == null) {
                    aimPointY = 0.0f;
                } else {
                    aimPointY = valueY.floatValue();
                }
                y = lineChartConfig.getHeight() - aimPointY + lineChartConfig.getTop();
                y -= leftOffset;
                if(isClosed) {
                    path.lineTo(aimPointX, y);
                } else {
                    path.moveTo(aimPointX, y);
                }
            } else {
                aimPointX += stepAimPointX;
                if (valueY != null) {
                    y = (float) (lineChartConfig.getHeight() - valueY + lineChartConfig.getTop());
                    y -= leftOffset;
                    path.lineTo(aimPointX, y);

                    // x holds the last drawn point after the first. It stays null when no later
                    // sample is drawn, and then neither the dot nor the closing edge is added.
                    x = aimPointX;
                }
            }
        }


		if(x != null) {
			if (lineChartConfig.isDrawLastPoint()) {
				path.addCircle(x, y, (lineChartConfig.getLineWidth() * 0.5f), Path.Direction.CW);
			}
			if(isClosed) {
				path.lineTo(x, maxY);
				path.close();
			}
		}


        return path;
    }
}
