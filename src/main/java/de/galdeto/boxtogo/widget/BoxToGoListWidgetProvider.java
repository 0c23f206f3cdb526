/*
 * Base widget provider that maps the system's widget callbacks onto widget records kept in
 * MiscDatabase. onUpdate and onAppWidgetOptionsChanged send each widget id through update, which
 * loads the matching record, skips missing ones and shortcuts, and passes the rest to a
 * four-argument update. That four-argument update only logs here; being protected, it can be
 * overridden by subclasses. onDeleted removes each deleted widget's record.
 */
package de.galdeto.boxtogo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class BoxToGoListWidgetProvider extends AppWidgetProvider {

    /**
     * Sentinel widget id that update treats as a request to refresh every stored widget instead of
     * one.
     */
    protected static final int WIDGET_ID_ALL = -1;

    @Override
    public void onUpdate(final Context context,
                         final AppWidgetManager appWidgetManager,
                         final int[] appWidgetIds) {
        Log.d("BoxToGoListWidgetProvider.onUpdate: this = " + this + ", appWidgetIds = " + Tools.arrayToString(appWidgetIds));

        // Each id is refreshed before the superclass callback runs.
        for (final int appWidgetId : appWidgetIds) {
            update(context, appWidgetManager, appWidgetId);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(final Context context,
                          final int[] appWidgetIds) {
        Log.d("BoxToGoListWidgetProvider.onDeleted: this = " + this + ", appWidgetIds = " + Tools.arrayToString(appWidgetIds));

        for (final int appWidgetId : appWidgetIds) {
            // Drops the stored record so later refresh-all passes no longer find this widget.
            MiscDatabase.getInstance().deleteWidget(context.getContentResolver(), appWidgetId);
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context,
                                          final AppWidgetManager appWidgetManager,
                                          final int appWidgetId,
                                          final Bundle bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, bundle);

        Log.d("BoxToGoListWidgetProvider,onAppWidgetOptionsChanged: this = " + this + ", appWidgetId = " + appWidgetId +
                ", bundle = " + bundle);

        // A resize or other option change triggers a redraw of just this widget.
        update(context, appWidgetManager, appWidgetId);
    }

    protected void update(final Context context,
                          final AppWidgetManager appWidgetManager,
                          final int widgetId) {
        Log.d("BoxToGoListWidgetProvider.update: this = " + this + ", widgetId = " + widgetId);

        // The refresh-all branch queries the whole widget table and refreshes each row under that
        // row's own widget id.
        if (widgetId == WIDGET_ID_ALL) {
            final WidgetList widgets = MiscDatabase.getInstance().queryWidget(context.getContentResolver());

            for (int i = 0; i < widgets.size(); i++) {
                final WidgetEntry widgetEntry = widgets.get(i);

                // Null rows and shortcut entries are skipped here, as in the single-widget branch.
                if (widgetEntry != null && !widgetEntry.isShortcut()) {
                    update(context, appWidgetManager, widgetEntry, widgetEntry.getWidgetId());
                }
            }
        }
        else {
            final WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(context.getContentResolver(), widgetId);

            if (widgetEntry != null && !widgetEntry.isShortcut()) {
                update(context, appWidgetManager, widgetEntry, widgetId);
            }
        }
    }

    /**
     * Receives the already resolved entry; in this class it only logs, so any drawing needs an
     * override.
     */
    protected void update(final Context context,
                          final AppWidgetManager appWidgetManager,
                          final WidgetEntry widgetEntry,
                          final int widgetId) {
        Log.d("BoxToGoListWidgetProvider.update: this = " + this + ", widgetId = " + widgetId + ", entry = " + widgetEntry);
    }
}
