/*
 * An immutable description of a widget's background rectangle for Background.draw: its size and
 * top-left offset, whether a border is wanted, the fill and border colours, and the border's
 * width. Every value is fixed at construction, so a different look needs a new instance.
 */
package org.calmelio.ytanalytics.background;

/**
 * Where and how Background.draw paints a widget's rounded background. Colours are strings that
 * Color.parseColor reads.
 */
public class BackgroundConfig {
    private final float width;
    private final float height;
    private final float left;
    private final float top;
    private final boolean border;
    private final String bgColor;
    private final String borderColor;
    /**
     * Stroke width of the border, in the same units as width and height.
     */
    private final float borderWidth;

    public BackgroundConfig(float width, float height, float left, float top, boolean border,
                            String bgColor, String borderColor, float borderWidth) {
        this.width = width;
        this.height = height;
        this.left = left;
        this.top = top;
        this.border = border;
        this.bgColor = bgColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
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

    public String getBgColor() {
        return bgColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }
}
