package de.galdeto.boxtogo;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part: the device's widget service takes an update for no widget ids (null, as
 * MiscDatabase.widgetIds gives while none is placed) as nothing to do; Robolectric's shadow throws.
 * It applies a partial update to the views a placed widget shows; Robolectric's shadow has none.
 */
@Implements(AppWidgetManager.class)
public class DeviceAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    @Override
    protected void updateAppWidget(int[] appWidgetIds, RemoteViews views) {
        if (appWidgetIds != null) {
            super.updateAppWidget(appWidgetIds, views);
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                partiallyUpdateAppWidget(appWidgetId, views);
            }
        }
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
        View shown = getAppWidgetInfo(appWidgetId) != null ? getViewFor(appWidgetId) : null;
        if (shown != null) {
            views.reapply(shown.getContext(), shown);
        }
    }
}
