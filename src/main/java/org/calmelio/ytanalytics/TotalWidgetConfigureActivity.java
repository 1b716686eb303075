/*
 * Configures a widget that shows a single channel total rather than a chart. It reuses the
 * line-chart configuration layout and, once the base setup has run, hides the chart styling
 * controls and their separators. The metric choices are limited to a heading for the total group
 * followed by the metrics in that group.
 */
package org.calmelio.ytanalytics;

import android.os.Bundle;
import android.view.View;

import org.calmelio.ytanalytics.YouTubeAnalyticsApi.MetricGroups;
import org.calmelio.ytanalytics.YouTubeAnalyticsApi.Metrics;
import org.calmelio.ytanalytics.fields.ComboBoxField;

public class TotalWidgetConfigureActivity extends WidgetConfigureActivity {

    @Override
	public void onCreate(Bundle bundle) {
        // Assigned before super.onCreate so the type is already set while the base setup runs.
        widgetType = "totalWidget";
        super.onCreate(bundle);
        if (lineColorImageView != null) {
            lineColorImageView.setVisibility(View.GONE);
        }
        // Only the line color view is null-checked here; every other view below is hidden without
        // a check.
        fillUnderlineSpaceWidgetSwitch.setVisibility(View.GONE);
        drawLinePointsWidgetSwitch.setVisibility(View.GONE);
        axisXSpinner.setVisibility(View.GONE);
        smoothedSwitch.setVisibility(View.GONE);
        cumulativeModeDivider.setVisibility(View.GONE);
        cumulativeMode.setVisibility(View.GONE);
        findViewById(R.id.axisXspinnerSeparator).setVisibility(View.GONE);
        findViewById(R.id.lineColorImageViewSeparator).setVisibility(View.GONE);
        findViewById(R.id.fillUnderlineSpaceSwitchSeparator).setVisibility(View.GONE);
        findViewById(R.id.drawLinePointsSwitchSeparator).setVisibility(View.GONE);
        findViewById(R.id.smoothedSwitchSeparator).setVisibility(View.GONE);
    }

    @Override
    protected void initMetrics() {
        // Heading item whose first two arguments are both the group's display name, added before
        // the group's metrics so it appears at the top of the list.
        metrics.add(new ComboBoxField.Item(s(MetricGroups.TOTAL_METRICS.nameId), s(MetricGroups.TOTAL_METRICS.nameId), true));
        for(Metrics metric : Metrics.values()) {
            if (MetricGroups.TOTAL_METRICS.equals(metric.group)) {
                metrics.add(new ComboBoxField.Item(metric.value, s(metric.nameId), s(metric.descriptionId)));
            }
        }
        // The base call comes after this list has been filled.
        super.initMetrics();
    }

    @Override
	protected int getView() {
        // Same layout as the line-chart widget; onCreate hides the parts a total does not use.
        return R.layout.line_chart_widget_configure;
    }

}
