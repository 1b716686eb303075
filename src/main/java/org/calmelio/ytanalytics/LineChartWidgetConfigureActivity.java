/*
 * Configure screen for the line chart widget; widgetType is set before the shared base setup runs.
 */
package org.calmelio.ytanalytics;

import android.os.Bundle;

/**
 * The configuration screen for the line chart AppWidget.
 */
public class LineChartWidgetConfigureActivity extends WidgetConfigureActivity {

    @Override
    public void onCreate(Bundle intent) {

        widgetType = "lineChart";
        super.onCreate(intent);

    }

    @Override
    protected int getView() {
        return R.layout.line_chart_widget_configure;
    }

}
