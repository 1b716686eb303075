/*
 * Form field that pairs a label with a Spinner of Item entries, keyed by Item.value and displayed
 * by Item.title. setValues loads the items into a GroupSpinnerAdapter, and setValue selects the
 * matching entry. A selection made in the spinner goes back through setValue before reaching any
 * listener set with setOnItemSelectedListener. Tapping anywhere on the field opens the spinner.
 */
package org.calmelio.ytanalytics.fields;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.adapter.GroupSpinnerAdapter;

public class ComboBoxField extends RelativeLayout {
    private RelativeLayout container;
    private TextView labelText;
    private TextView selectedText;
    private Spinner spinner;
    private AdapterView.OnItemSelectedListener changeListener;
    private String value;
    private List<Item> values;

    public ComboBoxField(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        LayoutInflater layoutInflater =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.combobox_field, this, true);

        // The layout must keep the label, the selected-text view and the spinner as children 0, 1
        // and 2 of its first child.
        container = (RelativeLayout) getChildAt(0);
        labelText = (TextView) container.getChildAt(0);
        selectedText = (TextView) container.getChildAt(1);
        spinner = (Spinner) container.getChildAt(2);


        TypedArray a = context.obtainStyledAttributes(attrSet,
                R.styleable.DynamicDate, 0, 0);

        String labelString = a.getString(R.styleable.DynamicDate_label);
        a.recycle();


        labelText.setText(labelString);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The position is used as an index into values, so the adapter must list the same
                // items in the same order. Because value is updated first, the outside listener
                // already sees the new getValue().
                setValue(values.get(position).value);

                if (changeListener != null) {
                    changeListener.onItemSelected(parent, view,
                            position, id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (changeListener != null) {
                    changeListener.onNothingSelected(parent);
                }

            }
        });

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.performClick();
            }
        });
    }

    public void setOnItemSelectedListener (AdapterView.OnItemSelectedListener listener){
        this.changeListener = listener;
    }

    public String getValue() { return value;};

    /**
     * Stores the value even when it matches no item, and then shows the raw string instead of a
     * title. If values is unset or empty it only updates the text, and setValues does not reapply
     * it later, so call setValue after setValues to move the spinner.
     */
    public void setValue(String value) {
        this.value = value;

        if(values != null && !values.isEmpty()) {
            Item item = getItemFromValue(value);
            if(item != null) {
                int index = values.indexOf(item);
                spinner.setSelection(index);
                selectedText.setText(item.title);
            } else {
                selectedText.setText(value);
            }
        } else {
            selectedText.setText(value);
        }

    }

    private Item getItemFromValue(String value) {
        Item item;
        for (int i = 0; i < values.size(); i++) {
            item = values.get(i);
            // When values repeat, the first item with an equal value wins. The returned object
            // comes from values itself, so indexOf finds its position.
            if(item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }


    public List<Item> getValues() {
        return values;
    }

    public void setValues(List<Item> values) {
        this.values = values;

        // The adapter gets its own copy of the list, so later changes to the passed list reach
        // values and the position lookups but not the spinner's rows.
        GroupSpinnerAdapter dataAdapter = new GroupSpinnerAdapter<>(getContext(),
                android.R.layout.simple_list_item_1, new ArrayList<>(values), spinner);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_activated_1);

        spinner.setAdapter(dataAdapter);
    }

    /**
     * Plain holder for one entry: value is the key matched by setValue, and title is the text
     * shown once the entry is selected. Item has no equals of its own, so list lookups compare by
     * identity.
     */
    public static class Item {
        public Item(String value, String title) {
            this.value = value;
            this.title = title;
        }
        public Item(String value, String title, boolean isGroup) {
            this.value = value;
            this.title = title;
            this.isGroup = isGroup;
        }
        public Item(String value, String title, String description) {
            this.value = value;
            this.title = title;
            this.description = description;
        }
        public String value;
        public String title;
        public String description;
        public boolean isGroup;
    }
}
