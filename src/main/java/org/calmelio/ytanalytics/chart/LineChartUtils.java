/*
 * Draws a line chart for one series onto a Canvas. draw rescales the values into pixel heights,
 * then paints the fill under the line, the line, and the points, in that order, so each layer
 * covers the one before it. A config flag picks between the smoothed and piecewise path builders
 * for both the fill and the line.
 */
package org.calmelio.ytanalytics.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calmelio.ytanalytics.chart.utils.piecewicelinear.PiecewiseLinearCurveUtils;
import org.calmelio.ytanalytics.chart.utils.smoothed.SmoothedCurveUtils;
import org.calmelio.ytanalytics.utils.ScaleUtils;

/**
 * Line plots for time series
 */
public class LineChartUtils {

    private LineChartUtils() {
    }

    public static void draw(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {

        double maxVal;
        if (lineChartModel.getMax() == null) {
            // With no explicit max, the largest non-null value is taken; a series with none makes
            // Collections.max throw NoSuchElementException.
            List<Double> values = new ArrayList<>(lineChartModel.getData());
            values.removeAll(Collections.singleton(null));
            maxVal = Collections.max(values);
        } else {
            maxVal = lineChartModel.getMax();
        }

        // The values are mapped from 0..maxVal to 0..config height, and every drawing step below
        // reads the same list as pixel heights.
        ScaleUtils.scale(lineChartModel.getData(), 0.0, maxVal, 0.0, (double) config.getHeight());

        fillUnderLine(canvas, lineChartModel, config);
        drawLine(canvas, lineChartModel, config);
        drawPoints(canvas, lineChartModel, config);
    }

    /**
     * Рисует линию
     */
    private static void drawLine(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {
        if (config.isSmoothed()) {
            drawSmoothedLine(canvas, lineChartModel, config);
        } else {
            drawPiecewiseLine(canvas, lineChartModel, config);
        }
    }

    /**
     * Рисует заливку под линией
     */
    private static void fillUnderLine(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {

        // самый простой вариант не рисовать заливку
        if (!config.isFillUnderLine() || lineChartModel.getData().size() < 2) {
            return;
        }

        // залил под всеми типами линии
        if (config.isSmoothed()) {
            fillSmoothedUnderLine(canvas, lineChartModel, config);
        } else {
            fillPiecewiseLinearUnderLine(canvas, lineChartModel, config);
        }
    }

    /**
     * Рисует сглаженную линю
     */
    private static void drawSmoothedLine(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(config.getLineWidth());
        paint.setColor(Color.parseColor(config.getLineColor()));
        paint.setAntiAlias(true);

        canvas.drawPath(SmoothedCurveUtils.getPath(lineChartModel, config, false, 0), paint);
    }

    /**
     * Рисует ломаную линию
     */
    private static void drawPiecewiseLine(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(config.getLineWidth());
        paint.setColor(Color.parseColor(config.getLineColor()));
        paint.setAntiAlias(true);

        canvas.drawPath(PiecewiseLinearCurveUtils.getPath(lineChartModel, config, false, 0), paint);
    }

    /**
     * Рисует заливку под сглаженной линией канвой
     */
    private static void fillSmoothedUnderLine(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(config.getLineWidth());
        // compute alpha value
        String alpha = config.getLineColor().substring(1, 3);
        // With a colour in #AARRGGBB form, the two digits after # are the alpha, and replacing
        // them gives the fill an alpha of 0x40, about a quarter of full opacity.
        String color = config.getLineColor().replace("#" + alpha, "#40");
        paint.setColor(Color.parseColor(color));
        paint.setAntiAlias(true);

        // The builder gets true and half the line width here, where drawSmoothedLine passes false
        // and 0.
        canvas.drawPath(SmoothedCurveUtils.getPath(lineChartModel, config, true, (float) (config.getLineWidth() * 0.5)), paint);
    }

    /**
     * Рисует заливку под ломаной линией
     */
    private static void fillPiecewiseLinearUnderLine(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // compute alpha value
        String alpha = config.getLineColor().substring(1, 3);
        // fails on a non-hex alpha part
        Integer.parseInt(alpha, 16);
        // The alpha is set to 0x40 as in the smoothed fill, so both line types get the same tint.
        String color = config.getLineColor().replace("#" + alpha, "#40");
        paint.setColor(Color.parseColor(color));
        paint.setAntiAlias(true);

        canvas.drawPath(PiecewiseLinearCurveUtils.getPath(lineChartModel, config, true, (float) (config.getLineWidth() * 0.5)), paint);
    }

    private static void drawPoints(Canvas canvas, LineChartModel lineChartModel, LineChartConfig config) {

        if (!config.isDrawPoints()) {
            return;
        }

        float x = config.getLeft();
        // Dividing by n−1 puts the first point at the left edge and the last at left+width; for
        // example, width 100 and 5 values give points every 25 pixels.
        float width = config.getWidth() / (lineChartModel.getData().size() - 1);

        Double prev = null;
        float y;

        Path path = new Path();

        for(Double item : lineChartModel.getData()) {

            if (prev == null) {

                // A null first value is drawn as a point on the baseline, because it is treated as
                // 0.
                if (item == null) {
                    prev = 0.0;
                } else {
                    prev = item;
                }

                y = (float) (config.getHeight() - prev + config.getTop());

                path.moveTo(x, y);
                path.addCircle(x, y, config.getPointSize(), Path.Direction.CW);
                continue;
            }

            // x moves on for null values too, so a missing value leaves a gap without shifting
            // later points.
            x += width;
            if (item != null) {
                y = (float) (config.getHeight() - item + config.getTop());
                path.addCircle(x, y, config.getPointSize(), Path.Direction.CW);
                prev = item;
            }
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.parseColor(config.getLineColor()));
        paint.setAntiAlias(true);

        canvas.drawPath(path, paint);
    }
}
