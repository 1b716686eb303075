/*
 * Checks, under Robolectric, the rules the widgets rest on. The date, scaling and chart tests call
 * DynamicDate, ScaleUtils and the chart utilities directly. The format test saves fields under one
 * widget id and lets LineChartWidget redraw, reading back its two text views through drawn. The
 * timeline and reporting tests first place and sign in a widget with signedIn. report turns
 * Reporting's callback into a return value by idling the main looper until the callback has stored
 * its response.
 */
package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.openid.appauth.AuthState;

import org.calmelio.ytanalytics.YouTubeAnalyticsApi.Dimension;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi.Metrics;
import org.calmelio.ytanalytics.chart.BarChartConfig;
import org.calmelio.ytanalytics.chart.BarChartUtils;
import org.calmelio.ytanalytics.chart.LineChartConfig;
import org.calmelio.ytanalytics.chart.LineChartModel;
import org.calmelio.ytanalytics.chart.LineChartUtils;
import org.calmelio.ytanalytics.chart.utils.smoothed.SmoothedCurveUtils;
import org.calmelio.ytanalytics.fields.DynamicDate;
import org.calmelio.ytanalytics.utils.ScaleUtils;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules that the widgets rest on: dates, scaling, the total's format, the timeline of
 * YouTubeAnalyticsApi and Reporting's totals.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Formats to day precision in the default time zone, so two dates on the same calendar day
     * compare equal whatever their hours; the date checks compare through it so the time of day
     * that calcDateFromStrng gives is never tested.
     */
    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Counts back from the current moment and keeps its time of day; Calendar rolls months and
     * years over, so 30 days from the 5th of a month lands in the month before.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    @Test
    public void dynamicDatesReadAndWriteRelativeAndAbsoluteDays() {
        // Expected values are built from the clock at run time, so these checks hold whatever day
        // the test runs on; only the absolute strings are fixed.
        assertEquals(day(new Date()), day(DynamicDate.calcDateFromStrng("today")));
        assertEquals(day(daysAgo(1)), day(DynamicDate.calcDateFromStrng("yesterday")));
        // The parser accepts a capital D here, while the writer below gives a lower-case
        // "daysAgo"; both forms are checked as they stand.
        assertEquals(day(daysAgo(30)), day(DynamicDate.calcDateFromStrng("30DaysAgo")));
        assertEquals("2026-01-05", day(DynamicDate.calcDateFromStrng("2026-01-05")));
        // An unrecognised word gives null rather than throwing.
        assertNull(DynamicDate.calcDateFromStrng("someday"));

        Calendar tenDaysAgo = Calendar.getInstance();
        tenDaysAgo.setTime(daysAgo(10));
        int year = tenDaysAgo.get(Calendar.YEAR);
        int month = tenDaysAgo.get(Calendar.MONTH);
        int dayOfMonth = tenDaysAgo.get(Calendar.DAY_OF_MONTH);
        // The same day written with relative true gives a count of days back; with false it gives
        // the yyyy-MM-dd form that day() also produces.
        assertEquals("10daysAgo", DynamicDate.calcStringDate(year, month, dayOfMonth, true));
        assertEquals(day(daysAgo(10)), DynamicDate.calcStringDate(year, month, dayOfMonth, false));
        Calendar now = Calendar.getInstance();
        // The current day is written as the word "today", not as a count of zero days.
        assertEquals("today", DynamicDate.calcStringDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH), true));
        // Months are zero-based as in Calendar, so month 0 is written as 01.
        assertEquals("2026-01-07", DynamicDate.calcStringDate(2026, 0, 7, false));
        // A day ahead, written relative, reads back as that day.
        Calendar ahead = Calendar.getInstance();
        ahead.add(Calendar.DAY_OF_MONTH, 3);
        // Whatever string a future day is written as, reading it back must land on the same
        // calendar day.
        String relative = DynamicDate.calcStringDate(ahead.get(Calendar.YEAR), ahead.get(Calendar.MONTH),
                ahead.get(Calendar.DAY_OF_MONTH), true);
        assertEquals(day(ahead.getTime()), day(DynamicDate.calcDateFromStrng(relative)));
    }

    @Test
    public void scaleUtilsMapsValuesLinearly() {
        // The list is changed in place. 10..20 maps onto 0..100, so 15 becomes (15 - 10) / (20 -
        // 10) * 100 = 50. The null stays null and keeps its place.
        List<Double> values = new ArrayList<>(Arrays.asList(10d, 15d, null, 20d));
        ScaleUtils.scale(values, 10d, 20d, 0d, 100d);
        assertEquals(Arrays.asList(0d, 50d, null, 100d), values);

        List<Double> equal = new ArrayList<>(Arrays.asList(5d, 5d));
        // With no source range given and both values equal, the zero span gives no NaN: both 5s
        // come out as 1, the top of the target range.
        ScaleUtils.scale(equal, 0d, 1d);
        assertEquals(Arrays.asList(1d, 1d), equal);

        List<Double> zeros = new ArrayList<>(Arrays.asList(0d, 0d));
        // A source range of 0..0 with all-zero values leaves them at 0, not at the top 80 and not
        // NaN.
        ScaleUtils.scale(zeros, 0d, 0d, 0d, 80d);
        assertEquals(Arrays.asList(0d, 0d), zeros);

        // The same zeros read and written through a value getter.
        final double[] held = {0, 0};
        // This form takes the indexes to visit, 0 and 1, and reads and writes each value through
        // the getter's callbacks, so any store can be scaled. Even with no source range given, the
        // all-zero values must stay 0.0 rather than going to the top as the equal 5s did.
        ScaleUtils.scale(Arrays.asList(0, 1), 0d, 80d, new ScaleUtils.ValueGetter<Integer>() {
            @Override
            public Double getValue(Integer index) {
                return held[index];
            }

            @Override
            public void setValue(Integer index, Double value) {
                held[index] = value;
            }
        });
        assertEquals("[0.0, 0.0]", Arrays.toString(held));
    }

    @Test
    public void chartPathsFollowTheSamplesAndAMissingFirstPointCountsAsZero() {
        // A flat smoothed line at 10 on a 300 x 100 plot, raised by an offset of 5: the line and
        // its end dot (radius 1, on the last sample) all sit at y = 85.
        LineChartConfig config = new LineChartConfig(300, 100, 0, 0, true, true, "#FFFF0000", 2, 2, true, true);
        RectF bounds = new RectF();
        SmoothedCurveUtils.getPath(new LineChartModel(Arrays.asList(10d, 10d, 10d, 10d)), config, false, 5)
                .computeBounds(bounds, true);
        // The bounds run from x 0 to 301 and from y 84 to 86: the flat line at 85, widened by the
        // end dot's radius of 1 around the last sample at x 300.
        assertEquals(new RectF(0, 84, 301, 86), bounds);

        // Charts with no given maximum, whose first point is missing, are drawn: the line through
        // the second point, and its bar.
        Bitmap line = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        // The list is built as an ArrayList because Arrays.asList gives a fixed-size list, and the
        // null first value would have to be held in a list the chart code may change.
        LineChartUtils.draw(new Canvas(line), new LineChartModel(new ArrayList<>(Arrays.asList(null, 10d, 20d))), config);
        // Three samples spread over 300 put the second at x 150, and 10 against a top value of 20
        // puts it at half height; a red pixel there shows the line was drawn despite the null
        // first sample.
        assertEquals(Color.RED, line.getPixel(150, 50));
        Bitmap bars = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        BarChartUtils.draw(new Canvas(bars), new LineChartModel(new ArrayList<>(Arrays.asList(null, 10d, 20d))),
                new BarChartConfig(300, 100, 0, 0, "#FF0000FF", 2, 2, false, true));
        // The middle bar belongs to the second sample; blue near the bottom at x 150 shows the
        // bars were drawn with the null first value.
        assertEquals(Color.BLUE, bars.getPixel(150, 90));
    }

    /**
     * Saves the four fields under the widget id and then calls onAppWidgetOptionsChanged directly
     * with an empty Bundle, so the provider redraws from them. It returns the total and change
     * texts from the view that the shadow manager holds for that id. Each call overwrites the
     * previous fields, so one id serves a whole test.
     */
    private static String[] drawn(Context context, int id, String valueType, String total,
                                  List<Double> data, List<Double> comparison) {
        WidgetConfigureActivity.saveField("valueType", valueType, context, id);
        WidgetConfigureActivity.saveField("total", total, context, id);
        WidgetConfigureActivity.saveField("data", data, context, id);
        WidgetConfigureActivity.saveField("comparisonData", comparison, context, id);
        new LineChartWidget().onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), id, new Bundle());
        android.view.View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        return new String[]{((TextView) widget.findViewById(R.id.totalTextView)).getText().toString(),
                ((TextView) widget.findViewById(R.id.deltaTextView)).getText().toString()};
    }

    @Test
    public void theTotalIsFormattedByItsValueTypeAndTheChangeAgainstTheComparison() throws Exception {
        // StandInHost.context also clears Reporting's kept instance, so the instance Reporting
        // keeps is made with this test's context.
        Context context = StandInHost.context();
        // createWidget gives a fresh id with no saved fields, under the line-chart layout whose
        // two text views drawn reads.
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(LineChartWidget.class, R.layout.line_chart_widget);
        List<Double> data = Arrays.asList(10d, 20d);
        List<Double> lower = Arrays.asList(10d, 10d, 40d);
        // 3725 seconds is 1 h 2 min 5 s, shown as 1:02:05. 125 seconds, under an hour, drops the
        // hours as 2:05. Under a minute the unit is kept, as "45 sec".
        assertEquals("1:02:05", drawn(context, id, "SECONDS", "3725", data, lower)[0]);
        assertEquals("2:05", drawn(context, id, "SECONDS", "125", data, lower)[0]);
        assertEquals("45 sec", drawn(context, id, "SECONDS", "45", data, lower)[0]);
        // Minutes at an hour or more become h:mm:ss, so 135 minutes is 2:15:00; fewer stay in
        // minutes with their unit.
        assertEquals("2:15:00", drawn(context, id, "MINUTES", "135", data, lower)[0]);
        assertEquals("30 min", drawn(context, id, "MINUTES", "30", data, lower)[0]);
        // A percentage is rounded to a whole number: 12.6 gives 13%.
        assertEquals("13%", drawn(context, id, "PERCENT", "12.6", data, lower)[0]);
        // Floats keep two decimals: 3.14159 gives 3.14.
        assertEquals("3.14", drawn(context, id, "FLOAT", "3.14159", data, lower)[0]);
        // The change compares the overlapping days: 30 against 20.
        assertEquals("50%", drawn(context, id, "INTEGER", "30", data, lower)[1]);
        // A comparison that sums to about zero gives no change.
        assertEquals("", drawn(context, id, "INTEGER", "30", data, Arrays.asList(0.0001, 0d))[1]);
    }

    /** A widget placed and signed in through its screen; gives the shared account's access token. */
    private static String signedIn() throws Exception {
        // placeAndSave waits for the first load that the save starts, so the account is already
        // saved when it is read below.
        Context context = StandInHost.context();
        StandInHost.placeAndSave(LineChartWidget.class, LineChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget, "views");
        // The account is read under id -1, not under the widget's id, and parsed with AppAuth's
        // AuthState.jsonDeserialize to get its access token.
        return AuthState.jsonDeserialize(WidgetConfigureActivity.loadField("AUTH_STATE", "", context, -1)).getAccessToken();
    }

    @Test
    public void theTimelineFillsDaysWithoutRowsAndKeepsARunningTotal() throws Exception {
        String token = signedIn();
        YouTubeAnalyticsApi api = new YouTubeAnalyticsApi(org.robolectric.RuntimeEnvironment.getApplication(), token);
        // The stand-in's store reaches 119 days back: the six days before have no rows.
        List<Double> days = api.getTimeline(Dimension.DAY, Metrics.VIEWS, daysAgo(125), daysAgo(115), false);
        // 125 to 115 days back, both ends included, is 11 days.
        assertEquals(11, days.size());
        assertEquals(Collections.nCopies(6, 0d), days.subList(0, 6));
        // With the running flag, each entry is the sum of the plain entries up to it, so entry i
        // must equal the running sum built in the loop. The first six entries therefore stay 0.
        List<Double> running = api.getTimeline(Dimension.DAY, Metrics.VIEWS, daysAgo(125), daysAgo(115), true);
        double sum = 0;
        for (int i = 0; i < days.size(); i++) {
            sum += days.get(i);
            // A delta of 0 asks for an exact match.
            assertEquals(sum, running.get(i), 0);
        }
        // A positive sum shows that the later days do have rows, so the leading zeros come from
        // filling in days, not from an empty answer.
        assertTrue(sum > 0);
        // The end is held three days back: four days ago to today gives two days.
        assertEquals(2, api.getTimeline(Dimension.DAY, Metrics.VIEWS, daysAgo(4), new Date(), false).size());
        // Months run from the start's month to the end's, whatever their days: from the 15th of
        // one month to the 1st of the next gives both months.
        Calendar month = Calendar.getInstance();
        month.setTime(daysAgo(10));
        month.set(Calendar.DAY_OF_MONTH, 1);
        Date end = month.getTime();
        month.add(Calendar.MONTH, -1);
        month.set(Calendar.DAY_OF_MONTH, 15);
        List<Double> months = api.getTimeline(Dimension.MONTH, Metrics.VIEWS, month.getTime(), end, false);
        // Two monthly values: the start's month, from its 15th, and the end's month, which has
        // only its 1st.
        assertEquals(2, months.size());
        // The end's month must be positive, so it is filled from rows and not left as a filled-in
        // zero.
        assertTrue(months.get(1) > 0);
    }

    /**
     * Requests one daily series from 20 to 10 days back, 11 days, and blocks until the callback
     * has stored the response. The one-element array lets the anonymous callback hand a value back
     * to this method. waitFor idles the main looper between its checks, so a callback posted there
     * can run.
     */
    private static Reporting.Response report(Context context, String metric, boolean cumulative) throws Exception {
        final Reporting.Response[] result = new Reporting.Response[1];
        Reporting.get(context).loadReport(1, Collections.singletonList(new Reporting.Request("", "20daysAgo",
                "10daysAgo", "", "", metric, "day", cumulative)), new Reporting.Result<List<Reporting.Response>>() {
            @Override
            public void result(List<Reporting.Response> data) {
                result[0] = data.get(0);
            }
        });
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return result[0] != null;
            }
        });
        return result[0];
    }

    @Test
    public void reportingSumsAveragesAndRunningTotals() throws Exception {
        // Only the sign-in's side effect is needed here; its token is not used.
        signedIn();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        Reporting.Response views = report(context, "views", false);
        // 200 is the HTTP OK status.
        assertEquals(200, views.getStatus());
        assertEquals(11, views.getData().size());
        double sum = 0;
        for (double value : views.getData()) {
            sum += value;
        }
        // The total of a plain series is the sum of its days.
        assertEquals(sum, views.getTotal(), 0);
        assertEquals("INTEGER", views.getValueType());

        Reporting.Response running = report(context, "views", true);
        // With cumulative set, the total is still the plain sum of the days, not a sum of the
        // running values.
        assertEquals(sum, running.getTotal(), 0);

        Reporting.Response duration = report(context, "averageViewDuration", true);
        double durations = 0;
        for (double value : duration.getData()) {
            durations += value;
        }
        // averageViewDuration's total is the mean of the 11 returned values, not their sum, and is
        // checked against getData as it comes back from this cumulative request, to within 1e-9.
        assertEquals(durations / 11, duration.getTotal(), 1e-9);
        assertEquals("SECONDS", duration.getValueType());
    }
}
