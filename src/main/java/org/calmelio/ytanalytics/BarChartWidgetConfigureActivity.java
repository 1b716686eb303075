/*
 * Configure screen for the bar chart widget: it reuses the line chart layout and base setup,
 * retitles the colour picker and hides the line-only switches and their separators.
 */
package org.calmelio.ytanalytics;

import android.os.Bundle;
import android.view.View;

public class BarChartWidgetConfigureActivity extends WidgetConfigureActivity {

    @Override
    public void onCreate(Bundle intent) {

        // Set before super.onCreate so the shared setup already sees the bar chart type.
        widgetType = "barChart";
        super.onCreate(intent);

        if(lineColorImageView != null) {
            lineColorImageView.setTitleText(s(R.string.barColor));
        }

        smoothedSwitch.setVisibility(View.GONE);
        drawLinePointsWidgetSwitch.setVisibility(View.GONE);
        fillUnderlineSpaceWidgetSwitch.setVisibility(View.GONE);
        findViewById(R.id.fillUnderlineSpaceSwitchSeparator).setVisibility(View.GONE);
        findViewById(R.id.drawLinePointsSwitchSeparator).setVisibility(View.GONE);
        findViewById(R.id.smoothedSwitchSeparator).setVisibility(View.GONE);
    }

    @Override
    protected int getView() {
        return R.layout.line_chart_widget_configure;
    }

}
