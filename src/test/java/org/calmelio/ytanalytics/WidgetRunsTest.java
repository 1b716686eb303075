package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each widget placed through its configure screen and signed in, run as Android runs it: an
 * update, a tap, the gear, a resize and the deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRunsTest {

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Delivers a broadcast to the widget's provider, as the widget host sends it. */
    private static void broadcast(Context context, int id, Intent intent) {
        shadowOf(AppWidgetManager.getInstance(context)).getAppWidgetProviderFor(id).onReceive(context, intent);
        StandInHost.idle();
    }

    /** The widget shows the end of a load: the flag is down and the update time is drawn. */
    private static boolean shows(View widget, Context context, int id) {
        String time = text(widget, R.id.updated_date);
        return "false".equals(WidgetConfigureActivity.loadField("requestUpdate", "false", context, id))
                && WidgetConfigureActivity.loadField("updatedDate", null, context, id) != null
                && !time.isEmpty() && !time.equals("...");
    }

    /** Counts the pixels of the chart in the default line colour. */
    private static int redPixels(Bitmap chart) {
        int count = 0;
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                count += chart.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        return count;
    }

    private static Bitmap run(final Class<? extends AppWidgetProvider> provider,
                            Class<? extends WidgetConfigureActivity> screen, int layout, String metric)
            throws Exception {
        final Context context = StandInHost.context();
        final int id = StandInHost.placeAndSave(provider, screen, layout, metric);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // An update as the host sends it loads the data anew.
        WidgetConfigureActivity.deleteField("updatedDate", context, id);
        broadcast(context, id, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        final View widget = shadowOf(manager).getViewFor(id);
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return shows(widget, context, id);
            }
        });
        assertEquals("My " + metric + " ", text(widget, R.id.appwidget_text));
        assertTrue(text(widget, R.id.updated_date).matches(".*\\d:\\d\\d.*"));

        // A tap refreshes with the spinner, and ends with a new update time.
        final String updated = WidgetConfigureActivity.loadField("updatedDate", null, context, id);
        Thread.sleep(5);
        broadcast(context, id, new Intent(LineChartWidget.SYNC_CLICKED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        StandInHost.waitFor(new StandInHost.Condition() {
            @Override
            public boolean holds() {
                return !updated.equals(WidgetConfigureActivity.loadField("updatedDate", null, context, id))
                        && shows(widget, context, id);
            }
        });
        assertNotEquals(updated, WidgetConfigureActivity.loadField("updatedDate", null, context, id));
        StandInHost.settle();

        // The gear (the header when the gear is hidden) opens the widget's configure screen.
        boolean gear = "true".equals(WidgetConfigureActivity.loadField("showConfigButton", null, context, id));
        widget.findViewById(gear ? R.id.configImageView : R.id.widgetHeader).performClick();
        Intent configure = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // A resize redraws at the new size from the stored fields.
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        manager.updateAppWidgetOptions(id, options);
        broadcast(context, id, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        Bitmap chart = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        assertEquals(Math.round(250 * context.getResources().getDisplayMetrics().density), chart.getWidth(), 1);
        return chart;
    }

    private static View deleteClearsTheFields(Class<? extends AppWidgetProvider> provider) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int id = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider))[0];
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        broadcast(context, id, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertNull(WidgetConfigureActivity.loadField("title", null, context, id));
        assertNull(WidgetConfigureActivity.loadField("data", context, id));
        return widget;
    }

    @Test
    public void lineChartWidget() throws Exception {
        Bitmap chart = run(LineChartWidget.class, LineChartWidgetConfigureActivity.class, R.layout.line_chart_widget, "views");
        assertTrue(redPixels(chart) > 100);
        // The triangle points the way of the change over the days that both periods have.
        Context context = RuntimeEnvironment.getApplication();
        int id = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, LineChartWidget.class))[0];
        List<Double> data = WidgetConfigureActivity.loadField("data", context, id);
        List<Double> comparison = WidgetConfigureActivity.loadField("comparisonData", context, id);
        double change = 0;
        for (int i = 0; i < Math.min(data.size(), comparison.size()); i++) {
            change += data.get(i) - comparison.get(i);
        }
        View widget = deleteClearsTheFields(LineChartWidget.class);
        assertTrue(text(widget, R.id.totalTextView).matches("[1-9][0-9,]*"));
        assertTrue(text(widget, R.id.deltaTextView).matches("\\d+%"));
        assertEquals(change >= 0, widget.findViewById(R.id.deltaTriangleHigh).getVisibility() == View.VISIBLE);
        assertEquals(change < 0, widget.findViewById(R.id.deltaTriangleLess).getVisibility() == View.VISIBLE);
    }

    @Test
    public void barChartWidget() throws Exception {
        Bitmap chart = run(BarChartWidget.class, BarChartWidgetConfigureActivity.class, R.layout.line_chart_widget,
                "averageViewDuration");
        assertTrue(redPixels(chart) > 100);
        View widget = deleteClearsTheFields(BarChartWidget.class);
        assertTrue(text(widget, R.id.totalTextView).matches("\\d:\\d\\d"));
        assertTrue(text(widget, R.id.deltaTextView).matches("\\d+%"));
    }

    @Test
    public void totalWidget() throws Exception {
        run(TotalWidget.class, TotalWidgetConfigureActivity.class, R.layout.total_widget, "subscriberCount");
        View widget = deleteClearsTheFields(TotalWidget.class);
        assertEquals("15,230", text(widget, R.id.totalTextView));
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.deltaTextView).getVisibility());
    }
}
