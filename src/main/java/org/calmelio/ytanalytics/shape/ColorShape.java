package org.calmelio.ytanalytics.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

/**
 * The colour sample of ColorField.
 */
public class ColorShape {

    private ColorShape() {
    }

    /**
     * Paints the colour over the whole (mutable) bitmap and returns it, so a see-through colour
     * lets the chessboard under it show. Color.parseColor throws on an unparseable colour.
     */
    public static Bitmap draw(Bitmap bitmap, String colour) {
        new Canvas(bitmap).drawColor(Color.parseColor(colour));
        return bitmap;
    }
}
