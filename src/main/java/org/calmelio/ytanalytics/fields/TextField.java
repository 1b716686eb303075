/*
 * Shows a label and a text value; tapping the field opens a dialog whose text box is prefilled
 * with the current value. Confirming the dialog goes through setText, which stores the string and
 * displays it, while cancelling leaves both unchanged.
 */
package org.calmelio.ytanalytics.fields;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.calmelio.ytanalytics.R;

public class TextField extends RelativeLayout {
    private TextView editText;
    private TextView labelText;
    /**
     * Null until setText is first called, so getText and the dialog's prefill see null before
     * then.
     */
    private String text;

    private View.OnClickListener onClick= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEditDialog();
        }
    };

    private RelativeLayout container;


    public TextField(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.text_field, this, true);
        // Children are taken by position from the text_field layout: the label first, then the
        // value text.
        container=(RelativeLayout)getChildAt(0);
        labelText=(TextView)container.getChildAt(0);
        editText=(TextView)container.getChildAt(1);

        // The label comes from the DynamicDate styleable, the same attribute set the date field
        // reads.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DynamicDate, 0, 0);
        labelText.setText(a.getString(R.styleable.DynamicDate_label));
        a.recycle();

        // The listener sits on the whole container, so a tap anywhere on the field opens the
        // editor.
        container.setOnClickListener(onClick);
    }

    private void showEditDialog() {

        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setTitle(labelText.getText());

        final EditText input = new EditText(getContext());
        // The input is restricted to the plain text input class.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        input.setText(getText());

        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               // Only confirming commits, by calling setText with the edited string.
               setText(input.getText().toString());
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text=text;
        editText.setText(text);
    }
}
