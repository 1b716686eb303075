package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Each provider draws its widget from the stored fields alone (a resize redraws with no network).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private View drawFromStoredFields(AppWidgetProvider provider, int layout) throws Exception {
        Context context = StandInHost.context();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(provider.getClass(), layout);
        WidgetConfigureActivity.saveField("title", "Views", context, id);
        WidgetConfigureActivity.saveField("total", "12345.0", context, id);
        WidgetConfigureActivity.saveField("valueType", "INTEGER", context, id);
        WidgetConfigureActivity.saveField("data", Arrays.asList(10d, 40d, 25d), context, id);
        WidgetConfigureActivity.saveField("comparisonData", Arrays.asList(10d, 20d, 20d), context, id);
        provider.onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), id, new Bundle());
        return widgets.getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void lineChartWidgetDrawsStoredFields() throws Exception {
        View widget = drawFromStoredFields(new LineChartWidget(), R.layout.line_chart_widget);
        assertEquals("Views ", text(widget, R.id.appwidget_text));
        assertEquals("12,345", text(widget, R.id.totalTextView));
        assertEquals("50%", text(widget, R.id.deltaTextView));
    }

    @Test
    public void barChartWidgetDrawsStoredFields() throws Exception {
        View widget = drawFromStoredFields(new BarChartWidget(), R.layout.line_chart_widget);
        assertEquals("Views ", text(widget, R.id.appwidget_text));
        assertEquals("12,345", text(widget, R.id.totalTextView));
    }

    @Test
    public void totalWidgetDrawsStoredFields() throws Exception {
        View widget = drawFromStoredFields(new TotalWidget(), R.layout.total_widget);
        assertEquals("Views ", text(widget, R.id.appwidget_text));
        assertEquals("12,345", text(widget, R.id.totalTextView));
    }
}
