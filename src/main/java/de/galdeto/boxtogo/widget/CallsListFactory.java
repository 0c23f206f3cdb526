/*
 * Supplies the rows of a home-screen call-list widget to the system's RemoteViews collection
 * machinery. A CallsListAdapter holds the calls cursor; onDataSetChanged reloads that cursor from
 * CallsListDatabase, and getViewAt binds each row into one inflated template view and then copies
 * text, images and visibility from it into a RemoteViews row. Contact photos come from the
 * application's contact cache, which is filled on a miss from demo drawables or a phonebook
 * lookup, with a letter avatar or placeholder icon as fallback. Each row carries a fill-in intent
 * with the box id and call id for click handling.
 */
package de.galdeto.boxtogo.widget;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListAdapter;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class CallsListFactory implements RemoteViewsService.RemoteViewsFactory {

    private final BoxToGo application;
    private final Context context;
    private final int boxId;
    private final CallsListAdapter adapter;
    /**
     * One inflated callslist_entry layout reused as scratch space: every getViewAt call binds into
     * it and reads it back, so rows are built one at a time.
     */
    private final View callsListEntryView;

    /**
     * Cached theme flag that copyProperties uses for text colour; refreshed in onCreate and
     * onDataSetChanged.
     */
    private boolean isThemeLight;

    public CallsListFactory(final Context context,
                            final int boxId,
                            final CallsListAdapter adapter) {
        Log.d("CallsListFactory.Constructor");

        this.context = context;
        this.adapter = adapter;
        this.boxId = boxId;

        this.application = (BoxToGo)context.getApplicationContext();
        this.callsListEntryView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.callslist_entry, null);

        // The area-code lookup is set up only when Tools.isFull() holds and only if it is not
        // already initialised.
        if (Tools.isFull() && !AreaCodeLookup.isInitialized()) {
            Main.initAreaCodeLookup(context);
        }
    }

    @Override
    public void onCreate() {
        Log.d("CallsListFactory.onCreate");
        this.isThemeLight = Settings.isThemeLight(context);
    }

    @Override
    public void onDestroy() {
        // Passing null detaches the adapter from its cursor when the factory is torn down.
        if (adapter != null) adapter.changeCursor(null);
    }

    @Override
    public void onDataSetChanged() {
        Log.d("CallsListFactory.onDataSetChanged");

        this.isThemeLight = Settings.isThemeLight(context);

        // The cursor is loaded through the ContentResolver while this method may run on behalf of
        // the widget host; clearing the calling identity makes the query run as this app, and the
        // token restores the caller's identity afterwards.
        final long token = Binder.clearCallingIdentity();

        // Uses the same sort default (8) and filter choice as CallsListWidgetService, so the
        // reloaded list matches the one the factory started with.
        final int sorting = Settings.getPreference(context, boxId, "sorting", 8);
        final CallsListDatabase supplier = CallsListDatabase.getInstance();
        final Cursor cursor = supplier.load(context.getContentResolver(), context, boxId, null,
                                            CallsList.getFilterChoice(context, boxId),
                                            sorting, 0);
        adapter.changeCursor(cursor);

        Binder.restoreCallingIdentity(token);
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getCount() : 0;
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
    public long getItemId(final int i) {
        long result = 0;

        // Valid positions are 0 to getCount()-1; out-of-range positions and any failure while
        // reading the row give 0.
        if (adapter != null && i >= 0 && i <= getCount() -1) {
            try {
                adapter.getCursor().moveToPosition(i);
                final CallsListEntry entry = new CallsListEntry(adapter.getCursor());

                result = entry.getId();
            } catch (final Exception e) {
                Log.w("CallsListFactory.getItemId", e);
            }
        }

        return result;
    }

    @Override
    public boolean hasStableIds() {
        // Returning true relies on getItemId yielding each row's call id.
        return true;
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; any other drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size, which must be positive, as copyProperties checks
     * before calling.
     */
    private Bitmap drawableToBitmap (final Drawable drawable) {

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Copies one child of the bound template into the RemoteViews row under the same id: text
     * views pass their text and a black or white colour by theme, image views pass their drawable
     * as a bitmap, and every view passes its visibility.
     */
    private void copyProperties(final View templateView,
                                final RemoteViews listView,
                                final int resId) {
        final View view = templateView.findViewById(resId);

        if (view instanceof TextView) {
            listView.setTextViewText(resId, ((TextView)view).getText());
            listView.setTextColor(resId, isThemeLight ? Color.BLACK : Color.WHITE);
        }

        if (view instanceof ImageView) {
            final Drawable drawable = ((ImageView)view).getDrawable();

            // Drawables without a positive intrinsic size are skipped, leaving the row layout's
            // own image in place.
            if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                listView.setImageViewBitmap(resId, drawableToBitmap(drawable));
            }
        }

        listView.setViewVisibility(resId, view.getVisibility());
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        // A fresh row is built on each call; if the position is invalid or binding throws, this
        // empty layout is returned as it is.
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_callslist_entry);

        if (position >=0 && position <= getCount() -1) {
            try {
                if (adapter.getCursor().moveToPosition(position)) {
                    final CallsListEntry entry = new CallsListEntry(adapter.getCursor());

                    // bindView fills the shared template view for this cursor row, and the
                    // copyProperties calls below must follow it to read the freshly bound values.
                    adapter.bindView(callsListEntryView, context, adapter.getCursor());

                    copyProperties(callsListEntryView, rv, R.id.imageOverlay);
                    copyProperties(callsListEntryView, rv, R.id.textViewTitle);
                    copyProperties(callsListEntryView, rv, R.id.textViewSummary);
                    copyProperties(callsListEntryView, rv, R.id.textViewVoiceTranscript);
                    copyProperties(callsListEntryView, rv, R.id.textViewRight);

                    // The title gets size level 1 and the other texts level 0, as passed to
                    // Tools.setWidgetTextSize.
                    Tools.setWidgetTextSize(context, rv, R.id.textViewTitle, 1);
                    Tools.setWidgetTextSize(context, rv, R.id.textViewSummary, 0);
                    Tools.setWidgetTextSize(context, rv, R.id.textViewVoiceTranscript, 0);
                    Tools.setWidgetTextSize(context, rv, R.id.textViewRight, 0);

                    final String countryCode = Settings.getPreference(context, entry.getBoxId(), "countrycode", "");
                    final String areaCode = Settings.getPreference(context, entry.getBoxId(), "areacode", "");

                    // The cache key is the phone number extended with the box's country and area
                    // codes; the same extended number is used when adding to the cache below.
                    Contact contact = application.lookupContactCachePref(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode));

                    if (contact == null) {
                        if (Tools.isDemo(context)) {
                            // Demo mode picks one of ten drawables by call id: id 23 gives 23 % 10
                            // = 3, so the resource named "contact3" is used.
                            final int contactId = (int)entry.getId() % 10;

                            final int resourceId = context.getResources().getIdentifier("contact" + contactId, "drawable", context.getPackageName());

                            final Bitmap photo = BitmapFactory.decodeResource(context.getResources(), resourceId);

                            contact = new Contact(entry.getName(), photo);

                            application.addToContactCache(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode), contact);
                        }
                        else {
                            // On a real cache miss, the phonebook and contact lookup runs and its
                            // result is cached under the extended number.
                            contact = CallsList.cachePhonebookAndContaktLookup(context, entry.getBoxId(), entry.getPhonenumber(), countryCode, areaCode);
                            application.addToContactCache(entry.getBoxId(), entry.getExtendedPhonenumber(countryCode, areaCode), contact);
                        }
                    }

                    if (contact.getThumbnail() != null) {
                        rv.setImageViewBitmap(R.id.imagePhoto, Tools.roundBitmap(contact.getThumbnail()));
                    } else {
                        final int size = context.getResources().getDimensionPixelSize(R.dimen.callslistPhotoSizeWidget);
                        // The letter is drawn at 70% of the photo size; a 48-pixel photo gives
                        // 48*70/100 = 33.
                        final int fontSize = size*70/100;

                        final int color = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight : R.color.ActionBarMenuIcon);

                        final String name = entry.getName();
                        entry.getPhonenumber();
                        final String unknown = context.getString(R.string.unknownCaller);

                        // A named caller gets a round avatar with the first character of the name;
                        // an empty name or the unknown-caller text falls back to the empty-contact
                        // icon.
                        if (Tools.isNotEmpty(name) && !name.equals(unknown)) {
                            final Bitmap bitmap = Tools.roundLetter(name.substring(0, 1), size, fontSize, color);
                            rv.setImageViewBitmap(R.id.imagePhoto, bitmap);
                        } else {
                            final int resIdInt = Settings.drawableResId(context, R.drawable.ic_empty_contact);
                            rv.setImageViewResource(R.id.imagePhoto, resIdInt);
                        }
                    }

                    final Intent fillInIntent = new Intent();
                    final Bundle extras = new Bundle();

                    extras.putInt("boxid", entry.getBoxId());
                    extras.putLong("id", entry.getId());

                    fillInIntent.putExtras(extras);

                    // Only extras are set here; a click merges them into the pending intent
                    // template that the collection view holds.
                    rv.setOnClickFillInIntent(R.id.callsListEntry, fillInIntent);
                }
            } catch (final Exception e) {
                Log.w("CallsListFactory.getViewAt", e);
            }
        }

        return rv;
    }
}
