/*
 * Paints a rounded rectangle with a fill colour and a border, both read from BackgroundConfig as
 * colour strings that Color.parseColor must accept, or it throws IllegalArgumentException.
 */
package org.calmelio.ytanalytics.background;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Background drawing methods
 */
public class Background {

    public static void draw(Canvas canvas, BackgroundConfig backgroundConfig) {

        Path path = new Path();

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(backgroundConfig.getBgColor()));
        paint.setAntiAlias(true);

        canvas.drawPath(path, paint);

        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.parseColor(backgroundConfig.getBorderColor()));
        borderPaint.setStrokeWidth(backgroundConfig.getBorderWidth());
        borderPaint.setAntiAlias(true);

        // The stroke is centred on the rectangle edge, so the rectangle is inset by half the
        // border width to keep the whole border inside the configured bounds; for example, a
        // border of 4 and a left of 10 give an inner left of 12 and a stroke covering 10 to 14.
        float correction = (float) (backgroundConfig.getBorderWidth() * 0.5);
        RectF rectF = new RectF(backgroundConfig.getLeft() + correction,
                backgroundConfig.getTop() + correction,
                backgroundConfig.getLeft() + backgroundConfig.getWidth() - correction,
                backgroundConfig.getTop() + backgroundConfig.getHeight() - correction);

        // The corner radius is three times the border width, and the fill is painted before the
        // border so the border stays on top.
        canvas.drawRoundRect(rectF, backgroundConfig.getBorderWidth() * 3, backgroundConfig.getBorderWidth() * 3, paint);
        // draw border
        canvas.drawRoundRect(rectF, backgroundConfig.getBorderWidth() * 3, backgroundConfig.getBorderWidth() * 3, borderPaint);
        canvas.drawPath(path, borderPaint);
    }
}
