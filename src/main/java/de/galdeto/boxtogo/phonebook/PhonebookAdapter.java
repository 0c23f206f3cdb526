/*
 * Adapts a phonebook cursor into list rows showing a name, a round photo or initial letter, a
 * matching number and the box or phonebook name. refresh() loads per-box dial prefixes, the count
 * of enabled phonebooks and the sort mode, and bindView() reads them for each row. Photos come
 * from the application's contact cache; on a miss, bindView() queues the number on a background
 * LookupWorker thread. That thread runs lookup(), which posts its result to lookupFinishedHandler
 * on the main thread; the handler caches it and redraws the list. swapCursor() rebuilds the
 * AlphabetIndexer behind the fast-scroll section methods.
 */
package de.galdeto.boxtogo.phonebook;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;

public class PhonebookAdapter extends ToolbarCursorAdapter {
	private final BoxToGo application;
	private final Context context;
	
	/**
	 * Box id to display name, read in bindView() when all boxes are shown; refresh() must run
	 * before the first bind or this stays null.
	 */
	private Map<Integer, String> boxMap;
	/**
	 * Box id to the country and area code preferences; both maps are rebuilt on every refresh()
	 * and turn raw numbers into full numbers.
	 */
	private Map<Integer, String> countryCodeMap;
	private Map<Integer, String> areaCodeMap;
	
	private AlphabetIndexer alphabetIndexer;
	private final LookupWorker lookupWorker;
	/**
	 * Number of enabled phonebooks across the shown boxes; above 1, each row also names its
	 * phonebook.
	 */
	private int filteredPhonebookCount = 0;
	/**
	 * Title mode: 1 shows "First Last", 2 shows "Last, First", any other value shows the real
	 * name.
	 */
	private int sorting = 0;
	
	private final List<OnContactLookupListener> onContactLookupListeners = new ArrayList<>();
	/**
	 * Once true, listeners are no longer called for later lookups.
	 */
	private boolean onLookupHandled = false;
	
	/**
	 * The context is cast to Activity to reach the application, so it must be one. The lookup
	 * thread starts at once and lives until quit() stops its looper.
	 */
	public PhonebookAdapter(Context context, Cursor phonebook) {
		super(context, phonebook, false);
		Log.d("PhonebookAdapter.Constructor");
		this.context = context;
		application = (BoxToGo) ((Activity) context).getApplication();
		lookupWorker = new LookupWorker();
		lookupWorker.start();
	}

	public void addOnContactLookupListener(OnContactLookupListener onContactLookupListener) {
		onContactLookupListeners.add(onContactLookupListener);
	}

	/**
	 * Ends the lookup thread; the fragment calls it when its list view is destroyed.
	 */
	public void quit() {
		// The handler is null until the worker thread has run far enough to create it; in that
		// case nothing is quit.
		if (lookupWorker.handler != null) lookupWorker.handler.getLooper().quit();
	}

	@Override
	public void refresh() {
		currentBoxId = BoxChoose.getBoxId(context);
		boxMap = BoxChoose.getBoxMap(context);
		Log.d("PhonebookAdapter.refresh: currentBoxId = " + currentBoxId);
		this.countryCodeMap = new HashMap<>();
		this.areaCodeMap = new HashMap<>();
		filteredPhonebookCount = 0;
		// Codes are stored for every box, but phonebooks are counted only for the shown ones: all
		// boxes when currentBoxId is -1, otherwise just that box.
		for (Integer boxId : boxMap.keySet()) {
			String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
			countryCodeMap.put(boxId, countryCode);
			String areaCode = Settings.getPreference(context, boxId, "areacode", "");
			areaCodeMap.put(boxId, areaCode);
			
			if (currentBoxId == -1 || boxId == currentBoxId) {
				SortedMap<Integer, String> phonebookMap = SettingsDatabase.getInstance().getIntegerStringMap(context.getContentResolver(), boxId, "phonebookids", null);
				if (phonebookMap != null && phonebookMap.size() > 0) {
					for (Map.Entry<Integer, String> phonebookEntry : phonebookMap.entrySet()) {
						// A phonebook counts unless its filter preference is turned off; the
						// default is enabled.
						if (Settings.getPreference(context, boxId, "filterphonebook_" + phonebookEntry.getKey(), true)) {
							filteredPhonebookCount++;
						}
					}
				}
			}
		}
		// Read after the loop, under the current box id, so the sort mode follows the box
		// selection and -1 has its own setting.
		sorting = Settings.getPreference(context, currentBoxId, "phonebookSorting", 0);
	}
	
	/**
	 * Runs on the worker thread. It tries photo sources in order, stopping at the first that gives
	 * a bitmap: demo drawable, device contact, downloaded box image, stored photo. The result,
	 * even null, is always posted to the main thread.
	 */
	private void lookup(final int boxId, final String phonenumber, final String name, final String imageUrl, final long modTime) {
		final String countryCode = countryCodeMap.get(boxId);
		final String areaCode = areaCodeMap.get(boxId);
		
		// Two forms are built for matching device contacts: one with country and area code, one
		// with area code only.
		final String phonenumerWithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
		final String phonenumerWithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);
		
		Log.d("PhonebookAdapter.lookup: imageUrl = " + imageUrl + ", phonenumerWithCountryCode = " + phonenumerWithCountryCode);
		
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.setData(bundle);
		// The full number is the key the main-thread handler caches under and removes from the
		// queue.
		bundle.putString("phonenumber", phonenumerWithCountryCode);
		bundle.putString("name", name);


		if (!onLookupHandled) {
			for (OnContactLookupListener onContactLookupListener : onContactLookupListeners) {
				// Each listener's return overwrites the flag, so the last listener called decides
				// whether listeners run again.
				onLookupHandled = onContactLookupListener.onLookup(phonenumerWithCountryCode);
			}
		}

		Bitmap photo = null;
		if (Tools.isDemo(context)) {
			// Demo mode picks one of ten bundled drawables from the byte sum of the number; for
			// "12" the sum is 49 + 50 = 99, and 99 % 10 = 9 selects "contact9".
			int sum = 0;
			byte b[] = phonenumber.getBytes();
			for (byte element : b) {
				sum += element;
			}
			int id = context.getResources().getIdentifier("contact" + (sum % 10), "drawable", context.getPackageName());
			photo = BitmapFactory.decodeResource(context.getResources(), id);
		}

		File file;

		if (photo == null) {
			Cursor contactData = CallsList.lookupPhonenumber(context, phonenumber, phonenumerWithCountryCode, phonenumerWithAreaCode);

			if (contactData != null) {
				// The "_id" column of the matched contact is used as the photo id; 0 or less means
				// no photo to read.
				long photo_id = contactData.getLong(contactData.getColumnIndex("_id"));

				if (photo_id > 0) {
					photo = CallsList.readPhoto(context, photo_id);
					Log.d("PhonebookAdapter.lookup.contact: " + phonenumerWithCountryCode + ": found photo_id = " + photo_id);
				}

				contactData.close();
			}
		}

		Log.d("PhonebookAdapter.lookup.contact: " + phonenumerWithCountryCode + ", photo = " + photo);

		if (photo == null && Tools.isNotEmpty(imageUrl)) {
			file = Tools.appDirectory(context);
			File directory = new File(file, context.getString(R.string.directoryPhotos));
			//noinspection ResultOfMethodCallIgnored
			directory.mkdirs();

			File filename = new File(directory, phonenumerWithCountryCode + "_" + boxId + ".jpg");
			Log.d("PhonebookAdapter.lookup.phonebook: filename = " + filename + ", exists = " + filename.exists() + ", lastModified = " + Tools.timeToStr(filename.lastModified()) + ", modTime = " + Tools.timeToStr(modTime));

			// Download only when no cached file exists, or when the entry has a known change time
			// newer than the file. A modTime of 0 (unparsed) never forces a refresh of an existing
			// file.
			if (!filename.exists() || modTime != 0 && modTime > filename.lastModified()) {
				photo = Phonebook.downloadPhotoFromFritzBox(context, boxId, imageUrl, filename, modTime);
			}

			Log.d("PhonebookAdapter.lookup.phonebook: photo = " + photo);
		}

		// Last fallback after the demo, contact and download steps found nothing.
		if (photo == null ) {
			photo = Phonebook.loadPhotoFromSdCardPref(context, boxId, phonenumerWithCountryCode);
		}

		bundle.putParcelable("photo", photo);
		bundle.putInt("boxid", boxId);

		lookupFinishedHandler.sendMessage(msg);
	}
	
	/**
	 * Bound to the main looper, so the cache update and notifyDataSetChanged() run on the UI
	 * thread. The rebind then finds the number in the cache and stops queuing it; removing it from
	 * the queue afterwards lets it be queued again later.
	 */
	final Handler lookupFinishedHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String phonenumber = bundle.getString("phonenumber");
			String name = bundle.getString("name");
			Bitmap photo = bundle.getParcelable("photo");
			int boxId = bundle.getInt("boxid");
			Log.d("PhonebookAdapter.lookupFinishedHandler: boxId = " + boxId + ", phonenumber = " + phonenumber + ", name = " + name + ", photo = " + photo);
			application.addToContactCache(boxId, phonenumber, name, photo);
			notifyDataSetChanged();
			lookupWorker.removeFromQueue(phonenumber);
		}
	};

	@Override
	protected void onContentChanged() {
		// Intentionally ignored; the list is refreshed explicitly
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.phonebook_entry, parent, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Column names must match the phonebook cursor's query; a missing column makes
		// getColumnIndex return -1 and the read fails.
		String realName = cursor.getString(cursor.getColumnIndex("realname"));
		String firstName = cursor.getString(cursor.getColumnIndex("firstname"));
		String lastName = cursor.getString(cursor.getColumnIndex("lastname"));
		String phonenumber = cursor.getString(cursor.getColumnIndex("numbers"));
		String phonenumberNaked = cursor.getString(cursor.getColumnIndex("nakednumbers"));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		int boxId = cursor.getInt(cursor.getColumnIndex("boxid"));
		String imageUrl = cursor.getString(cursor.getColumnIndex("imageurl"));
		String phonebookName = cursor.getString(cursor.getColumnIndex("phonebookname"));
		long modTime = 0;

		// A missing or unparsable "modtime" leaves modTime at 0, which lookup() treats as unknown.
		try {
			String modTimeStr = cursor.getString(cursor.getColumnIndex("modtime"));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			Date d = sdf.parse(modTimeStr);
			modTime = d.getTime();
		} catch (Exception e) {
		}

		if (Tools.isDemo(context)) {
			realName = Demo.demoPhonebookEntry(context, id).getRealName();
		}
		
		TextView textView = view.findViewById(R.id.title);
		String title;
		if (sorting == 1) {
			if (Tools.isNotEmpty(firstName) && Tools.isNotEmpty(lastName)) {
				title = firstName + " " + lastName;
			} else if (Tools.isNotEmpty(firstName)) {
				title = firstName;
			} else if (Tools.isNotEmpty(lastName)) {
				title = lastName;
			} else {
				title = realName;
			}
		} else if (sorting == 2) {
			if (Tools.isNotEmpty(firstName) && Tools.isNotEmpty(lastName)) {
				title = lastName + ", " + firstName;
			} else if (Tools.isNotEmpty(lastName)) {
				title = lastName;
			} else if (Tools.isNotEmpty(firstName)) {
				title = firstName;
			} else {
				title = realName;
			}
		} else {
			title = realName;
		}
		textView.setText(title);
		markConstraint(textView);
		
		ImageView iconView = view.findViewById(R.id.image);
		Bitmap photo = null;
		
		// Photo lookup only for full and CBE versions
		if (Tools.isNotEmpty(phonenumberNaked)) {
			String [] phonenumbers = phonenumberNaked.split(",");
			if (phonenumbers.length > 0) {
				Set<String> numbers = new LinkedHashSet<>(Arrays.asList(phonenumbers));

				for (String number : numbers) {
					if (number.length() > 0 && (Tools.isFull() || Tools.isCBE())) {
						String phonenumberWithCountryCode = CallsListEntry.getExtendedPhonenumber(number, countryCodeMap.get(boxId), areaCodeMap.get(boxId));
						
						// Cache hit with a thumbnail: that photo is copied to every other number
						// of the entry not yet cached, so a contact found by one number shows the
						// same photo under all of them, and the loop ends.
						Contact contact = application.lookupContactCachePref(boxId, phonenumberWithCountryCode);
						if (contact != null) {
							photo = contact.getThumbnail();
							if (photo != null) {
								for (String number2 : numbers) {
									if (number2.length() > 0) {
										phonenumberWithCountryCode = CallsListEntry.getExtendedPhonenumber(number2, countryCodeMap.get(boxId), areaCodeMap.get(boxId));
										if (!application.containsContactCache(boxId, phonenumberWithCountryCode)) {
											application.addToContactCache(boxId, phonenumberWithCountryCode, realName, photo);
										}
									}
								}
								break;
							}
							
						} else if (!isScrolling()) {
							lookupWorker.addToQueue(boxId, phonenumberWithCountryCode, realName, imageUrl, modTime);
						}
					}
				}
			}
		}

		if (Tools.isFull() || Tools.isCBE()) {
			if (photo != null) {
				Tools.drawBitmapRounded(iconView, photo);
			} else if (Tools.isNotEmpty(title)) {
				int photoSize = context.getResources().getDimensionPixelSize(R.dimen.phonebookPhotoSize);
				// The letter is 70 percent of the photo size with integer division: a 48 px photo
				// gives 48 * 70 / 100 = 33 px.
				int letterSize = photoSize * 70 / 100;
				int background_color = ContextCompat.getColor(context, Settings.isThemeLight(context) ? R.color.ActionBarMenuIconLight : R.color.ActionBarMenuIcon);
				Tools.drawLetterRounded(iconView, title.substring(0, 1), photoSize, letterSize, background_color);
			} else {
				iconView.setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
			}
		} else {
			iconView.setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));
		}

		textView = view.findViewById(R.id.summary);
		// The summary shows only when the search text looks like a phone number. The first stored
		// number whose naked form contains the cleaned search text is shown in its formatted form.
		if (Tools.isNotEmpty(getSearchConstraint()) && Tools.isPhonenumber(getSearchConstraint()) && Tools.isNotEmpty(phonenumberNaked)) {
			textView.setVisibility(View.VISIBLE);
			// assume that phonenumberNaked and phonenumber contain the same numbers at the same position
			List<String> phonenumbersNaked = Tools.explode(phonenumberNaked, ",");
			List<String> phonenumbers = Tools.explode(phonenumber, ",");
			for (int i = 0; i < phonenumbersNaked.size(); i++) {
				if (phonenumbersNaked.get(i).contains(Tools.cleanPhonenumber(getSearchConstraint()))) {
					textView.setText(phonenumbers.get(i));
					break;
				}
			}
			markConstraint(textView);
		} else {
			textView.setVisibility(View.GONE);
		}
		
		textView = view.findViewById(R.id.boxName);
		String boxName = "";
		// With all boxes shown, the row names its box. With more than one enabled phonebook, the
		// phonebook name follows, on a new line if a box name is present, so a row can read "Box
		// A\nPrivate".
		if (currentBoxId == -1) {
			boxName = boxMap.get(boxId);
		}
		if (filteredPhonebookCount > 1) {
			boxName += Tools.isNotEmpty(boxName) ? "\n" + phonebookName : phonebookName;
		}
		textView.setText(boxName);
		textView.setVisibility(Tools.isNotEmpty(boxName) ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public Object[] getSections() {
		return ToolbarCursorAdapter.ALPHABETIC_SECTIONS_ARRAY;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// Without a cursor there is no indexer, and indexer errors fall back to section 0 rather
		// than failing fast scrolling.
		try {
			return alphabetIndexer != null ? alphabetIndexer.getSectionForPosition(position) : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		try {
			return alphabetIndexer != null ? alphabetIndexer.getPositionForSection(sectionIndex) : 0;
		} catch (Exception e) {
			return 0;
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (cursor != null) {
			// Indexes the "SORT_COLUMN" column against the shared alphabet. A null cursor keeps
			// the previous indexer.
			alphabetIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("SORT_COLUMN"), ToolbarCursorAdapter.ALPHABETIC_SECTIONS_STRING);
		}
		return super.swapCursor(cursor);
	}
	
	/**
	 * Background thread with its own Looper; lookup() and the contact and photo I/O run here, off
	 * the UI thread. addToQueue() sends to its handler and waits until run() has created it.
	 */
	private class LookupWorker extends Thread {
		public Handler handler;
		/**
		 * Numbers already sent to the handler and not yet finished; it stops a number from being
		 * queued twice while its lookup is pending.
		 */
		private final Set<String> queue = new HashSet<>();
		/**
		 * Released once, after the handler exists, so senders never see a null handler.
		 */
		private final CountDownLatch handlerReady = new CountDownLatch(1);
		public void run() {
			Looper.prepare();
			
			// Created after Looper.prepare(), so it binds to this thread's looper and
			// handleMessage runs here.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int boxId = msg.getData().getInt("boxid");
					String phonenumber = msg.getData().getString("phonenumber");
					String name = msg.getData().getString("name");
					String imageUrl = msg.getData().getString("imageurl");
					long modTime = msg.getData().getLong("modtime");

					// strip a leading dial code like "*31#"
					phonenumber = (Tools.isNumeric(phonenumber)) ? phonenumber.replaceFirst("[*0-9]+#", "") : phonenumber;

					lookup(boxId, phonenumber, name, imageUrl, modTime);
				}
			};
			handlerReady.countDown();
			
			Looper.loop();
		}
		
		public void addToQueue(int boxId, String phonenumber, String name, String imageUrl, long modTime) {
			Log.d("PhonebookAdapter.LookupWorker.addToQueue: phonenumber = " + phonenumber);
			try {
				// Blocks the calling thread until run() has created the handler. If interrupted,
				// the interrupt flag is restored and the request is dropped.
				handlerReady.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			if (!queue.contains(phonenumber)) {
				queue.add(phonenumber);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				msg.setData(bundle);
				bundle.putInt("boxid", boxId);
				bundle.putString("phonenumber", phonenumber);
				bundle.putString("name", name);
				bundle.putString("imageurl", imageUrl);
				bundle.putLong("modtime", modTime);
				handler.sendMessage(msg);
			}
		}
		
		public void removeFromQueue(String phonenumber) {
			queue.remove(phonenumber);
		}
	}

	/**
	 * Called from the lookup thread with the full number before the photo search; returning true
	 * stops further listener calls.
	 */
	public interface OnContactLookupListener {
		boolean onLookup(String phonenumber);
	}
}
