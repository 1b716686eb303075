/*
 * Stores a date field's value as a raw string and shows it as localized text, with a switch that
 * picks between a relative form and an absolute form. updateLabel normalizes the stored string: it
 * parses it to a Date, rebuilds the string in whichever form the switch selects, and shows a
 * localized rendering. Tapping the date text opens either a days-ago number dialog or a calendar
 * picker. Both dialogs commit through setDate, which sets the switch from the string's form before
 * normalizing. Tapping the switch or the dynamic text converts the current value in place between
 * the two forms.
 */
package org.calmelio.ytanalytics.fields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.calmelio.ytanalytics.R;
import org.calmelio.ytanalytics.forms.DaysAgoFormView;

/**
 * Date field whose value is a string in one of four forms: "today", "yesterday", "<n>daysAgo" or
 * an absolute "yyyy-MM-dd"; n is below 0 for a day ahead. A checked switch means the value is kept
 * relative; unchecked means absolute.
 */
public class DynamicDate extends RelativeLayout {
    private TextView dateText;
    private TextView dinamycText;
    private TextView labelText;
    /**
     * The raw value that getDate returns. It starts as "today" so that the first updateLabel call
     * in the constructor has a value it can parse.
     */
    private String date = "today";

    private Switch dateSwitch;
    private RelativeLayout container;


    public DynamicDate(Context context, AttributeSet attrs){
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.dynamic_date, this, true);
        // Children are fetched by position, so the dynamic_date layout must keep its order: label,
        // date text, dynamic text, then switch. Reordering the layout breaks these casts.
        container=(RelativeLayout)getChildAt(0);
        labelText=(TextView)container.getChildAt(0);
        dateText=(TextView)container.getChildAt(1);
        dinamycText=(TextView)container.getChildAt(2);
        dateSwitch=(Switch)container.getChildAt(3);

        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.DynamicDate, 0, 0);
        labelText.setText(a.getString(R.styleable.DynamicDate_label));
        a.recycle();

        dinamycText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This text is not the switch, so it flips the switch by hand. A tap on the switch
                // itself toggles it on its own, which is why that listener only calls updateLabel.
                dateSwitch.setChecked(!dateSwitch.isChecked());
                updateLabel();
            }
        });

        dateText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        dateSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLabel();
            }
        });

        // The switch is checked before the first updateLabel so the initial value stays relative.
        dateSwitch.setChecked(true);
        updateLabel();
    }

    private void updateLabel(){
        // This is a round trip through a Date. For example, "3daysAgo" with the switch unchecked
        // becomes the absolute date three days back, and with the switch checked it stays
        // "3daysAgo".
        Date _date=calcDateFromStrng(date);
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(_date);

        // Calendar.MONTH is zero-based and is passed through unchanged; calcStringDate adds 1 only
        // when it writes the absolute form.
        date=calcStringDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                dateSwitch.isChecked());
        // Only the displayed text is localized; date keeps the raw form that getDate returns.
        dateText.setText(calcLocal(date));
    }

    private String calcLocal(String date){
        if (date.equalsIgnoreCase("today")){
            return getContext().getString(R.string.today);
        } else if (date.equalsIgnoreCase("yesterday")){
            return getContext().getString(R.string.yesterday);
        } else {
            // find() accepts the pattern anywhere in the string, in any letter case.
            Pattern p = Pattern.compile("(-?[0-9]+)(daysAgo)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(date);

            if (m.find()){
                String number=m.group(1);
                // the plural form is chosen by the last digit of the number
                int v=Integer.parseInt(number.substring(number.length()-1,number.length()));
                String day= getContext().getString(R.string.daysAgo);
                if (v==1){
                    day= getContext().getString(R.string.daysAgo1);
                    return day.replace("{0}",number);
                } else if ((v)>1 && (v<5)){
                    day= getContext().getString(R.string.daysAgo4);
                    return day.replace("{0}",number);
                } else {
                    return day.replace("{0}",number);
                }
            } else {
                // The month group is reduced by 1 for Calendar's zero-based months, and the result
                // is shown in the device's long date format.
                p = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})", Pattern.CASE_INSENSITIVE);
                m = p.matcher(date);

                if (m.find()) {
                    Calendar cal=Calendar.getInstance();
                    cal.set(Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2))-1,Integer.parseInt(m.group(3)),0,0);
                    return DateFormat.getLongDateFormat(getContext()).format(cal.getTime());
                }
            }
        }

        // A string that matches none of the forms is shown unchanged.
        return date;
    }

    private void showDatePicker(){
        Date date=calcDateFromStrng(this.date);
        // When the value is relative, a days-ago number dialog opens; otherwise a calendar picker
        // opens, seeded with the current date.
        if (dateSwitch.isChecked()){
            showDynamicDialog(date);
        } else {

            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);

            // DateSelectListener reads the switch when a date is chosen, and the switch is
            // unchecked on this path, so the picked date is stored in absolute form.
            DatePickerDialog dialog = new DatePickerDialog(
                    getContext(),
                    new DateSelectListener(this, dateSwitch),
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            );
            dialog.show();
        }
    }

    private void showDynamicDialog(Date date) {
        // TimeUnit.convert truncates toward zero. A value three days back at the same time of day
        // differs by three days plus the milliseconds elapsed since, which gives 3.
        long diffMs=new Date().getTime()-date.getTime();
        long diffDays=TimeUnit.DAYS.convert(diffMs, TimeUnit.MILLISECONDS);

        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());

        final DaysAgoFormView dlg=new DaysAgoFormView(getContext(), null);
        // The daysAgo template is split around "{0}" so the number input sits inside the sentence.
        // If the placeholder comes first, the label stays alone; if it comes last, all the text
        // precedes the input; otherwise the split assumes exactly one "{0}" and uses two parts.
        String temp=getContext().getResources().getString(R.string.daysAgo);

        if(temp.startsWith("{0}")){
            dlg.setLabel(labelText.getText().toString());
            dlg.setValue(diffDays);
            dlg.setLabel2(temp.replace("{0}",""));
        } else if(temp.endsWith("{0}")){
            dlg.setLabel(labelText.getText().toString()+" "+temp.replace("{0}", ""));
            dlg.setValue(diffDays);
            dlg.setLabel2("");
        } else {
            String[] sp=temp.split("\\{0\\}");

            dlg.setLabel(labelText.getText().toString()+" "+sp[0]);
            dlg.setValue(diffDays);
            dlg.setLabel2(sp[1]);
        }


        builder.setView(dlg);
        builder.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The number is committed as "<n>daysAgo"; setDate then checks the switch because
                // the string contains no yyyy-MM-dd.
                setDate(dlg.getValue()+"daysAgo");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * "today" gives the current moment and "yesterday" the same time one day back. "<n>daysAgo"
     * subtracts n days, so "-2daysAgo" adds two. An absolute date gives that day at 00:00, and
     * anything else gives null.
     */
    public static Date calcDateFromStrng(String date){
        Calendar cal=Calendar.getInstance();

        if (date.equalsIgnoreCase("today")){
            return cal.getTime();
        } else if (date.equalsIgnoreCase("yesterday")){
            cal.add(Calendar.DAY_OF_MONTH, -1);
            return cal.getTime();
        } else {
            Pattern p = Pattern.compile("(-?[0-9]+)(daysAgo)", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(date);

            if (m.find()){
                cal.add(Calendar.DAY_OF_MONTH, -(Integer.parseInt(m.group(1))));
                System.out.println(m.group(1));
                return cal.getTime();
            } else {
                p = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})", Pattern.CASE_INSENSITIVE);
                m = p.matcher(date);

                if (m.find()) {
                    cal.set(Integer.parseInt(m.group(1)),Integer.parseInt(m.group(2))-1,Integer.parseInt(m.group(3)),0,0);
                    return cal.getTime();
                }
            }
        }

        return null;
    }

    /**
     * Carries the field and its switch into the picker callback, so the chosen date is formatted
     * in whichever form the switch shows at that moment.
     */
    public static class DateSelectListener implements DatePickerDialog.OnDateSetListener {
        private Switch switchView;
        private DynamicDate d;

        public DateSelectListener(DynamicDate d, Switch switchView){
            this.switchView=switchView;
            this.d=d;
        }

        public void onDateSet(DatePicker datePicker,int year, int month,int day) {
            d.setDate(calcStringDate(year,month,day,switchView.isChecked()));
        }
    }

    /**
     * The switch follows the string's form, and updateLabel then normalizes it. For example,
     * setDate("0daysAgo") checks the switch and stores "today".
     */
    public void setDate(String date){
        this.date=date;
        dateSwitch.setChecked(isDynamic(date));
        updateLabel();
    }

    /**
     * Any string without a yyyy-MM-dd part counts as relative, including text that matches no
     * form.
     */
    private static boolean isDynamic(String date){
        Pattern p = Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(date);
        return !m.find();
    }

    public String getDate(){
        return date;
    }

    /**
     * Today and yesterday are matched by year plus day of year, and yesterday is found by stepping
     * the current calendar back one day. This keeps the check correct across the turn of a year.
     */
    static private String getDaynamicPeriod(int year, int month, int day){
        Calendar cal1 = Calendar.getInstance();
        Date date1=cal1.getTime();

        Calendar cal2 = Calendar.getInstance();
        cal2.set(year, month, day,0,0);
        Date date2=cal2.getTime();

        if (cal2.get(Calendar.YEAR)==cal1.get(Calendar.YEAR) && cal2.get(Calendar.DAY_OF_YEAR)==cal1.get(Calendar.DAY_OF_YEAR)){
            return "today";
        } else {
            cal1.add(Calendar.DAY_OF_MONTH, -1);

            if (cal2.get(Calendar.YEAR)==cal1.get(Calendar.YEAR) && cal2.get(Calendar.DAY_OF_YEAR)==cal1.get(Calendar.DAY_OF_YEAR)){
                return "yesterday";
            } else {
                // Otherwise the result is the whole days from the start of the chosen day to now,
                // rounded down. A day three back, viewed at 15:00, is 3 days 15 hours and gives
                // "3daysAgo"; a day three ahead is -2 days 9 hours and gives "-3daysAgo".
                long diffMs=date1.getTime()-date2.getTime();
                long diffDays=Math.floorDiv(diffMs, TimeUnit.DAYS.toMillis(1));
                System.out.println(diffDays);
                return diffDays+"daysAgo";
            }
        }
    }

    /**
     * The month argument is zero-based. The absolute form pads each part: year 5, month 8, day 3
     * gives "0005-09-03".
     */
    public static String calcStringDate(int year, int month, int day, boolean dinamyc){
        if (dinamyc){
            return getDaynamicPeriod(year,month,day);
        } else {
            return String.format("%04d", year)+"-"+String.format("%02d", month+1)+"-"+String.format("%02d", day);
        }
    }
}
