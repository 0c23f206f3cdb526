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

public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
	public static final String		INTENT_UPDATE = "de.galdeto.boxtogo.CallsList.UPDATE";
	public static final String		FILTER_OWN_PHONENUMBER_PREFIX = "filterownphonenumber_";

	public static final int				MAX_CONTACT_IMAGE_SIZE = 96;

	public static final int				MODE_OPEN = 0;
	public static final int				MODE_SHARE = 1;

	public static final int				RIGHT_COLUMN_DEVICE = 0;
	public static final int				RIGHT_COLUMN_DISPLAY_NAME = 1;
	public static final int				RIGHT_COLUMN_OWN_PHONENUMBER = 2;

	private boolean[]							filterChoice = new boolean[12];
	private int						sorting;
	private String				filterName;
	private String				filterPhonenumber;
	private Activity							context;
	private BoxToGo							application;
	private ListView						listView;
	private View							playbackView;
	private CallsListEntry					selectedEntry;

	private final MediaPlayer       mediaPlayer = new MediaPlayer();
	/**
	 * Posts the player's current position to the seek bar; handlerPlayback schedules it.
	 */
	final Runnable                  runnablePlayback = () -> updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
	final Handler                   handlerPlayback = new Handler();

	private CallsListEntryActionMode actionModeCallback;
	private ActionMode actionMode;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		application = (BoxToGo)context.getApplication();

		// Typing on the keyboard starts a local search instead of being ignored.
		context.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		int aBoxId = BoxChoose.getBoxId(context);
		Log.d("CallsList.OnCreate: boxId = " + aBoxId);

		filterChoice = getFilterChoice(context, aBoxId);
		// Sorting defaults to 8 when the box has no stored value.
		sorting = Settings.getPreference(context, aBoxId, "sorting", 8);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		setFloatingActionButtonAvailable(true);
		getFloatingActionButton().setImageResource(Settings.isThemeLight(context) ? R.drawable.ic_action_filter : R.drawable.ic_action_filter_light);
		getFloatingActionButton().setContentDescription(getString(R.string.filter));

		// The filter button has no visible label, so a long press shows its name.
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

		listView = getListView();
		listView.setOnScrollListener(this);
		// Multiple choice lets several entries be selected for the long-press action mode.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemLongClickListener(this);

		getCallsListAdapter().setWidget(false);

		getCallsListAdapter().refresh();

		getCallsListAdapter().addOnContactLookupListener(entry -> {
			Log.d("CallsList.onActivityCreated.onLookup: entry = " + entry);

			boolean permissionReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			Log.d("CallsList.onActivityCreated.onLookup: permissionReadContacts = " + permissionReadContacts);

			// Every branch ends in checkLocationPermission, so the location prompt always follows
			// the contacts decision.
			if (permissionReadContacts) {
				Settings.setPreference(context, "readContactsPermission", true);
				checkLocationPermission();
			} else {
				Log.d("CallsList.onActivityCreated.onLookup: shouldShowRequestPermissionRationale = " + ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS));

				// A denial counts only if the preference was stored as false. A key that was never
				// written means the user was never asked, so the hint dialog is shown.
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
		// The filter and sorting of the new box are loaded before super, so the reload triggered
		// there uses them. Playback of the old box's message is paused afterwards.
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
			// Inside the loop the local boxId hides the field, so every box in the set is
			// refreshed on its own.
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
			int bId = aIntent.getIntExtra("boxid", boxId);

			// While the password screen is visible, no toast announces new calls, but the list
			// still scrolls to the newest entry.
			if (!BoxToGoPassword.isVisible(context)) {
				newCallsToast(context, bId, aIntent.getIntExtra("count", 0));
			}

			CallsListEntry entry = CallsListDatabase.getInstance().latest(context.getContentResolver(), boxId);
			if (entry != null) {
				scrollIntoViewIfNeeded(entry, false);
			}
		} else if (action.equals("refreshThumbnail")) {
			int bId = aIntent.getIntExtra("boxid", 0);
			String phonenumber = aIntent.getStringExtra("phonenumber");
			String name = aIntent.getStringExtra("name");
			Bitmap photo = (Bitmap)aIntent.getParcelableExtra("bitmap");

			Log.d("CallsList.onReceive.ACTION_REFRESH_THUMBNAIL: boxId = " + bId + ", phonenumber = " + phonenumber + ", name = " + name + ", photo = " + photo);

			application.addToContactCache(bId, phonenumber, name, photo);

			getAdapter().notifyDataSetChanged();
		} else if (action.equals("refreshThumbnails")) {
			Log.d("CallsList.onReceive.ACTION_REFRESH_THUMBNAILS");

			application.clearContactCache();
			getAdapter().refresh();
			getAdapter().notifyDataSetChanged();
		} else if (action.equals("openVoiceTranscript")) {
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

	private void dialogContactsPermission() {
		Log.d("CallsList.dialogContactsPermission");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.contactsPermissionTitle);
		builder.setView(LayoutInflater.from(context).inflate(R.layout.contacts_permission_hint, null));
		// The dialog cannot be cancelled, so one of the two buttons always runs, and both lead on
		// to the location check.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.iAgree, (dialog, which) -> {
			permissionResultHelper.launch(Manifest.permission.READ_CONTACTS, result -> {
				Settings.setPreference(context, "readContactsPermission", result);
				if (result) {
					// The cache is cleared so that names and photos are looked up again, now with
					// access to contacts.
					application.clearContactCache();
					getAdapter().refresh();
					getAdapter().notifyDataSetChanged();

					// loadAll reads through the content resolver, so it runs off the UI thread.
					// The lookup itself is handed to ConnectionService and uses contacts as its
					// only source.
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
		// The adapter starts without a cursor; the loader supplies one in onLoadFinished.
		return new CallsListAdapter(context, null);
	}

	/**
	 * The cast holds because createAdapter always returns a CallsListAdapter.
	 */
	private CallsListAdapter getCallsListAdapter() {
		return (CallsListAdapter)getAdapter();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		boolean callslistEntryFilter = SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), boxId, "callslistentryfilter", true);

		Log.d("CallsList.onCreateLoader: callslistEntryFilter = " + callslistEntryFilter + ", filerName = " + filterName + ", filterPhonenumber = " + filterPhonenumber);

		// The phone/name filter replaces the normal search and filter selection only while the
		// per-box "callslistentryfilter" setting is on and a name or number has been set.
		if (callslistEntryFilter && (filterName != null || filterPhonenumber != null)) {
			String countryCode = Settings.getPreference(context, boxId, "countrycode", "+49");
			String areaCode = Settings.getPreference(context, boxId, "areacode", "");

			String phonenumberWithCountryCode = CallsListEntry.getExtendedPhonenumber(filterPhonenumber, countryCode, areaCode);
			String phonenumberWithAreaCode = CallsListEntry.getExtendedPhonenumber(filterPhonenumber, "", areaCode);
			String phonenumberwithoutAreaCode = CallsListEntry.removeAreaCode(filterPhonenumber, countryCode, areaCode);

			Log.d("CallsList.onCreateLoader: boxId = " + boxId + ", filterName = " + filterName + ", filterPhonenumber = " + filterPhonenumber
					+ ", phonenumerWithCountryCode = " + phonenumberWithCountryCode + ", phonenumerWithAreaCode = " + phonenumberWithAreaCode
					+ ", phonenumerwithoutAreaCode = " + phonenumberwithoutAreaCode);

			// The phone filter matches four spellings of one number, bound in this order to the
			// four placeholders: as entered, with country and area code, with area code only, and
			// without area code. A box id of -1 drops the box restriction, so every box is
			// searched. The name is compared in upper case using the English locale, and each
			// double quote is doubled so the name stays inside its quoted literal.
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

		return new CursorLoader(context,
				CallsListEntry.CallsListColumns.CONTENT_URI,
				null,
				CallsListDatabase.getInstance().callsListSelection(context, boxId, getSearchConstraint(), filterChoice), null, CallsListDatabase.getInstance().callsListOrderAndLimit(sorting, 0, getSearchConstraint()));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d("CallsList.onLoadFinished");

		super.onLoadFinished(loader, cursor);

		// The selection count shown in the action mode title can change when the rows reload.
		if (actionMode != null && actionModeCallback != null) {
			actionModeCallback.refreshTitle(actionMode);
		}

		// The index is cleared before it is rebuilt from the new cursor.
		getCallsListAdapter().clearIndex();
		getCallsListAdapter().updateIndex();

		if (getActivity().getIntent() != null) {
			long id = getActivity().getIntent().getLongExtra("id", -1);
			String action = getActivity().getIntent().getStringExtra("action");

			Log.d("CallsList.onLoadFinished: action = " + action + ", id = " + id);

			// An action is only carried out together with an id of 0 or more. An "action" extra
			// without an id is left untouched.
			if (id >= 0) {
				// The "id" extra is removed before acting on it, so a later reload of this loader
				// does not scroll again. The "action" extra is removed for the same reason, so a
				// call, playback or fax open runs once per intent.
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
							downloadMessage(entry, CallsList.MODE_OPEN);
						}
						if (action.equals("open")) {
							openFax(entry, CallsList.MODE_OPEN);
						}
					}
				}
			}
		}
	}

	private void checkLocationPermission() {
		boolean checkBackgroundPermissionAtFirstStart = SettingsDatabase.getInstance().getBoolean(getActivity().getContentResolver(), 0, "checkBackgroundPermissionAtFirstStart", false);

		boolean locationPermissionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		Log.d("CallsList.checkLocationPermission: checkBackgroundLocationAtFirstStart = " + checkBackgroundPermissionAtFirstStart + ", locationPermissionGranted = " + locationPermissionGranted);

		// The flag is stored for box 0, so this check runs once for all boxes. It is set before
		// any dialog appears, which means a denial is never asked again here.
		if (!checkBackgroundPermissionAtFirstStart) {
			SettingsDatabase.getInstance().put(getActivity().getContentResolver(), 0, "checkBackgroundPermissionAtFirstStart", true);

			// From API 27, a location permission is needed before the Wi-Fi name can be read, so
			// the dialog comes first. Otherwise the current network is stored at once.
			if (Build.VERSION.SDK_INT >= 27 && !locationPermissionGranted) {
				dialogLocationPermission();
			} else {
				String ssids = Settings.getPreference(context, boxId, "localwifissid", null);
				String ssid = Tools.getWiFiSsid(context);
				String bssid = Tools.getWiFiBssid(context);

				Log.d("CallsList.checkLocationPermission: ssids = " + ssids + ", ssid = " + ssid + ", bssid = " + bssid);

				// The current Wi-Fi is stored as the box's local network only if none is set yet
				// and both the SSID and the BSSID could be read.
				if (Tools.isEmpty(ssids) && Tools.isNotEmpty(ssid) && Tools.isNotEmpty(bssid)) {
					Settings.setPreference(context, boxId, "localwifissid", ssid);
					Settings.setPreference(context, boxId, "localwifibssid", bssid);
				}
			}
		}
	}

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

			// From API 33, notification permission is requested in the same dialog, but only while
			// notifications are disabled.
			if (Build.VERSION.SDK_INT >= 33 && !NotificationManagerCompat.from(context).areNotificationsEnabled()) {
				list.add(Manifest.permission.POST_NOTIFICATIONS);
			}

			// From API 29, background location can only be granted once fine or coarse location is
			// held. It is therefore requested on its own when foreground access already exists.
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
				permissionsResultHelper.launch(Tools.stringListToArray(list));
			} else if (permissionRequest == 18) {
				permissionsResultHelper.launch(Tools.stringListToArray(list), result -> {
					Log.d("CallsList.dialogBackgroundLocation.onRequestPermissionsResult: result = " + result);

					if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
							ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

						// The box id is read again because the dialog result can arrive after the
						// box has changed.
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

							// This is the second step of the API 29+ flow: after foreground
							// location is granted, background location is asked for in a separate
							// request.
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
	 * Twelve per-box flags, filter0 to filter11, are stored under those keys. All default to shown
	 * except 3 and 6. The array length must stay in step with the field and with
	 * callsListSelection.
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

}
