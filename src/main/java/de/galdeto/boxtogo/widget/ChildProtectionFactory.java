/*
 * Supplies the rows of a home-screen collection widget that lists child-protection entries for one
 * box, for a widget host that can only draw RemoteViews. For each row the adapter binds the
 * current cursor row into a single ordinary entry view, and the copied text, colours, images,
 * visibility and enabled state are then written into a fresh RemoteViews. onDataSetChanged
 * re-queries the database and swaps the adapter's cursor, and getCount, getItemId and getViewAt
 * all read that cursor. The theme flag set in onCreate and on each refresh picks the text colour,
 * and rows with online time also get a two-part bar.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import de.galdeto.boxtogo.child_protection.ChildProtectionAdapter;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ChildProtectionFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context context = null;
	private boolean isThemeLight;
	private ChildProtectionAdapter adapter = null;
	private int boxId = 0;
	/**
	 * Scratch view reused for every row: getViewAt binds into it and copies out of it one position
	 * at a time, so it only ever holds the most recently bound row.
	 */
	private View entryView;

    public ChildProtectionFactory(Context context, int boxId, ChildProtectionAdapter childProtectionAdapter) {
		Log.d("ChildProtectionFactory.Constructor: boxId = " + boxId);

		this.context = context;
		this.adapter = childProtectionAdapter;
		this.boxId = boxId;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because it is never attached to a window; it only serves as the
		// target of adapter.bindView.
		entryView = inflater.inflate(R.layout.child_protection_entry, null);
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getCount() : 0;
    }
    
    @Override
    public long getItemId(final int position) {
        // A missing adapter or an out-of-range position yields id 0 instead of an exception.
        if(adapter == null || position < 0 || position > (getCount()-1)) return 0;

        try {
            // The result of moveToPosition is not checked; any failure while reading the entry is
            // caught below and also yields 0.
            adapter.getCursor().moveToPosition(position);
            ChildProtectionEntry entry = new ChildProtectionEntry(adapter.getCursor());
            return entry.getId();
        } catch (Exception e) {
            Log.w("ChildProtectionFactory.getItemId", e);
            return 0;
        }
    }

	/**
	 * BitmapDrawables hand back their own bitmap, and any other drawable is rendered into a new
	 * ARGB_8888 bitmap at its intrinsic size. The caller checks that both intrinsic dimensions are
	 * positive before calling.
	 */
	private Bitmap drawableToBitmap (Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}

		bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	/**
	 * Copies one child of the bound view into the same view id of the RemoteViews. Text and image
	 * are copied only for TextView and ImageView children, while visibility and enabled state are
	 * copied for any child.
	 */
	private void copyProperties(View view, RemoteViews rv, int childId) {

		View child = view.findViewById(childId);

		if(child instanceof TextView) {

            TextView textView = (TextView)child;

            rv.setTextViewText(childId, textView.getText());

            // set color
            int color = child.isEnabled() ? (isThemeLight ? Color.BLACK : Color.WHITE) : Color.GRAY;
            // A disabled child is drawn gray in either theme, so a disabled state set by bindView
            // stays visible even where setEnabled cannot be sent.
            rv.setTextColor(childId, color);
        }

        if(child instanceof ImageView) {
            Drawable drawable = ((ImageView)child).getDrawable();
            // Drawables without a positive intrinsic size are skipped, and the row then keeps the
            // image defined in its own layout.
            if(drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                Bitmap bitmap = drawableToBitmap(drawable);
                rv.setImageViewBitmap(childId, bitmap);
            }
	    }

		rv.setViewVisibility(childId, child.getVisibility());
        // setEnabled is sent by reflection only on API levels above N; on older levels the enabled
        // state shows only through the text colour.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            rv.setBoolean(childId, "setEnabled", child.isEnabled());
        }
    }

	@Override
    public RemoteViews getViewAt(int position) {

		// Built before the range check so that an out-of-range position still returns an empty row
		// rather than null.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_child_protection_listentry);
		
		if(position < 0 || position > (getCount()-1)) return rv;

        try {

        	// If the cursor cannot move to the position, the bare layout is returned.
        	if(adapter.getCursor().moveToPosition(position)) {
	    		ChildProtectionEntry entry = new ChildProtectionEntry(adapter.getCursor());

	    		// In demo mode the entry is passed to Demo.demoChildProtection before its fields
	    		// are read below.
	    		if(Tools.isDemo(context)) {
	    			Demo.demoChildProtection(context, entry);
	    		}

	    		// Must run before copyProperties, which reads whatever this binding left in
	    		// entryView.
	    		adapter.bindView(entryView, context, adapter.getCursor());

	    		copyProperties(entryView, rv, R.id.image);
	    		copyProperties(entryView, rv, R.id.title);
	    		copyProperties(entryView, rv, R.id.summary);
	    		copyProperties(entryView, rv, R.id.boxName);

	    		// set text size
	    		Tools.setWidgetTextSize(context, rv, R.id.title, 1);
	    		Tools.setWidgetTextSize(context, rv, R.id.summary, 0);
	    		Tools.setWidgetTextSize(context, rv, R.id.boxName, 0);

	    		// The online-time block is shown only when there is a title and the percentage is
	    		// above zero.
	    		if(Tools.isNotEmpty(entry.getOnlineTimeTitle()) && entry.getOnlineTimePercent() > 0) {

	    			rv.setViewVisibility(R.id.layoutOnlineTime, View.VISIBLE);

	    			// Clears the container so that it holds exactly the two bars added below.
	    			rv.removeAllViews(R.id.layoutOnlineTimeBars);

	    			int inc = 10;
	    			// Snaps the percentage to a multiple of ten, and the clamps that follow keep
	    			// the ends readable. For example, 2 becomes 0, 7 becomes 10, 93 becomes 90 and
	    			// 98 becomes 100, so the suffix always stays a multiple of ten from 0 to 100.
	    			int onlineTimePercent = (int)(Math.round(entry.getOnlineTimePercent() / inc) * inc);

	    			if(entry.getOnlineTimePercent() <= 3) {
	    				onlineTimePercent = 0;
	    			} else if(entry.getOnlineTimePercent() < inc) {
	    				onlineTimePercent = inc;
	    			} else if(entry.getOnlineTimePercent() >= (100-3)) {
	    				onlineTimePercent = 100;
	    			} else if(entry.getOnlineTimePercent() > (100-inc)) {
	    				onlineTimePercent = (100-inc);
	    			}

	    			int id;
	    			RemoteViews rvBox;
	    			
	    			// The first bar's layout is chosen by the snapped percentage and has a
	    			// transparent background. The second bar takes the remainder in white, so 30
	    			// selects the layouts ending in 30 and 70.
	    			id = context.getResources().getIdentifier("widget_child_protection_bar_online_time_" + onlineTimePercent, "layout", context.getPackageName());
	    			rvBox = new RemoteViews(context.getPackageName(), id);
	    			rvBox.setInt(R.id.barOnlineTime, "setBackgroundColor", 0);
	    			rv.addView(R.id.layoutOnlineTimeBars, rvBox);

	    			id = context.getResources().getIdentifier("widget_child_protection_bar_online_time_" + (100-onlineTimePercent), "layout", context.getPackageName());
	    			rvBox = new RemoteViews(context.getPackageName(), id);
	    			rvBox.setInt(R.id.barOnlineTime, "setBackgroundColor", Color.WHITE);
	    			rv.addView(R.id.layoutOnlineTimeBars, rvBox);

	    			rv.setTextViewText(R.id.textViewOnlineTime, entry.getOnlineTimeTitle());
	    		} else {
	    			// Hidden when there is no title or no usage.
	    			rv.setViewVisibility(R.id.layoutOnlineTime, View.GONE);
	    		}

	    		// set onClick intent
	    		final Intent intent = new Intent();
	    		// A fill-in intent only supplies these extras, which the platform merges into the
	    		// click template set on the collection view.
	    		Bundle extras = new Bundle();
	    		extras.putInt("boxid", entry.getBoxId()); 
	    		extras.putLong("id", entry.getId()); 
	    		intent.putExtras(extras);
	    		rv.setOnClickFillInIntent(R.id.child_protection_list_entry, intent);

	        }
        } catch (Exception e) {
        	// Any failure is logged, and the partly filled row is still returned.
        	Log.w("ChildProtectionFactory.getViewAt", e);
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids rely on getItemId returning the entry's database id.
        return true;
    }

    @Override
	public void onCreate() {
		isThemeLight = Settings.isThemeLight(context);
		Log.d("ChildProtectionFactory.onCreate: isThemeLight = " + isThemeLight);
	}

	@Override
    public void onDataSetChanged() {
		Log.d("ChildProtectionFactory.onDataSetChanged");

		isThemeLight = Settings.isThemeLight(context);

		// The query runs under this app's identity rather than the binder caller's, and that
		// identity is restored once the cursor has been swapped.
		final long identityToken = Binder.clearCallingIdentity();

		Cursor cursor = MiscDatabase.getInstance().queryChildProtection(context, boxId);

		// Replaces the adapter's cursor so that later getCount and getViewAt calls read the fresh
		// rows.
		adapter.changeCursor(cursor);

        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
		// Detaches the cursor when the host releases the factory.
		if(adapter != null) adapter.changeCursor(null);
    }
}
