/*
 * Supplies the rows of the smart-home list widget from a database cursor held by a
 * SmartHomeAdapter. For each position the adapter binds the row into one reusable inflated entry
 * view; the text, image, visibility and enabled state of its parts are then copied into a
 * RemoteViews row, which also gets the checkbox state, an optional box name and click extras.
 * onDataSetChanged swaps in a fresh cursor and rereads the theme, and getCount, getItemId and
 * getViewAt all move through that shared cursor.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.SmartHomeAdapter;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class SmartHomeFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context;
	private SmartHomeAdapter adapter;
	private int boxId;
	private BoxInfo boxInfo;
	/**
	 * Chooses black or white text; read in onCreate and again on every data change, so a theme
	 * switch shows at the next refresh.
	 */
	private boolean isThemeLight;
	
	/**
	 * Inflated once and rebound for every row, because the adapter binds ordinary views while the
	 * widget needs RemoteViews.
	 */
	private View entryView;
	
	public SmartHomeFactory(final Context context, final int boxId, SmartHomeAdapter adapter) {
		Log.d("SmartHomeFactory.Constructor: boxId = " + boxId);
		this.context = context;
		this.adapter = adapter;
		this.boxId = boxId;
		this.boxInfo = new BoxInfo(context, boxId);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		entryView = inflater.inflate(R.layout.list_check_entry, null);
	}
	
	@Override
	public void onCreate() {
		Log.d("SmartHomeFactory.onCreate");
		isThemeLight = Settings.isThemeLight(context);
	}

	@Override
	public void onDataSetChanged() {
		Log.d("SmartHomeFactory.onDataSetChanged");
		isThemeLight = Settings.isThemeLight(context);

		// The query runs with this app's identity instead of the calling process's, and the
		// identity is restored right after so later calls are unaffected.
		final long identityToken = Binder.clearCallingIdentity();
		adapter.changeCursor(MiscDatabase.getInstance().querySmartHomeCursor(context, boxId));
		Binder.restoreCallingIdentity(identityToken);
	}

	@Override
	public void onDestroy() {
		// Detaching the cursor leaves the adapter with no data once the factory is destroyed.
		adapter.changeCursor(null);
	}

	@Override
	public int getCount() {
		if (adapter != null) {
			return adapter.getCount();
		}
		else {
			return 0;
		}
	}

	@Override
	public RemoteViews getLoadingView() {
		// Null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Holds because getItemId returns each entry's own database id rather than its position.
		return true;
	}

	@Override
	public long getItemId(final int position) {
		long id = 0;
		// A null adapter, an out-of-range position or a failing cursor read all yield id 0.
		if ((adapter != null) && (position >= 0) && (position <= getCount() - 1)) {
			try {
				adapter.getCursor().moveToPosition(position);
				SmartHomeEntry entry = new SmartHomeEntry(adapter.getCursor());
				id = entry.getId();
			}
			catch (Exception ex) {
				Log.w("SmartHomeFactory.getItemId", ex);
			}
		}
		
		return id;
	}

	private Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Other drawables are drawn at their intrinsic size onto a new bitmap; the caller
			// first checks both sizes are positive, since Bitmap.createBitmap rejects zero or
			// negative dimensions.
			final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

			return bitmap;
		}
	}
	
	/**
	 * Copies one child of the bound view into the same id of the RemoteViews row; its text turns
	 * gray when the parent view is disabled, else black or white by theme.
	 */
	private void copyProperties(final View view, final RemoteViews rmView, final int resId) {
		final View item = view.findViewById(resId);
		if (item instanceof TextView) {
			rmView.setTextViewText(resId, ((TextView) item).getText());
			rmView.setTextColor(resId, view.isEnabled() ? (isThemeLight ? Color.BLACK : Color.WHITE) : Color.GRAY);
		}
		if (item instanceof ImageView) {
			Drawable drawable = ((ImageView) item).getDrawable();
			if ((drawable != null) && (drawable.getIntrinsicWidth() > 0) && (drawable.getIntrinsicHeight() > 0)) {
				rmView.setImageViewBitmap(resId,  drawableToBitmap(drawable));
			}
		}
		rmView.setViewVisibility(resId, item.getVisibility());
		// The enabled state is passed by a reflected setEnabled call only on API levels above N;
		// older devices keep the layout's default.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			rmView.setBoolean(resId, "setEnabled", item.isEnabled());
		}
	}

	@Override
	public RemoteViews getViewAt(final int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_smarthome_listentry);
		
		if ((position >= 0) && (position <= getCount() - 1)) {
			try {
				if (adapter.getCursor().moveToPosition(position)) {
					SmartHomeEntry entry = new SmartHomeEntry(adapter.getCursor());
					Log.d("SmartHomeFactory.getViewAt: entry = " + entry);
					
					// Binding fills entryView with this row's values, and the copies below read
					// from it, so they must come after.
					adapter.bindView(entryView, context, adapter.getCursor());

					copyProperties(entryView, row, R.id.image);
					copyProperties(entryView, row, R.id.title);
					copyProperties(entryView, row, R.id.summary);

					Tools.setWidgetTextSize(context, row, R.id.title, 1);
					Tools.setWidgetTextSize(context, row, R.id.summary, 0);

					// The title colour is set again from presence, overriding the colour
					// copyProperties gave it.
					row.setTextColor(R.id.title, entry.isPresent() ? (isThemeLight ? Color.BLACK : Color.WHITE) : Color.GRAY);
					// Absent entries show off-disabled; locked entries (lock 1) show their state
					// in the disabled style, e.g. state 1 gives on-disabled; otherwise state 1
					// shows on and any other state off.
					if (!entry.isPresent()) {
						row.setImageViewResource(R.id.checkbox, Settings.drawableResId(context, R.drawable.widget_checkbox_off_disabled));
					}
					else if (entry.getLock() == 1) {
						row.setImageViewResource(R.id.checkbox, Settings.drawableResId(context, entry.getState() == 1 ? R.drawable.widget_checkbox_on_disabled : R.drawable.widget_checkbox_off_disabled));
					}
					else if (entry.getState() == 1) {
						row.setImageViewResource(R.id.checkbox, Settings.drawableResId(context, R.drawable.widget_checkbox_on));
					}
					else {
						row.setImageViewResource(R.id.checkbox, Settings.drawableResId(context, R.drawable.widget_checkbox_off));
					}

					// Shown only for switchable entries that are not templates.
					row.setViewVisibility(R.id.checkbox, entry.isSwitchable() && !entry.isTemplate() ? View.VISIBLE : View.GONE);
					// With boxId -1 each row is labelled with the name of its own entry's box.
					if (boxId == -1) {
						row.setViewVisibility(R.id.boxName, View.VISIBLE);
						row.setTextViewText(R.id.boxName, BoxChoose.getBoxName(context, entry.getBoxId()));
						row.setTextColor(R.id.boxName, isThemeLight ? Color.BLACK : Color.WHITE);
					}
					else {
						row.setViewVisibility(R.id.boxName, View.GONE);
					}

					Intent fillInIntent = new Intent();

					Bundle extras = new Bundle();
					extras.putInt("boxid", entry.getBoxId());
					extras.putLong("id", entry.getId());

					fillInIntent.putExtras(extras);
				
					// The fill-in extras are merged into the list's click template, so a tap
					// carries this entry's box id and database id.
					row.setOnClickFillInIntent(R.id.smarthome_list_entry, fillInIntent);
				}
			}
			catch (Exception ex) {
				// Any failure leaves the row as the empty layout instead of breaking the whole
				// list.
				Log.w("SmartHomeFactory.getViewAt", ex);
			}
		}

		return row;
	}

}
