/*
 * A list fragment that shows the call log of one box, or of every box when the box id is -1,
 * loaded by a CursorLoader. The loader's selection comes from per-box filter flags, the sorting
 * code and the search text, or, while an entry's action mode is open, from that entry's name and
 * number. Refreshes, contact lookups and voice-to-text go to ConnectionService as intents. Box
 * requests such as dialing, clearing lists and downloading messages or faxes run on plain threads
 * and report back through main-looper Handlers. The static half builds call notifications, the
 * launcher badge, dial strings and contact lookups for callers outside the fragment, while one
 * shared MediaPlayer, with the playbackView and selectedEntry fields, serves inline playback and
 * the transcript dialog until onDestroy releases it.
 */
package de.galdeto.boxtogo.callslist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.BoxToGoPassword;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import de.galdeto.boxtogo.command.Command;
import de.galdeto.boxtogo.command.CommandWrapper;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialogDialHelper;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.activity.result.ActivityResult;
import de.galdeto.boxtogo.phonebook.PhonebookActivity;
import de.galdeto.boxtogo.reverselookup.PhonebookWebsite;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.reverselookup.ReverseLookupListener;
import de.galdeto.boxtogo.utils.ActivityResultHelper;
import de.galdeto.boxtogo.utils.NetworkUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import android.app.Dialog;
import android.media.AudioManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.core.content.FileProvider;
import de.galdeto.boxtogo.main.InApp;
import java.util.Arrays;
import android.app.PendingIntent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import androidx.core.app.NotificationCompat;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.integration.ContactListDialog;
import de.galdeto.boxtogo.receiver.CallsListNotificationReceiver;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.leolin.shortcutbadger.ShortcutBadger;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.utils.Speech;
import android.content.res.Configuration;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.views.ListItemToolbarAnimation;
import java.util.TreeMap;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.ArrayAdapter;
import androidx.appcompat.widget.PopupMenu;
import de.galdeto.boxtogo.fax.SendFax;
import android.content.pm.ResolveInfo;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import de.galdeto.boxtogo.utils.Base64;
import de.galdeto.boxtogo.utils.BetterLinkMovementMethod;
import java.io.FileOutputStream;
import android.annotation.SuppressLint;
import android.text.method.LinkMovementMethod;
import android.widget.ImageButton;
import androidx.annotation.NonNull;
import java.net.URL;

public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
	/**
	 * Broadcast action this fragment listens on, returned by getUpdateReceiverAction; the "action"
	 * string extra of each such intent selects the branch taken in onReceive.
	 */
	public static final String		INTENT_UPDATE = "de.galdeto.boxtogo.CallsList.UPDATE";
	/**
	 * Prefix of the per-box preference keys holding the on/off state of each own phone number in
	 * the filter dialog; dialogFilter builds the same keys from the literal text.
	 */
	public static final String		FILTER_OWN_PHONENUMBER_PREFIX = "filterownphonenumber_";

	public static final int				MAX_CONTACT_IMAGE_SIZE = 96;

	/**
	 * Mode values for openFax and downloadMessage: 0 opens or plays the downloaded file, any other
	 * value shares the entry once the file is local.
	 */
	public static final int				MODE_OPEN = 0;
	public static final int				MODE_SHARE = 1;

	/**
	 * Values of the "rightcolumn" preference as fillNotification reads them: 0 prefers the device,
	 * then the display name, then the own number; 1 skips the device; 2 uses only the own number.
	 */
	public static final int				RIGHT_COLUMN_DEVICE = 0;
	public static final int				RIGHT_COLUMN_DISPLAY_NAME = 1;
	public static final int				RIGHT_COLUMN_OWN_PHONENUMBER = 2;

	/**
	 * Holds the fixed filter entries first (twelve from getFilterChoice), then, after dialogFilter
	 * has run, one flag per own phone number of the box. Index 3 also makes delete skip its
	 * collapse animation, and index 11 decides whether marking an entry cancels playback.
	 */
	private boolean[]							filterChoice = new boolean[12];
	/**
	 * Sorting code kept in the per-box "sorting" preference; dialogSorting maps its single-bit
	 * values to the four sort columns, and 8 is the default.
	 */
	private int						sorting;
	/**
	 * Caller of the entry whose action mode is open; while either field is set and the box's
	 * "callslistentryfilter" setting is true, onCreateLoader returns only that caller's rows.
	 */
	private String				filterName;
	private String				filterPhonenumber;
	private Activity							context;
	private BoxToGo							application;
	private ListView						listView;
	/**
	 * Row whose toolbar currently hosts the inline playback controls; pausePlayback and
	 * cancelPlayback update its buttons, and the seekbar loop stops rescheduling once it is null.
	 */
	private View							playbackView;
	/**
	 * Entry of the row last acted on in onActionClick; playback, the voice-to-text advert and the
	 * purchase result use it after the click has returned.
	 */
	private CallsListEntry					selectedEntry;

	/**
	 * One player for inline playback and the transcript dialog; each new playback resets it first,
	 * so only one message sounds at a time, and onDestroy releases it.
	 */
	private final MediaPlayer       mediaPlayer = new MediaPlayer();
	/**
	 * Seekbar tick: feeds the player's current position to updatePlaybackSeekbar, which posts this
	 * runnable again every 500 ms until it is removed.
	 */
	final Runnable                  runnablePlayback = () -> updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
	/**
	 * Built without a Looper argument, so it posts to the looper of the thread that constructs the
	 * fragment.
	 */
	final Handler                   handlerPlayback = new Handler();

	/**
	 * Callback of the contextual action bar; startActionMode replaces it when no mode is running
	 * or the old callback's entry was cleared by onDestroyActionMode.
	 */
	private CallsListEntryActionMode actionModeCallback;
	private ActionMode actionMode;


	/**
	 * Loads the current box's filter flags and sorting before any loader exists, so the first
	 * query in onCreateLoader already applies them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		application = (BoxToGo)context.getApplication();

		// Typing on the keyboard while this fragment's activity has focus starts a local search.
		context.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		int aBoxId = BoxChoose.getBoxId(context);
		Log.d("CallsList.OnCreate: boxId = " + aBoxId);

		filterChoice = getFilterChoice(context, aBoxId);
		sorting = Settings.getPreference(context, aBoxId, "sorting", 8);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// On this tab the floating button opens the filter dialog (see
		// onFloatingActionButtonClicked); a long press only shows its label as a toast.
		setFloatingActionButtonAvailable(true);
		getFloatingActionButton().setImageResource(Settings.isThemeLight(context) ? R.drawable.ic_action_filter : R.drawable.ic_action_filter_light);
		getFloatingActionButton().setContentDescription(getString(R.string.filter));

		getFloatingActionButton().setOnLongClickListener(view1 -> {
			Toast.makeText(context, R.string.filter, Toast.LENGTH_LONG).show();

			return true;
		});

		return view;
	}

	@Override
	public boolean onFloatingActionButtonClicked(int aBoxId) {
		dialogFilter(aBoxId);

		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d("CallsList.onActivityCreated");

		// Multiple choice lets the adapter keep several selected rows for the action mode, and
		// long presses are sent to onItemLongClick, which acts like a tap on the row's photo.
		listView = getListView();
		listView.setOnScrollListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemLongClickListener(this);

		// The same adapter class also serves the home screen widget, so the flag tells it that it
		// draws the in-app list.
		getCallsListAdapter().setWidget(false);

		getCallsListAdapter().refresh();

		// The adapter calls this listener when it wants to resolve callers from the contacts. With
		// READ_CONTACTS granted the grant is recorded and the location check follows; without it
		// the consent dialog is shown unless the user already said no once, in which case only the
		// location check runs.
		getCallsListAdapter().addOnContactLookupListener(entry -> {
			Log.d("CallsList.onActivityCreated.onLookup: entry = " + entry);

			boolean permissionReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			Log.d("CallsList.onActivityCreated.onLookup: permissionReadContacts = " + permissionReadContacts);

			if (permissionReadContacts) {
				Settings.setPreference(context, "readContactsPermission", true);
				checkLocationPermission();
			} else {
				Log.d("CallsList.onActivityCreated.onLookup: shouldShowRequestPermissionRationale = " + ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS));

				// Denied means the preference exists and is false; a missing preference means the
				// user was never asked, which shows the consent dialog.
				boolean permissionDenied = Settings.preferenceExists(context, "readContactsPermission") && !Settings.getBoolPreference(context, "readContactsPermission");
				Log.d("CallsList.onActivityCreated.onLookup: permissionDenied = " + permissionDenied);
				if (!permissionDenied) {
					dialogContactsPermission();
				} else {
					checkLocationPermission();
				}
			}

			return true;
		});
	}

	@Override
	public void onBoxChanged(int aOldBoxId, int aBoxId) {
		filterChoice = getFilterChoice(context, aBoxId);
		sorting = Settings.getPreference(context, aBoxId, "sorting", 8);

		super.onBoxChanged(aOldBoxId, aBoxId);

		pausePlayback();
	}

	@Override
	protected String getUpdateReceiverAction() {
		return INTENT_UPDATE;
	}

	@Override
	protected void onReceive(Intent aIntent) {
		// Every intent on INTENT_UPDATE must carry an "action" extra, since it is compared with
		// equals directly; actions not handled here go to the superclass.
		String action = aIntent.getStringExtra("action");

		Log.d("Callslist.onReceive: action = " + action);

		if (action.equals("updatetitle")) {
			if (getActivity() != null) {
				((Main)getActivity()).refreshTitle();
			}
		} else if (action.equals("restoreposition")) {
			restorePosition(boxId);
		} else if (action.equals("backupposition")) {
			backupPosition(boxId);
		} else if (action.equals("refresh")) {
			// A box id of -1 means all boxes are shown, so each configured box is refreshed on its
			// own.
			if (boxId == -1) {
				for (Integer boxId : BoxChoose.getBoxIdSet(context)) {
					refresh(boxId);
				}
			} else {
				refresh(boxId);
			}
		} else if (action.equals("filter")) {
			dialogFilter(boxId);
		} else if (action.equals("count")) {
			// The toast names the box sent in the intent, while the newest entry is looked up for
			// the fragment's box and only scrolled into view, without selecting or expanding it.
			int bId = aIntent.getIntExtra("boxid", boxId);

			// While the password screen is shown no toast appears, but the scroll below still
			// happens.
			if (!BoxToGoPassword.isVisible(context)) {
				newCallsToast(context, bId, aIntent.getIntExtra("count", 0));
			}

			CallsListEntry entry = CallsListDatabase.getInstance().latest(context.getContentResolver(), boxId);
			if (entry != null) {
				scrollIntoViewIfNeeded(entry, false);
			}
		} else if (action.equals("refreshThumbnail")) {
			// Name and photo from the intent go into the application's contact cache under box and
			// number; notifyDataSetChanged only redraws rows, which then read the cache.
			int bId = aIntent.getIntExtra("boxid", 0);
			String phonenumber = aIntent.getStringExtra("phonenumber");
			String name = aIntent.getStringExtra("name");
			Bitmap photo = (Bitmap)aIntent.getParcelableExtra("bitmap");

			Log.d("CallsList.onReceive.ACTION_REFRESH_THUMBNAIL: boxId = " + bId + ", phonenumber = " + phonenumber + ", name = " + name + ", photo = " + photo);

			application.addToContactCache(bId, phonenumber, name, photo);

			getAdapter().notifyDataSetChanged();
		} else if (action.equals("refreshThumbnails")) {
			Log.d("CallsList.onReceive.ACTION_REFRESH_THUMBNAILS");

			// Dropping the whole cache and refreshing the adapter makes every row look its caller
			// up again.
			application.clearContactCache();
			getAdapter().refresh();
			getAdapter().notifyDataSetChanged();
		} else if (action.equals("openVoiceTranscript")) {
			// Opens the transcript dialog for the entry id from the intent; a missing id (-1) or
			// unknown entry does nothing.
			long id = aIntent.getLongExtra("id", -1);

			Log.d("CallsList.onReceive.ACTION_OPEN_VOICE_TRANSCRIPT: id = " + id);

			CallsListEntry entry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), id);
			if (entry != null) {
				dialogVoiceTranscript(entry);
			}
		} else {
			super.onReceive(aIntent);
		}
	}

	@Override
	public String getTitle() {
		return getString(R.string.callslist);
	}

	@Override
	public String getTab() {
		return "callslist";
	}

	/**
	 * Consent dialog shown before the system READ_CONTACTS request. It cannot be dismissed, so one
	 * of its two buttons always runs, and both paths end in checkLocationPermission. The answer is
	 * stored in "readContactsPermission", which the lookup listener in onActivityCreated reads to
	 * avoid asking again.
	 */
	private void dialogContactsPermission() {
		Log.d("CallsList.dialogContactsPermission");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.contactsPermissionTitle);
		builder.setView(LayoutInflater.from(context).inflate(R.layout.contacts_permission_hint, null));
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.iAgree, (dialog, which) -> {
			permissionResultHelper.launch(Manifest.permission.READ_CONTACTS, result -> {
				Settings.setPreference(context, "readContactsPermission", result);
				// On a grant the contact cache is dropped and the rows redrawn; then, on a
				// background thread because it loads the whole list, all numbers of the current
				// box are sent to ConnectionService for a contacts-only lookup.
				if (result) {
					application.clearContactCache();
					getAdapter().refresh();
					getAdapter().notifyDataSetChanged();

					new Thread() {
						@Override
						public void run() {
							CallsListArray callsList = CallsListDatabase.getInstance().loadAll(context.getContentResolver(), boxId);

							Intent intent = new Intent(context, ConnectionService.class);
							intent.putExtra("action", "lookup");
							intent.putExtra("boxid", boxId);
							intent.putExtra("phonenumbers", callsList.getPhonenumberArrayForLookup());
							intent.putExtra("sources", Constants.LOOKUP_SOURCE_CONTACTS);

							Main.startService(context, intent);
						}
					}.start();
				}
				checkLocationPermission();
			});

		});
		builder.setNegativeButton(R.string.deny, (dialog, which) -> {
			Settings.setPreference(context, "readContactsPermission", false);
			checkLocationPermission();
		});

		builder.show();
	}

	@Override
	public ToolbarCursorAdapter createAdapter() {
		// The adapter starts without a cursor; the loader's result reaches it later.
		return new CallsListAdapter(context, null);
	}

	private CallsListAdapter getCallsListAdapter() {
		return (CallsListAdapter)getAdapter();
	}

	/**
	 * Two kinds of query. While the entry filter is on and an entry's name or number is set, only
	 * that caller's rows are returned, newest first; otherwise CallsListDatabase builds selection
	 * and order from the box, the search text, the filter flags and the sorting code.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		boolean callslistEntryFilter = SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), boxId, "callslistentryfilter", true);

		Log.d("CallsList.onCreateLoader: callslistEntryFilter = " + callslistEntryFilter + ", filerName = " + filterName + ", filterPhonenumber = " + filterPhonenumber);

		if (callslistEntryFilter && (filterName != null || filterPhonenumber != null)) {
			String countryCode = Settings.getPreference(context, boxId, "countrycode", "+49");
			String areaCode = Settings.getPreference(context, boxId, "areacode", "");

			// The number is matched in four spellings, so rows stored in any of them are found: as
			// given, with country code, with area code only and without area code. Country code
			// falls back to "+49", area code to empty.
			String phonenumberWithCountryCode = CallsListEntry.getExtendedPhonenumber(filterPhonenumber, countryCode, areaCode);
			String phonenumberWithAreaCode = CallsListEntry.getExtendedPhonenumber(filterPhonenumber, "", areaCode);
			String phonenumberwithoutAreaCode = CallsListEntry.removeAreaCode(filterPhonenumber, countryCode, areaCode);

			Log.d("CallsList.onCreateLoader: boxId = " + boxId + ", filterName = " + filterName + ", filterPhonenumber = " + filterPhonenumber
					+ ", phonenumerWithCountryCode = " + phonenumberWithCountryCode + ", phonenumerWithAreaCode = " + phonenumberWithAreaCode
					+ ", phonenumerwithoutAreaCode = " + phonenumberwithoutAreaCode);

			// Example: boxId 2 and filterName Ann give boxid=2 AND  (phonenumber IN (?,?,?,?) OR
			// UPPER(name)="ANN"). The name is written into the SQL text with each double quote
			// doubled, so it stays one quoted string; the numbers are bound as arguments. With box
			// id -1 the box condition is left out.
			String where = (boxId == -1 ? "" : "boxid=" + boxId + " AND ") +
					" (phonenumber IN (?,?,?,?)" +
					(Tools.isNotEmpty(filterName) ? (" OR UPPER(name)=\"" + filterName.toUpperCase(Locale.ENGLISH).replace("\"", "\"\"") + "\"") : "") + ")";

			return new CursorLoader(context,
					CallsListEntry.CallsListColumns.CONTENT_URI,
					null,
					where,
					new String[] {
							filterPhonenumber,
							phonenumberWithCountryCode,
							phonenumberWithAreaCode,
							phonenumberwithoutAreaCode
					},
					"time DESC;"
			);
		}

		// The ordinary query; offset 0 is passed to callsListOrderAndLimit together with the
		// sorting code and the search text.
		return new CursorLoader(context,
				CallsListEntry.CallsListColumns.CONTENT_URI,
				null,
				CallsListDatabase.getInstance().callsListSelection(context, boxId, getSearchConstraint(), filterChoice), null, CallsListDatabase.getInstance().callsListOrderAndLimit(sorting, 0, getSearchConstraint()));
	}

	/**
	 * After each load the action mode title is recounted and the adapter's index rebuilt. Then an
	 * entry id put into the activity intent by a notification is handled: the list scrolls to that
	 * entry and expands it, and the extras "call", "playback" or "open" dial it, play its message
	 * or open its fax.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d("CallsList.onLoadFinished");

		super.onLoadFinished(loader, cursor);

		if (actionMode != null && actionModeCallback != null) {
			actionModeCallback.refreshTitle(actionMode);
		}

		getCallsListAdapter().clearIndex();
		getCallsListAdapter().updateIndex();

		if (getActivity().getIntent() != null) {
			long id = getActivity().getIntent().getLongExtra("id", -1);
			String action = getActivity().getIntent().getStringExtra("action");

			Log.d("CallsList.onLoadFinished: action = " + action + ", id = " + id);

			if (id >= 0) {
				// The extras are removed before acting, so a later load with the same activity
				// intent does not repeat the scroll or the action.
				getActivity().getIntent().removeExtra("id");

				scrollIntoViewIfNeeded(id, true);

				if (Tools.isNotEmpty(action)) {
					getActivity().getIntent().removeExtra("action");

					CallsListEntry entry = CallsListDatabase.getInstance().loadEntry(context.getContentResolver(), id);
					if (entry != null) {
						if (action.equals("call")) {
							dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_PHONE, false);
						}
						if (action.equals("playback")) {
							// Once the row is shown selected (scrollIntoViewIfNeeded posts that
							// with 500 ms), its own play button plays the message in it.
							getListView().postDelayed(() -> {
								// The row's child index is its adapter position minus the first
								// visible position; when the row is not on screen getChildAt gives
								// null and the message is downloaded and played without the inline
								// controls.
								View row = getListView().getChildAt(getCallsListAdapter().getItemPosition(id) - getListView().getFirstVisiblePosition());
								if (row != null) {
									onActionClick(row.findViewById(R.id.actionButtonMailbox));
								} else {
									downloadMessage(entry, CallsList.MODE_OPEN);
								}
							}, 600L);
						}
						if (action.equals("open")) {
							openFax(entry, CallsList.MODE_OPEN);
						}
					}
				}
			}
		}
	}

	/**
	 * Does its work once per installation: the flag "checkBackgroundPermissionAtFirstStart" in
	 * settings box 0 is set on the first call. On API 27 and above without any location permission
	 * the explanation dialog follows; otherwise the current WLAN name and BSSID become the box's
	 * local network, but only if none is stored yet and both could be read.
	 */
	private void checkLocationPermission() {
		boolean checkBackgroundPermissionAtFirstStart = SettingsDatabase.getInstance().getBoolean(getActivity().getContentResolver(), 0, "checkBackgroundPermissionAtFirstStart", false);

		boolean locationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		Log.d("CallsList.checkLocationPermission: checkBackgroundLocationAtFirstStart = " + checkBackgroundPermissionAtFirstStart + ", locationPermissionGranted = " + locationPermissionGranted);

		if (!checkBackgroundPermissionAtFirstStart) {
			SettingsDatabase.getInstance().put(getActivity().getContentResolver(), 0, "checkBackgroundPermissionAtFirstStart", true);

			if (Build.VERSION.SDK_INT >= 27 && !locationPermissionGranted) {
				dialogLocationPermission();
			} else {
				String ssids = Settings.getPreference(context, boxId, "localwifissid", null);
				String ssid = Tools.getWiFiSsid(context);
				String bssid = Tools.getWiFiBssid(context);

				Log.d("CallsList.checkLocationPermission: ssids = " + ssids + ", ssid = " + ssid + ", bssid = " + bssid);

				if (Tools.isEmpty(ssids) && Tools.isNotEmpty(ssid) && Tools.isNotEmpty(bssid)) {
					Settings.setPreference(context, boxId, "localwifissid", ssid);
					Settings.setPreference(context, boxId, "localwifibssid", bssid);
				}
			}
		}
	}

	/**
	 * Explains and then requests location permission and, on API 33 and above, notification
	 * permission in the same step, which is why the message text differs there. Deny closes the
	 * dialog and requests nothing.
	 */
	private void dialogLocationPermission() {
		Log.d("CallsList.dialogBackgroundLocation");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.backgroundLocationTitle);
		View view = LayoutInflater.from(context).inflate(R.layout.locations_permission_hint, null);
		builder.setView(view);

		TextView messageView = view.findViewById(R.id.textViewMessage);
		messageView.setText(Html.fromHtml(getString(Build.VERSION.SDK_INT >= 33 ? R.string.notificationAndBackgroundLocationPermisionMessage : R.string.backgroundLocationPermisionMessage)));
		builder.setIcon(Settings.drawableResId(context, R.drawable.ic_action_location));

		builder.setPositiveButton(R.string.iAgree, (dialog, which) -> {
			// 22: background location only, 18: fine and coarse location
			int permissionRequest;

			List<String> list = new ArrayList<>();

			// Notification permission is only added to the request when notifications are
			// currently switched off for the app.
			if (Build.VERSION.SDK_INT >= 33 && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
				list.add(Manifest.permission.POST_NOTIFICATIONS);
			}

			// From API 29 on, background location can only be requested once foreground location
			// is held, so the request is either background alone (22) or fine and coarse first
			// (18); in the second case the result callback asks for background location
			// separately.
			if (Build.VERSION.SDK_INT >= 29) {
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

					permissionRequest = 22;
				} else {
					list.add(Manifest.permission.ACCESS_FINE_LOCATION);
					list.add(Manifest.permission.ACCESS_COARSE_LOCATION);

					permissionRequest = 18;
				}
			} else {
				list.add(Manifest.permission.ACCESS_FINE_LOCATION);
				list.add(Manifest.permission.ACCESS_COARSE_LOCATION);

				permissionRequest = 18;
			}

			if (permissionRequest == 22) {
				// The background-only request has no result callback; nothing in this class waits
				// for its outcome.
				permissionsResultHelper.launch(Tools.stringListToArray(list));
			} else if (permissionRequest == 18) {
				permissionsResultHelper.launch(Tools.stringListToArray(list), result -> {
					Log.d("CallsList.dialogBackgroundLocation.onRequestPermissionsResult: result = " + result);

					// The callback checks the permissions again instead of using result; with
					// foreground location it stores the WLAN like checkLocationPermission and, on
					// API 29 and above, asks for background location if that is still missing.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
							ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

						// Reads the box id afresh from BoxChoose instead of using the fragment's
						// field, so the WLAN is stored for the box chosen when the answer arrives.
						int boxId = BoxChoose.getBoxId(context);

						String ssids = Settings.getPreference(context, boxId, "localwifissid", null);
						String ssid = Tools.getWiFiSsid(context);
						String bssid = Tools.getWiFiBssid(context);

						Log.d("CallsList.dialogBackgroundLocation.onRequestPermissionsResult: ssids = " + ssids + ", ssid = " + ssid + ", bssid = " + bssid);

						if (Tools.isEmpty(ssids) && Tools.isNotEmpty(ssid) && Tools.isNotEmpty(bssid)) {
							Settings.setPreference(context, boxId, "localwifissid", ssid);
							Settings.setPreference(context, boxId, "localwifibssid", bssid);
						}

						if (Build.VERSION.SDK_INT >= 29) {
							boolean backgroundlocationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
							Log.d("CallsList.dialogBackgroundLocation.onRequestPermissionsResult: backgroundlocationPermissionGranted = " + backgroundlocationPermissionGranted);

							if (!backgroundlocationPermissionGranted) {
								permissionResultHelper.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
							}
						}
					}
				});
			}
		});

		builder.setNegativeButton(R.string.deny, null);

		builder.show();
	}

	/**
	 * Per-box filter flags "filter0" to "filter11"; each defaults to true except indices 3 and 6.
	 * The array always has twelve entries, the same size the field starts with.
	 */
	public static boolean[] getFilterChoice(Context context, int boxId) {
		return new boolean[] {
				Settings.getPreference(context, boxId, "filter0", true),
				Settings.getPreference(context, boxId, "filter1", true),
				Settings.getPreference(context, boxId, "filter2", true),
				Settings.getPreference(context, boxId, "filter3", false),
				Settings.getPreference(context, boxId, "filter4", true),
				Settings.getPreference(context, boxId, "filter5", true),
				Settings.getPreference(context, boxId, "filter6", false),
				Settings.getPreference(context, boxId, "filter7", true),
				Settings.getPreference(context, boxId, "filter8", true),
				Settings.getPreference(context, boxId, "filter9", true),
				Settings.getPreference(context, boxId, "filter10", true),
				Settings.getPreference(context, boxId, "filter11", true)
		};
    }


    /**
     * Saves the selected entry id, the first visible position and that row's pixel offset under
     * the given box, for restorePosition to return to the same spot; does nothing before the list
     * view exists.
     */
    private void backupPosition(int boxId) {
        Log.d("CallsList.backupPosition: boxId = " + boxId);
        if (getCallsListAdapter() != null && listView != null) {
            final long currentEntryId = getCallsListAdapter().getSelectedId();
            final int listPosition = listView.getFirstVisiblePosition();
            final View view = listView.getChildAt(0);
            // The first child's top is zero or negative when it is partly scrolled out; an empty
            // list has no child and stores 0.
            final int listY = (view == null ? 0 : view.getTop());

            Log.d("CallsList.backupPosition: boxId = " + boxId + ", currentEntryId = " + currentEntryId + ", listPosition = " + listPosition + ", listY = " + listY);
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "currententryid", currentEntryId);
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "listposition", listPosition);
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "listy", listY);
        }
    }

    /**
     * Restores what backupPosition saved, defaulting to no selection (-1) at the top.
     * setSelectionFromTop is posted so it runs after the list has laid out the new data, and the
     * adapter is told scrolling has stopped so it draws full rows.
     */
    private void restorePosition(int boxId) {
        Log.d("CallsList.restorePosition: boxId = " + boxId);
        if (getCallsListAdapter() != null && listView != null) {
            final long currentEntryId = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "currententryid", -1L);
            final int listPosition = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "listposition", 0);
            final int listY = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "listy", 0);

            Log.d("CallsList.restorePosition: boxId = " + boxId + ", currentEntryId = " + currentEntryId + ", listPosition = " + listPosition + ", listY = " + listY);
            getCallsListAdapter().setSelectedId(currentEntryId);
            listView.setItemChecked(listPosition, true);
            listView.post(() -> listView.setSelectionFromTop(listPosition, listY));
            getCallsListAdapter().setScrolling(false);
        }
    }

    /**
     * Reloads filter flags and sorting for the current box, redraws the adapter and clears the
     * new-call counters of all boxes. The current box's counter is read before the reset: only
     * when it was 0 is the saved position restored, so with new calls the list is not moved back
     * to the old spot.
     */
    @Override
    protected void updateView() {
        Log.d("CallsList.updateView");
        
        final int boxId = BoxChoose.getBoxId(context);
        final int newCalls = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0);

        for (final int b : BoxChoose.getBoxIdSet(context)) {
            SettingsDatabase.getInstance().put(context.getContentResolver(), b, "newcalls", 0);
        }

        filterChoice = getFilterChoice(context, boxId);
        sorting = Settings.getPreference(context, boxId, "sorting", 8);
        getAdapter().refresh();
        getAdapter().notifyDataSetChanged();

        if (newCalls == 0) {
            restorePosition(boxId);
        }

        if (getActivity() != null) {
            ((Main) getActivity()).refreshTitle();
            refreshCursor();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final int newCalls = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0);
        Log.d("CallsList.onResume: boxId = " + boxId + ", newCalls = " + newCalls);

        // stop if the other edition of the app is installed
        if (Tools.isFull() && Tools.applicationInstalled(context, "de.galdeto.boxtogofree")) {
            return;
        } else if (!Tools.isFull() && Tools.applicationInstalled(context, "de.galdeto.boxtogofull")) {
            return;
        }
        
        // When the other edition of the app is installed the early returns above also skip
        // resetting the counters and redrawing the rows. With new calls the list jumps to the top,
        // the counters of all boxes are reset, every entry of the current box is marked read and
        // notified, and the notification is rebuilt with silent set, so no sound, vibration or
        // speech.
        if (newCalls > 0) {
            if (listView != null) {
                listView.requestFocusFromTouch();
                listView.setSelection(0);
            }

            for (final int b : BoxChoose.getBoxIdSet(context)) {
                SettingsDatabase.getInstance().put(context.getContentResolver(), b, "newcalls", 0);
            }

            CallsListDatabase.getInstance().setAllReadAndNotified(context.getContentResolver(), boxId);
            notification(context, boxId, true);
        }

        if (getCallsListAdapter() != null) {
            getCallsListAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Saving the position here lets the list reopen at the same spot, and pausing stops a message
     * from playing on while the fragment is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CallsList.onPause");
        backupPosition(BoxChoose.getBoxId(context));
        pausePlayback();
    }

    /**
     * Decodes in two passes: first only the bounds, then the pixels with a power-of-two sample
     * size. Example: 400×300 with maxSize 96 gives 96/400 = 0.24, log(0.24)/log(0.5) ≈ 2.06,
     * rounded to 2, so the scale is 4 and the result is 100×75. Because the exponent is rounded,
     * an edge can end up a little above maxSize.
     */
    public static Bitmap decodeBitmap(final InputStream inputStream, final int maxSize) {
        Bitmap result = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            int scale = 1;
            if (options.outHeight > maxSize || options.outWidth > maxSize) {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize /
                        (double) Math.max(options.outHeight, options.outWidth)) /
                        Math.log(0.5)));
            }

            final BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;

            // The second pass reads the stream from the start again, so the stream must support
            // reset; any exception here or earlier is logged and null is returned.
            inputStream.reset();
            result = BitmapFactory.decodeStream(inputStream, null, options2);
        } catch (Exception e) {
            Log.w("CallsList.decodeBitmap", e);
        }

        return result;
    }

    /**
     * Loads the photo of the contact with this contacts row id, scaled near 96 pixels by
     * decodeBitmap; ids of 0 or less, a contact without photo and any error all give null.
     */
    public static Bitmap readPhoto(Context context, long id) {
        Log.d("CallsList.readPhoto: id = " + id);
        Bitmap bitmap = null;
        if (id > 0) {
            try {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

                if (inputStream != null) {
                    bitmap = decodeBitmap(inputStream, 96);
                }
            } catch (Exception e) {
                Log.w("CallsList.readPhoto", e);
            }
        }

        return bitmap;
    }

    /**
     * Fills name and thumbnail from three sources in order, each used only for what is still
     * empty: the application's contact cache (by box and number as given), then the system
     * contacts through lookupPhonenumber, then a photo stored by Phonebook for the number with
     * country code. Always returns a Contact, which may be empty.
     */
    public static Contact cachePhonebookAndContaktLookup(Context context, int boxId, String phonenumber, String countryCode, String areaCode) {
        final String phonenumerWithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
        final String phonenumerWithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);

        Log.d("CallsList.cachePhonebookAndContaktLookup: phonenumberWithCountryCode = " + phonenumerWithCountryCode + ", phonenumberWithAreaCode = " + phonenumerWithAreaCode);

        Contact result = new Contact();

        // The cache lives on the application object; for a context whose application is another
        // class the cache step is skipped.
        if (context.getApplicationContext() instanceof BoxToGo) {
            final Contact contact = ((BoxToGo) context.getApplicationContext()).lookupContactCachePref(boxId, phonenumber);
            if (contact != null) {
                result = contact;
            }
        }

        // contact is not cached
        if (result.isNameOrThumbnailEmpty()) {
            Cursor cursor = lookupPhonenumber(context, phonenumber, phonenumerWithCountryCode, phonenumerWithAreaCode);
            
            // lookupPhonenumber hands back a cursor already on its first row, or null; it is
            // closed here after name and id are read.
            if (cursor != null) {
                final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                if (result.isNameEmpty() && Tools.isNotEmpty(name)) {
                    result.setName(name);
                }
                
                final long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                if (id > 0 && result.isThumbnailEmpty()) {
                    result.setThumbnail(readPhoto(context, id));
                }

                cursor.close();
            }
        }

        // The stored photo is only used when neither cache nor contacts gave a thumbnail; it is
        // looked up with the country-code spelling of the number.
        if (result.isThumbnailEmpty()) {
            result.setThumbnail(Phonebook.loadPhotoFromSdCardPref(context, boxId, phonenumerWithCountryCode));
        }

        Log.d("CallsList.cachePhonebookAndContaktLookup: phonenumerWithCountryCode = " + phonenumerWithCountryCode + ", result = " + result);

        return result;
    }

    /**
     * Clearing the list and statistics need a single box, so they are hidden in the all-boxes view
     * (-1). In the free edition import, hide and statistics go through
     * Tools.disableActionBarMenuItem, and onOptionsItemSelected answers any item whose title ends
     * in the pro suffix with the pro dialog.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        final MenuItem clearlist = menu.findItem(R.id.menuClearlist);
        if (clearlist != null) {
            clearlist.setVisible(BoxChoose.getBoxId(context) != -1);
        }

        final MenuItem statistics = menu.findItem(R.id.menuStatistics);
        if (statistics != null) {
            statistics.setVisible(BoxChoose.getBoxId(context) != -1);
        }

        if (!Tools.isFull()) {
            Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuImport));
            Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuHide));
            Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuStatistics));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.callslist, menu);
        // Search is only offered when the current cursor has rows.
        menu.findItem(R.id.menuSearch).setVisible(getCursor() != null && getCursor().getCount() > 0);
        getSearchView().setQueryHint(getString(R.string.searchNameOrPhonenumber));

        // Import, export and hide act on one box, so they are removed in the all-boxes view.
        if (BoxChoose.getBoxId(context) == -1) {
            menu.removeItem(R.id.menuImport);
            menu.removeItem(R.id.menuExport);
            menu.removeItem(R.id.menuHide);
        }
    }
    
    /**
     * Edits an entry's comment: OK stores the text, the neutral button sets it to null, and both
     * write the entry and refresh the widgets. The title falls back from name to number to
     * "unknown".
     */
    private void dialogComment(final CallsListEntry call) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText editText = new EditText(context);
        editText.setHint(R.string.comment);
        final Command ok = () -> {
            call.setComment(editText.getText().toString());
            CallsListDatabase.getInstance().update(context.getContentResolver(), call);
            WidgetProviderCallslist.updateAll(context);
        };
        final Command delete = () -> {
            call.setComment(null);
            CallsListDatabase.getInstance().update(context.getContentResolver(), call);
            WidgetProviderCallslist.updateAll(context);
        };
        
        // Name and number must not be null here, since isEmpty is called on them directly.
        if (! call.getName().isEmpty()) {
            builder.setTitle(call.getName());
        } else if (! call.getPhonenumber().isEmpty()) {
            builder.setTitle(call.getPhonenumber());
        } else {
            builder.setTitle(R.string.unknown);
        }
        
        if (call.getComment() != null) {
            editText.setText(call.getComment());
        }

        builder.setView(editText);
        builder.setPositiveButton(getResources().getString(R.string.ok), new CommandWrapper(ok));
        builder.setNeutralButton(getResources().getString(R.string.delete), new CommandWrapper(delete));
        // A failure to show the dialog is swallowed without a message.
        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    /**
     * Lets the box ring a phone device and then dial the entry's number. A worker thread selects
     * the ringing port when one is given, then sends the dial request; progress text arrives
     * through stateHandler and the outcome through handler, both on the main thread. The outcome
     * starts the two-factor activity with all dial arguments, shows a waiting dialog with a
     * hang-up button, or shows the error.
     */
    public static void dialHelper(final Context context, final int boxId, final CallsListEntry call, final String port, final String device, final Handler callbackHandler) {
        Log.d("CallsList.dialHelper: boxId = " + call.getBoxId() + ", name = " + call.getName() + ", phonenumber = " + call.getPhonenumber() + ", port = " + port + ", device = " + device + ", anonymous = " + call.isAnonymous());
        final String title = Tools.isNotEmpty(call.getName()) ? call.getName() : call.getPhonenumber();
        // Indeterminate, cancelable progress shown while the thread runs; the outcome handler
        // dismisses it.
        final ProgressDialog progress = ProgressDialog.show(context, title , "", true, true);

        // Connection reports its state texts through this handler; failures to update the dialog,
        // for example after it was dismissed, are ignored.
        final Handler stateHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    progress.setMessage(msg.getData().getString("state"));
                } catch (Exception e) {}
            }
        };

        final Handler handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                final String errorMessage = msg.getData().getString("errormessage");
                final String stackTrace = msg.getData().getString("stacktrace");
                final TwoFactor twoFactor = (TwoFactor) msg.getData().getParcelable("twoFactor");

                Log.d("CallsList.dialHelper: twoFactor = " + twoFactor + ", errorMessage = " + errorMessage);

                try {
                    progress.dismiss();
                } catch (Exception e) {}
                
                // When the box asks for a second factor the whole dial is handed to
                // TwoFactorDialogDialHelper, which receives everything needed to repeat it.
                if (twoFactor != null && twoFactor.isNeeded()) {
                    Intent intent = new Intent(context, TwoFactorDialogDialHelper.class);
                    intent.putExtra("boxid", boxId);
                    intent.putExtra("twoFactor", twoFactor);
                    intent.putExtra("call", call);
                    intent.putExtra("port", port);
                    intent.putExtra("title", context.getString(R.string.dialHelper));
                    intent.putExtra("device", device);
                    context.startActivity(intent);
                } else if (Tools.isEmpty(errorMessage)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(title);

                    if (Tools.isNotEmpty(device)) {
                        builder.setMessage(context.getString(R.string.waitForDialhelper, device));
                    } else {
                        builder.setMessage(context.getString(R.string.waitForDialhelperLikeFritzbox));
                    }

                    builder.setOnCancelListener(dialog -> {
                        // callbackHandler, when given, gets an empty message when the waiting
                        // dialog is cancelled or after a hang-up request succeeds; dialogDial uses
                        // it to finish its activity.
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(0);
                        }
                    });

                    builder.setNegativeButton(R.string.hangup, (dialog, which) -> {
                        Log.d("CallsList.dialHelper.cancel");
                        // Hang-up sends "hangup=" to the same page used for dialing, on its own
                        // thread because it is network I/O.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.dialHelper);
                                    connection.getWithSidToString("/fon_num/foncalls_list.lua", "hangup=");

                                    if (callbackHandler != null) {
                                        callbackHandler.sendEmptyMessage(0);
                                    }
                                } catch (Exception e) {
                                    Log.w("CallsList.dialHelper.cancel", e);
                                }
                            }
                        }.start();
                    });

                    try {
                        builder.show();
                    } catch (Exception e) {}

                } else {
                    Tools.dialogError(context, "CallsList.dialHelper", R.string.dialhelpererror, errorMessage, stackTrace);
                }
            }
        };
        
        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.dialHelper).setStateHandler(stateHandler);

                    // make phone device ring
                    if (Tools.isNotEmpty(port)) {
                        final Map<String, String> parameters = new HashMap<String, String>();
                        parameters.put("clicktodial", "on");
                        parameters.put("port", port);
                        parameters.put("btn_apply", "");

                        // Boxes with firmware 06.07 or later take the click-to-dial port through
                        // /data.lua with page telDial; older ones through the foncalls dial page.
                        if (BoxInfo.hasMinSubVersion(context, boxId, "06.07")) {
                            parameters.put("page", "telDial");
                            connection.postWithSidToString("/data.lua", parameters);
                        } else {
                            connection.postWithSidToString("/fon_num/dial_foncalls.lua", parameters);
                        }
                    }

                    final String prefix = Settings.getPreference(context, boxId, "dialhelperprefix", "");
                    final String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
                    final String areaCode = Settings.getPreference(context, boxId, "areacode", "");
                    // Example with country code "+49" and dial prefix "0": a foreign "+33123"
                    // keeps its code, becomes "0033123" because a prefix is set, and is sent as
                    // "00033123". For an anonymous entry "*31#" is put before the number and then
                    // the prefix before that.
                    String extendedPhonenumber = call.getExtendedPhonenumber(countryCode, areaCode);

                    // Numbers of the own country go through CallsListEntry.removeCountryCode
                    // before any other step.
                    if (extendedPhonenumber.startsWith(countryCode)) {
                        extendedPhonenumber = CallsListEntry.removeCountryCode(extendedPhonenumber, countryCode);
                    }

                    if (Tools.isNotEmpty(prefix) && extendedPhonenumber.startsWith("+")) {
                        extendedPhonenumber = "00" + extendedPhonenumber.substring(1);
                    }

                    if (call.isAnonymous()) {
                        extendedPhonenumber = "*31#" + extendedPhonenumber;
                    }

                    // Prefix and number are URL-encoded as UTF-8 together, so characters such as
                    // "+", "*" and "#" reach the box as escapes.
                    final String encodePhonenumber = URLEncoder.encode(prefix + extendedPhonenumber, "UTF-8");

                    Log.d("CallsList.dialHelper: phonenumber = " + call.getPhonenumber() + ", prefix = " + prefix + ", extendedPhonenumber = " + extendedPhonenumber + ", encodedPhonenumber = " + encodePhonenumber);
                    connection.getWithSidToString("/fon_num/foncalls_list.lua", "dial=" + encodePhonenumber);
                    // An empty message carries no errormessage, which the outcome handler reads as
                    // success and answers with the waiting dialog.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.w("CallsList.dialHelper", e);
                    // Failures go to the same handler; a non-empty errormessage there leads to the
                    // error dialog.
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }
    
    /**
     * Picks the phone device that should ring. The stored "dialhelperphonedevice" value decides:
     * "-3" dials without selecting a port; "-2" (the default) or an id missing from the device map
     * asks the user on firmware 05.00 and later; otherwise the stored value is used as the port
     * directly. Without a saved device map only an info dialog is shown.
     */
    public static void dialHelperPhoneDeviceChooser(final Context context, final int boxId, final CallsListEntry call, final Handler handler) {
        Log.d("CallsList.dialHelperPhoneDeviceChooser: boxId = " + call.getBoxId() + ", name = " + call.getName() + ", phonenumber = " + call.getPhonenumber());
        final String dialhelperphonedevice = Settings.getPreference(context, boxId, "dialhelperphonedevice", "-2");
        final SortedMap<String, String> map = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), boxId, "dialhelperphonedevices", null);

        if (map != null && !map.isEmpty()) {
            if (dialhelperphonedevice.equals("-3")) {
                dialHelper(context, boxId, call, null, null, handler);
            } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.00") && (dialhelperphonedevice.equals("-2") || map.get(dialhelperphonedevice) == null)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.phoneDevice);
                // Map keys are the ports and values the device names; the sorted map keeps both
                // arrays in the same order, so one index selects matching port and name.
                final String[] ids = (String[]) map.keySet().toArray(new String[0]);
                final String[] devices = (String[]) map.values().toArray(new String[0]);
                // The last picked index is preselected and saved again on every pick.
                builder.setSingleChoiceItems(devices, SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "lastdialhelperphonedevice", -1), (dialog, which) -> {
                    SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastdialhelperphonedevice", which);
                    dialHelper(context, boxId, call, ids[which], devices[which], handler);
                    dialog.dismiss();
                });
                builder.show();
            } else {
                dialHelper(context, boxId, call, dialhelperphonedevice, map.get(dialhelperphonedevice), handler);
            }
        } else {
            Tools.dialogInfo(context, R.string.dialHelper, R.string.dialhelperChooseError);
        }
    }
    
    /**
     * Builds the dial string for calling through the box: access number, pauses, PIN, pauses,
     * prefix, pauses, target number, plus any suffix. Returns null unless access number and PIN
     * are both set. Example with access "N", PIN "P", one pause ",", prefix "X", country code
     * "+49" and number "+4930123": the number becomes "030123" and the result is "N,P,X,030123".
     * With mobile set the prefix is "0".
     */
    public static String callthroughNumber(Context context, int boxId, String number, boolean mobile) {
        String result = null;
        final String callthroughnumber = Settings.getPreference(context, boxId, "callthroughnumber", "");
        final String callthroughpin = Settings.getPasswordPreference(context, boxId, "callthroughpin", "");
        // "callthroughpauses" counts pause characters: 2 gives ",," between the parts, -1 uses one
        // wait character instead, and 0 leaves no separator; a non-numeric value makes parseInt
        // throw.
        final int callthroughpauses = Integer.parseInt(Settings.getPreference(context, boxId, "callthroughpauses", "1"));
        final String pauseChar = Settings.getPreference(context, boxId, "pauseChar", ",");
        final String waitChar = Settings.getPreference(context, boxId, "waitchar", ";");
        final String callthroughprefix = (mobile ? "0" : Settings.getPreference(context, boxId, "callthroughprefix"));
        final String callthroughSuffix = Settings.getPreference(context, boxId, "callthroughSuffix");
        final String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
        final String escapedCountrycode = countrycode.replace("+", "\\+");
        // c2 is the country code in 00 form, e.g. "+49" becomes "0049", so both spellings of the
        // own country are replaced by a single 0; any other number starting with "+" gets "00"
        // instead.
        final String c2 = countrycode.replaceAll("^\\+", "00");

        if (!callthroughnumber.isEmpty() && !callthroughpin.isEmpty()) {
            String pauses = "";
            if (callthroughpauses > 0) {
                for (int i = 0; i < callthroughpauses; i++) {
                    pauses += pauseChar;
                }
            } else if (callthroughpauses == -1) {
                pauses = waitChar;
            }

            String n = number;

            // replace own country code by 0, a leading + by 00
            if (number.startsWith(countrycode)) {
                n = number.replaceAll("^" + escapedCountrycode, "0");
            } else if (number.startsWith(c2)) {
                n = number.replaceAll("^" + c2, "0");
            } else if (number.startsWith("+")) {
                n = number.replaceAll("^\\+", "00");
            }

            // Codes starting with "**" lose the two stars and follow the PIN directly, e.g.
            // "**610" gives "N,P610"; codes starting with "#" follow the PIN unchanged; neither
            // gets the prefix.
            if (n.startsWith("**")) {
                result = callthroughnumber + pauses + callthroughpin + n.substring(2);
            } else if (n.startsWith("#")) {
                result = callthroughnumber + pauses + callthroughpin + n;
            } else {
                result = callthroughnumber + pauses + callthroughpin + pauses + callthroughprefix + pauses + n;
            }

            if (Tools.isNotEmpty(callthroughSuffix)) {
                result += callthroughSuffix;
            }

            Log.d("CallsList.callthroughNumber: result = " + result);
        }

        return result;
    }

    /**
     * Dials an entry in one of four ways chosen by dialMode: the DIAL_MODE_SKYPE app, callthrough,
     * the box's dial helper, or by default the phone app with "#31#" before the number of an
     * anonymous entry. The number is first extended with the box's country and area code. With
     * finish set the context must be an Activity, which is finished after a successful start. Any
     * exception shows an error titled after the mode, with an extra hint when no activity can take
     * the call.
     */
    public static void dialogDial(Context context, final int boxId, final CallsListEntry entry, final int dialMode, final boolean finish) {
        final String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
        final String areaCode = Settings.getPreference(context, boxId, "areacode", "");
        final String phonenumber = entry.getExtendedPhonenumber(countryCode, areaCode);
        Log.d("CallsList.dialogDial: dialMode = " + dialMode + ", name = " + entry.getName() + ", phonenumber = " + entry.getPhonenumber() + ", extendedPhonenumber = " + phonenumber + ", anonymous = " + entry.isAnonymous() + ", finish = " + finish);
        try {
            if (dialMode == IntegrationHelper.DIAL_MODE_SKYPE) {
                IntegrationHelper.dialSkype(context, phonenumber);
                if (finish) {
                    ((Activity) context).finish();
                }
            } else if (dialMode == IntegrationHelper.DIAL_MODE_CALLTHROUGH) {
                final String callthroughNumber = callthroughNumber(context, boxId, phonenumber, entry.isAnonymous());
                if (Tools.isNotEmpty(callthroughNumber)) {
                    if (IntegrationHelper.dialOverExplicitApp(context, callthroughNumber)) {
                        if (finish) {
                            ((Activity) context).finish();
                        }
                    }
                } else {
                    Tools.dialogError(context, "CallsList.dialogDial.missingCallthroughSettings", R.string.callthrough, R.string.errorCallthrough);
                }
            } else if (dialMode == IntegrationHelper.DIAL_MODE_DIAL_HELPER) {
                // The dial helper's callback fires when its waiting dialog is cancelled or a
                // hang-up went through, so the activity is finished only then.
                dialHelperPhoneDeviceChooser(context, boxId, entry, new Handler(context.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (finish) {
                            ((Activity) context).finish();
                        }
                    }
                });
            } else {
                if (IntegrationHelper.dialOverExplicitApp(context, (entry.isAnonymous() ? "#31#" : "") + phonenumber)) {
                    if (finish) {
                        ((Activity) context).finish();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("CallsList.dialogDial", e);

            int titleId = R.string.call;
            if (dialMode == IntegrationHelper.DIAL_MODE_SKYPE) {
                titleId = R.string.dialSkype;
            } else if (dialMode == IntegrationHelper.DIAL_MODE_CALLTHROUGH) {
                titleId = R.string.dialCallthrough;
            } else if (dialMode == IntegrationHelper.DIAL_MODE_DIAL_HELPER) {
                titleId = R.string.callViaDialHelper;
            }
            if (e instanceof ActivityNotFoundException) {
                Tools.dialogError(context, "CallsList.dialogDial", titleId, context.getString(R.string.noCallActivityFound) + "\n\n" + e.getMessage(), Tools.stackTraceToString(e));
            } else {
                Tools.dialogError(context, "CallsList.dialogDial", titleId, e.getMessage(), Tools.stackTraceToString(e));
            }
        }
    }


    /**
     * Opens the system insert-or-edit contact screen prefilled with the name and the extended
     * number. If the contact cache holds a thumbnail for that number, number and photo are passed
     * as DATA rows; otherwise only the PHONE extra is set. When the user saves, a contacts lookup
     * for the entry's number is started so the list picks up the new name.
     */
    private void addContact(final CallsListEntry entry) {
        Log.d("CallsList.addContact: entry = " + entry);

        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (Tools.isNotEmpty(entry.getName())) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, entry.getName());
        }
        final String phonenumber = entry.getExtendedPhonenumber(Settings.getPreference(context, boxId, "countrycode", "+49"), Settings.getPreference(context, boxId, "areacode", ""));
        final Contact contact = application.lookupContactCachePref(entry.getBoxId(), phonenumber);
        if (contact != null && contact.getThumbnail() != null) {
            final ArrayList<ContentValues> data = new ArrayList<>();

            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phonenumber);
            data.add(row);

            Log.d("CallsList.addContact: contact = " + contact);
            if (contact.getThumbnail() != null) {
                Log.d("CallsList.addContact: thumbnail = " + contact.getThumbnail());
                row = new ContentValues();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 is ignored by Bitmap.compress.
                contact.getThumbnail().compress(Bitmap.CompressFormat.PNG, 0, stream);
                row.put(ContactsContract.Data.DATA15, stream.toByteArray());
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                data.add(row);
            }
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        } else {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phonenumber);
        }
        try {
            activityResultHelper.launch(intent, new ActivityResultHelper.OnActivityResult<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        final Intent intent = new Intent(context, ConnectionService.class);
                        intent.putExtra("action", "lookup");
                        intent.putExtra("boxid", entry.getBoxId());
                        intent.putExtra("phonenumbers", new String[]{entry.getPhonenumber()});
                        intent.putExtra("sources", Constants.LOOKUP_SOURCE_CONTACTS);
                        Main.startService(context, intent);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("CallsList.addContact", e);
            Tools.dialogInfo(context, R.string.addContact, e.getMessage());
        }
    }

    /**
     * Opens PhonebookActivity in mode 3 with the caller's name and extended number. The returned
     * box, name and number are written to the calls list through CallsListDatabase.update,
     * matching the number with that box's country and area code, and the widgets are refreshed.
     */
    private void addPhonebook(final CallsListEntry entry) {
        Log.d("CallsList.addPhonebook: entry = " + entry);
        Intent intent = new Intent(context, PhonebookActivity.class);
        intent.putExtra("mode", 3);
        intent.putExtra("boxid", entry.getBoxId());
        intent.putExtra("name", entry.getName());
        intent.putExtra("phonenumber", entry.getExtendedPhonenumber());
        activityResultHelper.launch(intent, new ActivityResultHelper.OnActivityResult<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    final int boxId = result.getData().getIntExtra("boxid", 0);
                    final String name = result.getData().getStringExtra("name");
                    final String phonenumber = result.getData().getStringExtra("phonenumber");
                    Log.d("CallsList.addPhonebook.onActivityResult: boxId  = " + boxId + ", name = " + name + ", phonenumber = " + phonenumber);

                    final String countryCode = Settings.getPreference(context, boxId, "countrycode", "+49");
                    final String areaCode = Settings.getPreference(context, boxId, "areacode", "");

                    final ContentValues contentValues = new ContentValues();
                    contentValues.put("name", name);
                    CallsListDatabase.getInstance().update(getActivity().getContentResolver(), boxId, phonenumber, contentValues, countryCode, areaCode, false);
                    WidgetProviderCallslist.updateAll(context);
                }
            }
        });
    }

    /**
     * Opens a calendar insert screen for the entry. The title template depends on type: 5 voice
     * mail, 6 fax from, 7 fax to, 3 or 11 call to, anything else call from; the caller falls back
     * from name to number to "unknown caller".
     */
    private void addToCalendar(final CallsListEntry entry) {
        Log.d("CallsList.addToCalendar: entry = " + entry);

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");

        final String callerName = Tools.isNotEmpty(entry.getName()) ? entry.getName() : Tools.isNotEmpty(entry.getPhonenumber()) ? entry.getPhonenumber() : getString(R.string.unknownCaller);
        int titleId = R.string.newCallFrom;
        if (entry.getType() == 5) {
            titleId = R.string.newVoiceMailFrom;
        } else if (entry.getType() == 6) {
            titleId = R.string.newFaxFrom;
        } else if (entry.getType() == 7) {
            titleId = R.string.newFaxTo;
        } else if (entry.getType() == 3 || entry.getType() == 11) {
            titleId = R.string.callTo;
        }

        intent.putExtra(CalendarContract.Events.TITLE, getString(titleId, callerName));
        intent.putExtra(CalendarContract.Events.ALL_DAY, false);
        // The end adds duration × 60000 ms, so duration is counted in minutes: 5 gives an event
        // 300000 ms long. Entries without a time get neither start nor end.
        if (entry.getTime() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, entry.getTime().getTimeInMillis());
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, entry.getTime().getTimeInMillis() + entry.getDuration() * 60000L);
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.w("CallsList.addToCalendar", e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the downloaded local copy of a message or fax; the result of delete is not checked
     * and the entry's stored path is left as it is.
     */
    public static void deleteFile(final CallsListEntry entry) {
        final String path = entry.getLocalPath();
        Log.d("CallsList.deleteFile: localPath = " + path);
        if (Tools.isNotEmpty(path)) {
            final File file = new File(path);
            file.delete();
        }
    }

    /**
     * Opens CallLock for the entry; on RESULT_OK the filter flags are reloaded from preferences
     * and the list queried again.
     */
    private void dialogCallLock(final CallsListEntry entry) {
        Log.d("CallsList.dialogCallLock");
        Intent intent = new Intent(context, CallLock.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("call", entry);
        activityResultHelper.launch(intent, new ActivityResultHelper.OnActivityResult<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Log.d("CallsList.dialogCallLock.onActivityResult: resultCode = " + result.getResultCode());
                if (result.getResultCode() == Activity.RESULT_OK) {
                    filterChoice = getFilterChoice(context, boxId);
                    refreshCursor();
                }
            }
        });
    }

    /*
     * Rufnummer nachschlagen
     */
    private void reverseLookup(final int boxId, final CallsListEntry entry) {
        // Looks the number up online through ReverseLookup, built from the control file in app
        // storage. The listener runs on the worker thread: a found name and the "reverselookuped"
        // flag are written to the database and the widgets refreshed, while nothing found only
        // sets the flag. Each outcome is sent to handler, which closes the progress and shows a
        // toast or an error.
        Log.d("CallsList.reverseLookup: boxId = " + boxId + ", phonenumber = " + entry.getPhonenumber());

        if (!NetworkUtils.isInternetConnected(context)) {
            Tools.dialogError(context, "CallsList.reverseLookup.offline", R.string.reverselookupTitle, R.string.errorOffline);
            return;
        }

        // Cancelable progress, dismissed by the handler or by the outer catch.
        final ProgressDialog progress = ProgressDialog.show(context, context.getString(R.string.reverselookupTitle), context.getString(R.string.reverselookupwait, entry.getPhonenumber()), true, true, null);

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                    }
                }
                // Exactly one of errormessage, notfound or name is expected per message; an error
                // wins, then notfound, else the name toast.
                final String errormessage = msg.getData().getString("errormessage");
                final String notfound = msg.getData().getString("notfound");
                final String name = msg.getData().getString("name");
                Log.d("CallsList.reverseLookup.handler: boxId = " + boxId + ", phonenumber = " + entry.getPhonenumber() + ", name = " + name);
                if (!Tools.isEmpty(errormessage)) {
                    Tools.dialogError(context, "CallsList.reverseLookup", R.string.reverselookupTitle, context.getString(R.string.reverselookupfailed, errormessage));
                } else if (!Tools.isEmpty(notfound)) {
                    Toast.makeText(context, context.getString(R.string.reverseLookupNoMatch), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.reverseLookupMatch, name), Toast.LENGTH_LONG).show();
                    final Message message = new Message();
                    final Bundle bundle = new Bundle();
                    bundle.putInt("boxid", boxId);
                    message.setData(bundle);
                }
            }
        };

        final String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
        final String areaCode = Settings.getPreference(context, boxId, "areacode", "");

        final File controlFile = Tools.appFilename(context, context.getString(R.string.reverseLookupControlFile));
        try {
            // Only failures while constructing ReverseLookup reach the outer catch below.
            // Exceptions inside the thread are passed to the handler.
            final ReverseLookup reverseLookup = new ReverseLookup(controlFile, countryCode, areaCode);
            new Thread() {
                @Override
                public void run() {
                    try {
                        reverseLookup.setListener(new ReverseLookupListener() {
                            @Override
                            public boolean onFound(String search, String phonenumber, String name, PhonebookWebsite website) {
                                Log.d("CallsList.reverseLookup.onFound: website = " + website.getName() + ", phonenumber = " + search + ", name = " + name);

                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("name", name);
                                contentValues.put("reverselookuped", true);
                                // The searched number, not the entry object, selects the rows to
                                // rename, matched with the box's country and area code.
                                CallsListDatabase.getInstance().update(context.getContentResolver(), boxId, search, contentValues, countryCode, areaCode, false);
                                WidgetProviderCallslist.updateAll(context);

                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                msg.setData(bundle);
                                bundle.putString("name", name);
                                handler.sendMessage(msg);
                                return true;
                            }

                            @Override
                            public boolean onNotFound(String search, String phonenumber, PhonebookWebsite website) {
                                Log.d("CallsList.reverseLookup.onNotFound: website = " + website.getName() + ", phonenumber = " + search);
                                return false;
                            }

                            @Override
                            public boolean onNothingFound(String search, String phonenumber) {
                                Log.d("CallsList.reverseLookup.onNothingFound: phonenumber = " + search);

                                final ContentValues contentValues = new ContentValues();
                                contentValues.put("reverselookuped", true);
                                CallsListDatabase.getInstance().update(context.getContentResolver(), boxId, search, contentValues, countryCode, areaCode, false);

                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                msg.setData(bundle);
                                bundle.putString("notfound", search);
                                handler.sendMessage(msg);
                                return false;
                            }

                            @Override
                            public boolean onConnectionError(String search, String phonenumber, String errormessage) {
                                Log.d("CallsList.reverseLookup.onConnectionError: phonenumber = " + search + ", errorMessage = " + errormessage);
                                Message msg = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putInt("boxid", boxId);
                                msg.setData(bundle);
                                bundle.putString("errormessage", errormessage);
                                handler.sendMessage(msg);
                                return false;
                            }
                        });
                        // The lookup runs on this worker thread; its own exceptions are sent to
                        // the handler as an error message.
                        reverseLookup.lookup(context, entry.getPhonenumber());
                    } catch (Exception e) {
                        Log.w("CallsList.reverseLookup", e);
                        Tools.sendMessage(handler, e);
                    }
                }
            }.start();
        } catch (Exception e) {
            if (progress != null) {
                try {
                    progress.dismiss();
                } catch (Exception ex) {
                }
            }
            Log.w("CallsList.reverseLookup", e);
            Tools.dialogError(context, "CallsList.reverseLookup", R.string.reverselookupTitle, e.getMessage(), Tools.stackTraceToString(e));
        }
    }

    /**
     * Downloads a fax through Connection.loadMessageOrFax on a worker thread. The handler stores
     * the local path and the PDF page count, as media length, on the entry and in the database,
     * then opens it in a viewer for mode 0 or shares it otherwise. An error or an empty path shows
     * the fax error.
     */
    private void openFax(final CallsListEntry entry, final int mode) {
        Log.d("CallsList.openFax: entry = " + entry + ", mode = " + mode);

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages arriving after the fragment was detached are dropped, because getString
                // and the dialogs need an attached fragment.
                if (!isAdded()) {
                    return;
                }
                final String localPath = msg.getData().getString("localpath");
                final String errormessage = msg.getData().getString("errormessage");
                final String stacktrace = msg.getData().getString("stacktrace");
                stopRefreshAnimation();
                if (Tools.isNotEmpty(errormessage) || Tools.isEmpty(localPath)) {
                    Tools.dialogError(context, "CallsList.openFax", R.string.openFax, getString(R.string.faxError) + " (" + errormessage + ")", stacktrace);
                } else {
                    final int pageCount = Tools.pdfPageCount(new File(localPath));
                    Log.d("CallsList.openFax: pageCount = " + pageCount);
                    entry.setLocalPath(localPath);
                    entry.setMediaLength(pageCount);
                    CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
                    if (mode == 0) {
                        if (Tools.isNotEmpty(localPath)) {
                            openFaxInViewer(localPath);
                        }
                    } else {
                        share(entry);
                    }
                }
            }
        };

        Log.d("CallsList.openFax");
        startRefreshAnimation();
        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connectionHelper = Connection.connectionHelper(context, entry.getBoxId(), R.string.openFax);
                    Tools.sendMessage(handler, "localpath", connectionHelper.loadMessageOrFax(entry));
                } catch (Exception e) {
                    Log.w("Callslist.openFax", e);
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }

    /**
     * Same flow as openFax for voice messages. The media length is stored in seconds, e.g. 45300
     * ms becomes 45, while 0 or a negative value is stored unchanged. Mode 0 plays inline, other
     * modes share; errors are only shown while the activity is alive.
     */
    private void downloadMessage(final CallsListEntry entry, final int mode) {
        Log.d("CallsList.downloadMessage: entry = " + entry + ", mode = " + mode);

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Log.d("CallsList.downloadMessage.handler");
                final String localPath = msg.getData().getString("localpath");
                final String errormessage = msg.getData().getString("errormessage");
                final String stacktrace = msg.getData().getString("stacktrace");
                stopRefreshAnimation();
                if (Tools.isNotEmpty(errormessage)) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Tools.dialogError(context, "CallsList.downloadMessage", R.string.playbackMessage, getString(R.string.messageError) + " (" + errormessage + ")", stacktrace);
                    }
                } else {
                    // Without an error message the path is stored even when empty, and playback
                    // then only starts for a non-empty path.
                    long duration = Tools.mediaLength(localPath);
                    Log.d("CallsList.downloadMessage: duration = " + duration);
                    entry.setLocalPath(localPath);
                    entry.setMediaLength((int) (duration > 0 ? duration / 1000 : duration));
                    CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
                    if (mode == 0) {
                        if (Tools.isNotEmpty(localPath)) {
                            playbackMessage(localPath);
                        }
                    } else {
                        share(entry);
                    }
                }
            }
        };

        Log.d("CallsList.downloadMessage");
        startRefreshAnimation();
        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connectionHelper = Connection.connectionHelper(context, entry.getBoxId(), R.string.playbackMessage);
                    Tools.sendMessage(handler, "localpath", connectionHelper.loadMessageOrFax(entry));
                } catch (Exception e) {
                    Log.w("Callslist.downloadMessage", e);
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }

    /**
     * Moves the seekbar to the given position and posts runnablePlayback again in 500 ms, which
     * calls back here with the player's current position. The loop runs until pausePlayback,
     * cancelPlayback or onDestroy removes the callback, or playbackView is null.
     */
    private void updatePlaybackSeekbar(final int currentPosition) {
        Log.d("CallsList.updatePlaybackSeekbar");
        if (playbackView != null) {
            final SeekBar seekBarMailbox = (SeekBar) playbackView.findViewById(R.id.seekBarMailbox);
            if (seekBarMailbox != null) {
                seekBarMailbox.setProgress(currentPosition);
            }
            handlerPlayback.postDelayed(runnablePlayback, 500);
        }
    }

    /**
     * Pauses the shared player, shows the play icon in the playback row and stops the seekbar
     * loop; the inline controls stay in place, so playback can resume.
     */
    private void pausePlayback() {
        Log.d("CallsList.pausePlayback");
        if (playbackView != null) {
            final ImageView actionButtonPlay = (ImageView) playbackView.findViewById(R.id.actionButtonPlay);
            if (actionButtonPlay != null) {
                actionButtonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
            }
        }
        mediaPlayer.pause();
        handlerPlayback.removeCallbacks(runnablePlayback);
    }

    /**
     * Ends inline playback. The completion listener is removed before reset so it no longer
     * touches the row's button, and the player returns to its idle state. If the row still holds
     * the playback layout, that layout is removed and the normal buttons shown again; without a
     * playback row only the player is reset.
     */
    private void cancelPlayback() {
        Log.d("CallsList.cancelPlayback");

        mediaPlayer.setOnCompletionListener(null);
        mediaPlayer.reset();
        handlerPlayback.removeCallbacks(runnablePlayback);
        if (playbackView != null) {
            ImageView btn = playbackView.findViewById(R.id.actionButtonPlay);
            if (btn != null) {
                btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                LinearLayout ll = playbackView.findViewById(R.id.listItemToolbar);
                LinearLayout layoutMailbox = playbackView.findViewById(R.id.layoutMailbox);
                LinearLayout layoutButtons = playbackView.findViewById(R.id.layoutButtons);
                // The playback layout was added by playbackMessage; finding its play button above
                // is what shows it is present.
                ll.removeView(layoutMailbox);
                layoutButtons.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Plays a downloaded message inside the selected row: the row's button bar is swapped for the
     * playback layout with play/pause, transcript, share, cancel and a seekbar. The shared player
     * is prepared synchronously from a FileProvider uri and started. Nothing happens unless
     * onActionClick set playbackView and selectedEntry; a missing or empty file shows an error.
     */
    private void playbackMessage(String localPath) {
        Log.d("CallsList.playbackMessage: localPath =  " + localPath);

        File file = new File(localPath);
        if (file.exists() && file.length() > 0) {
            Uri uri;

            try {
                uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                Log.d("CallsList.playbackMessage: uri =  " + uri);

                if (playbackView != null && selectedEntry != null) {
                    selectedEntry.setLocalPath(localPath);

                    LinearLayout ll = playbackView.findViewById(R.id.listItemToolbar);
                    LinearLayout layoutButtons = playbackView.findViewById(R.id.layoutButtons);

                    LinearLayout linearLayout =
                            (LinearLayout) LayoutInflater.from(context).inflate(R.layout.playback, ll, false);

                    ll.addView(linearLayout);
                    layoutButtons.setVisibility(View.GONE);

                    ImageView btn = linearLayout.findViewById(R.id.actionButtonPlay);
                    btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));

                    ImageView btnTranscript = linearLayout.findViewById(R.id.actionButtonVoiceMessageToText);
                    btnTranscript.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_speech_to_text));
                    // The transcript button appears only in the full edition, for mailbox messages
                    // that still have a box path and no transcript yet.
                    btnTranscript.setVisibility(Tools.isFull() && selectedEntry.isPortMailbox() && !selectedEntry.isPathEmpty() && Tools.isEmpty(selectedEntry.getVoiceTranscript()) ? View.VISIBLE : View.GONE);

                    ImageView btnShare = linearLayout.findViewById(R.id.actionButtonShare);
                    btnShare.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_share));

                    ImageView btnCancel = linearLayout.findViewById(R.id.actionButtonCancel);
                    btnCancel.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_cancel));

                    SeekBar sb = linearLayout.findViewById(R.id.seekBarMailbox);

                    btn.setOnClickListener(view -> {
                        if (mediaPlayer.isPlaying()) {
                            pausePlayback();

                        } else {
                            mediaPlayer.start();
                            btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));
                            updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
                        }
                    });
                    btn.setOnLongClickListener(view -> {
                        // The long-press toasts show each button's tag, which the layout must set.
                        Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_LONG).show();
                        return true;
                    });

                    // Forwards to onActionClick with the transcript button of the hidden button
                    // bar, which lies inside the row, so onActionClick can walk up from it to the
                    // row.
                    btnTranscript.setOnClickListener(view -> onActionClick(layoutButtons.findViewById(R.id.actionButtonVoiceMessageToText)));
                    btnTranscript.setOnLongClickListener(view -> {
                        Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_LONG).show();
                        return true;
                    });

                    btnShare.setOnClickListener(view -> share(selectedEntry));
                    btnShare.setOnLongClickListener(view -> {
                        Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_LONG).show();
                        return true;
                    });

                    btnCancel.setOnClickListener(view -> cancelPlayback());
                    btnCancel.setOnLongClickListener(view -> {
                        Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_LONG).show();
                        return true;
                    });

                    // A player that already had a source must be reset to idle before it accepts a
                    // new one.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                    // The seekbar range is the message length in milliseconds, matching the
                    // positions updatePlaybackSeekbar feeds in.
                    sb.setMax(mediaPlayer.getDuration());

                    mediaPlayer.setOnCompletionListener(player -> {
                        btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                        Tools.isFull();
                    });

                    sb.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    // Letting go of the seekbar resumes playback even when it was
                                    // paused before the drag.
                                    mediaPlayer.start();
                                    btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only user drags seek; the setProgress calls of the update
                                    // loop must not make the player jump.
                                    if (fromUser) {
                                        mediaPlayer.seekTo(progress);
                                    }
                                }
                            });

                    updatePlaybackSeekbar(0);
                }
            } catch (Exception e) {
                Log.w("CallsList.playbackMessage", e);
                if (isAdded()) {
                    Tools.dialogError(context, "CallsList.playbackMessage", R.string.playbackMessage, e.getMessage(), Tools.stackTraceToString(e));
                }
            }
        } else {
            Tools.dialogError(context, "CallsList.playbackMessage", R.string.playbackMessage, getString(R.string.fileNotExistsOrEmptyOrDeleted, file));
        }
    }

    /**
     * Advertises voice-to-text for the selected entry. Next converts it when the
     * "voice_messages_to_text" subscription is active and otherwise opens the purchase flow; the
     * checkbox stores "hideAdVoiceToMessage" in settings box 0.
     */
    private void dialogAdVoiceMessagesToText() {
        Log.d("CallsList.dialogAdVoiceMessagesToText");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ad_voice_message_to_text, null);
        builder.setView(view);

        ImageView imageView = view.findViewById(R.id.imageView);
        imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_speech_to_text_large));

        Dialog dialog = builder.show();

        Button next = view.findViewById(R.id.buttonNext);
        next.setOnClickListener(view1 -> {
            if (InApp.isSubcribed(context, "voice_messages_to_text")) {
                if (selectedEntry != null) {
                    convertVoiceMessageToText(selectedEntry);
                }
            } else {
                dialogInAppVoiceMessageToText();
            }
            dialog.dismiss();
        });

        CheckBox checkBoxDontShowAgain = view.findViewById(R.id.checkBoxDontShowAgain);
        checkBoxDontShowAgain.setOnCheckedChangeListener((compoundButton, checked) -> SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "hideAdVoiceToMessage", checked));
    }

    /**
     * Opens the PDF with ACTION_VIEW through a FileProvider uri, granting read permission to the
     * viewer; missing or empty files and launch failures show the fax error.
     */
    private void openFaxInViewer(String localPath) {
        Log.d("CallsList.openFaxInViewer: localPath =  " + localPath);

        File file = new File(localPath);
        if (file.exists() && file.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                Log.d("CallsList.openFaxInViewer: uri =  " + uri);

                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.w("CallsList.openFaxInViewer", e);
                String errorText = getString(R.string.faxError) + " (" + e.getMessage() + ")";
                Tools.dialogError(context, "CallsList.openFaxInViewer", R.string.openFax, errorText, Tools.stackTraceToString(e));
            }
        } else {
            Tools.dialogError(context, "CallsList.openFaxInViewer", R.string.openFax, getString(R.string.fileNotExistsOrEmptyOrDeleted, file));
        }
    }

    /**
     * Clear dialog with five choices, whose checked states are stored per box and offered as
     * defaults next time; a stored array of another length is replaced by five false values. OK
     * runs the chosen steps on a worker thread: 0 empties the local list and its timestamp, 1
     * clears the box's list, 2 deletes all messages on the box, 3 and 4 delete downloaded wav and
     * pdf files.
     */
    private void dialogClearAll(int boxId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        boolean[] choice = SettingsDatabase.getInstance().getBooleanArray(
                context.getContentResolver(), boxId, "clearcallslistchoice", new boolean[]{false, false, false, false, false});

        if (choice.length != 5) {
            choice = new boolean[]{false, false, false, false, false};
        }

        Log.d("CallsList.dialogClearAll: choice = " + Tools.arrayToString(choice));

        builder.setTitle(R.string.clearlist);
        // The listener writes into finalChoice, the same array the dialog shows, so OK sees the
        // current checks.
        boolean[] finalChoice = choice;
        builder.setMultiChoiceItems(
                R.array.clearcallslistentries, choice,
                (dialog, arg, arg1) -> finalChoice[arg] = arg1);

        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                (dialog, id) -> {
                    Log.d("CallsList.dialogClearAll.onClick");

                    // Playback is cancelled first, since its file may be among those deleted.
                    cancelPlayback();
                    SettingsDatabase.getInstance().putBooleanArray(context.getContentResolver(), boxId, "clearcallslistchoice", finalChoice);

                    final Handler handler = new Handler(Looper.getMainLooper()) {

                        @Override
                        public void handleMessage(Message mesg) {
                            stopRefreshAnimation();

                            String data = mesg.getData().getString("data");
                            String errorMessage = mesg.getData().getString("errormessage");
                            String stackTrace = mesg.getData().getString("stacktrace");

                            if (Tools.isNotEmpty(errorMessage)) {
                                Tools.dialogError(context, "CallsList.dialogClearAll", R.string.clearAll, errorMessage, stackTrace);

                            } else if (Tools.isNotEmpty(data)) {
                                Toast.makeText(context, data, Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    startRefreshAnimation();
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // The connection is created even when only local steps are
                                // checked; any exception stops the remaining steps and goes to the
                                // handler.
                                Connection connection = Connection.connectionHelper(context, boxId, R.string.mailbox);
                                if (finalChoice[0]) {
                                    CallsListDatabase.getInstance().trim(context.getContentResolver(), boxId, 0);
                                    SettingsDatabase.getInstance().remove(context.getContentResolver(), boxId, "callslisttimestamp");
                                    WidgetProviderCallslist.updateAll(context);
                                }

                                if (finalChoice[1]) {
                                    connection.clearCallslist();
                                }

                                if (finalChoice[2]) {
                                    connection.clearAllMessages(null);
                                }

                                int count = 0;
                                String message = "";

                                if (finalChoice[3]) {
                                    // Example: 3 wav and 2 pdf files deleted give the text for 5;
                                    // a negative result from either call sets the error text,
                                    // which then replaces the count message.
                                    count = Tools.deleteFilesByMatch(context, ".*?wav");
                                    if (count < 0) {
                                        message = getString(R.string.downloadsdeleteerror);
                                        count = 0;
                                    }
                                }

                                if (finalChoice[4]) {
                                    int c = Tools.deleteFilesByMatch(context, ".*?pdf");
                                    if (c < 0) {
                                        message = getString(R.string.downloadsdeleteerror);
                                    } else {
                                        count += c;
                                    }
                                }

                                if (finalChoice[3] || finalChoice[4]) {
                                    if (message.isEmpty()) {
                                        if (count == 0) {
                                            message = getString(R.string.nodownloadstodelete);
                                        } else {
                                            message = getString(R.string.downloadshasdeleted, count);
                                        }
                                    }
                                }

                                Tools.sendMessage(handler, "data", message);

                            } catch (Exception e) {
                                Log.w("CallsList.clearCallsList", e);
                                Tools.sendMessage(handler, e);
                            }
                        }
                    }.start();

                });

        builder.setNegativeButton(context.getResources().getString(R.string.cancel), null);

        try {
            builder.show();
        } catch (Exception e) {
            // showing the dialog may fail; ignored
        }
    }

    /**
     * Queries the contacts' phone lookup with up to three spellings: alias first, then area, then
     * the number as given, but the last only when it does not start with "0". Returns a cursor
     * already on its first row, which the caller must close, or null when permission is missing,
     * any argument is empty, nothing matched or the query failed.
     */
    public static Cursor lookupPhonenumber(Context context, String phonenumber, String alias, String area) {
        Cursor cursor = null;

        boolean hasPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
        if (Tools.isNotEmpty(phonenumber) && Tools.isNotEmpty(alias) && Tools.isNotEmpty(area) && hasPermissions) {
            try {
                String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(alias));
                cursor = context.getContentResolver()
                        .query(uri, projection, null, null, null);

                // Each cursor without rows is closed before the next query replaces it.
                if (cursor == null || cursor.getCount() == 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(area));
                    cursor = context.getContentResolver()
                            .query(uri, projection, null, null, null);
                }

                if ((!phonenumber.startsWith("0")) && (cursor == null || cursor.getCount() == 0)) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber));
                    cursor = context.getContentResolver()
                            .query(uri, projection, null, null, null);
                }

                // Moving to the first row confirms a match; a cursor that cannot move is closed
                // and null returned.
                if (cursor != null) {
                    int count = cursor.getCount();
                    boolean moveToFirst = cursor.moveToFirst();
                    Log.d("CallsList.lookupPhonenumber: phonenumber = " + phonenumber + ", cursor = " + cursor + ", count = " + count + ", moveToFirst = " + moveToFirst);
                    if (!moveToFirst) {
                        cursor.close();
                        cursor = null;
                    }
                }
            } catch (Exception e) {
                Log.w("CallsList.lookupPhonenumber", e);
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * The box name is put in front when the toast concerns another box than the current one or
     * when all boxes are shown; counts 0, 1 and more pick different texts.
     */
    public static void newCallsToast(Context context, int boxId, int newCount) {
        String boxname = "";
        int currentBoxId = BoxChoose.getBoxId(context);

        if (currentBoxId == -1 || boxId != currentBoxId) {
            boxname = BoxChoose.getBoxName(context, boxId) + ": ";
        }

        String s;
        if (newCount == 0) {
            s = boxname + context.getResources().getString(R.string.noNewCalls);

        } else if (newCount == 1) {
            s = boxname + context.getResources().getString(R.string.oneNewCall);

        } else {
            s = boxname + context.getResources().getString(R.string.newCalls, newCount);
        }
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();

        Log.d("CallsList.newCallsToast: boxId = " + boxId + ", count = " + newCount + ", text = " + s);
    }

    /**
     * Starts a manual "callslist" fetch for the box in ConnectionService and starts the refresh
     * animation.
     */
    @Override
    public void refresh(int boxId) {
        Log.d("CallsList.refresh: boxId = " + boxId);

        startRefreshAnimation();
        Intent serviceIntent = new Intent(context, ConnectionService.class);
        serviceIntent.putExtra("action", "callslist");
        serviceIntent.putExtra("boxid", boxId);
        serviceIntent.putExtra("manual", true);
        Main.startService(context, serviceIntent);
    }

    /**
     * Filter dialog listing the fixed entries of R.array.filter followed by the box's own phone
     * numbers. Each tap stores its flag at once, as "filter" plus the index (e.g. "filter2") or
     * the own-number key (e.g. "filterownphonenumber_030123"), then queries again and refreshes
     * the widgets, so there is no OK button.
     */
    private void dialogFilter(final int boxId) {
        Log.d("CallsList.dialogFilter: boxId = " + boxId);

        // Playback is cancelled because the row playing may drop out of the filtered list.
        cancelPlayback();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final List<String> itemsList = new ArrayList<>();

        final String[] items = getResources().getStringArray(R.array.filter);
        itemsList.addAll(Arrays.asList(items));

        List<String> l = CallsListDatabase.getInstance().ownPhonenumbersList(context, boxId);
        itemsList.addAll(l);
        final String[] itemsCopy = new String[itemsList.size()];
        itemsList.toArray(itemsCopy);

        Log.d("CallsList.dialogFilter: itemsList = " + itemsList);

        // Example: twelve fixed entries and two own numbers give 14 flags; the last two start from
        // their stored values, true when never set.
        boolean newFilterChoice[] = new boolean[itemsList.size()];
        // Only the fixed entries are copied from the field, so the field must hold at least
        // items.length states. States of fixed entries carry over from the field; own-number
        // states are always reloaded from preferences.
        System.arraycopy(filterChoice, 0, newFilterChoice, 0, items.length);

        for (int i = items.length; i < itemsList.size(); i++) {
            String phonenumber = itemsList.get(i);
            newFilterChoice[i] = Settings.getPreference(context, boxId, "filterownphonenumber_" + phonenumber, true);
        }
        filterChoice = newFilterChoice;

        Log.d("CallsList.dialogFilter: items = " + Tools.arrayToString(itemsCopy));
        Log.d("CallsList.dialogFilter: filterChoice = " + Tools.arrayToString(filterChoice));

        builder.setMultiChoiceItems(
                itemsCopy, filterChoice,
                (dialog, which, isChecked) -> {
                    Log.d("CallsList.dialogFilter.onClick: which = " + which);

                    filterChoice[which] = isChecked;
                    // Indices past the fixed entries belong to own numbers and use the own-number
                    // key.
                    if (which > items.length - 1) {
                        Settings.setPreference(context, boxId, "filterownphonenumber_" + itemsCopy[which], isChecked);

                    } else {
                        Settings.setPreference(context, boxId, "filter" + which, isChecked);
                    }
                    refreshCursor();
                    WidgetProviderCallslist.updateAll(context);
                });

        builder.setTitle(R.string.filter);
        AlertDialog dialog = builder.create();

        try {
            dialog.show();
        } catch (Exception e) {
            // showing the dialog may fail; ignored
        }
    }

    /**
     * Single-choice dialog over four sort columns; the current one is preselected and marked with
     * ↓ or ↑. Picking the current column again switches between its two codes, another column
     * starts with its first code, and the dialog closes and reopens so the arrow follows. Example:
     * default 8 shows item 0 with ↑; tapping item 0 stores 4 and reopens with ↓.
     */
    private void dialogSorting(final int boxId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        int itemId;
        final String[] items = getResources().getStringArray(R.array.sorting);

        // Code to item: 1 and 2 are item 3, 4 and 8 item 0, 0x20 and 0x40 item 1, 0x80 and 0x100
        // item 2; any other code preselects item 0 without an arrow.
        switch (sorting) {
            case 0x0001:
                itemId = 3;
                items[itemId] += " \u2193";
                break;
            case 0x0002:
                itemId = 3;
                items[itemId] += " \u2191";
                break;
            case 0x0004:
                itemId = 0;
                items[itemId] += " \u2193";
                break;
            case 0x0008:
                itemId = 0;
                items[itemId] += " \u2191";
                break;
            case 0x0020:
                itemId = 1;
                items[itemId] += " \u2193";
                break;
            case 0x0040:
                itemId = 1;
                items[itemId] += " \u2191";
                break;
            case 0x0080:
                itemId = 2;
                items[itemId] += " \u2193";
                break;
            case 0x0100:
                itemId = 2;
                items[itemId] += " \u2191";
                break;
            default:
                itemId = 0;
                break;
        }

        builder.setSingleChoiceItems(items, itemId, (dialog, which) -> {
            switch (which) {
                case 0:
                    if (sorting == 0x0004) {
                        sorting = 0x0008;
                    } else {
                        sorting = 0x0004;
                    }
                    break;
                case 1:
                    if (sorting == 0x0020) {
                        sorting = 0x0040;
                    } else {
                        sorting = 0x0020;
                    }
                    break;
                case 2:
                    if (sorting == 0x0080) {
                        sorting = 0x0100;
                    } else {
                        sorting = 0x0080;
                    }
                    break;
                case 3:
                    if (sorting == 0x0001) {
                        sorting = 0x0002;
                    } else {
                        sorting = 0x0001;
                    }
                    break;
                default:
                    break;
            }
            Settings.setPreference(context, boxId, "sorting", sorting);
            refreshCursor();
            dialog.dismiss();
            dialogSorting(boxId);
        });

        builder.setTitle(R.string.sort);
        builder.show();
    }

    /**
     * Hide unknown callers or selected phonenumbers
     */
    private void dialogHiddenContacts(final int boxId, CallsListEntry entry) {
        // Opens ContactListDialog with the box's hidden-callers list and hide-unknown flag; with
        // an entry its number and name are passed too. On OK both preferences are replaced by the
        // returned values and the list is queried again.
        Log.d("CallsList.dialogHiddenContacts: boxId = " + boxId);

        cancelPlayback();

        Intent intent = new Intent(context, ContactListDialog.class);
        intent.putExtra("boxid", boxId);

        // set phonenumber and name for blocklist
        if (entry != null) {
            intent.putExtra("phonenumber", entry.getPhonenumber());
            intent.putExtra("name", entry.getName());
        }

        // The box name is added to the title only when all boxes are selected, so the user sees
        // which box the list belongs to.
        String boxName = BoxChoose.allSelected(context) ? " (" + BoxChoose.getBoxName(context, boxId) + ")" : "";

        // Settings
        intent.putExtra("title", getString(R.string.hide) + boxName);
        intent.putExtra("message", getString(R.string.hiddenCallersMessage));
        intent.putExtra("checkBoxTitle", getString(R.string.hideUnknownCallers));
        intent.putExtra("checked", Settings.getPreference(context, boxId, "hideUnknownCallers", false));
        intent.putExtra("contacts", Settings.getPreference(context, boxId, "hiddenCallers", ""));

        activityResultHelper.launch(intent, result -> {
            Log.d("CallsList.dialogHiddenContacts.onActivityResult");
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    Settings.setPreference(context, boxId, "hiddenCallers", data.getStringExtra("contacts"));
                    Settings.setPreference(context, boxId, "hideUnknownCallers", data.getBooleanExtra("checked", false));
                    refreshCursor();
                }
            }
        });
    }

    /**
     * Items whose title ends in the pro suffix only show the pro dialog. The others act on the
     * current box; those needing a configured box run only when Connection.isSetupedOrMessage
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int boxId = BoxChoose.getBoxId(context);
        int itemId = item.getItemId();

        Log.d("CallsList.onOptionsItemSelected: boxId = " + boxId + ", itemId = " + itemId+ ", item.title = " + item.getTitle());

        if (item.getTitle().toString().endsWith(getString(R.string.proSuffixSuperScripted))) {
            Main.dialogOnlyPro(context, item.getTitle());
            return true;
        }

        // The box submenu only saves the list position before the box changes.
        if (itemId == R.id.boxSubMenu) {
            backupPosition(boxId);
            return true;
        }
        if (itemId == R.id.menuFilter) {
            dialogFilter(boxId);
            return true;
        }
        if (itemId == R.id.menuHide) {
            if (Connection.isSetupedOrMessage(context, boxId)) {
                dialogHiddenContacts(boxId, null);
            }
            return true;
        }
        if (itemId == R.id.menuSort) {
            dialogSorting(boxId);
            return true;
        }
        if (itemId == R.id.menuStatistics) {
            if (Connection.isSetupedOrMessage(context, boxId)) {
                Intent intent = new Intent(context, CallsListStatistics.class);
                intent.putExtra("boxid", boxId);
                startActivity(intent);
            }
            return true;
        }
        if (itemId == R.id.menuClearlist) {
            if (Connection.isSetupedOrMessage(context, boxId)) {
                dialogClearAll(boxId);
            }
            return true;
        }
        if (itemId == R.id.menuImport) {
            if (Connection.isSetupedOrMessage(context, boxId)) {
                importCallsList();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Overwrite print data
     */
    @Override
    public List<String> getPrintData(Cursor cursor) {
        // Adds to the superclass columns: a colored HTML type marker, number, name, the
        // destination (device, else display name, else own number), time and duration. The marker
        // array is indexed by entry type, so types must lie in 0 to 12; text columns are
        // XML-escaped.
        final String[] typePrint = {
                "", "<span style=\"color:blue;\">&larr;</span>", "<span style=\"color:red;\">&larr;</span>", "<span style=\"color:green;\">&rarr;</span>", "<span style=\"color:red;\">X</span>", "<span style=\"color:black;\">&infin;</span>",       // row 0 - 5
                "<span style=\"color:blue;\">Fax</span>", "<span style=\"color:green;\">Fax</span>",                                // row 6 - 7
                "<span style=\"color:blue;\">&larr;</span>", "<span style=\"color:blue;\">&larr;</span>", "<span style=\"color:red;\">&larr;</span>", "<span style=\"color:green;\">&rarr;</span>", "<span style=\"color:black;\">&#10003;</span>", // row 8 - 12
        };

        List<String> list = super.getPrintData(cursor);

        CallsListEntry entry = new CallsListEntry(cursor);

        list.add(typePrint[entry.getType()]);
        list.add(Tools.escapeXMLString(entry.getPhonenumber()));
        list.add(Tools.escapeXMLString(entry.getName()));

        String toSubNumber = entry.getDevice();

        if (Tools.isEmpty(toSubNumber)) {
            toSubNumber = entry.getDisplayName();
        }

        if (Tools.isEmpty(toSubNumber)) {
            toSubNumber = entry.getOwnPhonenumber();
        }

        list.add(Tools.escapeXMLString(toSubNumber));
        list.add(entry.getTimeString());
        list.add(entry.getDurationString());

        return list;
    }

    /**
     * Overwrite xml export
     */
    @Override
    public String getExportData(Cursor cursor, int pos) {
        // One entry per export position, as XML from CallsListEntry.toXml.
        return (new CallsListEntry(cursor)).toXml();
    }

    /**
     * Opens file dialog to import calls list from export xml file
     */
    private void importCallsList() {
        // Lets the user pick any openable file through a chooser; a chosen uri goes to
        // importCallsList(Uri). Without a file manager the install hint is shown.
        Log.d("CallsList.importCallsList");

        // Playback is cancelled because importing replaces the list.
        cancelPlayback();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            activityResultHelper.launch(Intent.createChooser(intent, getString(R.string.importSettings)), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent resultIntent = result.getData();
                    if (resultIntent != null) {
                        Uri uri = resultIntent.getData();
                        Log.d("CallsList.importCallsList.onActivityResult: uri = " + uri);
                        if (uri != null) {
                            importCallsList(uri);
                        }
                    }
                }
            });
        } catch (ActivityNotFoundException anfe) {
            Tools.dialogError(context,  "CallsList.importCallsList", R.string.importTitle, R.string.installFileManager, Tools.stackTraceToString(anfe));
        } catch (Exception ex) {
            Log.w("CallsList.importCallsList", ex);
            Tools.dialogInfo(context, R.string.importTitle, ex.getMessage());
        }
    }

    /**
     * Import the calls list from xml file to database
     */
    private void importCallsList(final Uri uri) {
        // Reads the file as UTF-8 on a worker thread and parses each <Call>…</Call> block into an
        // entry of the fragment's box. Only after every block parsed are the box's local entries
        // trimmed with 0, as dialogClearAll does to empty them, and the parsed ones saved; any
        // parse error, such as a bad date, ends the import before the trim, so the old list stays.
        // The handler shows the count or the error.
        Log.d("CallsList.importCallsList: uri = " + uri);

        startRefreshAnimation();

        // onPostExecute
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if ( (getActivity() == null) || getActivity().isFinishing()) {
                    return;
                }

                stopRefreshAnimation();

                // Count -1 means no count arrived; only counts of 0 or more give the imported
                // toast.
                int count = msg.getData().getInt("count", -1);
                String errorMessage = msg.getData().getString("errormessage");
                String stacktrace = msg.getData().getString("stacktrace");

                if (Tools.isNotEmpty(errorMessage)) {
                    Tools.dialogError(context,  "CallsList.importCallsList", R.string.importTitle, errorMessage, stacktrace);
                } else if ((count >= 0)) {
                    Toast.makeText(context, getString(R.string.callsImported, count), Toast.LENGTH_LONG).show();
                }
            }
        };

        // doInBackground
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    String s = Tools.convertStreamToString(context, context.getContentResolver().openInputStream(uri), "UTF-8");

                    // Date and LastChange must match dd.MM.yyyy kk:mm:ss in English locale, where
                    // kk is the 1–24 hour field; a value that does not parse aborts the whole
                    // import.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss", Locale.ENGLISH);
                    int count = 0;

                    Matcher m = Pattern.compile("<Call>(.*?)</Call>", Pattern.DOTALL).matcher(s);

                    CallsListArray callsListArray = new CallsListArray();
                    while (m.find()) {
                        if (m.groupCount() == 1) {
                            s = m.group(1);

                            Log.d("CallsList.importCallsList: s = " + s);

                            CallsListEntry entry = new CallsListEntry();
                            entry.setBoxId(boxId);
                            entry.setCallId(Tools.parseXml(s, "Id", 0));
                            entry.setType(Tools.parseXml(s, "Type", 2));
                            entry.setPhonenumber(Tools.parseXml(s, "Caller"));
                            entry.setExtendedPhonenumber(Tools.parseXml(s, "CallerInt"));
                            entry.setOwnPhonenumber(Tools.parseXml(s, "Called"));
                            entry.setName(Tools.parseXml(s, "Name"));
                            entry.setDevice(Tools.parseXml(s, "Device"));
                            entry.setDisplayName(Tools.parseXml(s, "DisplayName"));
                            entry.setPort(Tools.parseXml(s, "Port", 0));
                            entry.setTime(Calendar.getInstance());
                            entry.getTime().setTime(sdf.parse(Tools.parseXml(s, "Date")));

                            // Duration is either a plain number or two numbers a:b, which give
                            // a×60+b, e.g. "3:20" becomes 200; anything else leaves the entry's
                            // default.
                            String duration = Tools.parseXml(s, "Duration");
                            if (Tools.isNotEmpty(duration)) {
                                if (Tools.isNumeric(duration)) {
                                    entry.setDuration(Integer.parseInt(duration));
                                } else {
                                    String durationSplitted[] = duration.split(":");
                                    if ((durationSplitted.length == 2) && Tools.isNumeric(durationSplitted[0]) && Tools.isNumeric(durationSplitted[1])) {
                                        entry.setDuration(Integer.parseInt(durationSplitted[0]) * 60 + Integer.parseInt(durationSplitted[1]));
                                    }
                                }
                            }

                            entry.setPath(Tools.parseXml(s, "Path"));
                            entry.setPathRefreshed(Tools.parseXml(s, "PathRefreshed", false));
                            entry.setMediaLength(Tools.parseXml(s, "MediaLength", 0));
                            entry.setMarked(Tools.parseXml(s, "Marked", false));
                            entry.setDeleted(Tools.parseXml(s, "Deleted", false));
                            entry.setNotified(Tools.parseXml(s, "Notified", false));
                            entry.setReverselookuped(Tools.parseXml(s, "ReverseLookuped", false));
                            entry.setRouteType(Tools.parseXml(s, "RouteType", 0));
                            entry.setUnread(Tools.parseXml(s, "Unread", false));
                            entry.setContactLookuped(Tools.parseXml(s, "ContactLookuped", false));

                            entry.setLastChange(Calendar.getInstance());
                            entry.getLastChange().setTime(sdf.parse(Tools.parseXml(s, "LastChange")));
                            entry.setComment(Tools.parseXml(s, "Comment"));

                            entry.setLine(Tools.parseXml(s, "Line"));
                            entry.setVoiceTranscript(Tools.parseXml(s, "VoiceTranscript"));

                            Log.d("CallsList.importCallsList: entry = " + entry);

                            callsListArray.add(entry);

                            count++;
                        }
                    }

                    Log.d("CallsList.importCallsList: trim = " + CallsListDatabase.getInstance().trim(context.getContentResolver(), boxId, 0));

                    CallsListDatabase.getInstance().save(context.getContentResolver(), boxId, callsListArray);

                    WidgetProviderCallslist.updateAll(context);

                    Tools.sendMessage(handler, "count", count);
                } catch(Exception ex) {
                    Log.w("CallsList.importCallsList", ex);
                    Tools.sendMessage(handler, ex);
                }
            }
        };
        t.start();
    }

    /**
     * Updates the Number of new calls of all fritzboxes to bottom right on launcher
     */
    public static void updateShortcutBadger(Context context) {
        // Adds up the "newcalls" counters of all boxes and hands the total to ShortcutBadger for
        // the launcher icon; a total of 0 is passed as well.
        int newCalls;
        int total = 0;

        for (Integer boxId : BoxChoose.getBoxIdSet(context)) {
            newCalls = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0);
            total += newCalls;

            Log.d("CallsList.updateShortcutBadger: boxId  = " + boxId + ", newCalls = " + newCalls);
        }

        Log.d("CallsList.updateShortcutBadger: sum  = " + total);

        ShortcutBadger.applyCount(context, total);
    }

    /**
     * Platform dimensions are cast to int, so fractional pixels are cut off.
     */
    public static int notificationLargeIconWidth(Context context) {
        return (int) context.getResources()
                .getDimension(android.R.dimen.notification_large_icon_width);
    }

    public static int notificationLargeIconHeight(Context context) {
        return (int) context.getResources()
                .getDimension(android.R.dimen.notification_large_icon_height);
    }

    /**
     * Fill the notification for calls.
     */
    public static void fillNotification(Context context, NotificationCompat.Builder builder, final CallsListEntry entry, final int idSmallIcon, int notification_id) {
        // Demo mode
        if (Tools.isDemo(context)) {
            // In demo mode the entry is handed to Demo.demoCallsListEntry before anything is read
            // from it.
            Demo.demoCallsListEntry(context, entry);
        }

        // Fills one builder for a single entry: time, inbox lines (country and city, right column
        // text, box name when there is more than one box, italic transcript for voice mails),
        // small icon, a large icon made of the contact picture with the type icon drawn over it,
        // the tap intent and action buttons.
        Log.d("CallsList.fillNotification: entry = " + entry);

        int boxId = entry.getBoxId();
        boolean isLight = !Settings.isNightModeActive(context);

        String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
        String areacode = Settings.getPreference(context, boxId, "areacode", "");

        if (entry.getTime() != null) {
            builder.setWhen(entry.getTime().getTimeInMillis());
        }

        // With GROUP_ALERT_SUMMARY only the group summary alerts, so the per-call children posted
        // by notification() stay quiet.
        builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        // List of strings for multi line notification
        List linesList = new ArrayList<>();
        String text;

        // Add country and city to text if possible
        String countryAndCity = AreaCodeLookup.getInstance().getCountryAndCity(context, entry);
        if (Tools.isNotEmpty(countryAndCity)) {
            linesList.add(countryAndCity);
        }

        // Get right column type from settings
        int right = Integer.parseInt(Settings.getPreference(context, boxId, "rightcolumn", String.valueOf(0)));

        // Get display name and own phone number
        String displayName = entry.getDisplayName();
        // Numeric display names and own numbers are shown in the grouped form from AreaCodeLookup.
        if (Tools.isNumeric(displayName)) {
            displayName = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, displayName);
        }

        String ownPhonenumber = entry.getOwnPhonenumber();
        if (Tools.isNumeric(ownPhonenumber)) {
            ownPhonenumber = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, ownPhonenumber);
        }

        // Add right column to text if not empty
        text = "";
        // The "rightcolumn" preference is stored as text and parsed; cases match RIGHT_COLUMN_*,
        // and any other value leaves the text empty.
        switch (right) {
            case 0:
                // Case 0 tests the raw display name but shows the formatted one.
                if (Tools.isNotEmpty(entry.getDevice())) {
                    text = entry.getDevice();
                } else if (Tools.isNotEmpty(entry.getDisplayName())) {
                    text = displayName;
                } else if (Tools.isNotEmpty(ownPhonenumber)){
                    text = ownPhonenumber;
                }
                break;
            case 1:
                if (Tools.isNotEmpty(displayName)) {
                    text = displayName;
                } else if (Tools.isNotEmpty(ownPhonenumber)){
                    text = ownPhonenumber;
                }
                break;
            case 2:
                if (Tools.isNotEmpty(ownPhonenumber)) {
                    text = ownPhonenumber;
                }
                break;
        }

        if (Tools.isNotEmpty(text)) {
            if (Tools.isNumeric(text)) {
                text = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, text);
            }
            linesList.add(text);
        }

        // Add Box name
        if (BoxChoose.getCount(context) > 1) {
            // The box name is only added when more than one box is configured.
            linesList.add(BoxChoose.getBoxName(context, boxId));
        }

        // Show voice transcript
        if (entry.getType() == 5 && Tools.isNotEmpty(entry.getVoiceTranscript())) {
            // "voice transcript" styled
            Spannable styledVoiceTranscriptCleared = new SpannableString("“" + entry.getVoiceTranscriptCleared() + "”");
            // The italic span ends one character short, so the closing quote stays upright.
            styledVoiceTranscriptCleared.setSpan(new StyleSpan(Typeface.ITALIC), 0, styledVoiceTranscriptCleared.length() -1 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linesList.add(styledVoiceTranscriptCleared);
        }

        // Text
        text = Tools.implode(linesList, " • ");
        Log.d("CallsList.fillNotification: text = " + text);

        // The lines joined with " • " form the collapsed text and ticker; the inbox style below
        // shows them one per line.
        builder.setContentText(text);
        builder.setTicker(text);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // linesList holds Strings and one Spannable, hence the raw List; every item is a
        // CharSequence for addLine.
        for (CharSequence line : (List<CharSequence>) linesList) {
            inboxStyle.addLine(line);
        }
        builder.setStyle(inboxStyle);

        // Set Small icon
        builder.setSmallIcon(idSmallIcon);

        // Set Large icon
        int width = notificationLargeIconWidth(context);
        int height = notificationLargeIconHeight(context);

        // The type icon from CallsListAdapter.imageIdFromType is scaled to the platform's large
        // icon size without filtering.
        Bitmap bitmapType = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), CallsListAdapter.imageIdFromType(entry)), width, height, false);

        // An empty-contact picture, light or dark by night mode, is the fallback when no contact
        // photo is found.
        Bitmap bitmapContact = Tools.roundBitmap(BitmapFactory.decodeResource(context.getResources(), (isLight ? R.drawable.ic_empty_contact_large_light : R.drawable.ic_empty_contact_large)), width, height);

        // Try to get the Contact picture
        if (Tools.isDemo(context)) {
            bitmapContact = Tools.roundBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contact0), width, height);
        } else {
            // Name and photo come from cache, contacts or stored photo; only a thumbnail replaces
            // the fallback.
            Contact contact = CallsList.cachePhonebookAndContaktLookup(context, entry.getBoxId(), entry.getPhonenumber(), countrycode, areacode);
            if (contact.getThumbnail() != null) {
                bitmapContact = Tools.roundBitmap(contact.getThumbnail(), width, height);
            }
        }

        // Draw the type icon over the contact picture
        Bitmap bitmapOverlay = Bitmap.createBitmap(width, height, bitmapType.getConfig());

        // The overlay takes the type bitmap's config; the contact picture is drawn first and the
        // type icon on top, both at the origin.
        Canvas canvas = new Canvas(bitmapOverlay);
        canvas.drawBitmap(bitmapContact, 0, 0, new Paint());
        canvas.drawBitmap(bitmapType, 0, 0, new Paint());

        builder.setLargeIcon(bitmapOverlay);

        // Generate unique pending intent id
        int id = (boxId + 1) * 1000000 + (int)entry.getId();

        Intent intent = new Intent(context, Main.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("boxid", boxId);
        intent.putExtra("id", entry.getId());
        intent.putExtra("tab", "callslist");

        // Request code id = (boxId + 1) × 1000000 + entry id, e.g. box 0 and entry 42 give
        // 1000042. Each action adds its own offset (100000 call, 200000 playback, 300000 fax,
        // 400000 delete, 500000 dismissal), so the PendingIntents do not overwrite each other
        // under FLAG_UPDATE_CURRENT.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT));
        long entryId = entry.getId();

        int type = entry.getType();
        String path = entry.getPath();

        // Title is phonenumber or name, if name is set
        String title = composeNamePhonenumberAndType(context, entry, AreaCodeLookup.getInstance(), type);
        Log.d( "CallsList.fillNotification: title = " + title);
        builder.setContentTitle(title);

        // The call intent reopens Main with action "call"; onLoadFinished picks it up and dials.
        PendingIntent call = PendingIntent.getActivity(context,
                100000 + id,
                new Intent(intent).putExtra("action", "call").putExtra("id", entryId),
                Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Voice mail with a box path gets play and call buttons, fax with a path gets open, any
        // other entry with a number gets call.
        if ((type == 5) && Tools.isNotEmpty(path)) {
            PendingIntent playback = PendingIntent.getActivity(context,
                    200000 + id,
                    new Intent(intent).putExtra("action", "playback").putExtra("id", entryId),
                    Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.addAction((isLight ? R.drawable.ic_action_play_light : R.drawable.ic_action_play), context.getString(R.string.playback), playback);
            builder.addAction((isLight ? R.drawable.ic_action_call_light : R.drawable.ic_action_call), context.getString(R.string.call), call);

        } else if ((type == 6) && Tools.isNotEmpty(path)) {
            PendingIntent playback = PendingIntent.getActivity(context,
                    300000 + id,
                    new Intent(intent).putExtra("action", "open").putExtra("id", entryId),
                    Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.addAction((isLight ? R.drawable.ic_action_archive_light : R.drawable.ic_action_archive), context.getString(R.string.openFax), playback);

        } else if (Tools.isNotEmpty(entry.getPhonenumber())) {
            // Call
            builder.addAction((isLight ? R.drawable.ic_action_call_light : R.drawable.ic_action_call), context.getString(R.string.call), call);
        }

        // From API 24 (N) a delete button and a dismissal intent go to
        // CallsListNotificationReceiver with entry id, box id and the notification id passed in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Delete action
            PendingIntent delete = PendingIntent.getBroadcast(context,
                    400000 + id,
                    new Intent(context, CallsListNotificationReceiver.class).
                            putExtra("id", entryId).
                            putExtra("boxid", boxId).
                            putExtra("action", "delete").
                            putExtra("notificationId", notification_id),
                    Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.addAction((isLight ? R.drawable.ic_action_discard_light : R.drawable.ic_action_discard), context.getString(R.string.delete), delete);

            PendingIntent deleteNotification = PendingIntent.getBroadcast(context,
                    500000 + id,
                    new Intent(context, CallsListNotificationReceiver.class).
                            putExtra("id", entryId).
                            putExtra("boxid", boxId).
                            putExtra("action", "deleteNotification").
                            putExtra("notificationId", notification_id),
                    Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT
            );

            builder.setDeleteIntent(deleteNotification);
        }
    }

  /**
   * Builds or cancels the per-box summary notification. Unread entries are filtered by call types,
   * devices, unknown callers and blacklist, and their number becomes "newcalls". A list equal to
   * the last one, compared through toShortString(10), ends early unless an ongoing notification is
   * requested. Otherwise it sets sound, vibration and lights, fills the summary from the newest
   * entry, posts one child per call on API 24 and above, may speak the first call not yet
   * notified, posts the summary and marks entries notified.
   */
  public static void notification(final Context context, final int boxId, boolean silent) {
    String interval = Settings.getPreference(context, boxId, "intervalcallslist");
    Log.d("CallsList.notification: interval = " + interval);
    boolean notificationEnabled = Settings.getBoolPreference(context, boxId, "notification");
    Log.d("CallsList.notification: doNotification = " + notificationEnabled);
    // An interval of "0,0" counts as switched off, like a disabled notification.
    boolean doNotification = notificationEnabled && !interval.equals("0,0");
    Log.d("CallsList.notification: doNotification && interval = " + doNotification);

    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

    if (doNotification) {
      // An ongoing notification is only honoured below API 26.
      boolean ongoingRequested = Settings.getPreference(context, boxId, "permanentnotification", false) && Build.VERSION.SDK_INT < 26;
      CallsListArray calls = CallsListDatabase.getInstance().loadUnread(context.getContentResolver(), boxId);
      CallsListArray filterCall = calls.filterTypes(Settings.getPreference(context, boxId, "notificationcalltypes"));
      String notificationDevices = Settings.getPreference(context, boxId, "notificationdevices", "");
      
      if (Tools.isNotEmpty(notificationDevices)) {
        filterCall = filterCall.filterDevices(notificationDevices);
      }

      boolean notificationUnknown = Settings.getPreference(context, boxId, "notificationunknown", true);

      if (!notificationUnknown) {
        filterCall = filterCall.filterUnknown();
      }

      String notificationBlacklistStr = Settings.getPreference(context, boxId, "notificationblacklist", "");

      String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
      String areaCode = Settings.getPreference(context, boxId, "areacode", "");

      CallsListArray calls2 = filterCall.filterBlacklist(new ContactList(notificationBlacklistStr), countryCode, areaCode, true);
      // Entries not yet notified; used only to choose what speech announces.
      CallsListArray ancNotifiedCalls = calls2.filterNotified(false);
      int newCalls = calls2.size();
      Log.d("CallsList.notification: newCalls = " + newCalls);
      SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "newcalls", newCalls);
      // The short string of up to 10 entries fingerprints the list; the same fingerprint as last
      // time counts as already notified, so nothing is posted and the badge is not updated.
      String newNotificationShortString = calls2.toShortString(10);
      String lastNotificationShortString = SettingsDatabase.getInstance().get(context.getContentResolver(), boxId, "lastNotificationShortString", null);
      Log.d("CallsList.notification: newNotificationShortString = " + newNotificationShortString);
      Log.d("CallsList.notification: lastNotificationShortString = " + lastNotificationShortString);

      if (Tools.isNotEmpty(newNotificationShortString)) {
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastNotificationShortString", newNotificationShortString);

        boolean alreadyNotified = Tools.isNotEmpty(lastNotificationShortString) && newNotificationShortString.equals(lastNotificationShortString);
        Log.d("CallsList.notification: alreadyNotified = " + alreadyNotified);

        if (alreadyNotified && !ongoingRequested) {
          return;
        }
      }

      // No new calls and no ongoing request: the summary is cancelled and the stored child ids
      // cleared.
      if (newCalls <= 0 && !ongoingRequested) {
        Log.d("CallsList.notification: cancel");
        notificationManager.cancel(boxId + 1000);
        SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", new ArrayList<String>());
      } else {
        boolean doVibrate = Settings.getBoolPreference(context, boxId, "vibrate");
        String ringtoneStr = Settings.getPreference(context, boxId, "ringtone");
        boolean ringtoneBool = Settings.getBoolPreference(context, boxId, "ringtoneStandard");
        boolean lights = Settings.getPreference(context, boxId, "lights", Tools.isFull());
        boolean notificationspeech = Settings.getBoolPreference(context, boxId, "notificationspeech");
        String speechAnnounce = Settings.getPreference(context, "speechannounce", "0,1,2");
        int spechVolume = Integer.parseInt(Settings.getPreference(context, "speechvolume", "100"));
        String unknown = context.getString(R.string.unknownCaller);
        int callState = Tools.getPhoneState(context);
        Log.d("CallsList.notification: callState = " + callState);

        Log.d("CallsList.notification: boxId = " + boxId + ", doNotification = " + doNotification + ", interval = "
                + interval + ", permanent = " + ongoingRequested + ", newCalls = " + newCalls + ", vibrate = " + doVibrate + ", ringtone = "
                + ringtoneStr + ", ringtoneStandard = " + ringtoneBool + ", lights = " + lights + ", speechAnnounce = "
                + speechAnnounce + ", spechVolume = " + spechVolume + ", unknown = " + notificationUnknown);

        if (!AreaCodeLookup.isInitialized()) {
          // the area code lookup is needed to format phone numbers below
          Main.initAreaCodeLookup(context);
        }

        // Channel and group ids are per box, e.g. box 2 gives "callslist__2" and
        // "callslist_group__2".
        String channelName = "callslist__" + boxId;
        String groupName = "callslist_group__" + boxId;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelName);
        builder.setWhen(System.currentTimeMillis());
        // An ongoing notification must not vanish on tap, so auto-cancel is its opposite.
        boolean autoCancelRequested = !ongoingRequested;
        builder.setAutoCancel(autoCancelRequested);
        builder.setOngoing(ongoingRequested);
        Log.d("CallsList.notification: autoCancel = " + autoCancelRequested + ", ongoing = " + ongoingRequested);
        builder.setPriority(newCalls > 0 ? 4 : 1);

        builder.setCategory(NotificationCompat.CATEGORY_MISSED_CALL);
        builder.setNumber(newCalls);

        // The channel is created once with high importance; lights, vibration and sound come from
        // the settings at creation only, since the app cannot change them on an existing channel,
        // and silent has no effect there.
        if (Build.VERSION.SDK_INT >= 26) {
          NotificationChannel channel = notificationManager.getNotificationChannel(channelName);
          Tools.updateChannelNames(context, "callslist_", context.getString(R.string.callslist));

          if (channel != null) {
            Log.d("CallsList.notification.channel: name = " + channel.getName() + ", importance = " + channel.getImportance() + ", description = "
                    + channel.getDescription() + ", group = " + channel.getGroup() + ", lockscreenVisibility = " + channel.getLockscreenVisibility()
                    + ", id = " + channel.getId() + ", sound = " + channel.getSound() + ", lights = " + channel.shouldShowLights()
                    + ", vibration = " + channel.shouldVibrate() + ", vibrationPattern = " + channel.getVibrationPattern());
          } else {
            channel = new NotificationChannel(channelName, context.getString(R.string.callslist)
                    + (BoxChoose.getCount(context) > 1 ? " " + BoxChoose.getBoxName(context, boxId) : ""), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(lights);
            channel.setLightColor(Color.RED);
            channel.enableVibration(doVibrate);
            channel.setShowBadge(true);
            AudioAttributes att = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();

            // The full edition uses the chosen ringtone uri, or none when empty; the free edition
            // uses the default notification sound or none.
            if (Tools.isFull()) {
              channel.setSound(Tools.isNotEmpty(ringtoneStr) ? Uri.parse(ringtoneStr) : null, att);
            } else {
              channel.setSound(ringtoneBool ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null, att);
            }

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
          }
        } else {
          // Below API 26 sound and vibration are set on the builder: vibration 0, 100, 100, 100 ms
          // and sound only while the phone is idle, both only with new calls and silent unset.
          int defaults = 0;

          if (doVibrate && newCalls > 0 && !silent) {
            long[] vibrate = {0, 100, 100, 100};
            builder.setVibrate(vibrate);
            defaults |= Notification.DEFAULT_VIBRATE;
          }

          if (callState == TelephonyManager.CALL_STATE_IDLE) {
            if (Tools.isFull()) {
              if (!ringtoneStr.isEmpty() && newCalls > 0 && !silent) {
                builder.setSound(Uri.parse(ringtoneStr));
              }
            } else if (ringtoneBool && newCalls > 0 && !silent) {
              defaults |= Notification.DEFAULT_SOUND;
            }
          }
          if (lights) {
            defaults |= Notification.DEFAULT_LIGHTS;
          }

          builder.setDefaults(defaults);
        }

        if (newCalls > 0) {
          CallsListEntry entry = calls2.get(0);

          int icon_id = R.drawable.ic_stat_0;

          // Below API 24 the small icon shows the count, e.g. 3 gives ic_stat_3 and 12 gives
          // ic_stat_9plus; from 24 on ic_stat_0 is used.
          if (Build.VERSION.SDK_INT < 24) {
            icon_id = context.getResources().getIdentifier("ic_stat_" + (newCalls <= 9 ? String.valueOf(newCalls) : "9plus"), "drawable", context.getPackageName());
          }

          // The summary shows the first filtered entry; boxId + 1000 is passed as the notification
          // id that its delete intents carry.
          fillNotification(context, builder, entry, icon_id, boxId + 1000);

          // With more calls the content text is replaced by the names or numbers of up to three
          // further calls, with "..." when there are more than four. Example: 6 calls give three
          // names plus "..." in moreCallsShort with 5.
          if (newCalls > 1) {
            List<String> newnameOrPhonenumberList = calls2.getNameOrPhonenumberList(unknown, 4);
            newnameOrPhonenumberList.remove(0);

            for (int i = 0; i < newnameOrPhonenumberList.size(); i++) {
              if (Tools.isPhonenumber(newnameOrPhonenumberList.get(i))) {
                newnameOrPhonenumberList.set(i, AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, newnameOrPhonenumberList.get(i)));
              }
            }

            String newNameOrPhonenumbers = Tools.implode(newnameOrPhonenumberList, ", ");
            if (newCalls > 4) {
              newNameOrPhonenumbers += "...";
            }
            String text;
            if (newnameOrPhonenumberList.size() > 1) {
              text = context.getString(R.string.moreCallsShort, newCalls - 1, newNameOrPhonenumbers);
            } else {
              text = context.getString(R.string.oneMoreCallShort, newNameOrPhonenumbers);
            }
            Log.d("CallsList.notification: text = " + text);
            builder.setContentText(text);
            builder.setTicker(text);

            NotificationCompat.InboxStyle inboxstyle = new NotificationCompat.InboxStyle();

            // Inbox lines for the second to tenth call: time, name or number with type, and the
            // box name when there is more than one box.
            for (int i = 1; i < calls2.size() && i < 10; i++) {
              CallsListEntry otherEntry = calls2.get(i);
              String nameOrPhonenumberAndType = Tools.timeToString(otherEntry.getTime(), context.getResources().getString(R.string.yesterday))
                      + " • " + composeNamePhonenumberAndType(context, otherEntry, AreaCodeLookup.getInstance(), otherEntry.getType());
              if (BoxChoose.getCount(context) > 1) {
                nameOrPhonenumberAndType = nameOrPhonenumberAndType + " • " + BoxChoose.getBoxName(context, otherEntry.getBoxId());
              }
              inboxstyle.addLine(nameOrPhonenumberAndType);
            }
            builder.setStyle(inboxstyle);
          }

          if (Build.VERSION.SDK_INT >= 24) {
            List<String> ids = new ArrayList<String>();
            for (CallsListEntry callEntry:calls2) {
              // Child id (boxId + 1) × 100000 + entry id, e.g. box 1 and entry 7 give 200007; the
              // ids of the entries posted are stored as "notificationIds".
              int id = (boxId + 1) * 100000 + (int) callEntry.getId();
              NotificationCompat.Builder groupBuilder = new NotificationCompat.Builder(context, channelName);
              fillNotification(context, groupBuilder, callEntry, icon_id, id);
              groupBuilder.setGroup(groupName);
              groupBuilder.setAutoCancel(true);
              groupBuilder.setOngoing(false);
              notificationManager.notify(id, groupBuilder.build());
              ids.add(String.valueOf(callEntry.getId()));
            }
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", ids);

          }
        } else {
          // keine neuen Anrufe
          builder.setContentTitle(Tools.appName(context));
          // Without new calls a placeholder shows the app name and box and opens the calls list
          // tab; its request code is 1000000 × boxId.
          builder.setContentText(BoxChoose.getBoxName(context, boxId));
          builder.setSmallIcon(R.drawable.ic_stat_0);
          builder.setShowWhen(false);

          int width = notificationLargeIconWidth(context);
          int height = notificationLargeIconHeight(context);

          builder.setLargeIcon(Tools.getResizedBitmap(BitmapFactory.decodeResource(context.getResources(), Tools.appIconId()),
                  width, height));

          Intent intent = new Intent(context, Main.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("boxid", boxId);
          intent.putExtra("tab", "callslist");
          PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000000 * boxId, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);
          builder.setContentIntent(pendingIntent);
        }

        // announce the first call that has not been notified yet
        if (notificationspeech && !silent && !ancNotifiedCalls.isEmpty() && callState == TelephonyManager.CALL_STATE_IDLE) {
          // Speech runs only when silent is unset, some entry is not yet notified and the phone is
          // idle; it names the first such entry and counts the others.
          CallsListEntry entry = ancNotifiedCalls.get(0);
          int cCount = ancNotifiedCalls.size();
          String speechText = null;

          String name = entry.getName();
          String phonenumber = entry.getPhonenumber();
          String device = entry.getDevice();

          // The device text falls back to display name, then own number.
          if (Tools.isEmpty(device)) {
            device = entry.getDisplayName();
          }

          if (Tools.isEmpty(device)) {
            device = entry.getOwnPhonenumber();
          }

          boolean announceDevice = false;

          // speechAnnounce holds digits: 0 speaks names, 1 numbers, 2 unknown callers, 3 adds the
          // device; the default is "0,1,2". contains checks characters, so a 3 anywhere in the
          // string counts.
          if (speechAnnounce.contains(String.valueOf(3)) && !Tools.isEmpty(device)) {
            announceDevice = true;
          }

          int type = entry.getType();
          String speechSeparator = Settings.getPreference(context, "speechseparator", " ");

          // "*none*" stands for no separator between the spoken parts.
          if (speechSeparator.equals("*none*")) {
            speechSeparator = "";
          }

          Log.d("Tools.notfication.speech: name = " + name + ", phonenumber = " + phonenumber
                  + ", speechAnnounce = " + speechAnnounce + ", newCalls = " + newCalls
                  + ", device = " + device + ", announceDevice = " + announceDevice);

          // choose name, number or unknown caller according to the speech settings
          String nameToSpeak = null;
          // A name equal to the unknown-caller text counts as no name, so the number or the
          // unknown text is used under the same settings.
          if (Tools.isEmpty(name) || name.equals(unknown)) {
            if (Tools.isEmpty(phonenumber)) {
              if (speechAnnounce.contains(String.valueOf(2))) {
                nameToSpeak = unknown;
              }
            } else if (speechAnnounce.contains(String.valueOf(1))) {
              nameToSpeak = phonenumber;
            }
          } else if (speechAnnounce.contains(String.valueOf(0))) {
            nameToSpeak = name;
          }

          if (nameToSpeak != null) {
            // Types 1 and 2 use call texts, 5 voice mail, 6 fax; other types are not spoken.
            // Counts 1, 2 and more pick the text, and for more the others are counted, e.g. 4
            // gives "and 3 more".
            if (type == 1 || type == 2) {
              if (announceDevice) {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newCallFromTo, nameToSpeak, device);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newcallfromtoandonemore, nameToSpeak, device);
                } else {
                  speechText = context.getString(R.string.newcallfromtoandmore, nameToSpeak, device, (cCount - 1));
                }
              } else {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newCallFrom, nameToSpeak);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newcallfromandonemore, nameToSpeak);
                } else {
                  speechText = context.getString(R.string.newcallfromandmore, nameToSpeak, (cCount - 1));
                }
              }
            } else if (type == 5) {
              if (announceDevice) {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newVoiceMailFromTo, nameToSpeak, device);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newvoicemailfromtoandonemore, nameToSpeak, device);
                } else {
                  speechText = context.getString(R.string.newvoicemailfromtoandmore, nameToSpeak, device, (cCount - 1));
                }
              } else {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newVoiceMailFrom, nameToSpeak);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newvoicemailfromandonemore, nameToSpeak);
                } else {
                  speechText = context.getString(R.string.newvoicemailfromandmore, nameToSpeak, (cCount - 1));
                }
              }
            } else if (type == 6) {
              if (announceDevice) {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newFaxFromTo, nameToSpeak, device);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newfaxfromtoandonemore, nameToSpeak, device);
                } else {
                  speechText = context.getString(R.string.newfaxfromtoandmore, nameToSpeak, device, (cCount - 1));
                }
              } else {
                if (cCount == 1) {
                  speechText = context.getString(R.string.newFaxFrom, nameToSpeak);
                } else if (cCount == 2) {
                  speechText = context.getString(R.string.newfaxfromandonemore, nameToSpeak);
                } else {
                  speechText = context.getString(R.string.newfaxfromandmore, nameToSpeak, (cCount - 1));
                }
              }
            }
          }

          if (speechText != null) {
            Speech.speech(context, speechText, spechVolume, speechSeparator, null);
          }
        }

        if (newCalls > 0) {
          // Any notification posted under id 2 is cancelled once there are new calls.
          notificationManager.cancel(2);
        }

        Log.d("CallsList.notification.notify");

        // The summary heads the group, so the children from the API 24 branch bundle under it.
        builder.setGroup(groupName);
        builder.setGroupSummary(true);

        Notification notification = builder.build();

        // hide the system's right icon view in the notification layouts
        int smallIconViewId = context.getResources().getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        Log.d("CallsList.notification: smallIconViewId = " + smallIconViewId);

        // The platform view id "right_icon" is looked up by name and is 0 when absent; when found
        // it is hidden in each of the notification's layouts that exists.
        if (smallIconViewId != 0) {
          Log.d("CallsList.notification: contentView = " + notification.contentView);

          if (notification.contentView != null) {
            notification.contentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
          }

          if (notification.headsUpContentView != null) {
            notification.headsUpContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
          }

          if (notification.bigContentView != null) {
            notification.bigContentView.setViewVisibility(smallIconViewId, View.INVISIBLE);
          }
        }

        // Posted under boxId + 1000, the same id the cancel paths use.
        notificationManager.notify(boxId + 1000, notification);

        // Mark notified calls as "notified" in database
        final CallsListArray unread = calls;
        // filterNotified(false) runs on the loaded unread list; then a worker thread sets notified
        // on every entry of that list and writes them back.
        unread.filterNotified(false);

        if (!unread.isEmpty()) {
          new Thread() {
            public void run() {
              for(CallsListEntry entry:unread) {
                entry.setNotified(true);
              }
              CallsListDatabase.getInstance().update(context.getContentResolver(), unread);
            }
          }.start();
        }
      }
    } else {
      // Notifications off: summary cancelled, counter and stored child ids cleared.
      Log.d("CallsList.notification: cancel");
      notificationManager.cancel(boxId + 1000);
      SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "newcalls", 0);
      SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "notificationIds", new ArrayList<String>());
    }

    // The badge is refreshed at the end of each path that reaches here.
    updateShortcutBadger(context);
  }

  /**
   * Builds one inbox line. The name comes first, then the number formatted by the lookup (or raw
   * if there is no lookup), then the unknown-caller text, in the text of the call's type.
   */
  private static String composeNamePhonenumberAndType(Context context, CallsListEntry entry, AreaCodeLookup areaCodeLookup, int type) {
    String path = entry.getPath();
    String nameOrPhonenumber = context.getString(R.string.unknownCaller);

    if (Tools.isNotEmpty(entry.getName())) {
      nameOrPhonenumber = entry.getName();
    } else if (Tools.isNotEmpty(entry.getPhonenumber())) {
      if (areaCodeLookup != null) {
        nameOrPhonenumber = areaCodeLookup.getDevidedPhonenumber(context, entry.getBoxId(), entry.getPhonenumber());
      } else {
        nameOrPhonenumber = entry.getPhonenumber();
      }
    }

    // Type 5 picks voiceMailFrom with a box path and emptyVoiceMailFrom without, type 6 faxFrom or
    // failedFaxFrom, type 2 missedCallFrom, and any other type callFrom.
    switch (type) {
      case 5:
        return context.getString(Tools.isNotEmpty(path) ? R.string.voiceMailFrom: R.string.emptyVoiceMailFrom, nameOrPhonenumber);
      case 6:
        return context.getString(Tools.isNotEmpty(path) ? R.string.faxFrom : R.string.failedFaxFrom, nameOrPhonenumber);
      case 2:
        return context.getString(R.string.missedCallFrom, nameOrPhonenumber);
      default:
        return context.getString(R.string.callFrom, nameOrPhonenumber);
    }
  }

  private void scrollIntoViewIfNeeded(CallsListEntry callsListEntry, boolean down) {
    scrollIntoViewIfNeeded(callsListEntry.getId(), down);
  }



    /**
     * Runs 500 ms later on the list's queue. The row of id is scrolled so its top sits at half the
     * list height, but only when it lies outside the visible range; with selectAndExpand it is
     * then selected and expanded and the adapter invalidated so rows rebind. Exceptions are only
     * logged.
     */
    private void scrollIntoViewIfNeeded(final long id, final boolean selectAndExpand) {
    	Log.d("CallsList.scrollIntoViewIfNeeded: id = " + id + ", selectAndExpand = " + selectAndExpand);
    	getListView();
        if (getCallsListAdapter() != null) {
            getListView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                    	final int position = getCallsListAdapter().getItemPosition(id);
                    	final int firstVisiblePosition = getListView().getFirstVisiblePosition();
                    	final int lastVisiblePosition = getListView().getLastVisiblePosition();
                    	// An id not in the adapter gives a position the adapter decides; the check
                    	// only compares it with the visible range.
                    	final boolean needed = position < firstVisiblePosition || position > lastVisiblePosition;
                    	Log.d("CallsList.scrollIntoViewIfNeeded: position = " + position + ", firstVisible = " + firstVisiblePosition + ", lastVisible = " + lastVisiblePosition + ", needed = " + needed);
                    	if (needed) {
                            int y = listView.getHeight() / 2;
                            getListView().setSelectionFromTop(position, y);
                            Log.d("CallsList.scrollIntoViewIfNeeded: id = " + id + ", position = " + position + ", y = " + y);
                    	}
                        if (getCallsListAdapter() != null && selectAndExpand) {
                            getCallsListAdapter().setSelectedId(id);
                            getCallsListAdapter().setExpanded(true);
                            getCallsListAdapter().notifyDataSetInvalidated();
                        }

                    } catch (Exception e) {
                        Log.w("CallsList.scrollIntoViewIfNeeded", e);
                    }
                }
            }, 500L); /* 0.5 seconds */
        }
    }



    /**
     * Start ActionMode
     *
     * @param entry    CallsListEntry to show
     */
    public void startActionMode(CallsListEntry entry) {
    	Log.d("CallsList.startActionMode: entry = " + entry);
    	// A new action mode starts when none exists or the callback's entry was cleared by
    	// onDestroyActionMode; otherwise the entry is swapped and the menu prepared again. The
    	// floating button stays hidden until onDestroyActionMode brings it back.
    	if (actionMode == null || (actionModeCallback != null && actionModeCallback.getEntry() == null)) {
    		// Start the CAB with a new callback
    		actionModeCallback = new CallsListEntryActionMode(entry);
	        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
	        scrollIntoViewIfNeeded(entry, false);
    	} else {
    		// refresh
	    	actionModeCallback.setEntry(entry);
        	actionMode.invalidate();
    	}

    	// Disable floating action button
        setFloatingActionButtonAvailable(false);
    }



	/**
	 * Any tap on a row stops inline playback before the superclass handles the click.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("CallsList.onListItemClick");
		super.onListItemClick(l, v, position, id);
		cancelPlayback();
	}



	/**
	 * Writes status to every selected id on a worker thread and refreshes the widgets. Values used
	 * by the action mode: 0 delete, 1 restore, 2 done, 3 undone.
	 */
	private void updateSelected(final int status) {
        new Thread() {
		    @Override
        	public void run() {
            	CallsListDatabase.getInstance().update(context.getContentResolver(), getCallsListAdapter().getSelectedIds(), status);
	            // Widgets
	            WidgetProviderCallslist.updateAll(context);
		    }
        }.start();
    }



    /**
     * On a worker thread: the numbers of the given ids are removed from the contact cache, status
     * 4 is written to those ids, and a lookup over phonebook, contacts and online reverse lookup
     * is started for them.
     */
    private void refreshName(final int boxId, final List<Long> ids) {
    	Log.d("CallsList.refreshName: int boxId = " + boxId + ", idList = " + ids);

		new Thread() {
			public void run() {
            	// Delete from contacts cache and call lookup service
		    	final List<String> phonenumbers = CallsListDatabase.getInstance().getExtendedPhonenumbers(context.getContentResolver(), boxId, ids);
            	Log.d("CallsList.refreshName: phonenumbers = " + phonenumbers);
            	for (String phonenumber : phonenumbers) {
            		application.removeContactCache(boxId, phonenumber);
            	}
            	// Update the entries
                CallsListDatabase.getInstance().update(context.getContentResolver(), ids, 4);
                // Call lookup service
                int sources = Constants.LOOKUP_SOURCE_PHONEBOOK +
						Constants.LOOKUP_SOURCE_CONTACTS +
						Constants.LOOKUP_SOURCE_REVERSE;
				// The source flags are summed, so the lookup service gets all three sources in one
				// value.
				Intent lookupIntent = new Intent(context, ConnectionService.class);
				lookupIntent.putExtra("action", "lookup");
				lookupIntent.putExtra("boxid", boxId);
				lookupIntent.putExtra("phonenumbers", Tools.stringListToArray(phonenumbers));
		        lookupIntent.putExtra("sources", sources);
		        Main.startService(context, lookupIntent);
		    }
        }.start();
    }



    /**
     * Popup of the online search services stored for the entry's box, plus a final "Add" item, 200
     * dp wide and modal. With nothing stored a one-item default map from resources is created and
     * saved first; onlineSearchAdapter handles the clicks.
     */
    private void onlineSearch(CallsListEntry entry, View v) {
    	final ListPopupWindow popup = new ListPopupWindow(context);

    	// Get onlineSearchMenuItems
    	SortedMap<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(),
    			entry.getBoxId(), "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
    	// Set default onlineSearchMenuItems
    	if (menuItemsMap == null) {
    		menuItemsMap = new TreeMap<String, String>();
    		menuItemsMap.put(getString(R.string.onlineSearchGoogleTitle), getString(R.string.onlineSearchGoogleAddress));
    		SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), entry.getBoxId(),
    				"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
    	}

    	// Create items
    	List<String> items = new ArrayList<>(menuItemsMap.keySet());
    	// Add item "Add..."
    	items.add(getString(R.string.add));
		// Set anchor
    	popup.setAnchorView(v);
    	// List is modal
    	popup.setModal(true);
    	// Set list width
    	popup.setWidth(Tools.dpToPixels(context, 200.0F));
    	popup.setAdapter(new onlineSearchAdapter(context, items, entry, popup, v));
    	popup.show();
    }



    /**
     * Choose file and import it
     */
    private void importOnlineSearch() {
        // The chosen file's uri goes straight to importOnlineSearch(Uri), which ignores null.
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("*/*");
        intent.addCategory("android.intent.category.OPENABLE");
        try {
            activityResultHelper.launch(intent, result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    // The URI of the selected file
                    importOnlineSearch(result.getData().getData());
                }
            });
        } catch (ActivityNotFoundException e) {
            Tools.dialogError(context, "CallsList.importOnlineSearch", R.string.importSettings, R.string.installFileManager);
        } catch (Exception e) {
            Log.w("CallsList.importOnlineSearch", e);
            Tools.dialogInfo(context, R.string.onlineSearchImportTitle, e.getMessage());
        }
    }



    /**
     * Import online search XML from the selected file
     *
     * @param uri  The Uri to import
     */
    private void importOnlineSearch(Uri uri) {
    	// Reads <service …/> elements with title, address, searchPattern and outputFormat
    	// attributes and stores each under its title as address, pattern and format joined by
    	// LIST_SEPARATOR, in the current box's map. Pattern and format are XML-unescaped. A file
    	// without elements, or an empty one, throws BoxToGoException, and every failure ends in an
    	// info dialog with the message.
    	Log.d("CallsList.importOnlineSearch: uri = " + uri);
    	if (uri != null) {
	    	try {
	    		InputStream stream = context.getContentResolver().openInputStream(uri);
            	// Read XML
            	String xml = Tools.convertStreamToString(context, stream);
            	Log.d("CallsList.importOnlineSearch: xml = " + xml);
            	if (Tools.isNotEmpty(xml)) {
            		// Get existing items
                	SortedMap<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(),
                			boxId, "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
                	Pattern pattern = Pattern.compile("<service(.*?)/>", Pattern.DOTALL);
                	Matcher matcher = pattern.matcher(xml);
                	int i = 0;
                	String title, address, searchPattern, outputFormat;
                	while (matcher.find()) {
                		String items = matcher.group(1);
    	            	title         = Tools.match(items, "title\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: title = " + title);
    	            	address       = Tools.match(items, "address\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: address = " + address);
    	            	searchPattern = Tools.match(items, "searchPattern\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: searchPattern = " + searchPattern);
    	            	if (Tools.isNotEmpty(searchPattern)) {
	    	            	searchPattern = Tools.unescapeXMLString(searchPattern);
    	            	}
    	            	Log.d("CallsList.importOnlineSearch: searchPattern = " + searchPattern);
    	            	outputFormat  = Tools.match(items, "outputFormat\\s*=\\s*\"(.*?)\"");
    	            	Log.d("CallsList.importOnlineSearch: outputFormat = " + outputFormat);
    	            	if (Tools.isNotEmpty(outputFormat)) {
    	            		outputFormat = Tools.unescapeXMLString(outputFormat);
    	            	}
    	            	Log.d("CallsList.importOnlineSearch: outputFormat = " + outputFormat);
    	            	Log.d("CallsList.importOnlineSearch: title = " + title + ", address = " + address + ", searchPattern = " + searchPattern + ", outputFormat = " + outputFormat);
            			// A title already in the map is replaced; missing pattern or format become
            			// empty strings through unNull.
            			menuItemsMap.put(title, address +
         	            		Constants.LIST_SEPARATOR +
                    			Tools.unNull(searchPattern) +
                    			Constants.LIST_SEPARATOR +
                    			Tools.unNull(outputFormat));
    	            	i++;
                	}
                	// The success toast counts every element read, including ones that replaced
                	// earlier items.
                	if (i > 0) {
                		Toast.makeText(context, getString(R.string.onlineSearchSuccess, i), Toast.LENGTH_LONG).show();
	                	// Store items
	                	SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), boxId,
	                			"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
                	} else {
                    	// Error
                		throw new BoxToGoException("CallsList.importOnlineSearch.onlineSearchImportInvalidOrEmptyFile",
                				getString(R.string.onlineSearchImportInvalidOrEmptyFile));
                	}
            	} else {
            		// Size = 0
            		throw new BoxToGoException("\"CallsList.importOnlineSearch.onlineSearchImportInvalidOrEmptyFile",
            				getString(R.string.onlineSearchImportInvalidOrEmptyFile));
            	}
            } catch (Exception e) {
            	Log.w("CallsList.importOnlineSearch", e);
            	Tools.dialogInfo(context, R.string.onlineSearchImportTitle, e.getMessage());
            }
    	}
    }



	/**
	 * Add dialog (title null) or edit dialog for one online search service. Edit fills the fields
	 * from the stored value, and its Delete removes the item and reopens the popup; Add offers
	 * import instead, but only when a single box is shown.
	 */
	private void dialogOnlineSearchEdit(final String title, final CallsListEntry entry, final View v) {
		Log.d("CallsList.dialogOnlineSearchEdit: key = " + title);

    	// Get onlineSearchMenuItems
    	final SortedMap<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(),
    			entry.getBoxId(), "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
		Log.d("CallsList.dialogOnlineSearchEdit: menuItemsMap = " + menuItemsMap);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.onlineSearch);

		LayoutInflater inflater = LayoutInflater.from(context);
		View v1 = inflater.inflate(R.layout.online_search_edit, null);

		final EditText editTextTitle = v1.findViewById(R.id.editTextTitle);
		final EditText editTextAddress = v1.findViewById(R.id.editTextAddress);
		final EditText editTextSearchPattern = v1.findViewById(R.id.editTextSearchPattern);
		final EditText editTextOutputFormat = v1.findViewById(R.id.editTextOutputFormat);

		// Build dialog
		builder.setView(v1);

		// Show button <help>
    	builder.setNeutralButton(R.string.help, (dialog1, which) -> {
    		Settings.dialogWebHelp(context,
    				getString(R.string.help),
    				getString(R.string.webHelpUrl) + "?page=" + getString(R.string.onlinesearchhelplink) +
    				"&topic=content&" + Tools.appParams(context));
    	});

		if (title == null) {
			// Add
			builder.setPositiveButton(R.string.add, null);
			if (boxId != -1) {
				builder.setNegativeButton(R.string.onlineSearchImportTitle, (dialog1, which) -> {
					importOnlineSearch();
				});
			}
		} else {
			// Edit
            String[] items  = menuItemsMap.get(title).split(Constants.LIST_SEPARATOR);
            editTextTitle.setText(title);
            editTextAddress.setText(items[0]);
	        // Parts missing from the stored value leave their fields empty.
	        editTextSearchPattern.setText(items.length > 1 ? items[1] : null);
	        editTextOutputFormat.setText(items.length > 2 ? items[2] : null);
            builder.setPositiveButton(R.string.ok, null);
			// Button <delete> only with edit
			builder.setNegativeButton(R.string.delete, (dialog1, which) -> {
				// Delete this item
				menuItemsMap.remove(title);
				SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), entry.getBoxId(),
						"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
				// Recall popup
				onlineSearch(entry, v);
			});
		}

        final AlertDialog dialog = builder.create();
        // Validate the input before the dialog is closed
        dialog.setOnShowListener(dialog1 -> {
        	// The positive button's listener is replaced after showing, so invalid input keeps the
        	// dialog open. The title is required, the address must be http or https, and an output
        	// format needs a pattern; focus moves to the first bad field. On success the old title
        	// is removed, which makes renaming work, the new item saved and the popup reopened.
        	Button b = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
        	b.setOnClickListener(button -> {
        		String newTitle         = editTextTitle.getText().toString();
        		String address       = editTextAddress.getText().toString();
        		String searchPattern = editTextSearchPattern.getText().toString();
        		String outputFormat = editTextOutputFormat.getText().toString();
        		if (Tools.isEmpty(newTitle)) {
        			editTextTitle.requestFocus();
        		} else if (Tools.isEmpty(address) || !(URLUtil.isHttpUrl(address) || URLUtil.isHttpsUrl(address))) {
        			editTextAddress.requestFocus();
        		} else if (Tools.isNotEmpty(outputFormat) && Tools.isEmpty(searchPattern)) {
        			editTextSearchPattern.requestFocus();
        		} else {
        			if (title != null) {
        				// Remove old item
        				menuItemsMap.remove(title);
        			}
        			// Add new/edited item
        			menuItemsMap.put(newTitle, address + Constants.LIST_SEPARATOR + searchPattern + Constants.LIST_SEPARATOR + outputFormat);
					SettingsDatabase.getInstance().putStringStringMap(context.getContentResolver(), entry.getBoxId(),
							"sendSearchMenuItems", menuItemsMap, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
			        // Recall popup
					onlineSearch(entry, v);
	        		dialog1.dismiss();
        		}
        	});
        });

        // Show
        dialog.show();
	}



    /**
     * While an action mode with an entry is open its menu is prepared again for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
    	Log.d("CallsList.onConfigurationChanged");
    	if (actionMode != null && actionModeCallback != null && actionModeCallback.getEntry() != null) {
    		actionMode.invalidate();
    	}
    }


    /**
     * Stops the seekbar loop and releases the shared player; a released player cannot be used
     * again, so nothing may touch it after this.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("CallsList.onDestroy");
    	handlerPlayback.removeCallbacks(runnablePlayback);
    	mediaPlayer.setOnCompletionListener(null);
    	mediaPlayer.release();
    }

    /**
     * While the list scrolls the adapter is told so; at rest it redraws the rows to fill in images
     * left out meanwhile.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    	Log.d("CallsList.onScrollStateChanged: scrollState = " + getCallsListAdapter().scrollStateToString(scrollState));
        if (scrollState == SCROLL_STATE_IDLE) {
	        getCallsListAdapter().setScrolling(false);
	        // Redraw missing images
	        getCallsListAdapter().notifyDataSetChanged();
        } else {
	        getCallsListAdapter().setScrolling(true);
        }
    }



    /**
     * Deletes the given messages on the box on a worker thread; the handler stops the animation
     * and shows the error or a count toast, only while the activity is alive.
     */
    private void deleteMessages(final CallsListArray entries) {
    	Log.d("CallsList.deleteMessages: entries = " + entries);

    	final Handler handler = new Handler(context.getMainLooper()) {
    		@Override
    		public void handleMessage(Message msg) {
    	        if (getActivity() != null && !getActivity().isFinishing()) {
    	        	stopRefreshAnimation();

    	    		// Get message and error
    				Bundle b = msg.getData();
    				String errorMessage = b.getString("errormessage");
    				String stackTrace = b.getString("stacktrace");
    				int count = b.getInt("count", 0);

    				if (Tools.isNotEmpty(errorMessage)) {
    					// Show error dialog
    					Tools.dialogError(context, "CallsList.deleteMessages", R.string.delete, errorMessage, stackTrace);
    				} else {
    					if (count > 0) {
        			        // Info
	    					Toast.makeText(context, (count == 1 ? getString(R.string.oneMessageDeleted) : getString(R.string.messagesDeleted, count)), Toast.LENGTH_LONG).show();
    					}
    				}
    	        }
    		}
    	};

    	new Thread() {
    		@Override
    		public void run() {
    			try {
		    		// The connection uses the fragment's box id, not each entry's.
		    		int count = Connection.connectionHelper(context, boxId, "deleteMessages").deleteMessages(entries);
		    		Tools.sendMessage(handler, "count", count);

    			} catch (Exception e) {
					Tools.sendMessage(handler, e);
				}
    		}
    	}.start();
    }



    /**
	 * Deletes an entry, collapsing its list item first
	 *
	 * @param entry CallsListEntry
	 */
	private void delete(final CallsListEntry entry) {
		// The deletion itself runs in the listener: the entry is marked deleted, its local file
		// removed and the database updated, and on firmware 06.36 and later a voice message with a
		// box path is deleted on the box too. With filterChoice[3] set it runs at once; otherwise
		// the row's toolbar collapses over 100 ms, then its content, and the listener runs at the
		// end of that collapse.
		Log.d("CallsList.delete: entry = " + entry);
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("CallsList.delete.onAnimationEnd");
				// Set status to deleted
				getCallsListAdapter().setDeleted(true);
				entry.setDeleted(true);
				// Delete the file if it exists
				CallsList.deleteFile(entry);

				// Update the database
				CallsListDatabase.getInstance().update(context.getContentResolver(), entry);

				// Delete the message on the box too
				if (BoxInfo.hasMinSubVersion(context, boxId, "06.36") && entry.getType() == 5) {
					if (Tools.isNotEmpty(entry.getPath())) {
						CallsListArray entries = new CallsListArray();
						entries.add(entry);
						deleteMessages(entries);
					}
				}
			}
		};

    	if (filterChoice[3]) {
			listener.onAnimationEnd(null);

		} else {
			// The animated path needs the adapter's selected view, so delete is only reached from
			// an expanded row.
			View selectedView = getCallsListAdapter().getSelectedView();
			View listItemToolbar = selectedView.findViewById(R.id.listItemToolbar);
			if (listItemToolbar != null) {
				ListItemToolbarAnimation animation = new ListItemToolbarAnimation(listItemToolbar, 100);
				final Animation.AnimationListener listener1 = listener;
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// Selection and expansion are dropped before the content collapses.
						getCallsListAdapter().setSelectedId(-1L);
						getCallsListAdapter().setExpanded(false);
						View selectedView = getCallsListAdapter().getSelectedView();
						LinearLayout listItemContent = (LinearLayout) selectedView.findViewById(R.id.content);
						collapseListItem(listItemContent, listener1, 100, listItemContent.getHeight());
					}
				});
				listItemToolbar.startAnimation(animation);
			}
		}
	}

	/**
	 * Click handler for every button in a row. It walks up the parents to the row with id
	 * callsListEntry, takes the entry from its ViewHolder, stores it in selectedEntry and
	 * dispatches on the clicked view's id. Actions only for the full edition show the pro dialog
	 * in the free one.
	 */
	@Override
	public void onActionClick(View convertView) {
		// Walk up from the clicked view to the list row that holds it
		View cell = convertView;
		// The clicked view must lie inside a row, since the walk only stops at the row's id.
		do {
			cell = (View)cell.getParent();
		} while(cell.getId() != R.id.callsListEntry);
		CallsListAdapter.ViewHolder holder = (CallsListAdapter.ViewHolder) cell.getTag();
		final CallsListEntry entry = holder.entry;
		selectedEntry = entry;
		Log.d("CallsList.onActionClick: view = " + cell + ", entry = " + entry);
		int boxId = entry.getBoxId();

		int id = convertView.getId();
		// Photo or overlay toggles selection: at zero selected the action mode ends, otherwise it
		// starts or switches to this entry.
		if(id == R.id.imagePhoto || id == R.id.imageOverlay) {
			cancelPlayback();
			getCallsListAdapter().setSelected(entry, !getCallsListAdapter().isSelected(entry));
			if(getCallsListAdapter().getSelectedCount() == 0) {
				if(actionMode != null) {
					actionMode.finish();
				}
			} else {
				startActionMode(entry);
			}
		}
		// The right text toggles marked, saves the entry and refreshes widgets; with
		// filterChoice[11] off playback is also cancelled.
		if(id == R.id.textViewRight) {
			entry.setMarked(!entry.isMarked());
			CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
			WidgetProviderCallslist.updateAll(context);
			if (actionMode != null) {
				actionMode.invalidate();
			}
			if(!filterChoice[11]) {
				cancelPlayback();
			}
		}
		if(id == R.id.textViewVoiceTranscript) {
			// "*empty*" marks a conversion that produced no text; no dialog opens for it.
			if(!"*empty*".equals(entry.getVoiceTranscript())) {
				dialogVoiceTranscript(entry);
			}
		}
		if (id == R.id.actionButtonCall) {
			dialogDial(context, boxId, entry,
					IntegrationHelper.DIAL_MODE_PHONE, false);
		}
		if (id == R.id.actionButtonCallthrough) {
			if (Tools.isFull()) {
				dialogDial(context, boxId, entry,
						IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
			} else {
				Main.dialogOnlyPro(context, R.string.callthroughTitle);
			}
		}
		// From here on the branches form one else-if chain; the checks above are independent of
		// it.
		if (id == R.id.actionButtonDialhelper) {
			if (Tools.isFull()) {
				dialogDial(context, boxId, entry,
						IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
			} else {
				Main.dialogOnlyPro(context, R.string.dialHelper);
			}
		} else if (id == R.id.actionButtonMailbox) {
			// The row becomes the playback host; a local copy with content plays at once,
			// otherwise it is downloaded and played (mode 0).
			playbackView = cell;
			String filename = entry.getLocalPath();
			if (Tools.isNotEmpty(filename) && new File(filename).exists() && new File(filename).length() > 0) {
				playbackMessage(filename);
			} else {
				// Download and play message
				downloadMessage(entry, 0);
			}
		} else if (id == R.id.actionButtonVoiceMessageToText) {
			if (Tools.isFull()) {
				// The subscription result is not used; in the full edition the conversion is
				// always requested.
				InApp.isSubcribed(context, "voice_messages_to_text");
				convertVoiceMessageToText(entry);
			} else {
				Main.dialogOnlyPro(context, R.string.voiceMessagesToTextTitle);
			}
		} else if (id == R.id.actionButtonFax) {
			String filename = entry.getLocalPath();
			if (Tools.isNotEmpty(filename) && new File(filename).exists() && new File(filename).length() > 0) {
				openFaxInViewer(filename);
			} else {
				openFax(entry, 0);
			}
		} else if (id == R.id.actionButtonDelete) {
			delete(entry);
		} else if (id == R.id.actionButtonRestore) {
			entry.setDeleted(false);
			CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
			WidgetProviderCallslist.updateAll(context);
		} else if (id == R.id.actionButtonCallLock) {
			if (Tools.isFull()) {
				// The call lock screen does not open while the refresh animation runs.
				if(!isRefreshAnimationActive()) {
					// Only if we havn't refresh animation
					dialogCallLock(entry);
				}
			} else {
				Main.dialogOnlyPro(context, R.string.callLock);
			}
		} else if (id == R.id.actionButtonOverflow) {
			String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
			String areaCode = Settings.getPreference(context, boxId, "areacode", "");
			entry.getExtendedPhonenumber(countryCode , areaCode);

			String notificationBlacklist = Settings.getPreference(context, boxId, "notificationblacklist", "");
			final ContactList blacklist = new ContactList(notificationBlacklist);
			// Blacklist membership decides whether add or remove is offered.
			boolean blackListed = blacklist.containsPhonenumber(entry.getPhonenumber(), countryCode, areaCode);

			PopupMenu optionsMenu = new PopupMenu(context, convertView);
			optionsMenu.getMenuInflater().inflate(R.menu.callslist_overflow, optionsMenu.getMenu());
			// In the free edition these items stay but go through Tools.disableMenuItem; the click
			// listener answers titles ending in the pro suffix with the pro dialog.
			if (!Tools.isFull()) {
				for (int menuId: new int[] {
						R.id.menuSkype,
						R.id.menuAnonymous,
						R.id.menuSendFax, R.id.menuSendMessage,
						R.id.menuReverselookup, R.id.menuRefreshName, R.id.menuOnlineSearch, R.id.menuPhonebook,
						R.id.menuCalendar, R.id.menuHide, R.id.menuShare, R.id.menuShareContact, R.id.menuCopyName, R.id.menuCopyPhonenumber}) {
					Tools.disableMenuItem(context, optionsMenu.getMenu().findItem(menuId));
				}
			}

			// DIAL_MODE_SKYPE item: needs a number and a type other than fax (6, 7), plus demo
			// mode, the free edition or the app package checked here being installed.
			optionsMenu.getMenu().findItem(R.id.menuSkype).setVisible(
					(Tools.isNotEmpty(entry.getPhonenumber()) && entry.getType() != 6 && entry.getType() != 7)
							&& (Tools.isDemo(context) || ! Tools.isFull() || Tools.applicationInstalled(context, "com.skype.raider")));
			optionsMenu.getMenu().findItem(R.id.menuAnonymous).setVisible(
					Tools.isNotEmpty(entry.getPhonenumber()) && entry.getType() != 6 && entry.getType() != 7);
			optionsMenu.getMenu().findItem(R.id.menuCallthroughAnonymous).setVisible(
					IntegrationHelper.callthroughEnabled(context, entry.getBoxId()));
			optionsMenu.getMenu().findItem(R.id.menuDialHelperAnonymous).setVisible(
					BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.50"));
			optionsMenu.getMenu().findItem(R.id.menuSendFax).setVisible(
					Tools.isNotEmpty(entry.getPhonenumber()) && (entry.getType() == 6 || entry.getType() == 7));
			optionsMenu.getMenu().findItem(R.id.menuSendMessage).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuReverselookup).setVisible(Tools.isNotEmpty(entry.getPhonenumber())
					&& (Settings.getPreference(context, "reverselookup", false) || !Tools.isFull())
					&& NetworkUtils.isInternetConnected(context));
			optionsMenu.getMenu().findItem(R.id.menuRefreshName).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && boxId != -1);
			optionsMenu.getMenu().findItem(R.id.menuOnlineSearch).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && boxId != -1);
			optionsMenu.getMenu().findItem(R.id.menuContact).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuPhonebook).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuAddBlacklist).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && !blackListed);
			optionsMenu.getMenu().findItem(R.id.menuRemoveBlacklist).setVisible(Tools.isNotEmpty(entry.getPhonenumber()) && blackListed);
			optionsMenu.getMenu().findItem(R.id.menuHide).setVisible(true);
			optionsMenu.getMenu().findItem(R.id.menuShare).setVisible(true);
			optionsMenu.getMenu().findItem(R.id.menuShareContact).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));
			optionsMenu.getMenu().findItem(R.id.menuCopyName).setVisible(
					Tools.isNotEmpty(entry.getName()) && !entry.getName().equals(getString(R.string.unknownCaller)));
			optionsMenu.getMenu().findItem(R.id.menuCopyPhonenumber).setVisible(Tools.isNotEmpty(entry.getPhonenumber()));

			optionsMenu.setOnMenuItemClickListener(item -> {
				// Items marked as pro only show the pro dialog
				if (item.getTitle().toString().endsWith(getString(R.string.proSuffixSuperScripted))) {
					Main.dialogOnlyPro(context, item.getTitle());
					return true;
				}
				int itemId = item.getItemId();
				if (itemId == R.id.menuSkype) {
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_SKYPE, false);
				}
				// The anonymous items set the flag on the entry object itself, so it stays set for
				// later dials of the same object.
				if (itemId == R.id.menuCallAnonymous) {
					entry.setAnonymous(true);
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_PHONE, false);
				}
				if (itemId == R.id.menuCallthroughAnonymous) {
					entry.setAnonymous(true);
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
				}
				// This if starts a second else-if chain; the items above are checked on their own.
				if (itemId == R.id.menuDialHelperAnonymous) {
					entry.setAnonymous(true);
					dialogDial(context, boxId, entry, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
				} else if (itemId == R.id.menuComment) {
					dialogComment(entry);
				} else if (itemId == R.id.menuSendFax) {
					Intent intent = new Intent(context, SendFax.class);
					intent.putExtra("boxid", entry.getBoxId());
					intent.putExtra("faxreceiver", entry.getName());
					intent.putExtra("faxnumber", entry.getPhonenumber());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else if (itemId == R.id.menuSendMessage) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + entry.getPhonenumber()));
						context.startActivity(intent);
					} catch (Exception e) {
						Tools.dialogError(context, "CallsList.onActionClick.sendMessage", R.string.sendMessage,
								e.getMessage(), Tools.stackTraceToString(e));
					}
				} else if (itemId == R.id.menuReverselookup) {
					reverseLookup(boxId, entry);
				} else if (itemId == R.id.menuRefreshName) {
					List<Long> idList = new ArrayList<>();
					idList.add(entry.getId());
					refreshName(boxId, idList);
				} else if (itemId == R.id.menuOnlineSearch) {
					onlineSearch(entry, convertView);
				} else if (itemId == R.id.menuContact) {
					addContact(entry);
				} else if (itemId == R.id.menuPhonebook) {
					addPhonebook(entry);
				} else if (itemId == R.id.menuCalendar) {
					addToCalendar(entry);
				} else if (itemId == R.id.menuAddBlacklist) {
					// The number is stored with country and area code, with the caller's name, as
					// XML in "notificationblacklist", which notification() filters against;
					// removal matches the raw number with the same codes.
					String blacklistNumber = CallsListEntry.getExtendedPhonenumber(entry.getPhonenumber(),
							countryCode, areaCode);
					blacklist.add(new Contact(entry.getName(), blacklistNumber));
					Settings.setPreference(context, boxId, "notificationblacklist", blacklist.toXml());
					String caller = Tools.isNotEmpty(entry.getName()) ? entry.getName() : entry.getPhonenumber();
					Toast.makeText(context, getString(R.string.addedToBlacklist, caller), Toast.LENGTH_LONG).show();
				} else if (itemId == R.id.menuRemoveBlacklist) {
					blacklist.remove(entry.getPhonenumber(), countryCode, areaCode);
					Settings.setPreference(context, boxId, "notificationblacklist", blacklist.toXml());
					String caller = Tools.isNotEmpty(entry.getName()) ? entry.getName() : entry.getPhonenumber();
					Toast.makeText(context, getString(R.string.removedFromBlacklist, caller), Toast.LENGTH_LONG).show();
				} else if (itemId == R.id.menuHide) {
					// Without a number hiding turns on "hideUnknownCallers" directly; with one the
					// hidden-callers dialog opens with this entry.
					if (Tools.isEmpty(entry.getPhonenumber())) {
						Settings.setPreference(context, entry.getBoxId(), "hideUnknownCallers", true);
						refreshCursor();
					} else {
						dialogHiddenContacts(entry.getBoxId(), entry);
					}
				} else if (itemId == R.id.menuShare) {
					// Voice mail (5) and faxes (6, 7) with a box path but no existing local file
					// are downloaded first with mode 1, which shares afterwards; everything else
					// is shared at once.
					String path = entry.getPath();
					String localPath = entry.getLocalPath();
					if (entry.getType() == 5) {
						if (!Tools.isEmpty(path) && (!Tools.isNotEmpty(localPath) || !new File(localPath).exists())) {
							downloadMessage(entry, 1);
						} else {
							share(entry);
						}
					} else if (entry.getType() != 6 && entry.getType() != 7) {
						share(entry);
					} else if (!Tools.isEmpty(path) && (!Tools.isNotEmpty(localPath) || !new File(localPath).exists())) {
						openFax(entry, 1);
					} else {
						share(entry);
					}
				} else if (itemId == R.id.menuShareContact) {
					shareContact(entry);
				} else if (itemId == R.id.menuCopyName) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.name), entry.getName()));
					Toast.makeText(context, R.string.nameCopied, Toast.LENGTH_LONG).show();
				} else if (itemId == R.id.menuCopyPhonenumber) {
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// The copied number is the extended form with country and area code.
					clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.phonenumber),
							entry.getExtendedPhonenumber(countryCode, areaCode)));
					Toast.makeText(context, R.string.phonenumberCopied, Toast.LENGTH_LONG).show();
				}
				return true;
			});
			optionsMenu.show();
		}
	}

	private void dialogInAppVoiceMessageToText() {
		// Free trials default to 3 and are capped at 3 before being passed to the purchase screen.
		int freeTrials = Settings.getPreference(context, "freeTrials_sku", 3);
		if(freeTrials > 3) {
			freeTrials = 3;
		}
		Log.d("CallsList.dialogInAppVoiceMessageToText: freeTrials = " + freeTrials);
		final Intent intent = new Intent(context, InApp.class)
				.putExtra("action", "buy")
				.putExtra("sku", "voice_messages_to_text")
				.putExtra("title", getString(R.string.voiceMessagesToTextTitle))
				.putExtra("message", getString(R.string.voiceMessagesToTextMessage))
				.putExtra("subMessage", getString(R.string.voiceMessagesToTextSubMessage))
				.putExtra("freeTrials", freeTrials);

		// On RESULT_OK with data the selected entry is converted; the outgoing intent always
		// carries "freeTrials", so the returned count (0 when absent) is always stored.
		activityResultHelper.launch(intent, result -> {
			if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
				Log.d("CallsList.dialogInAppVoiceMessageToText.onActivityResult: selectedEntry = " + selectedEntry);
				if (selectedEntry != null) {
					convertVoiceMessageToText(selectedEntry);
				}

				if(intent.hasExtra("freeTrials")) {
					int newFreeTrials = result.getData().getIntExtra("freeTrials", 0);
					Log.d("CallsList.dialogInAppVoiceMessageToText.onActivityResult: newFreeTrials = " + newFreeTrials);
					Settings.setPreference(context, "freeTrials_sku", newFreeTrials);
				}
			}
		});
	}

	/**
	 * Chooser for dialing an entry: normal call, callthrough when enabled, dial helper on firmware
	 * 05.00 and later, and copy. Clicks are matched by label text; copy puts the number as stored
	 * on the clipboard.
	 */
	public static void dialogDial(final Context context, final CallsListEntry entry) {
		Log.d("CallsList.dialogDial: entry = " + entry);
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(entry.getNameOrPhonenumber(context));
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
		alert.setAdapter(arrayAdapter, (dialog, which) -> {
			Log.d("CallsList.dialogDial.onClick: which = " + which);
			if (arrayAdapter.getItem(which).equals(context.getString(R.string.normalCall))) {
				dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_PHONE, false);
			}
			if (arrayAdapter.getItem(which).equals(context.getString(R.string.callthrough))) {
				dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
			}
			if (arrayAdapter.getItem(which).equals(context.getString(R.string.dialHelper))) {
				dialogDial(context, entry.getBoxId(), entry, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
			}
			if (arrayAdapter.getItem(which)
					.equals(context.getString(R.string.copy))) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(context.getString(R.string.phonenumber), entry.getPhonenumber());
				clipboard.setPrimaryClip(clip);
				Toast.makeText(context, R.string.phonenumberCopied, Toast.LENGTH_LONG).show();
			}
		});
		arrayAdapter.add(context.getString(R.string.normalCall));
		if (IntegrationHelper.callthroughEnabled(context, entry.getBoxId())) {
			arrayAdapter.add(context.getString(R.string.callthrough));
		}
		if (BoxInfo.hasMinSubVersion(context, entry.getBoxId(), "05.00")) {
			arrayAdapter.add(context.getString(R.string.dialHelper));
		}
		arrayAdapter.add(context.getString(R.string.copy));
		alert.show();
	}

    private void dialogVoiceTranscript(CallsListEntry callsListEntry) {
        Log.d("CallsList.dialogVoiceTranscript: entry = " + callsListEntry);
        // Auto-stop of the refresh animation is switched on, while convertVoiceMessageToTextGoogle
        // switches it off.
        setAutoStopRefreshing(true);
        // Entries without a transcript show nothing; otherwise playback is cancelled and the
        // dialog built.
        if (callsListEntry != null && !Tools.isEmpty(callsListEntry.getVoiceTranscript())) {
            cancelPlayback();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (Tools.isDemo(context))
                builder.setTitle(R.string.voiceMessageToText);
            else
                builder.setTitle(callsListEntry.getNameOrPhonenumber(context));
            LayoutInflater inflater = getLayoutInflater();
            View rootView = inflater.inflate(R.layout.dialog_voice_transcript, null);
            TextView textView = rootView.findViewById(R.id.textView);
            textView.setText(callsListEntry.getVoiceTranscript().trim());
            textView.setMovementMethod(BetterLinkMovementMethod.getInstance());
            Linkify.addLinks(textView, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            // Tapping a tel: link cleans and extends the number, writes it into this entry (in
            // demo mode also the unknown name) and opens the dial chooser; other links return
            // false and are not handled here.
            BetterLinkMovementMethod.linkify(Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS, textView).setOnLinkClickListener((textView1, url) -> {
                Log.d("CallsList.dialogVoiceTranscript.linkify: url = " + url);
                if (Tools.isNotEmpty(url) && url.startsWith("tel:")) {
                    String countryCode = Settings.getPreference(context, callsListEntry.getBoxId(), "countrycode", "+49");
                    String areaCode    = Settings.getPreference(context, callsListEntry.getBoxId(), "areacode", "");
                    // substring(4) drops the "tel:" scheme.
                    String phonenumber = CallsListEntry.getExtendedPhonenumber(Tools.cleanPhonenumber(url.substring(4)), countryCode, areaCode);
                    callsListEntry.setPhonenumber(phonenumber);
                    if (Tools.isDemo(context))
                        callsListEntry.setName(context.getString(R.string.unknownCaller));
                    dialogDial(context, callsListEntry);
                    return true;
                }
                else
                    return false;
            });
            // Audio setup needs a local file with content; the player is reset and prepared but
            // not started. Errors here are only logged and the dialog still opens without working
            // audio buttons.
            try {
                File file = new File(callsListEntry.getLocalPath());
                if (file.exists() && file.length() > 0) {
                    final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    final ImageView buttonPlay = rootView.findViewById(R.id.actionButtonPlay);
                    buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                    buttonPlay.setOnClickListener(v -> {
                        if (mediaPlayer.isPlaying()) {
                            buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                            pausePlayback();
                        } else {
                            mediaPlayer.start();
                            buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));
                            updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
                        }
                    });
                    // Replaces the completion listener that inline playback may have set, so only
                    // this dialog's button is reset.
                    mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        buttonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                    });
                    ImageView buttonShare = rootView.findViewById(R.id.actionButtonShare);
                    buttonShare.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_share));
                    // Share offers the transcript as plain text or the voice message itself
                    // through share.
                    buttonShare.setOnClickListener(v -> {
                        PopupMenu popupMenu = new PopupMenu(context, v);
                        MenuInflater menuInflater = popupMenu.getMenuInflater();
                        menuInflater.inflate(R.menu.voice_transcript, popupMenu.getMenu());
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (item.getItemId() == R.id.menuText) {
                                final Intent viewIntent = new Intent(Intent.ACTION_SEND);
                                viewIntent.setType("text/plain");
                                viewIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.voiceMessageToText));
                                viewIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.voiceTranscript, callsListEntry.getVoiceTranscript()));
                                final Intent shareIntent = Intent.createChooser(viewIntent, getResources().getString(R.string.share));
                                startActivity(shareIntent);
                                return true;
                            }
                            else if (item.getItemId() == R.id.menuVoiceMessage) {
                                share(callsListEntry);
                            }
                            return false;
                        });
                        popupMenu.show();
                    });
                }
            }
            catch (Exception e) {
                Log.w("CallsList.dialogVoiceTranscript", e);
            }
            builder.setView(rootView);
            builder.show();
        }
    }

    /**
     * Asks ConnectionService to convert this one message, passing its id in an array as a manual
     * request; auto-stop of the refresh animation is switched off.
     */
    private void convertVoiceMessageToTextGoogle(CallsListEntry callsListEntry) {
        Log.d("CallsList.convertVoiceMessageToTextGoogle: entry = " + callsListEntry);
        setAutoStopRefreshing(false);
        Intent serviceIntent = new Intent(context, ConnectionService.class);
        serviceIntent.putExtra("action", "convertVoiceMessageToText");
        serviceIntent.putExtra("boxid", callsListEntry.getBoxId());
        serviceIntent.putExtra("ids", new long[]{callsListEntry.getId()});
        serviceIntent.putExtra("manual", true);
        Main.startService(context, serviceIntent);
    }

    private void convertVoiceMessageToText(CallsListEntry callsListEntry) {
        convertVoiceMessageToTextGoogle(callsListEntry);
    }

    /**
     * Shares an entry as text: subject from a type template, body with name, extended number,
     * type, date and time with weekday, duration in minutes when above 0 and the transcript. Voice
     * mail and faxes with a local path attach that file as audio/wav or application/pdf; other
     * entries with a cached contact thumbnail attach it as JPEG. Returns early when the fragment
     * is detached.
     */
    private void share(CallsListEntry callsListEntry) {
        Log.d("CallsList.share: entry = " + callsListEntry);
        if (!isAdded())
            return;
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String name = Tools.isNotEmpty(callsListEntry.getName()) ? callsListEntry.getName() : (Tools.isNotEmpty(callsListEntry.getPhonenumber()) ? callsListEntry.getPhonenumber() : getString(R.string.unknownCaller));
        String title =
                getString(callsListEntry.getType() == 5 ? R.string.newVoiceMailFrom :
                          callsListEntry.getType() == 6 ? R.string.newFaxFrom :
                          callsListEntry.getType() == 7 ? R.string.newFaxTo :
                          callsListEntry.getType() == 3 ||
                          callsListEntry.getType() == 11 ? R.string.callTo : R.string.newCallFrom, name);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        StringBuilder shareStringBuilder = new StringBuilder();
        shareStringBuilder.append(Tools.isNotEmpty(callsListEntry.getName()) ? callsListEntry.getName() : getString(R.string.unknownCaller));
        shareStringBuilder.append("\n");
        String countryCode = Settings.getPreference(context, callsListEntry.getBoxId(), "countrycode", "+49");
        String areaCode    = Settings.getPreference(context, callsListEntry.getBoxId(), "areacode", "");
        if (Tools.isNotEmpty(callsListEntry.getPhonenumber())) {
            shareStringBuilder.append(callsListEntry.getExtendedPhonenumber(countryCode, areaCode));
            shareStringBuilder.append("\n");
        }
        shareStringBuilder.append(callsListEntry.getTypeAsString(context));
        shareStringBuilder.append("\n");
        // getTime must not be null here, unlike in addToCalendar, which checks it.
        shareStringBuilder.append(DateUtils.formatDateTime(context, callsListEntry.getTime().getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME));
        shareStringBuilder.append("\n");
        if (callsListEntry.getDuration() > 0)
            shareStringBuilder.append(getString(R.string.durationMin, callsListEntry.getDuration()));
        if (Tools.isNotEmpty(callsListEntry.getVoiceTranscript())) {
            shareStringBuilder.append(getString(R.string.voiceTranscript, callsListEntry.getVoiceTranscript()));
            shareStringBuilder.append("\n");
        }
        Log.d("CallsList.share: text = " + shareStringBuilder);
        intent.putExtra(Intent.EXTRA_TEXT, shareStringBuilder.toString());
        Uri uri = null;
        // voice messages (5) and faxes (6, 7) are shared with their file attached
        if (Tools.isNotEmpty(callsListEntry.getLocalPath()) && (callsListEntry.getType() == 5 ||
                                                                callsListEntry.getType() == 6 ||
                                                                callsListEntry.getType() == 7)) {
            uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, new File(callsListEntry.getLocalPath()));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(callsListEntry.getType() == 5 ? "audio/wav" : "application/pdf");
        }
        else if (Tools.isNotEmpty(callsListEntry.getPhonenumber())) {
            Contact contact   = application.lookupContactCachePref(callsListEntry.getBoxId(), callsListEntry.getExtendedPhonenumber(countryCode, areaCode));
            if (contact != null && contact.getThumbnail() != null) {
                try {
                    // The thumbnail is written to a new file in app storage named after the
                    // current milliseconds, so each share gets its own file.
                    File file          = Tools.appFilename(context, Calendar.getInstance().getTimeInMillis() + ".jpg");
                    uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                    FileOutputStream o = new FileOutputStream(file);
                    contact.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, o);
                    o.close();
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("image/jpg");
                }
                catch (Exception e) {
                    Log.w("CallsList.share", e);
                }
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final Intent viewIntent = Intent.createChooser(intent, context.getString(R.string.share));
        // With an attachment, read and write uri permission is granted to every app that can
        // answer the chooser intent.
        if (uri != null)
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY))
                context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(viewIntent);
        }
        catch (Exception e) {
            Log.w("CallsList.share", e);
            Tools.dialogInfo(context, R.string.share, e.getMessage());
        }
    }

    /**
     * Builds a vCard 3.0 with N, TEL typed FAX for types 6 and 7 and VOICE otherwise, ADR from the
     * area code lookup when known and a base64 JPEG PHOTO from the contact cache, writes it to a
     * file and shares it through a chooser.
     */
    private void shareContact(CallsListEntry callsListEntry) {
        Log.d("CallsList.shareContact: entry = " + callsListEntry);
        StringBuilder vcfStringBuilder = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        if (Tools.isNotEmpty(callsListEntry.getName()))
            vcfStringBuilder.append("N:" + callsListEntry.getName() + "\r\n");
        String countryCode    = Settings.getPreference(context, callsListEntry.getBoxId(), "countrycode", "+49");
        String areaCode       = Settings.getPreference(context, callsListEntry.getBoxId(), "areacode", "");
        String extendedNumber = callsListEntry.getExtendedPhonenumber(countryCode, areaCode);
        if (callsListEntry.getType() == 6 ||
            callsListEntry.getType() == 7) {
            vcfStringBuilder.append("TEL;TYPE=FAX:" + extendedNumber + "\r\n");
        }
        else
            vcfStringBuilder.append("TEL;TYPE=VOICE:" + extendedNumber + "\r\n");
        // The area code lookup must be initialized before getCountryAndCity is called.
        if (!AreaCodeLookup.isInitialized())
            Main.initAreaCodeLookup(context);
        String location = AreaCodeLookup.getInstance().getCountryAndCity(context, callsListEntry);
        if (location != null)
            vcfStringBuilder.append("ADR:;;;" + location + "\r\n");
        Contact contact       = application.lookupContactCachePref(callsListEntry.getBoxId(), extendedNumber);
        if (contact != null && contact.getThumbnail() != null) {
            final ByteArrayOutputStream o = new ByteArrayOutputStream();
            contact.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, o);
            vcfStringBuilder.append("PHOTO;TYPE=JPEG;ENCODING=b:" + Base64.encodeToString(o.toByteArray(), false) + "\r\n");
        }
        vcfStringBuilder.append("END:VCARD\r\n");
        Log.d("CallsList.shareContact: vcf = " + vcfStringBuilder);
        try {
            String filename    = (Tools.isNotEmpty(callsListEntry.getName()) ? callsListEntry.getName() : callsListEntry.getExtendedPhonenumber(countryCode, areaCode)) + ".vcf";
            // Characters other than letters, digits, dot and hyphen become underscores, e.g. "Anna
            // Müller.vcf" gives "Anna_M_ller.vcf".
            filename           = filename.replaceAll("[^a-zA-Z0-9.-]", "_");
            File file          = Tools.writeStringToSD(context, filename, vcfStringBuilder.toString(), false);
            Uri uri            = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
            Log.d("CallsList.shareContact: file = " + file + ", uri = " + uri);
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/x-vcard");
            if (Tools.isNotEmpty(callsListEntry.getName()))
                intent.putExtra(Intent.EXTRA_SUBJECT, callsListEntry.getName());
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent viewIntent = Intent.createChooser(intent, getString(R.string.shareContact));
            for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY))
                context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(viewIntent);
        }
        catch (Exception e) {
            Log.w("CallsList.shareContact", e);
            Tools.dialogInfo(context, R.string.shareContact, e.getMessage());
        }
    }

    /**
     * The calls list has no alphabetic scrollbar, so this override does nothing.
     */
    @Override
    protected void updateAlphabeticScrollbar() {
    }

    /**
     * Scroll positions are not needed; onScrollStateChanged does the work.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * A long press acts like tapping the row's photo: it toggles selection and starts or ends the
     * action mode.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        onActionClick(view.findViewById(R.id.imagePhoto));
        return true;
    }

    /**
     * Contextual action bar for the selected rows and the entry that started it. While open it can
     * narrow the list to that entry's caller through filterName and filterPhonenumber, and it
     * hides the tabs and stops paging. onDestroyActionMode sets entry to null, which tells
     * startActionMode to start a fresh mode.
     */
    private final class CallsListEntryActionMode implements ActionMode.Callback {

        private       CallsListEntry  entry       = null;

        public        CallsListEntry  getEntry() {
            return entry;
        }

        public        void            setEntry(CallsListEntry entry) {
            this.entry = entry;
            Log.d("CallsListEntryActionMode.setEntry: entry = " + entry);
        }

        /**
         * Selected ids no longer among the adapter's rows are dropped from the list getSelectedIds
         * returns before the title shows "selected of total"; errors are only logged.
         */
        public        void            refreshTitle(ActionMode mode) {
            try {
                List<Long> selectedIdsList = getCallsListAdapter().getSelectedIds();
                if (selectedIdsList != null && !selectedIdsList.isEmpty()) {
                    List<Long> idsList = new ArrayList<>();
                    for (int n = 0; n < getCallsListAdapter().getCount(); n++) {
                        idsList.add(getCallsListAdapter().getItemId(n));
                    }
                    selectedIdsList.retainAll(idsList);
                }
                mode.setTitle(getString(R.string.selectedCallers,
                    getCallsListAdapter().getSelectedCount(), getCallsListAdapter().getCount()));
            } catch (Exception e) {
                Log.w("CallsListEntryActionMode.refreshTitle", e);
            }
        }

        public                  CallsListEntryActionMode(CallsListEntry entry) {
            this.entry = entry;
        }

        @Override
        public        boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            Log.d("CallsListEntryActionMode.onCreateActionMode: entry = " + entry);

            // Tabs hidden and paging off, so a swipe cannot leave the tab while rows are selected.
            Main activity = (Main) getActivity();
            activity.getSlidingTabLayout().setVisibility(View.GONE);
            activity.getViewPager().setPagingEnabled(false);
            MenuInflater menuInflater = new MenuInflater(context);
            menuInflater.inflate(R.menu.callslist_entry, menu);

            return true;
        }

        @Override
        public        boolean onPrepareActionMode(ActionMode mode, final Menu menu) {

            Log.d("CallsListEntryActionMode.onPrepareActionMode: entry = " + entry);

            // An entry of null means the mode is closing; nothing is prepared.
            if (entry == null) return true;

            int boxId = BoxChoose.getBoxId(context);
            int entryBoxId = entry.getBoxId();
            final boolean isFiltered = SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), entryBoxId, "callslistentryfilter", true);
            // With the entry filter on and a single box, the filter fields are set to the entry's
            // caller; the list is queried again only when the hash of name plus number changed, so
            // another row of the same caller does not reload. Otherwise the fields are cleared.
            if (isFiltered && boxId != -1) {
                // Concatenating nulls gives "nullnull", so an unset filter hashes to a fixed
                // value.
                int hash = (filterName + filterPhonenumber).hashCode();
                filterName = entry.getName();
                filterPhonenumber = entry.getPhonenumber();
                int newhash = (filterName + filterPhonenumber).hashCode();
                if (newhash != hash) refreshCursor();
            } else {
                filterName = null;
                filterPhonenumber = null;
            }
            refreshTitle(mode);

            @SuppressLint("HandlerLeak") final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    int selectedCount = getCallsListAdapter().getSelectedCount();
                    int checkedAndDeletedCount = message.getData().getInt("deleted");
                    int checkedAndMarkedCount = message.getData().getInt("marked");
                    Log.d("CallsListEntryActionMode.onPrepareActionMode.handler: count = " + getCallsListAdapter().getCount() + ", selectedCount = " + selectedCount + ", checkedAndDeletedCount = " + checkedAndDeletedCount + ", checkedAndMarkedCount = " + checkedAndMarkedCount);
                    // Delete shows when some selected row is not deleted, restore when any is.
                    // Done and undone follow the entry's marked state when nothing is selected,
                    // otherwise the marked count among the selected.
                    menu.findItem(R.id.menuDelete).setVisible(selectedCount > 0 && checkedAndDeletedCount < selectedCount);
                    menu.findItem(R.id.menuRestore).setVisible(selectedCount > 0 && checkedAndDeletedCount > 0);
                    menu.findItem(R.id.menuDone  ).setVisible(entry != null && selectedCount == 0 && !entry.isMarked() || selectedCount > 0 && checkedAndMarkedCount < selectedCount);
                    menu.findItem(R.id.menuUndone).setVisible(entry != null && selectedCount == 0 &&  entry.isMarked() || selectedCount > 0 && checkedAndMarkedCount > 0);
                }
            };

            // Counting deleted and marked rows reads the database, so it runs on a worker thread
            // and the handler sets the four items when the counts arrive.
            new Thread() {
                @Override
                public void run() {
                    int[] checkedAndDeletedAndMarkedCount = CallsListDatabase.getInstance().getCheckedAndDeletedAndMarkedCount(context.getContentResolver(), getCallsListAdapter().getSelectedIds());
                    Bundle data = new Bundle();
                    Message message = new Message();
                    message.setData(data);
                    data.putInt("deleted", checkedAndDeletedAndMarkedCount[0]);
                    data.putInt("marked", checkedAndDeletedAndMarkedCount[1]);
                    handler.sendMessage(message);
                }
            }.start();

            // The remaining items are set at once from data already on hand.
            int selectedCount = getCallsListAdapter().getSelectedCount();
            menu.findItem(R.id.menuFilter      ).setVisible(!isFiltered && boxId != -1);
            menu.findItem(R.id.menuNoFilter    ).setVisible( isFiltered && boxId != -1);
            menu.findItem(R.id.menuRefreshName ).setVisible(Tools.isFull() && Tools.isNotEmpty(entry.getPhonenumber()) && boxId != -1);
            menu.findItem(R.id.menuSelectAll   ).setVisible(getCallsListAdapter().getCount() > selectedCount);
            menu.findItem(R.id.menuPrint       ).setVisible(Tools.isFull() && selectedCount > 0);

            return true;

        }

        @Override
        public        boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            final int itemId = item.getItemId();
            Log.d("CallsListEntryActionMode.onActionItemClicked: item = " + item + ", entry = " + entry);

            boolean refresh = false;
            // Filter settings are stored under the entry's box, not the fragment's.
            int boxId = entry.getBoxId();

            // Filter and no-filter store "callslistentryfilter" for that box, set or clear the
            // caller fields and trigger the refresh below.
            if (itemId == R.id.menuFilter) {
                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "callslistentryfilter", true);
                filterName = entry.getName();
                filterPhonenumber = entry.getPhonenumber();
                refresh = true;
            }

            if (itemId == R.id.menuNoFilter) {
                SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "callslistentryfilter", false);
                filterName = null;
                filterPhonenumber = null;
                refresh = true;
            }

            if (itemId == R.id.menuDone) {
                if (!filterChoice[11]) cancelPlayback();
                updateSelected(2);
            } else
            if (itemId == R.id.menuUndone) {
                updateSelected(3);
            }

            if (itemId == R.id.menuSelectAll) {
                getCallsListAdapter().selectAll();
            } else
            if (itemId == R.id.menuInvertSelection) {
                getCallsListAdapter().invertSelection();
                if (getCallsListAdapter().getSelectedCount() == 0) mode.finish();
            } else
            if (itemId == R.id.menuDelete) {
                // Delete writes status 0; done, undone and restore use 2, 3 and 1.
                updateSelected(0);
                if (!filterChoice[3]) cancelPlayback();
                // With a single box shown, voice messages with a box path among the selected rows
                // are also deleted on the box.
                if (CallsList.this.boxId != -1) {
                    CallsListArray playList = new CallsListArray();
                    // Each selected id is read from the current cursor at its adapter position, so
                    // the cursor must still hold those rows.
                    for (long id : (getCallsListAdapter().getSelectedIds())) {
                         getCursor().moveToPosition(getCallsListAdapter().getItemPosition(id));
                        CallsListEntry entry2 = new CallsListEntry(getCursor());
                        // type 5: recorded message
                        if (entry2.getType() == 5 && Tools.isNotEmpty(entry2.getPath())) playList.add(entry2);
                    }
                    if (!playList.isEmpty()) deleteMessages(playList);
                }
            } else
            if (itemId == R.id.menuRestore) {
                updateSelected(1);
            } else
            if (itemId == R.id.menuRefresh) {
                refresh(BoxChoose.getBoxId(context));
            } else
            if (itemId == R.id.menuRefreshName) {
                refreshName(BoxChoose.getBoxId(context), getCallsListAdapter().getSelectedIds());
            } else
            if (itemId == R.id.menuPrint) {
                if (Connection.isSetupedOrMessage(context, boxId)) dialogPrint();
            } else
            if (itemId == R.id.menuExport) {
                if (Connection.isSetupedOrMessage(context, boxId)) dialogExport();
            }

            // After a filter change the entry is saved, the list queried again, scrolling marked
            // as stopped, widgets refreshed and the entry scrolled back into view.
            if (refresh) {
                CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
                refreshCursor();
                getCallsListAdapter().setScrolling(false);
                WidgetProviderCallslist.updateAll(context);
                scrollIntoViewIfNeeded(entry, false);
            }

            // The menu is prepared again 100 ms later, posted on the current thread's looper.
            new Handler().postDelayed(mode::invalidate, 100);

            return true;

        }

        // Called when the user exits the action mode
        @Override
        public        void onDestroyActionMode(ActionMode mode) {

            // Clears the caller filter and queries again when the filter setting is on, shows the
            // tabs and turns paging on, scrolls back to the entry, removes the selection, nulls
            // the entry and shows the floating button.
            Log.d("CallsListEntryActionMode.onDestroyActionMode: entry = " + entry);

            filterName = null;
            filterPhonenumber = null;
            if (SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), entry.getBoxId(), "callslistentryfilter", true))
                refreshCursor();

            getMainActivity().getViewPager().setEnabled(true);
            getMainActivity().getSlidingTabLayout().setVisibility(View.VISIBLE);
            getMainActivity().getViewPager().setPagingEnabled(true);

            scrollIntoViewIfNeeded(entry, false);
            getCallsListAdapter().removeSelection();
            entry = null;
            setFloatingActionButtonAvailable(true);

        }

    }

    /**
     * Rows of the online search popup: one per service title, the last being "Add". A service
     * value splits at LIST_SEPARATOR into address, optional pattern and optional format. Without a
     * pattern the address opens in the browser; with one the page is downloaded on a worker thread
     * and matched, and with a format also reformatted. The result is shown in a dialog with share
     * and copy.
     */
    private class onlineSearchAdapter extends ArrayAdapter<String> {
        private final CallsListEntry entry;
        private final ListPopupWindow listPopupWindow;
        private final View anchorView;

        public onlineSearchAdapter(Context context, List<String> itemList, CallsListEntry entry, ListPopupWindow listPopupWindow, View anchorView) {
            super(context, 0, itemList);
            this.entry = entry;
            this.listPopupWindow = listPopupWindow;
            this.anchorView = anchorView;
        }

        @SuppressLint("StringFormatInvalid")
		@NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            // Rows are reused when the list hands back a convertView.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.menu_item_editable, parent, false);
            }

            final String title = getItem(position);
            TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
            textViewTitle.setText(title);

            ImageButton imageViewEdit = convertView.findViewById(R.id.imageButtonEdit);
            // The last position is the "Add" row, which opens an empty edit dialog and gets the
            // add icon.
            final boolean isAddItem = (position == getCount() - 1);
            imageViewEdit.setImageResource(Settings.drawableResId(context, isAddItem ? R.drawable.ic_action_add : R.drawable.ic_action_edit));

            // The map is read again for each row; clicks use the values read at bind time.
            final Map<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), entry.getBoxId(), "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
            Log.d("onlineSearchAdapter.getView.textViewTitle: menuItemsMap = " + menuItemsMap);
            // Both the title and the edit button dismiss the popup before opening anything else.
            textViewTitle.setOnClickListener(view -> {
                listPopupWindow.dismiss();
                if (isAddItem) {
                    dialogOnlineSearchEdit(null, entry, anchorView);
                } else {
                    Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: title = " + title);
                    if (menuItemsMap != null) {
                        String value = menuItemsMap.get(getItem(position));
                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: value = " + value);
                        // LIST_SEPARATOR is passed to split, which treats it as a regular
                        // expression.
                        String[] array = value.split(Constants.LIST_SEPARATOR);
                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: array = " + Tools.arrayToString(array));
                        String name = entry.getName();
                        String phonenumber = entry.getPhonenumber();
                        String countryCode = Settings.getPreference(context, entry.getBoxId(), "countrycode", "");
                        String areaCode    = Settings.getPreference(context, entry.getBoxId(), "areacode",    "");
                        String phonenumberExt       = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
                        String phonenumberAreaCode  = CallsListEntry.getExtendedPhonenumber(phonenumber, "",          areaCode);
                        // The area code lookup must be initialized before country, city and area
                        // code are read.
                        if (!AreaCodeLookup.isInitialized()) Main.initAreaCodeLookup(context);
                        String country = AreaCodeLookup.getInstance().getCountryAndCity(context, entry);
                        String areaCodeLookup = AreaCodeLookup.getInstance().getAreaCode(context, entry.getBoxId(), entry.getExtendedPhonenumberOrPhonenumber());
                        // Placeholders: %n name, %o name or else number, %p number, %c number with
                        // country code, %a with area code, %i country and city, %r area code from
                        // the lookup. Example: an address ending in ?q=%p with number 030123 ends
                        // in ?q=030123.
                        array[0] = array[0].replace("%n", Tools.unNull(name)).replace("%o", Tools.unNull(Tools.isNotEmpty(name) ? name : phonenumber)).replace("%p", Tools.unNull(phonenumber)).replace("%c", Tools.unNull(phonenumberExt)).replace("%a", Tools.unNull(phonenumberAreaCode)).replace("%i", Tools.unNull(country)).replace("%r", Tools.unNull(areaCodeLookup));
                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: address = " + array[0]);
                        // A second part means the page is fetched and matched rather than opened.
                        if (array.length > 1) {
                            Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: searchPattern = " + array[1]);
                            @SuppressLint("HandlerLeak") final Handler handler = new Handler(context.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    stopRefreshAnimation();
                                    String data = message.getData().getString("data");
                                    Log.d("onlineSearchAdapter.getView.textViewTitle.onClick.handler: data = " + data);
                                    // With a format, matchAndFormat builds the output and the
                                    // placeholders are applied to it too; without one, the first
                                    // match of the pattern is shown.
                                    if (array.length > 2) {
                                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: outputFormat = " + array[2]);
                                        data = Tools.matchAndFormat(data, array[1], array[2], 0, true);
                                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick.handler: data = " +data);
                                        if (Tools.isNotEmpty(data)) {
                                            data = data.replace("%n", Tools.unNull(name)).replace("%o", Tools.unNull(Tools.isNotEmpty(name) ? name : phonenumber)).replace("%p", Tools.unNull(phonenumber)).replace("%c", Tools.unNull(phonenumberExt)).replace("%a", Tools.unNull(phonenumberAreaCode)).replace("%i", Tools.unNull(country)).replace("%r", Tools.unNull(areaCodeLookup));
                                        }
                                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick.handler: data = " +data);
                                    } else {
                                        data = Tools.match(data, array[1]);
                                    }
                                    Log.d("onlineSearchAdapter.getView.textViewTitle.onClick.handler: data = " +data);
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(title);
                                    if (Tools.isNotEmpty(data)) {
                                        // Literal "\n" sequences in the result become line breaks
                                        // and then <br>, so Html.fromHtml keeps them.
                                        String text = data.replace("\\n", "\n").trim().replace("\n", "<br>");
                                        builder.setMessage(Html.fromHtml(text));
                                        builder.setPositiveButton(R.string.share, (dialog, id) -> {
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text).toString());
                                            sendIntent.setType("text/plain");
                                            startActivity(sendIntent);
                                        });
                                        builder.setNeutralButton(R.string.copy, (dialog, id) -> {
                                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText(context.getString(R.string.onlineSearch), Html.fromHtml(text).toString());
                                            clipboard.setPrimaryClip(clip);
                                        });
                                    } else {
                                        builder.setMessage(R.string.empty);
                                    }
                                    AlertDialog dialog = builder.show();
                                    TextView message2 = dialog.findViewById(android.R.id.message);
                                    // Link movement makes links in the shown result clickable.
                                    message2.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            };
                            startRefreshAnimation();
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Tools.sendMessage(handler, "data", Tools.download(new URL(array[0]), true, null));
                                    } catch (Exception e) {
                                        Log.w("onlineSearchAdapter.getView", e);
                                        // A download failure is passed on as data, so its message
                                        // is matched like page text.
                                        Tools.sendMessage(handler, "data", e.getMessage());
                                    }
                                }
                            }.start();
                        } else {
                            Tools.openWebsite(context, array[0]);
                        }
                    }
                }
            });

            // The edit button opens the edit dialog for its row, or an empty add dialog on the
            // last row.
            imageViewEdit.setOnClickListener(view -> {
                Log.d("onlineSearchAdapter.getView.imageButtonEdit.onClick: item = " + getItem(position));
                listPopupWindow.dismiss();
                if (isAddItem) {
                    dialogOnlineSearchEdit(null, entry, anchorView);
                } else {
                    dialogOnlineSearchEdit(getItem(position), entry, anchorView);
                }
            });

            return convertView;

        }

    }
}
