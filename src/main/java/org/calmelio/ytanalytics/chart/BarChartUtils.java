/*
 * Draws a bar chart for one series onto a Canvas. draw first rescales the model's values into
 * pixel heights, then drawSimple paints translucent vertical bars and drawBorder paints an opaque
 * horizontal cap on each bar. Both helpers repeat the same spacing arithmetic, so the caps line up
 * with the bars. Null values leave a gap, and zero values draw nothing.
 */
package org.calmelio.ytanalytics.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calmelio.ytanalytics.utils.ScaleUtils;

/**
 * Bar plot for time series
 */
public class BarChartUtils {

    private BarChartUtils() {
    }

    public static void draw(Canvas canvas, LineChartModel lineChartModel, BarChartConfig config) {

        double maxVal;
        // With no explicit max, the largest non-null value is taken; a series with none makes
        // Collections.max throw NoSuchElementException.
        if (lineChartModel.getMax() == null) {
            List<Double> values = new ArrayList<>(lineChartModel.getData());
            values.removeAll(Collections.singleton(null));
            maxVal = Collections.max(values);
        } else {
            maxVal = lineChartModel.getMax();
        }

        // The data is rescaled from 0..maxVal to 0..config height, and the helpers below read the
        // same list as pixel heights.
        ScaleUtils.scale(lineChartModel.getData(), 0.0, maxVal, 0.0, (double) config.getHeight());

        drawSimple(canvas, lineChartModel, config);
        drawBorder(canvas, lineChartModel, config);
    }

    private static void drawSimple(Canvas canvas, LineChartModel lineChartModel, BarChartConfig config) {

        // step is the even share of the width for each value, and about a fifth of it becomes the
        // gap between bars unless that gap is under half a pixel.
        float step = config.getWidth() / lineChartModel.getData().size();
        float blur = (float) (step * 0.2);
        if (blur < 0.5) {
            blur = 0;
        }
        // Widening each slot by blur/n lets the last bar end exactly at the right edge; for
        // example, width 100 and n 5 give step 20, blur 4, slot 20.8 and bar 16.8, so the last
        // centre is at 8.4+4×20.8 = 91.6 and its edge is at 100.
        float width = step + blur / (float) lineChartModel.getData().size();
        float bar = width - blur;

        // x is the center of the current bar
        float x = (float) (config.getLeft() + bar * 0.5);
        // Each bar starts half a line width above its value, so it meets the cap that drawBorder
        // centres on the value.
        float lineWidth = (float) (config.getLineWidth() * 0.5);

        Double prev = null;
        float y;

        Path path = new Path();

        for(Double item : lineChartModel.getData()) {

            // Only the first value takes this branch; a null first value is treated as 0, so it
            // draws no bar but still fixes the first slot.
            if (prev == null) {

                if (item == null) {
                    prev = 0.0;
                } else {
                    prev = item;
                }

                y = (float) (config.getHeight() - prev + config.getTop());

                if(prev > 0) {
                    path.moveTo(x, y - lineWidth);
                    path.lineTo(x, config.getTop() + config.getHeight());
                }

                continue;
            }

            // x moves on for null values too, so a missing value leaves an empty slot instead of
            // shifting later bars left.
            x += width;
            if (item != null) {

                y = (float) (config.getHeight() - item + config.getTop());
                if(item > 0) {
                    path.moveTo(x, y - lineWidth);
                    path.lineTo(x, config.getTop() + config.getHeight());
                }

                prev = item;
            }
        }

        Paint paint = new Paint();
        // The path holds only vertical lines, and stroking them with the bar width turns each line
        // into a bar of that width.
        paint.setStrokeWidth(bar);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // With a colour in #AARRGGBB form, these two digits are the alpha; comparison bars are
        // redrawn at alpha 0x40 and normal bars at 0x80, while simple bars keep the configured
        // colour.
        String alpha = config.getLineColor().substring(1, 3);

        String color;

        if (config.isSimple()) {
            color = config.getLineColor();
        } else if (config.isComparison()) {
            color = config.getLineColor().replace("#" + alpha, "#40");
        } else {
            color = config.getLineColor().replace("#" + alpha, "#80");
        }

        paint.setColor(Color.parseColor(color));

        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
    }

    private static void drawBorder(Canvas canvas, LineChartModel lineChartModel, BarChartConfig config) {

        float step = config.getWidth() / lineChartModel.getData().size();
        float blur = (float) (step * 0.2);
        if (blur < 0.5) {
            blur = 0;
        }

        float lineWidth = config.getLineWidth();
        // In comparison mode the cap is half the configured line width.
        if (config.isComparison()) {
            lineWidth *= 0.5;
        }

        float width = step + blur / (float) lineChartModel.getData().size();
        float bar = width - blur;

        // x is the center of the current bar
        float x = (float) (config.getLeft() + bar * 0.5);
        Double prev = null;
        float y;

        Path path = new Path();

        // a is half the bar width, so each cap spans exactly the width of its bar.
        float a = (float) (bar * 0.5);

        for(Double item : lineChartModel.getData()) {

            if (prev == null) {

                if (item == null) {
                    prev = 0.0;
                } else {
                    prev = item;
                }

                y = (float) (config.getHeight() - prev + config.getTop());

                if(prev > 0) {
                    path.moveTo(x - a, y);
                    path.lineTo(x + a, y);
                }

                continue;
            }

            x += width;
            if (item != null) {

                y = (float) (config.getHeight() - item + config.getTop());
                if(item > 0) {
                    path.moveTo(x - a, y);
                    path.lineTo(x + a, y);
                }

                prev = item;
            }
        }

        Paint paint = new Paint();
        paint.setStrokeWidth(lineWidth);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        String color = config.getLineColor();

        paint.setColor(Color.parseColor(color));

        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
    }
}
