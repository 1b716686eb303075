/*
 * Spinner adapter whose drop-down list starts with a placeholder. Position 0 gets a fake-item
 * layout that takes every touch, and each later position uses ArrayAdapter's default drop-down row
 * built from resourceId.
 */
package org.calmelio.ytanalytics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import org.calmelio.ytanalytics.R;

public class MenuSpinnerAdapter<T> extends ArrayAdapter<T> {

    LayoutInflater flater;

    public MenuSpinnerAdapter(Context context, int resourceId, List<T> objects) {
        super(context, resourceId, objects);
        flater = LayoutInflater.from(context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        if (position == 0) {
            View inflatedView = flater.inflate(R.layout.combobox_fake_item, null);
            // the placeholder first row swallows touches so it cannot be selected
            inflatedView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            return inflatedView;
        }

        // Passing null instead of convertView makes the base class build a new row, so a recycled
        // placeholder view is never shown as a real item.
        return super.getDropDownView(position, null, parent);
    }
}
