package de.galdeto.boxtogo;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's part: the device's widget service takes an update for no widget ids (null, as
 * MiscDatabase.widgetIds gives while none is placed) as nothing to do; Robolectric's shadow throws.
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
}
