/*
 * Binds statistic rows from a cursor, with the row layout and number formatting chosen by the tab
 * id. refresh fills per-box maps of country and area codes from the settings. bindView and lookup
 * both read those maps, so refresh has to run before the first bind. On the quantity and duration
 * tabs, each row is a caller: the adapter reads the photo from the application's contact cache. On
 * a cache miss while not scrolling, it starts a background lookup that stores a changed name,
 * fills the cache and then has the main looper redraw the list. The other tabs show an icon and
 * the row's label.
 */
package de.galdeto.boxtogo.callslist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class CallsListStatisticsAdapter extends ToolbarCursorAdapter {

	private final int boxId;

	/**
	 * Keyed by box id and replaced as a whole on each refresh; a box without the setting maps to
	 * "".
	 */
	private Map<Integer, String> countryCodeMap;

	private Map<Integer, String> areaCodeMap;

	private final Context context;

	private long currentEntryId = 0;

	/**
	 * One of the CallsListStatistics TAB_ constants. bindView switches on it, and an unknown value
	 * leaves the texts unformatted and the icon hidden.
	 */
	private final int tabId;

	private final BoxToGo application;

	public CallsListStatisticsAdapter(Context context, Cursor cursor, int boxId, int tabId) {
		super(context, cursor, false);

		this.context = context;
		this.boxId = boxId;
		this.tabId = tabId;

		// The cast requires the application object to be a BoxToGo; it supplies the shared contact
		// cache.
		application = (BoxToGo) context.getApplicationContext();
	}

	@Override
	public void refresh() {
		Map<Integer, String> boxMap = BoxChoose.getBoxMap(context);
		Log.d("CallsListStatisticsAdapter.refresh: boxId = " + boxId);

		// New maps rather than clearing the old ones, so boxes no longer in the box map drop out.
		countryCodeMap = new HashMap<Integer, String>();
		areaCodeMap = new HashMap<Integer, String>();

		for (Integer keyboxid : boxMap.keySet()) {

			// refresh countryCode
			String countryCode = Settings.getPreference(context, keyboxid, "countrycode", "");
			countryCodeMap.put(keyboxid, countryCode);

			// refresh areaCode
			String areaCode = Settings.getPreference(context, keyboxid, "areacode", "");
			areaCodeMap.put(keyboxid, areaCode);
		}
	}

	/**
	 * @return the currentEntryId
	 */
	public long getCurrentEntryId() {
		return currentEntryId;
	}

	/**
	 * @param currentEntryId
	 *          the currentEntryId to set
	 */
	public void setCurrentEntryId(long currentEntryId) {
		this.currentEntryId = currentEntryId;
	}

	@Override
	public int getItemPosition(long id) {
		int position = 0;

		// Linear scan over the cursor ids. An id that is not found yields 0, which is the same
		// result as a match in the first row.
		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == id) {
				position = i;
				break;
			}
		}

		return position;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.callslist_statistics_entry, parent, false);

		return view;
	}

	private void lookup(final CallsListEntry entry) {
		Log.d("CallsListStatisticsAdapter.lookup: phonenumber = " + entry.getPhonenumber());

		// Created on the main looper, so notifyDataSetChanged runs on the UI thread even though
		// the worker thread sends the message.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				notifyDataSetChanged();
			}
		};

		Thread t = new Thread() {

			@Override
			public void run() {
				// The worker thread uses the codes of the entry's own box, and these also build
				// the cache key.
				String countryCode = countryCodeMap.get(entry.getBoxId());
				String areaCode = areaCodeMap.get(entry.getBoxId());
				String numberMatch = entry.getExtendedPhonenumber(countryCode, areaCode);
				
				Contact contact = CallsList.cachePhonebookAndContaktLookup(context, entry.getBoxId(),
						entry.getPhonenumber(), countryCode, areaCode);
				
				// name found by lookup differs from the stored one
				if (!Tools.isEmpty(contact.getName()) && !contact.getName().equals(entry.getName())) {

					ContentValues values = new ContentValues();
					values.put("name", contact.getName());
					CallsListDatabase.getInstance().update(context.getContentResolver(), entry.getBoxId(), entry.getPhonenumber(), values,
							countryCode, areaCode, false);

				}
				
				// Cached even when the lookup found no photo. Later binds then get a non-null
				// contact and start no further lookup for this number. The key matches the one
				// bindView queries, because the entry's box is the adapter's box.
				application.addToContactCache(entry.getBoxId(), numberMatch, contact);

				handler.sendEmptyMessage(0);
			}
		};
		t.start();
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		String countryCode = countryCodeMap.get(boxId);
		String areaCode = areaCodeMap.get(boxId);

		// _id, name and phonenumber are read without checking the index; value1 and value2 are
		// optional and checked below.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String phonenumber = cursor.getString(cursor.getColumnIndex("phonenumber"));

		String value1 = "";
		String value2 = "";

		int columnIndexValue1 = cursor.getColumnIndex("value1");
		int columnIndexValue2 = cursor.getColumnIndex("value2");

		if (columnIndexValue1 >= 0) {
			value1 = cursor.getString(columnIndexValue1);
		}
		if (columnIndexValue2 >= 0) {
			value2 = cursor.getString(columnIndexValue2);
		}

		// A missing column or empty value becomes "0", so parseInt and parseFloat below get a
		// number, for example a total of "0" instead of "".
		if (Tools.isEmpty(value1)) {
			value1 = "0";
		}
		if (Tools.isEmpty(value2)) {
			value2 = "0";
		}

		int drawableId = 0;
		boolean callsListEntry = false;
		
		switch (tabId) {

		case CallsListStatistics.TAB_QUANTITY: {

			// Quantity tab: value1 is an integer call count and value2 a float rate per week.
			value1 = context.getString(R.string.callstotal, Integer.parseInt(value1));
			value2 = context.getString(R.string.callsperweek, Float.parseFloat(value2));

			callsListEntry = true;
			break;
		}

		case CallsListStatistics.TAB_DURATION: {

			value1 = context.getString(R.string.durationtotal, Integer.parseInt(value1));
			value2 = context.getString(R.string.durationpercall, Float.parseFloat(value2));

			callsListEntry = true;
			break;
		}

		case CallsListStatistics.TAB_DAYTIME: {

			drawableId = Settings.drawableResId(context, R.drawable.ic_action_time_large);

			value1 = context.getString(R.string.callstotal, Integer.parseInt(value1));
			value2 = context.getString(R.string.percent, Float.parseFloat(value2));

			break;
		}

		case CallsListStatistics.TAB_WEEKDAY: {

			drawableId = Settings.drawableResId(context, R.drawable.ic_action_calendar_large);

			// On this tab the name column holds a number. It is shifted by one before it is looked
			// up in weekdaysEntryValues, so "0" looks up the entry value 1.
			name = Tools.resArrayValue(context, R.array.weekdaysEntries, R.array.weekdaysEntryValues, Integer.parseInt(name) + 1);

			value1 = context.getString(R.string.callstotal, Integer.parseInt(value1));
			value2 = context.getString(R.string.percent, Float.parseFloat(value2));

			break;
		}

		case CallsListStatistics.TAB_MONTH: {

			drawableId = Settings.drawableResId(context, R.drawable.ic_action_calendar_large);

			value1 = context.getString(R.string.callstotal, Integer.parseInt(value1));
			// Month tab: value2 is parsed as an integer total duration, not as a float percentage.
			value2 = context.getString(R.string.durationtotal, Integer.parseInt(value2));

			break;
		}

		}

		ImageView imagePhoto = (ImageView) view.findViewById(R.id.imagePhoto);
		TextView name1 = (TextView) view.findViewById(R.id.name);
		TextView phone1 = (TextView) view.findViewById(R.id.phonenumber);
		TextView city1 = (TextView) view.findViewById(R.id.city);
		TextView value1_1 = (TextView) view.findViewById(R.id.value1);
		TextView value2_1 = (TextView) view.findViewById(R.id.value2);

		/*
		 * show icon
		 */
		if (callsListEntry) {
			// Only the quantity and duration tabs set callsListEntry; their rows describe a
			// caller, so an entry is built for the number and photo lookups.
			CallsListEntry callsListName = new CallsListEntry();
			callsListName.setId(id);
			callsListName.setBoxId(boxId);
			callsListName.setName(name);
			callsListName.setPhonenumber(phonenumber);

			if (Tools.isNotEmpty(callsListName.getPhonenumber())) {
				// The area code table is initialized on the first bind that needs it.
				if (!AreaCodeLookup.isInitialized()) {
					Main.initAreaCodeLookup(context);
				}

				String value = AreaCodeLookup.getInstance().getCountryAndCity(context, callsListName);

				city1.setText(value);
				city1.setVisibility(Tools.isNotEmpty(value) ? View.VISIBLE : View.GONE);

				// print phonenumber with brackets and dashes (if selected in options)
				phonenumber = AreaCodeLookup.getInstance().getDevidedPhonenumber(context,
						callsListName);
			} else {
				city1.setVisibility(View.GONE);
			}

			// Photos and letter icons appear only when Tools.isFull or Tools.isCBE returns true;
			// otherwise every caller row gets the empty-contact icon.
			if (Tools.isFull() || Tools.isCBE()) {
				int iconSize = 70;
				int iconSizeInPixels = context.getResources().getDimensionPixelSize(R.dimen.callslistPhotoSize);
				// The letter size is 70 percent of the photo dimension; for a 100 px photo, 100 *
				// 70 / 100 gives 70 px.
				int textSizeInPixel = iconSizeInPixels * iconSize / 100;
				int defaultColor = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight
						: R.color.ActionBarMenuIcon);

				Contact contact = application.lookupContactCachePref(callsListName.getBoxId(),
						callsListName.getExtendedPhonenumber(countryCode, areaCode));

				// While scrolling, no lookup starts. Until a contact with a photo is cached, the row
				// falls back to a letter or the empty icon; a lookup sets the photo on the rebind
				// it triggers.
				if (contact == null && !isScrolling()) {
					lookup(callsListName);
				}
				if (contact == null || contact.getThumbnail() == null) {
					if (Tools.isNotEmpty(name) && !name.equals(context.getString(R.string.unknownCaller))) {
						// A letter icon uses the first character of the name, unless the name is
						// the unknown-caller text.
						Tools.drawLetterRounded(imagePhoto, name.substring(0, 1), iconSizeInPixels, textSizeInPixel, defaultColor);
					} else {
						imagePhoto.setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
					}
				} else {
					Tools.drawBitmapRounded(imagePhoto, contact.getThumbnail());
				}
			} else {
				imagePhoto.setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
			}

			/*
			 * name
			 */
			if (Tools.isEmpty(name) && Tools.isEmpty(phonenumber)) {
				name1.setText(R.string.unknownCaller);
			} else if (Tools.isEmpty(name)) {
				name1.setText(phonenumber);
			} else {
				name1.setText(name);
			}

			/*
			 * phonenumber
			 */

			String phonenumberValue = Tools.isNotEmpty(name) ? phonenumber : "";
			phone1.setText(phonenumberValue);
			phone1.setVisibility(Tools.isNotEmpty(name) ? View.VISIBLE : View.GONE);
		} else {
			if (drawableId > 0) {
				imagePhoto.setImageResource(drawableId);
				imagePhoto.setVisibility(View.VISIBLE);
			} else {
				imagePhoto.setVisibility(View.GONE);
			}

			name1.setText(name);
			phone1.setText(phonenumber);
			city1.setText("");

			name1.setVisibility(Tools.isNotEmpty(name) ? View.VISIBLE : View.GONE);
			phone1.setVisibility(Tools.isNotEmpty(phonenumber) ? View.VISIBLE : View.GONE);
			// Tools.isNotEmpty("") is checked, so the city line is hidden on every non-caller row.
			city1.setVisibility(Tools.isNotEmpty("") ? View.VISIBLE : View.GONE);
		}
		
		// Collapses a doubled percent sign to one before display. replaceAll treats the pattern as
		// a regular expression, but % has no special meaning there.
		value1 = value1.replaceAll("%%", "%");
		value2 = value2.replaceAll("%%", "%");

		value1_1.setText(value1);
		value2_1.setText(value2);
	}
}
