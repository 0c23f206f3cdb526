/*
 * Creates the factory behind a call-list widget. It reads the box id from the intent (0 when
 * absent), sets the app language, loads the calls cursor with the stored sorting and filter, and
 * wraps that cursor in an adapter configured for widget use.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViewsService;

import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListAdapter;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

public class CallsListWidgetService extends RemoteViewsService {

    private Context context;

    @Override
    public RemoteViewsFactory onGetViewFactory(final Intent intent) {
        this.context = getApplicationContext();

        Settings.setLanguage(this.context);

        int boxId = intent.getIntExtra("boxid", 0);

        Log.d("CallsListWidgetService.onGetViewFactory: boxId = " + boxId);

        final int sorting = Settings.getPreference(context, boxId, "sorting", 8);
        final CallsListDatabase supplier = CallsListDatabase.getInstance();
        final Cursor cursor = supplier.load(context.getContentResolver(), context, boxId, null,
                CallsList.getFilterChoice(context, boxId),
                sorting, 0);

        final CallsListAdapter adapter = new CallsListAdapter(context, cursor);
        // The adapter is refreshed, set to scrolling and widget mode, and tied to the box before
        // the factory takes it over.
        adapter.refresh();
        adapter.setScrolling(true);
        adapter.setWidget(true);
        adapter.setBoxId(boxId);

        return new CallsListFactory(context, boxId, adapter);
    }
}
