/*
 * Supplies the rows of a home-screen collection widget that shows net-monitor entries for one box,
 * converting each adapter-bound entry view into RemoteViews. Each row binds the cursor row into
 * one reused view, then copies text, images and visibility across, with the text always in the
 * theme colour. Stream-category rows also get the chart rendered to a bitmap and a play or pause
 * icon taken from the auto-refresh preferences. onDataSetChanged re-queries and swaps the cursor
 * that getCount, getItemId and getViewAt read.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.netmonitor.NetMonitorAdapter;
import de.galdeto.boxtogo.netmonitor.NetMonitorEntry;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.Chart;

public class NetMonitorFactory implements RemoteViewsService.RemoteViewsFactory {

	private final Context context;
	private final NetMonitorAdapter adapter;
	private final int boxId;
	/**
	 * Reused for every row; getViewAt binds into it and reads it back one position at a time.
	 */
	private final View entryView;
	private boolean isThemeLight;

    public NetMonitorFactory(Context context, int boxId, NetMonitorAdapter netMonitorAdapter) {
		Log.d("NetMonitorFactory.Constructor: boxId = " + boxId);

		this.context = context;
		this.adapter = netMonitorAdapter;
		this.boxId = boxId;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		entryView = inflater.inflate(R.layout.net_monitor_entry, null);
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getCount() : 0;
    }
    
    @Override
    public long getItemId(final int position) {
        // A missing adapter or an out-of-range position yields id 0.
        if(adapter == null || position < 0 || position > (getCount()-1)) return 0;

        try {
            adapter.getCursor().moveToPosition(position);
            NetMonitorEntry entry = new NetMonitorEntry(adapter.getCursor());
            return entry.getId();
        } catch (Exception e) {
            Log.w("NetMonitorFactory.getItemId", e);
            return 0;
        }
    }

	/**
	 * Returns a BitmapDrawable's own bitmap, or renders any other drawable into a new bitmap at
	 * its intrinsic size, which the caller has checked is positive.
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

	private void copyProperties(View view, RemoteViews rv, int childId) {

		View child = view.findViewById(childId);

		if(child instanceof TextView) {

            TextView textView = (TextView)child;

            rv.setTextViewText(childId, textView.getText());

            // set color
            int color = isThemeLight ? Color.BLACK : Color.WHITE;
            rv.setTextColor(childId, color);
        }

        if(child instanceof ImageView) {
            Drawable drawable = ((ImageView)child).getDrawable();
            if(drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                Bitmap bitmap = drawableToBitmap(drawable);
                rv.setImageViewBitmap(childId, bitmap);
            }
	    }

		// Visibility is copied for any child, including ones that are neither text nor image
		// views.
		rv.setViewVisibility(childId, child.getVisibility());
    }

	@Override
    public RemoteViews getViewAt(int position) {

		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_net_monitor_entry);
		
		if(position < 0 || position > (getCount()-1)) return rv;

        try {

        	if(adapter.getCursor().moveToPosition(position)) {
	    		NetMonitorEntry entry = new NetMonitorEntry(adapter.getCursor());

	    		adapter.bindView(entryView, context, adapter.getCursor());

	    		copyProperties(entryView, rv, R.id.image);
	    		copyProperties(entryView, rv, R.id.title);
	    		copyProperties(entryView, rv, R.id.summary);
	    		copyProperties(entryView, rv, R.id.boxName);
	    		// For these two ids only visibility is carried over unless they are text or image
	    		// views, so the chart image itself is set separately below.
	    		copyProperties(entryView, rv, R.id.layoutChart);
	    		copyProperties(entryView, rv, R.id.legend);

	    		// set text size
	    		Tools.setWidgetTextSize(context, rv, R.id.title, 1);
	    		Tools.setWidgetTextSize(context, rv, R.id.summary, 0);
	    		Tools.setWidgetTextSize(context, rv, R.id.boxName, 0);

	    		if(entry.isStreamCategory()) {

	    			Chart chart = (Chart) entryView.findViewById(R.id.chart);
					int w = 600;
					int h = 100;
					// The chart has no window, so it is laid out at a fixed 600 by 100 before its
					// drawing cache is read as the bitmap.
					chart.measure(w, h);
					chart.layout(0, 0, w, h);
					chart.setDrawingCacheEnabled(true);
					rv.setImageViewBitmap(R.id.chart, chart.getDrawingCache());

					boolean running = Settings.getPreference(context, boxId, "netMonitorAutoRefresh", false);
					long timeStart = Settings.getPreference(context, boxId, "netMonitorAutoRefreshStart", 0L);

					// if timeStart is older than 5 minutes, not running anymore
					if(System.currentTimeMillis() - timeStart > 5*60*1000) {
						running = false;
					}

					// set image
					int pictureId = running ? R.drawable.ic_action_pause_light : R.drawable.ic_action_play_light;
					rv.setImageViewResource(R.id.imagePlayPause, pictureId);
				}

	    		// set onClick intent
	    		final Intent intent = new Intent();
	    		Bundle extras = new Bundle();
	    		extras.putInt("boxid", entry.getBoxId()); 
	    		extras.putLong("id", entry.getId());
	    		intent.putExtras(extras);
	    		rv.setOnClickFillInIntent(R.id.net_monitor_list_entry, intent);

	        }
        } catch (Exception e) {
        	// Errors are logged, and the partly filled row is still returned.
        	Log.w("NetMonitorFactory.getViewAt", e);
        }

        return rv;
    }

	@Override
    public RemoteViews getLoadingView() {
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
		Log.d("NetMonitorFactory.onCreate: isThemeLight = " + isThemeLight);
	}

	@Override
    public void onDataSetChanged() {
		Log.d("NetMonitorFactory.onDataSetChanged");

		isThemeLight = Settings.isThemeLight(context);

		// The query runs under this app's identity rather than the binder caller's, and that
		// identity is restored once the cursor has been swapped.
		final long identityToken = Binder.clearCallingIdentity();

		Cursor cursor = MiscDatabase.getInstance().queryNetMonitorCursor(context, boxId);

		adapter.changeCursor(cursor);

        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
		// Detaches the cursor when the host releases the factory.
		if(adapter != null) adapter.changeCursor(null);
    }
}
