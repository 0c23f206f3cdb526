/*
 * Creates the factory for a smart-home list widget: reads the box id from the intent, builds an
 * adapter over that box's smart-home cursor set up for widget use, and hands both to
 * SmartHomeFactory.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.SmartHomeAdapter;
import de.galdeto.boxtogo.utils.Log;

public class SmartHomeWidgetService extends RemoteViewsService {

	private Context context;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		this.context = getApplicationContext();

		// Applied before the adapter and factory are built.
		Settings.setLanguage(context);

		// A missing extra gives box 0.
		int boxId = intent.getIntExtra("boxid", 0);
		Log.d("SmartHomeWidgetService.onGetViewFactory: boxId = " + boxId);
		SmartHomeAdapter adapter = new SmartHomeAdapter(context, MiscDatabase.getInstance().querySmartHomeCursor(context, boxId));
		adapter.setWidget(true);
		adapter.setCurrentBoxId(boxId);
		adapter.setBoxInfo(new BoxInfo(context, boxId));

		return new SmartHomeFactory(context, boxId, adapter);
	}

}
