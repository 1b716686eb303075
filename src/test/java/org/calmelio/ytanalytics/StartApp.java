/*
 * Drives the app for a person to look at, rather than asserting. Each widget test starts from
 * StandInHost.context. place then runs the widget's configure screen through
 * StandInHost.placeAndSave, gives the widget one fixed size and has the provider redraw for it. It
 * prints what the views show and writes the chart bitmap as a PNG. start only opens MainActivity
 * and prints the page its WebView loaded.
 */
package org.calmelio.ytanalytics;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): starts the stand-in, opens the app under Robolectric, places one
 * widget of each kind as a home screen would (its configure screen, the sign-in, save), prints
 * what each shows and writes its bitmap to target/. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Min and max are set equal, 250 by 120, so the provider gets one size whichever bound it
     * reads. The options are stored with the manager first, then the provider's
     * onAppWidgetOptionsChanged is called directly with the same Bundle to redraw.
     */
    private static void place(String name, Class<? extends AppWidgetProvider> provider,
                              Class<? extends WidgetConfigureActivity> screen, int layout, String metric)
            throws Exception {
        Context context = StandInHost.context();
        int id = StandInHost.placeAndSave(provider, screen, layout, metric);
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, size);
        shadowOf(AppWidgetManager.getInstance(context)).getAppWidgetProviderFor(id)
                .onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), id, size);

        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
        // The change reads "none" when the delta text is hidden. Otherwise it reads "up" or
        // "down", depending on whether the high triangle is visible, followed by the delta text.
        String change = widget.findViewById(R.id.deltaTextView).getVisibility() != View.VISIBLE ? "none"
                : (widget.findViewById(R.id.deltaTriangleHigh).getVisibility() == View.VISIBLE ? "up " : "down ")
                + text(widget, R.id.deltaTextView);
        // The cast needs the provider to have set a BitmapDrawable on imageView1.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
        // The path is relative to the working directory, and FileOutputStream cannot create the
        // target directory, so it has to exist already.
        String file = "target/" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The title is trimmed before printing; the other texts are printed as shown.
        System.out.println(name + ": title \"" + text(widget, R.id.appwidget_text).trim() + "\", total "
                + text(widget, R.id.totalTextView) + ", change " + change + ", updated "
                + text(widget, R.id.updated_date) + ", bitmap " + file);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        StandInHost.context();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        System.out.println("MainActivity loads " + shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void lineChartWidget() throws Exception {
        place("line-chart-widget", LineChartWidget.class, LineChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget, "views");
    }

    @Test
    public void barChartWidget() throws Exception {
        // The bar widget is placed with the line chart's layout.
        place("bar-chart-widget", BarChartWidget.class, BarChartWidgetConfigureActivity.class,
                R.layout.line_chart_widget, "likes");
    }

    @Test
    public void totalWidget() throws Exception {
        // The total widget has its own layout and uses a channel-wide metric.
        place("total-widget", TotalWidget.class, TotalWidgetConfigureActivity.class,
                R.layout.total_widget, "subscriberCount");
    }
}
