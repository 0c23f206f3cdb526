/*
 * Creates the list factory for the child-protection widget. It reads the box id from the binding
 * intent, applies the app language, and hands the factory an adapter in widget mode over an
 * initial query for that box.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViewsService;

import de.galdeto.boxtogo.child_protection.ChildProtectionAdapter;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

public class ChildProtectionWidgetService extends RemoteViewsService {

    private Context context = null;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        context = getApplicationContext();
        // Applied to the application context before the adapter is built so that its strings
        // follow the app language.
        Settings.setLanguage(context);
        
        // An intent without a box id falls back to 0.
        final int boxId = intent.getIntExtra("boxid", 0);

        Log.d("ChildProtectionWidgetService.onGetViewFactory: boxId = " + boxId);

        Cursor cursor = MiscDatabase.getInstance().queryChildProtection(context, boxId);
        ChildProtectionAdapter adapter = new ChildProtectionAdapter(context, cursor);
        adapter.setWidget(true);
        adapter.setCurrentBoxId(boxId);
        return new ChildProtectionFactory(context, boxId, adapter);
    }
}
