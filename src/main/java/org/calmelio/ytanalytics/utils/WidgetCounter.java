/*
 * Counts this app's home-screen widgets to decide whether another may be added. getWidgets gathers
 * the ids of the LineChartWidget, BarChartWidget and TotalWidget instances from AppWidgetManager.
 * getCreatedWidgets keeps only ids with a stored title, getCreatedWidgetCount counts them, and
 * isAllowedNew allows a new widget only while that count is zero. Each call queries the manager
 * and the stored fields afresh.
 */
package org.calmelio.ytanalytics.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.calmelio.ytanalytics.WidgetConfigureActivity;
import org.calmelio.ytanalytics.widget.BarChartWidget;
import org.calmelio.ytanalytics.widget.LineChartWidget;
import org.calmelio.ytanalytics.widget.TotalWidget;

public class WidgetCounter {
    public static ArrayList<Integer> arrayToList(int[] ids){
        ArrayList<Integer> list = new ArrayList<>();
        for(int id: ids)
        {
            list.add(id);
        }
        return list;
    }

    public static Integer getCreatedWidgetCount(Context context) {
        List<Integer> createdWidgets = getCreatedWidgets(context);
        System.out.println("===================getRealWidgetCount "+createdWidgets.size());
        return createdWidgets.size();
    }

    public static List<Integer> getWidgets(Context context){
        List<Integer> widgets = new ArrayList<>();
        // Ids from the three providers are appended in this order: line chart, bar chart, total.
        widgets.addAll(arrayToList(AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(
                new ComponentName(context.getApplicationContext(), LineChartWidget.class))));
        widgets.addAll(arrayToList(AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(
                new ComponentName(context.getApplicationContext(), BarChartWidget.class))));
        widgets.addAll(arrayToList(AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(
                new ComponentName(context.getApplicationContext(), TotalWidget.class))));
        System.out.println("===================getWidgets "+widgets);
        return widgets;
    }

    public static List<Integer> getCreatedWidgets(Context context){
        List<Integer> result = getWidgets(context);


        // Walking backwards means removing index i never shifts an entry that is still to be
        // checked.
        for (int i=result.size()-1; i >= 0; i--){
            System.out.println("==================="+"title "+ WidgetConfigureActivity.loadField("title", null, context, result.get(i)));
            // An id counts as created only when loadField returns a non-null title for it.
            Boolean exists = WidgetConfigureActivity.loadField("title", null, context, result.get(i)) != null;
            if (!exists){
                // i is an int, so this removes by position, not the Integer value equal to i.
                result.remove(i);
            }
        }

        return result;
    }

    public static boolean isAllowedNew(Context context){
        System.out.println("===================getWidgetCount "+getCreatedWidgetCount(context));
        // True only when no widget with a stored title exists, so at most one configured widget is
        // allowed.
        return getCreatedWidgetCount(context)<1;
    }
}
