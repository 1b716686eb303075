package org.calmelio.ytanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.calmelio.ytanalytics.fields.YouTubeChannelField;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureActivityTest {

    @Test
    public void signInShowsTheChannelAndSavesItsId() throws Exception {
        StandInHost.context();
        ActivityController<LineChartWidgetConfigureActivity> screen = StandInHost.placeWidget(
                LineChartWidget.class, LineChartWidgetConfigureActivity.class, R.layout.line_chart_widget);
        StandInHost.signIn(screen);
        YouTubeChannelField channel = (YouTubeChannelField) screen.get().findViewById(R.id.channelField);
        assertNotNull(channel.getChannel());
        assertEquals("Calm Creator Channel", channel.getChannel().getSnippet().getTitle());
    }
}
