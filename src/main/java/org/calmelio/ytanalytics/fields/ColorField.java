/*
 * Form field that shows a label and a color swatch. Tapping the field opens a color picker dialog,
 * and the color chosen there is stored as an #AARRGGBB string and redrawn into the swatch through
 * setColor. The constructor relies on the inflated layout's first child holding the label at index
 * 0 and the swatch at index 1. The field must sit in an Activity context, since the picker is
 * shown through the Activity's fragment manager.
 */
package org.calmelio.ytanalytics.fields;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.jrummyapps.android.colorpicker.ColorPickerDialogListener;

import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.shape.ColorShape;

public class ColorField extends RelativeLayout {

    /**
     * The current color as a string that Color.parseColor accepts. It seeds the picker, so
     * setColor must be given strings in that form too.
     */
    private String color = "#FFFF9944";
    private RelativeLayout container;
    private TextView labelText;
    private ImageView imageView;

    private View.OnClickListener onShapeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The clicked container's id is passed as the dialog id, and the current color string
            // becomes the picker's starting color.
            showColorPicker(view.getId(), color);

        }
    };


    /**
     * The most recently created picker; each tap builds a new one.
     */
    ColorPickerDialog colorPickerDialog;

    public ColorField (Context context, AttributeSet attrSet) {
        super(context, attrSet);

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.color_field, this, true);

        container = (RelativeLayout) getChildAt(0);
        labelText = (TextView) container.getChildAt(0);
        imageView = (ImageView) container.getChildAt(1);


        // Label text comes from the label attribute of the DynamicDate styleable.
        TypedArray a = context.obtainStyledAttributes(attrSet,
                R.styleable.DynamicDate, 0, 0);

        // The typed array is recycled right after reading so it goes back to the system pool, and
        // it must not be read afterwards.
        String labelString = a.getString(R.styleable.DynamicDate_label);
        a.recycle();
        labelText.setText(labelString);

        container.setOnClickListener(onShapeClick);

    }

    public void setTitleText(String titleText) { labelText.setText(titleText); };

    private void showColorPicker(int dialogId, String selectedColor) {
        int[] defaultColors = new int[]{
                    Color.parseColor("#00FF0000"), Color.parseColor("#FFFFFFFF"), Color.parseColor("#EE000000"),
                    Color.parseColor("#FFFF9944"), Color.parseColor("#FFFDC83D"), Color.parseColor("#FF1872C1"),
                    Color.parseColor("#FF209550"), Color.parseColor("#FFD33C36"), Color.parseColor("#FF00FF00"),
                    Color.parseColor("#FF0000FF"), Color.parseColor("#FFFF0000"), Color.parseColor("#FFFFFF00")
                },
                colors;

        // From Android M the presets are the app's fifteen color resources, resolved against the
        // current theme. Older versions use the twelve hard-coded colors, since the theme-aware
        // getColor overload exists only from M.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colors = new int[]{getContext().getResources().getColor(R.color.color01, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color02, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color03, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color04, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color05, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color06, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color07, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color08, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color09, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color10, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color11, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.color12, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.colorBlack, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.colorWhite, getContext().getTheme()),
                    getContext().getResources().getColor(R.color.colorTransparent, getContext().getTheme())};

        } else {
            colors = defaultColors;
        }

        colorPickerDialog = ColorPickerDialog.newBuilder()
                .setPresets(colors)
                .setColor(Color.parseColor(selectedColor))
                .setAllowCustom(true)
                .setAllowPresets(true)
                .setColorShape(1)
                .setShowColorShades(true)
                .setDialogId(dialogId)
                .setShowAlphaSlider(true)
                .create();

        colorPickerDialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, @ColorInt int selectedColor) {
                // %08X writes the int as eight upper-case hex digits in ARGB order, so opaque red
                // 0xFFFF0000 becomes "#FFFF0000", a form parseColor reads back.
                color =  String.format("#%08X", selectedColor);

                setColor(color);

            }

            @Override
            public void onDialogDismissed(int dialogId) {
            }

        });

        // The cast assumes the context is an Activity; any other context makes this throw
        // ClassCastException.
        colorPickerDialog.show(((Activity) getContext()).getFragmentManager(), "ru");
    }

    /**
     * Decodes the chessboard image and draws the color over a fresh mutable copy through
     * ColorShape.draw. Each call therefore starts from a new checkerboard rather than the previous
     * swatch. The color string also becomes the image's content description.
     */
    public void setColor(String shapeColor) {
        color = shapeColor;

        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chessboard);
        Bitmap mutableBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        imageView.setImageBitmap(ColorShape.draw(mutableBitmap, shapeColor));
        imageView.setContentDescription(shapeColor);
    };

    public String getColor() { return color;};

}
