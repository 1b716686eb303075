/*
 * Builds the drop-down rows for a Spinner whose items are ComboBoxField.Item entries. Group
 * entries become headers that cannot be selected, and other entries become rows with a title and a
 * description. The adapter keeps the spinner it serves so that each row can compare its position
 * with the current selection and use a different layout for the selected row.
 */
package org.calmelio.ytanalytics.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.fields.ComboBoxField;

public class GroupSpinnerAdapter<T> extends ArrayAdapter<T> {

    LayoutInflater flater;
    Spinner spinner;

    public GroupSpinnerAdapter(Context context, int resourceId, ArrayList<T> objects, Spinner spinner) {
        super(context, resourceId, objects);
        flater = LayoutInflater.from(context);
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Every item is cast to ComboBoxField.Item whatever T is, so the list passed to the
        // constructor must hold only such items.
        final ComboBoxField.Item rowItem = (ComboBoxField.Item) getItem(position);

        if (rowItem.isGroup) {
            // convertView is ignored, and each call inflates a new view, so a recycled header is
            // never reused as a normal row.
            View inflatedView = flater.inflate(R.layout.combobox_group_item, null);
            // group headers swallow touches so they cannot be selected
            inflatedView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            TextView tv = (TextView) inflatedView.findViewById(R.id.textView2);
            tv.setText(rowItem.title);
            return inflatedView;
        }

        View inflatedView = null;

        // The selected position gets its own layout, and both item layouts must contain textView2
        // and textView3.
        if (spinner.getSelectedItemPosition() == position) {
            inflatedView = flater.inflate(R.layout.combobox_item_selected, null);
        } else {
            inflatedView = flater.inflate(R.layout.combobox_item, null);
        }

        TextView tv = (TextView)

                inflatedView.findViewById(R.id.textView2);
        tv.setText(rowItem.title);

        tv = (TextView) inflatedView.findViewById(R.id.textView3);
        // A null or empty description hides the second line with GONE, so it takes no space in the
        // row.
        if (rowItem.description != null && !rowItem.description.isEmpty()) {
            tv.setText(rowItem.description);
        } else {
            tv.setVisibility(View.GONE);
        }

        return inflatedView;
    }
}
