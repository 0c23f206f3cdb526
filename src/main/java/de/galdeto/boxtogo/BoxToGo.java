/*
 * Application object that sets up logging once per process, holds an in-memory contact cache
 * shared by all components and redraws the widgets when the UI mode changes. onCreate passes Log a
 * context only if the "logs" preference is on, then creates the cache, which every cache method
 * reads first by box id, then by phone number. The cache is not persisted, so each new process
 * starts with it empty.
 */
package de.galdeto.boxtogo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import androidx.multidex.MultiDexApplication;

import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactMap;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.widget.WidgetProvider;

import java.util.HashMap;
import java.util.Map;

public class BoxToGo extends MultiDexApplication {
	/**
	 * The outer key is the box id, and each ContactMap holds that box's contacts by number; this
	 * is null until onCreate runs.
	 */
	private Map<Integer, ContactMap> contactMap;

	@Override
    public void onCreate() {
		super.onCreate();
		final Context context = this.getApplicationContext();

        if (Settings.getPreference(context, "logs", false)) {
            Log.init(context);
        } else {
            Log.init(null);
        }

		Log.d("BoxToGo.onCreate ");

		this.contactMap = new HashMap<>();
	}

	@Override
    public void onTerminate() {
		Log.w("BoxToGo.onTerminate");
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int currentUiMode = newConfig.uiMode;
		// -1 means no mode has been stored yet; on that first call the current mode is saved here
		// and, since it cannot equal -1, saved again below with a widget update.
		final int lastUiMode = Settings.getPreference(this, "lastUiMode", -1);
		if (lastUiMode == -1) {
			Settings.setPreference(this, "lastUiMode", currentUiMode);
		}
		Log.d("BoxToGo.onConfigurationChanged: currentUiMode = " + currentUiMode + ", lastUiMode = " + lastUiMode + ", isNightMode = " + Settings.isNightModeActive(this));
		// Prüfe, ob sich der UI-Modus geändert hat.
		if (currentUiMode != lastUiMode) {
			Settings.setPreference(this, "lastUiMode", currentUiMode);
			// Widgets are redrawn only when the mode differs from the stored one, for example when
			// night mode is switched on.
			WidgetProvider.updateAll(this);
		}
	}

	public Contact lookupContactCache(int boxId, String number) {
		if (this.contactMap.get(boxId) != null) {
			return this.contactMap.get(boxId).get(number);
		}

		return null;
	}

	public Contact lookupContactCacheAll(String number) {
		// HashMap iteration order is unspecified, so when several boxes cache the same number,
		// which box's contact is returned is not defined.
		for (final Integer boxId : this.contactMap.keySet()) {
			final ContactMap contactMap = this.contactMap.get(boxId);
			final Contact contact = contactMap.get(number);

			if (contact != null) {
				return contact;
			}
		}

		return null;
	}

	/**
	 * Uses the entry cached for the given box and searches every box only when that misses.
	 */
	public Contact lookupContactCachePref(int boxId, String number) {
		Contact contact = lookupContactCache(boxId, number);

		if (contact == null) {
			contact = lookupContactCacheAll(number);
		}

		return contact;
	}

	public void addToContactCache(int boxId, String number, Contact contact) {
		// The box's ContactMap is created on its first insert.
		if (this.contactMap.get(boxId) == null) {
			this.contactMap.put(boxId, new ContactMap());
		}

		if (this.contactMap.get(boxId) != null) {
			this.contactMap.get(boxId).put(number, contact);
		}
	}

	public void removeContactCache(int boxId, String number) {
		if (this.contactMap.get(boxId) != null) {
			this.contactMap.get(boxId).remove(number);
		}
	}

	public void addToContactCache(int boxId, String number, String name, Bitmap photo) {
		addToContactCache(boxId, number, new Contact(name, photo));
	}

	public void clearContactCache() {
		this.contactMap.clear();
	}

	public boolean containsContactCache(int boxId, String number) {
		if (this.contactMap.get(boxId) != null && this.contactMap.get(boxId).containsKey(number)) {
			return true;
		} else {
			return false;
		}
	}
}
