/*
 * Compound form row that inflates days_ago_dialog into itself and exposes a label, a numeric text
 * field and a second label. The constructor fills the first label from the DynamicDate_label XML
 * attribute. After that, callers read the field as a Long through getValue and may change either
 * label or the value at any time.
 */
package org.calmelio.ytanalytics.forms;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.calmelio.ytanalytics.R;

public class DaysAgoFormView extends RelativeLayout {
    private RelativeLayout container;

    private TextView labelText;
    private EditText editText;

    private TextView labelText2;

    public DaysAgoFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.days_ago_dialog, this, true);
        // Children are found by position, so the inflated root must be a RelativeLayout holding
        // the label, the edit field and the second label at indexes 0, 1 and 2; reordering the
        // layout breaks these casts.
        container = (RelativeLayout) this.getChildAt(0);

        labelText = (TextView) container.getChildAt(0);
        editText = (EditText) container.getChildAt(1);
        labelText2 = (TextView) container.getChildAt(2);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DynamicDate, 0, 0);
        String label = a.getString(R.styleable.DynamicDate_label);
        // The TypedArray is recycled as soon as the string is read; an absent attribute gives a
        // null label.
        a.recycle();
        setLabel(label);
    }
    public void setLabel(String newLabel) {
        labelText.setText(newLabel);
    }

    public Long getValue() {
        // Text that is empty or only spaces reads as 0. Any other text is parsed as it stands, so
        // text that is not a whole number throws NumberFormatException.
        return Long.parseLong(editText.getText() == null || editText.getText().toString().trim().isEmpty() ? "0" : editText.getText().toString());
    }

    public void setValue(Long newValue) {
        editText.setText(""+newValue);
    }
    public void setLabel2(String newLabel) {
        labelText2.setText(newLabel);
    }

}
