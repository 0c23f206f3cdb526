package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.command.Command;
import de.galdeto.boxtogo.command.CommandWrapper;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.Phonebook;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.twofactor.TwoFactorDialogDialHelper;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * Call list screen: keeps the scroll position per box, clears new call counters, and builds dial
 * helper and callthrough requests.
 */
public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
    private Activity context = null;
    private ListView listView;
    private int sorting;
    /**
     * Filter flags for the current box, reloaded on each view update.
     */
    private boolean[] filterChoice = new boolean[12];

    /**
     * Saves the selected entry, the first visible row and that row's pixel offset per box, so the
     * list can return to the same spot.
     */
    private void backupPosition(int boxId) {
        Log.d("CallsList.backupPosition: boxId = " + boxId);
        if (getCallsListAdapter() != null && listView != null) {
            final long currentEntryId = getCallsListAdapter().getSelectedId();
            final int listPosition = listView.getFirstVisiblePosition();
            final View view = listView.getChildAt(0);
            final int listY = (view == null ? 0 : view.getTop());

            Log.d("CallsList.backupPosition: boxId = " + boxId + ", currentEntryId = " + currentEntryId + ", listPosition = " + listPosition + ", listY = " + listY);
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "currententryid", currentEntryId);
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "listposition", listPosition);
            SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "listy", listY);
        }
    }

    private void restorePosition(int boxId) {
        Log.d("CallsList.restorePosition: boxId = " + boxId);
        if (getCallsListAdapter() != null && listView != null) {
            // Defaults mean no selected entry, scrolled to the top.
            final long currentEntryId = SettingsDatabase.getInstance().getLong(context.getContentResolver(), boxId, "currententryid", -1L);
            final int listPosition = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "listposition", 0);
            final int listY = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "listy", 0);

            Log.d("CallsList.restorePosition: boxId = " + boxId + ", currentEntryId = " + currentEntryId + ", listPosition = " + listPosition + ", listY = " + listY);
            getCallsListAdapter().setSelectedId(currentEntryId);
            listView.setItemChecked(listPosition, true);
            // Posted so that the scroll runs after the list has been laid out with the refreshed
            // data.
            listView.post(() -> listView.setSelectionFromTop(listPosition, listY));
            getCallsListAdapter().setScrolling(false);
        }
    }

    @Override
    protected void updateView() {
        Log.d("CallsList.updateView");
        
        final int boxId = BoxChoose.getBoxId(context);
        // Read before the counter is cleared for all boxes below; otherwise the check further down
        // would always see 0.
        final int newCalls = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0);

        for (final int b : BoxChoose.getBoxIdSet(context)) {
            SettingsDatabase.getInstance().put(context.getContentResolver(), b, "newcalls", 0);
        }

        filterChoice = getFilterChoice(context, boxId);
        sorting = Settings.getPreference(context, boxId, "sorting", 8);
        getAdapter().refresh();
        getAdapter().notifyDataSetChanged();

        // With new calls, the saved position is not reapplied over the new entries.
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
        // Only the current box's counter decides, but every box's counter is reset.
        final int newCalls = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0);
        Log.d("CallsList.onResume: boxId = " + boxId + ", newCalls = " + newCalls);

        // stop if the other edition of the app is installed
        if (Tools.isFull() && Tools.applicationInstalled(context, "de.galdeto.boxtogofree")) {
            // Returning here leaves new calls unread and their counters untouched.
            return;
        } else if (!Tools.isFull() && Tools.applicationInstalled(context, "de.galdeto.boxtogofull")) {
            return;
        }
        
        if (newCalls > 0) {
            if (listView != null) {
                listView.requestFocusFromTouch();
                // With new calls the list jumps to its first row.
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

    @Override
    public void onPause() {
        super.onPause();
        Log.d("CallsList.onPause");
        backupPosition(BoxChoose.getBoxId(context));
        pausePlayback();
    }

    public static Bitmap decodeBitmap(final InputStream inputStream, final int maxSize) {
        Bitmap result = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            int scale = 1;
            if (options.outHeight > maxSize || options.outWidth > maxSize) {
                // Rounds the shrink ratio to the nearest power of two, so the result can end up a
                // little over maxSize. Example with maxSize 96: a 400 px side gives log2(400/96) ≈
                // 2.06, rounded to 2, so scale 4 and 100 px; a 1000 px side gives ≈ 3.38, rounded
                // to 3, so scale 8 and 125 px.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize /
                        (double) Math.max(options.outHeight, options.outWidth)) /
                        Math.log(0.5)));
            }

            final BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = scale;

            // The bounds pass has already read the stream, so it must be rewound for the real
            // decode. If the stream cannot be reset, the exception is caught and null is returned.
            inputStream.reset();
            result = BitmapFactory.decodeStream(inputStream, null, options2);
        } catch (Exception e) {
            Log.w("CallsList.decodeBitmap", e);
        }

        return result;
    }

    public static Bitmap readPhoto(Context context, long id) {
        Log.d("CallsList.readPhoto: id = " + id);
        Bitmap bitmap = null;
        // Ids of 0 or below skip the contacts query and yield null.
        if (id > 0) {
            try {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

                if (inputStream != null) {
                    // Contact photos are scaled down to about 96 px.
                    bitmap = decodeBitmap(inputStream, 96);
                }
            } catch (Exception e) {
                Log.w("CallsList.readPhoto", e);
            }
        }

        return bitmap;
    }

    public static Contact cachePhonebookAndContaktLookup(Context context, int boxId, String phonenumber, String countryCode, String areaCode) {
        final String phonenumerWithCountryCode = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
        final String phonenumerWithAreaCode = CallsListEntry.getExtendedPhonenumber(phonenumber, "", areaCode);

        Log.d("CallsList.cachePhonebookAndContaktLookup: phonenumberWithCountryCode = " + phonenumerWithCountryCode + ", phonenumberWithAreaCode = " + phonenumerWithAreaCode);

        Contact result = new Contact();

        if (context.getApplicationContext() instanceof BoxToGo) {
            final Contact contact = ((BoxToGo) context.getApplicationContext()).lookupContactCachePref(boxId, phonenumber);
            if (contact != null) {
                result = contact;
            }
        }

        // contact is not cached
        if (result.isNameOrThumbnailEmpty()) {
            Cursor cursor = lookupPhonenumber(context, phonenumber, phonenumerWithCountryCode, phonenumerWithAreaCode);
            
            if (cursor != null) {
                final String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // A cached name is kept; the contact name is used only when none was found.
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

        if (result.isThumbnailEmpty()) {
            // The SD card photo is looked up by the number in its country code form.
            result.setThumbnail(Phonebook.loadPhotoFromSdCardPref(context, boxId, phonenumerWithCountryCode));
        }

        Log.d("CallsList.cachePhonebookAndContaktLookup: phonenumerWithCountryCode = " + phonenumerWithCountryCode + ", result = " + result);

        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        final MenuItem clearlist = menu.findItem(R.id.menuClearlist);
        if (clearlist != null) {
            // A box id of -1 hides clearing and statistics.
            clearlist.setVisible(BoxChoose.getBoxId(context) != -1);
        }

        final MenuItem statistics = menu.findItem(R.id.menuStatistics);
        if (statistics != null) {
            statistics.setVisible(BoxChoose.getBoxId(context) != -1);
        }

        // Outside the full edition these items stay in the menu but are disabled.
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
        // Search is offered only when the current cursor has rows.
        menu.findItem(R.id.menuSearch).setVisible(getCursor() != null && getCursor().getCount() > 0);
        getSearchView().setQueryHint(getString(R.string.searchNameOrPhonenumber));

        // A box id of -1 removes import, export and hide from the menu.
        if (BoxChoose.getBoxId(context) == -1) {
            menu.removeItem(R.id.menuImport);
            menu.removeItem(R.id.menuExport);
            menu.removeItem(R.id.menuHide);
        }
    }
    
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
            // Deleting stores a null comment. Both buttons refresh all call list widgets after the
            // update.
            call.setComment(null);
            CallsListDatabase.getInstance().update(context.getContentResolver(), call);
            WidgetProviderCallslist.updateAll(context);
        };
        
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
        // Any exception from show is ignored, and the dialog is simply not shown.
        try {
            builder.show();
        } catch (Exception e) {
        }
    }

    public static void dialHelper(final Context context, final int boxId, final CallsListEntry call, final String port, final String device, final Handler callbackHandler) {
        Log.d("CallsList.dialHelper: boxId = " + call.getBoxId() + ", name = " + call.getName() + ", phonenumber = " + call.getPhonenumber() + ", port = " + port + ", device = " + device + ", anonymous = " + call.isAnonymous());
        final String title = Tools.isNotEmpty(call.getName()) ? call.getName() : call.getPhonenumber();
        // The last argument makes the progress dialog cancellable.
        final ProgressDialog progress = ProgressDialog.show(context, title , "", true, true);

        // Progress updates come from the worker thread, so they are handled on the main looper.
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
                
                // A two-factor request hands every dial argument to TwoFactorDialogDialHelper, so
                // the dial can be repeated after confirmation.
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

                    // Cancelling the wait dialog notifies the caller without hanging up.
                    builder.setOnCancelListener(dialog -> {
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(0);
                        }
                    });

                    builder.setNegativeButton(R.string.hangup, (dialog, which) -> {
                        Log.d("CallsList.dialHelper.cancel");
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    final Connection connection = Connection.connectionHelper(context, boxId, R.string.dialHelper);
                                    connection.getWithSidToString("/fon_num/foncalls_list.lua", "hangup=");

                                    // The caller is notified only when the hangup request did not
                                    // throw.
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
                    String extendedPhonenumber = call.getExtendedPhonenumber(countryCode, areaCode);

                    // An empty country code matches every number, so removeCountryCode is then
                    // always called.
                    if (extendedPhonenumber.startsWith(countryCode)) {
                        extendedPhonenumber = CallsListEntry.removeCountryCode(extendedPhonenumber, countryCode);
                    }

                    if (Tools.isNotEmpty(prefix) && extendedPhonenumber.startsWith("+")) {
                        // The "+" becomes "00" only when a dial prefix is set. Example: prefix "0"
                        // and "+33123" are sent as "00033123".
                        extendedPhonenumber = "00" + extendedPhonenumber.substring(1);
                    }

                    if (call.isAnonymous()) {
                        // Goes after the prefix, because the prefix is added in front of the whole
                        // string when encoding.
                        extendedPhonenumber = "*31#" + extendedPhonenumber;
                    }

                    final String encodePhonenumber = URLEncoder.encode(prefix + extendedPhonenumber, "UTF-8");

                    Log.d("CallsList.dialHelper: phonenumber = " + call.getPhonenumber() + ", prefix = " + prefix + ", extendedPhonenumber = " + extendedPhonenumber + ", encodedPhonenumber = " + encodePhonenumber);
                    connection.getWithSidToString("/fon_num/foncalls_list.lua", "dial=" + encodePhonenumber);
                    // An empty message has no error text, so the handler shows the wait dialog.
                    // Failures go to the same handler.
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.w("CallsList.dialHelper", e);
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }
    
    public static void dialHelperPhoneDeviceChooser(final Context context, final int boxId, final CallsListEntry call, final Handler handler) {
        Log.d("CallsList.dialHelperPhoneDeviceChooser: boxId = " + call.getBoxId() + ", name = " + call.getName() + ", phonenumber = " + call.getPhonenumber());
        final String dialhelperphonedevice = Settings.getPreference(context, boxId, "dialhelperphonedevice", "-2");
        final SortedMap<String, String> map = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), boxId, "dialhelperphonedevices", null);

        if (map != null && !map.isEmpty()) {
            // "-3" dials without a port or device. "-2", or an id missing from the map, opens the
            // chooser on boxes with sub version 05.00 or newer. Any other value dials the stored
            // id directly.
            if (dialhelperphonedevice.equals("-3")) {
                dialHelper(context, boxId, call, null, null, handler);
            } else if (BoxInfo.hasMinSubVersion(context, boxId, "05.00") && (dialhelperphonedevice.equals("-2") || map.get(dialhelperphonedevice) == null)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.phoneDevice);
                // Both arrays come from the same sorted map, so index "which" pairs each id with
                // its device name.
                final String[] ids = (String[]) map.keySet().toArray(new String[0]);
                final String[] devices = (String[]) map.values().toArray(new String[0]);
                builder.setSingleChoiceItems(devices, SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "lastdialhelperphonedevice", -1), (dialog, which) -> {
                    // Stores the list position, not the device id, so the same index picks a
                    // different device once entries are added or removed.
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
     * Builds the dial string for calling through the box: callthrough number, pauses, PIN, prefix
     * and the target number with the own country code turned into a leading 0.
     */
    public static String callthroughNumber(Context context, int boxId, String number, boolean mobile) {
        String result = null;
        final String callthroughnumber = Settings.getPreference(context, boxId, "callthroughnumber", "");
        final String callthroughpin = Settings.getPasswordPreference(context, boxId, "callthroughpin", "");
        // Integer.parseInt throws on a non-numeric setting; nothing in this method catches it.
        final int callthroughpauses = Integer.parseInt(Settings.getPreference(context, boxId, "callthroughpauses", "1"));
        final String pauseChar = Settings.getPreference(context, boxId, "pauseChar", ",");
        final String waitChar = Settings.getPreference(context, boxId, "waitchar", ";");
        final String callthroughprefix = (mobile ? "0" : Settings.getPreference(context, boxId, "callthroughprefix"));
        final String callthroughSuffix = Settings.getPreference(context, boxId, "callthroughSuffix");
        final String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
        final String escapedCountrycode = countrycode.replace("+", "\\+");
        final String c2 = countrycode.replaceAll("^\\+", "00");

        // Returns null unless both the callthrough number and the PIN are set.
        if (!callthroughnumber.isEmpty() && !callthroughpin.isEmpty()) {
            String pauses = "";
            // A positive count repeats pauseChar that many times, -1 uses waitChar once, and 0 or
            // any other negative value adds no pause at all.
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
                // An empty country code matches every number here, so a 0 is then put in front of
                // the number. Example with country code "+49": "+4930123" becomes "030123".
                n = number.replaceAll("^" + escapedCountrycode, "0");
            } else if (number.startsWith(c2)) {
                n = number.replaceAll("^" + c2, "0");
            } else if (number.startsWith("+")) {
                n = number.replaceAll("^\\+", "00");
            }

            // Numbers starting with "**" lose the two stars and follow the PIN directly, with no
            // pause and no prefix.
            if (n.startsWith("**")) {
                result = callthroughnumber + pauses + callthroughpin + n.substring(2);
            } else if (n.startsWith("#")) {
                result = callthroughnumber + pauses + callthroughpin + n;
            } else {
                // Example with two pauses of ",": number N, PIN P, prefix X and input "+4930123"
                // give "N,,P,,X,,030123".
                result = callthroughnumber + pauses + callthroughpin + pauses + callthroughprefix + pauses + n;
            }

            if (Tools.isNotEmpty(callthroughSuffix)) {
                result += callthroughSuffix;
            }

            Log.d("CallsList.callthroughNumber: result = " + result);
        }

        return result;
    }    
}
