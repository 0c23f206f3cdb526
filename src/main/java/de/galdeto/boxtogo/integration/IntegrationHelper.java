package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.services.IntegrationService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

/**
 * Activity handling dial requests.
 */
public class IntegrationHelper extends BoxToGoActivity {
	/**
	 * Wrong dial mode.
	 */
	public static int DIAL_MODE_INVALID = -1;
	/**
	 * Normal dialer of FritzBox
	 */
	public static int DIAL_MODE_PHONE = 0;
	/**
	 * Dialer of the callthrough function
	 */
	public static int DIAL_MODE_CALLTHROUGH = 1;
	/**
	 * Skype
	 */
	public static int DIAL_MODE_SKYPE = 2;
	/**
	 * Dialer of the DialHelper service.
	 */
	public static int DIAL_MODE_DIAL_HELPER = 3;
	private final Context context = this;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Integration.OnCreate");
		// Theme and language are applied before super.onCreate so the window uses them.
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);

		final int boxId = getIntent().getIntExtra("boxid", 0);
		// A missing mode gives DIAL_MODE_INVALID; it, DIAL_MODE_PHONE and DIAL_MODE_SKYPE all take
		// the normal dial path below.
		final int mode = getIntent().getIntExtra("mode", DIAL_MODE_INVALID);
		final String phonenumber = getIntent().getStringExtra("phonenumber");
		final String name = getIntent().getStringExtra("name");
		final boolean rememberChoice = getIntent().getBooleanExtra("rememberChoice", false);
		final boolean anonymous = getIntent().getBooleanExtra("anonymous", false);
		Log.d("Integration.onCreate: boxId = " + boxId + ", mode = " + mode + ", phonenumber = " + phonenumber + ", name = " + name + ", rememberChoice = " + rememberChoice + ", anonymous = " + anonymous);

		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(7);

		try {
			// False means the dial is still waiting on a permission answer or a DialHelper
			// callback, so the activity must stay open.
			boolean finish;
			if (mode == DIAL_MODE_DIAL_HELPER) {
				finish = dialDialHelper(boxId, phonenumber, anonymous);
			} else if (mode == DIAL_MODE_CALLTHROUGH) {
				finish = dialCallthrough(boxId, phonenumber, anonymous);
			} else {
				finish = dialNormal(phonenumber, anonymous);
			}

			// The choice is remembered even when the dial has not completed yet.
			if (rememberChoice) {
				addToBlackOrWhiteList(boxId, mode, phonenumber, name);
			}

			if (finish) {
				finish();
			}
		} catch(Exception e) {
			// Failures are only logged; the activity is then left open.
			Log.w("Integration.onCreate", e);
		}
	}

	/**
	 * Opens the given phonenumer number with {@link Intent} and a explicit application directly.
	 *
	 * @param context the {@link Context}
	 * @param phonenumber the phonenumber number
 	 * @return boolean value indicates if operation was completed
	 */
	public static boolean dialOverExplicitApp(Context context, String phonenumber) {
		Log.d("Integration.dialOverExplicitApp: phonenumber = " + phonenumber);

		// From Android 10 on, IntegrationService is told not to redirect the next call, which is
		// the one started here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			IntegrationService.noRedirectNextCall(context);
		}

		// Both permissions are needed; otherwise they are requested and false is returned so the
		// caller keeps its activity open.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			final Uri uri = Tools.phonenumberToUri(phonenumber);
			Log.d("Integration.dialOverExplicitApp: uri = " + uri);

			try {
				context.startActivity(new Intent(Intent.ACTION_CALL, uri));
			} catch (ActivityNotFoundException e) {
				Log.w("Integration.dialOverExplicitApp", e);
				// Without an app handling ACTION_CALL, the dialer is opened with the number
				// instead; true is returned in both cases.
				context.startActivity(new Intent(Intent.ACTION_DIAL, uri));
			}
			return true;
		} else {
			// Here the context must be an Activity, or the cast fails.
			ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE }, 11);
			return false;
		}
	}

	/**
	 * Simple start dialer with number.
	 *
	 * @param phonenumber phonenumber
	 * @param anonymous   anonymous
	 * @return boolean value indicates if operation was completed
	 */
	private boolean dialNormal(String phonenumber, boolean anonymous) {
		// "#31#" is the standard prefix for suppressing caller ID, e.g. "0301234" with anonymous
		// set becomes "#31#0301234".
		phonenumber = (anonymous ? "#31#" : "") + phonenumber;
		Log.d("Integration.dialNormal: phonenumber = " + phonenumber);
		return dialOverExplicitApp(context, phonenumber);
	}

	/**
	 * Dials the callthrough of this box, stated by parameter.
	 *
	 * @param boxId       box id
	 * @param phonenumber phonenumber
	 * @param anonymous   anonymous
	 * @return boolean value indicates if operation was completed
	 */
	private boolean dialCallthrough(int boxId, String phonenumber, boolean anonymous) {
		Log.d("Integration.dialCallthrough: phonenumber = " + phonenumber);
		// The anonymous flag goes to callthroughNumber instead of being prefixed here.
		return dialOverExplicitApp(context, CallsList.callthroughNumber(context, boxId, phonenumber, anonymous));
	}

	/**
	 * Layouts the data for the DialHelper service and call it.
	 *
	 * @param boxId       box id
	 * @param phonenumber phonenumber
	 * @param anonymous   anonymous
	 * @return boolean value indicates if operation was completed
	 */
	private boolean dialDialHelper(int boxId, String phonenumber, boolean anonymous) {
		Log.d("Integration.dialDialHelper: phonenumber = " + phonenumber);
		final CallsListEntry callsListEntry = new CallsListEntry();
		callsListEntry.setBoxId(boxId);
		callsListEntry.setPhonenumber(phonenumber);
		callsListEntry.setAnonymous(anonymous);
		// The handler runs on the main looper and finishes the activity once DialHelper reports
		// back; until then, false keeps it open.
		CallsList.dialHelperPhoneDeviceChooser(context, boxId, callsListEntry, new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Log.d("Integration.dialDialHelper.handler");
				finish();
			}
		});
		return false;
	}

	/**
	 * Opens the given phonenumber with skype client, formatted as skype uri scheme {@code skype:phonenumber?call}
	 *
	 * @param context     the {@link Context}
	 * @param phonenumber the phonenumber.
	 * @return always {@code true}
	 */
	public static boolean dialSkype(Context context, String phonenumber) {
		Log.d("Integration.dialSkype: phonenumber = " + phonenumber);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The number is inserted as is, e.g. "+4930123" gives "skype:+4930123?call".
		Uri data = Uri.parse("skype:" + phonenumber + "?call");
		Log.d("Integration.dialSkype: uri = " + data);
		i.setData(data);
		context.startActivity(i);
		return true;
	}

	/**
	 * Checks all known fritzboxes for the given phone number for existence in the callthrough
	 * whitelist.
	 *
	 * @param context     the {@link Context}
	 * @param phonenumber the phonenumber
	 * @return boxId or {@link Integer#MAX_VALUE} if not found.
	 */
	public static int inCallthroughWhitelist(Context context, final String phonenumber) {
		// The first box in set order whose whitelist matches wins; Integer.MAX_VALUE marks no
		// match.
		for (int boxId : BoxChoose.getBoxIdSet(context)) {
			final String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
			final String areacode = Settings.getPreference(context, boxId, "areacode", "");
			final ContactList callthroughWhiteList = new ContactList(Settings.getPreference(context, boxId, "callthroughwhitelist", ""));
			Log.d("Integration.inCallthroughWhitelist: boxId = " + boxId + ", callthroughWhiteList = " + callthroughWhiteList);
			// Matching uses each box's own country and area code.
			final ContactList contactList = callthroughWhiteList.find(phonenumber, countrycode, areacode, true);
			if (!contactList.isEmpty()) {
				Log.d("Integration.inCallthroughWhitelistt: found item = " + contactList + " in boxId = " + boxId);
				return boxId;
			}
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Checks for the given phone number for existence in the callthrough blacklist.
	 *
	 * @param context     the {@link Context}
	 * @param phonenumber the phonenumber
	 * @return true if found in blacklist
	 */
	public static boolean inBlacklist(Context context, final String phonenumber) {
		// The blacklist is one global preference, not per box, so no country or area code is
		// applied.
		final ContactList callthroughBlackList = new ContactList(Settings.getPreference(context, "callthroughblacklist", ""));
		Log.d("Integration.inBlacklist: callthroughblacklist = " + callthroughBlackList);
		final ContactList contactList = callthroughBlackList.find(phonenumber, null, null, true);
		if (!contactList.isEmpty()) {
			Log.d("Integration.inBlacklist: found item = " + contactList);
			return true;
		}
		return false;
	}

	/**
	 * @param boxId       box id
	 * @param mode        mode
	 * @param phonenumber phonenumber
	 * @param name        name
	 */
	private void addToBlackOrWhiteList(int boxId, int mode, String phonenumber, String name) {
		Log.d("Integration.addToBlackOrWhiteList: boxId = " + boxId + ", mode = " + mode + ", phonenumber = " + phonenumber + ", name = " + name);

		// Callthrough choices go to that box's whitelist and normal-phone choices to the global
		// blacklist; other modes store nothing. A number already present is not added twice, but
		// the list is written back either way.
		if (mode == DIAL_MODE_CALLTHROUGH) {
			final ContactList callthroughWhiteList = new ContactList(Settings.getPreference(context, boxId, "callthroughwhitelist", ""));
			if (!callthroughWhiteList.containsPhonenumber(phonenumber, null, null)) {
				callthroughWhiteList.add(new Contact(name, phonenumber));
			}
			Log.d("Integration.addToBlackOrWhiteList: callthroughwhitelist = " + callthroughWhiteList);
			Settings.setPreference(context, boxId, "callthroughwhitelist", callthroughWhiteList.toXml());
		} else if (mode == DIAL_MODE_PHONE) {
			final ContactList callthroughBlackList = new ContactList(Settings.getPreference(context, "callthroughblacklist", ""));
			if (!callthroughBlackList.containsPhonenumber(phonenumber, null, null)) {
				callthroughBlackList.add(new Contact(name, phonenumber));
			}
			Log.d("Integration.addToBlackOrWhiteList: callthroughblacklist = " + callthroughBlackList);
			Settings.setPreference(context, "callthroughblacklist", callthroughBlackList.toXml());
		}
	}

	/**
	 * Checks if callthrough is enabled.
	 *
	 * @param context the {@link Context}
	 * @param boxId   box id
	 * @return true if enabled
	 */
	public static boolean callthroughEnabled(Context context, int boxId) {
		// Callthrough counts as enabled only when both number and PIN are set.
		final String callthroughNumber = Settings.getPreference(context, boxId, "callthroughnumber", "");
		final String callthroughPin = Settings.getPasswordPreference(context, boxId, "callthroughpin", "");
		return Tools.isNotEmpty(callthroughNumber) && Tools.isNotEmpty(callthroughPin);
	}
}
