/*
 * Creates the list factory for the net-monitor widget. It reads the box id from the binding
 * intent, applies the app language, and builds a widget-mode adapter over an initial query for
 * that box.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViewsService;

import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.netmonitor.NetMonitorAdapter;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

public class NetMonitorWidgetService extends RemoteViewsService {

    private Context context = null;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        context = getApplicationContext();
        // Set before the adapter is created so that the row text follows the app language.
        Settings.setLanguage(context);

        // An intent without a box id falls back to 0.
        final int boxId = intent.getIntExtra("boxid", 0);

        Log.d("NetMonitorWidgetService.onGetViewFactory: boxId = " + boxId);

        final Cursor cursor = MiscDatabase.getInstance().queryNetMonitorCursor(context, boxId);
        final NetMonitorAdapter adapter = new NetMonitorAdapter(context, cursor);
        adapter.setWidget(true);
		adapter.setCurrentBoxId(boxId);
        return new NetMonitorFactory(context, boxId, adapter);
    }
}
