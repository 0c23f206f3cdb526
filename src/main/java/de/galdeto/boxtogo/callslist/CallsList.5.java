package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.integration.ContactListDialog;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.receiver.CallsListNotificationReceiver;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    private Activity context;

    /**
     * Hide unknown callers or selected phonenumbers
     */
    private void dialogHiddenContacts(final int boxId, CallsListEntry entry) {
        Log.d("CallsList.dialogHiddenContacts: boxId = " + boxId);

        cancelPlayback();

        Intent intent = new Intent(context, ContactListDialog.class);
        intent.putExtra("boxid", boxId);

        // set phonenumber and name for blocklist
        if (entry != null) {
            intent.putExtra("phonenumber", entry.getPhonenumber());
            intent.putExtra("name", entry.getName());
        }

        // The box name is appended only when all boxes are shown, so the dialog title says which
        // box it applies to.
        String boxName = BoxChoose.allSelected(context) ? " (" + BoxChoose.getBoxName(context, boxId) + ")" : "";

        // Settings
        intent.putExtra("title", getString(R.string.hide) + boxName);
        intent.putExtra("message", getString(R.string.hiddenCallersMessage));
        intent.putExtra("checkBoxTitle", getString(R.string.hideUnknownCallers));
        intent.putExtra("checked", Settings.getPreference(context, boxId, "hideUnknownCallers", false));
        intent.putExtra("contacts", Settings.getPreference(context, boxId, "hiddenCallers", ""));

        activityResultHelper.launch(intent, result -> {
            Log.d("CallsList.dialogHiddenContacts.onActivityResult");
            // Settings change only when the dialog returns OK with data, and the list is refreshed
            // afterwards so the filter takes effect.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int boxId = BoxChoose.getBoxId(context);
        int itemId = item.getItemId();

        Log.d("CallsList.onOptionsItemSelected: boxId = " + boxId + ", itemId = " + itemId+ ", item.title = " + item.getTitle());

        // Menu items whose title ends with the pro suffix open the pro dialog instead of running.
        // This check comes before the item id is tested.
        if (item.getTitle().toString().endsWith(getString(R.string.proSuffixSuperScripted))) {
            Main.dialogOnlyPro(context, item.getTitle());
            return true;
        }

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
        // This table is indexed directly by the entry type, so only types 0 to 12 can be printed.
        // Type 0 prints nothing.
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

        // The target column falls back in this order: device, then display name, then own phone
        // number.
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
        // Each row is exported as the XML of its entry, which is the same element structure the
        // import reads back.
        return (new CallsListEntry(cursor)).toXml();
    }

    /**
     * Opens file dialog to import calls list from export xml file
     */
    private void importCallsList() {
        Log.d("CallsList.importCallsList");

        cancelPlayback();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is allowed, so the picker does not hide export files with an unexpected
        // type.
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
            // This is raised when no app can handle the file picker intent.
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
        Log.d("CallsList.importCallsList: uri = " + uri);

        startRefreshAnimation();

        // onPostExecute
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The background thread can finish after the fragment has left its activity, so UI
                // work is skipped in that case.
                if ( (getActivity() == null) || getActivity().isFinishing()) {
                    return;
                }

                stopRefreshAnimation();

                int count = msg.getData().getInt("count", -1);
                String errorMessage = msg.getData().getString("errormessage");
                String stacktrace = msg.getData().getString("stacktrace");

                // An error message takes precedence over the count.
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
                    // The whole file is read into one string as UTF-8 before any parsing starts.
                    String s = Tools.convertStreamToString(context, context.getContentResolver().openInputStream(uri), "UTF-8");

                    // Both Date and LastChange must match this pattern, where kk is the hour from
                    // 1 to 24. A ParseException here ends the whole import in the catch block
                    // before anything is trimmed or saved.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss", Locale.ENGLISH);
                    int count = 0;

                    // The lazy group with DOTALL matches each Call element separately, even when
                    // its content spans several lines.
                    Matcher m = Pattern.compile("<Call>(.*?)</Call>", Pattern.DOTALL).matcher(s);

                    CallsListArray callsListArray = new CallsListArray();
                    while (m.find()) {
                        if (m.groupCount() == 1) {
                            // Reusing s does not disturb the loop, because the matcher keeps its
                            // own reference to the full file text it was created with.
                            s = m.group(1);

                            Log.d("CallsList.importCallsList: s = " + s);

                            CallsListEntry entry = new CallsListEntry();
                            // Every imported entry is assigned the currently selected box,
                            // whatever box the file came from.
                            entry.setBoxId(boxId);
                            entry.setCallId(Tools.parseXml(s, "Id", 0));
                            // If the file has no Type, the entry gets type 2.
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

                            // Duration is accepted either as plain seconds or as
                            // "minutes:seconds", so "3:25" becomes 205. Any other format leaves
                            // the duration unset.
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

                    // This runs only after every Call block has been parsed, so a malformed entry
                    // leaves the database as it was.
                    Log.d("CallsList.importCallsList: trim = " + CallsListDatabase.getInstance().trim(context.getContentResolver(), boxId, 0));

                    CallsListDatabase.getInstance().save(context.getContentResolver(), boxId, callsListArray);

                    WidgetProviderCallslist.updateAll(context);

                    // The count is sent only on success. In the handler a missing count reads as
                    // -1, so no toast is shown.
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
    public static void updateShortcutBudger(Context context) {
        int newCalls;
        int total = 0;

        // Sums the new-call counts of all boxes. A box without the setting counts as 0.
        for (Integer boxId : BoxChoose.getBoxIdSet(context)) {
            newCalls = SettingsDatabase.getInstance().getInt(context.getContentResolver(), boxId, "newcalls", 0);
            total += newCalls;

            Log.d("CallsList.updateShortcutBudger: boxId  = " + boxId + ", newCalls = " + newCalls);
        }

        Log.d("CallsList.updateShortcutBudger: sum  = " + total);

        // The total is applied even when it is 0.
        ShortcutBadger.applyCount(context, total);
    }

    /**
     * The float dimension is truncated to whole pixels.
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
            Demo.demoCallsListEntry(context, entry);
        }

        Log.d("CallsList.fillNotification: entry = " + entry);

        int boxId = entry.getBoxId();
        // The light or dark icon variants below depend on whether night mode is active.
        boolean isLight = !Settings.isNightModeActive(context);

        String countrycode = Settings.getPreference(context, boxId, "countrycode", "");
        String areacode = Settings.getPreference(context, boxId, "areacode", "");

        if (entry.getTime() != null) {
            builder.setWhen(entry.getTime().getTimeInMillis());
        }

        // Within a notification group, only the summary makes a sound or vibration.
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
        if (Tools.isNumeric(displayName)) {
            displayName = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, displayName);
        }

        String ownPhonenumber = entry.getOwnPhonenumber();
        if (Tools.isNumeric(ownPhonenumber)) {
            ownPhonenumber = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, ownPhonenumber);
        }

        // Add right column to text if not empty
        text = "";
        // Case 0 tests the raw display name but shows the formatted one.
        switch (right) {
            case 0:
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
            // The text is formatted again here because the device value may also be a plain
            // number.
            if (Tools.isNumeric(text)) {
                text = AreaCodeLookup.getInstance().getDevidedPhonenumber(context, boxId, text);
            }
            linesList.add(text);
        }

        // Add Box name
        if (BoxChoose.getCount(context) > 1) {
            linesList.add(BoxChoose.getBoxName(context, boxId));
        }

        // Show voice transcript
        if (entry.getType() == 5 && Tools.isNotEmpty(entry.getVoiceTranscript())) {
            // "voice transcript" styled
            Spannable styledVoiceTranscriptCleared = new SpannableString("“" + entry.getVoiceTranscriptCleared() + "”");
            // The span stops one character before the end, so the closing quote stays upright.
            styledVoiceTranscriptCleared.setSpan(new StyleSpan(Typeface.ITALIC), 0, styledVoiceTranscriptCleared.length() -1 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            linesList.add(styledVoiceTranscriptCleared);
        }

        // Text
        text = Tools.implode(linesList, " • ");
        Log.d("CallsList.fillNotification: text = " + text);

        builder.setContentText(text);
        builder.setTicker(text);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The list holds both Strings and Spannables, and both are CharSequences, so the cast
        // holds.
        for (CharSequence line : (List<CharSequence>) linesList) {
            inboxStyle.addLine(line);
        }
        builder.setStyle(inboxStyle);

        // Set Small icon
        builder.setSmallIcon(idSmallIcon);

        // Set Large icon
        int width = notificationLargeIconWidth(context);
        int height = notificationLargeIconHeight(context);

        // The type icon is scaled to the system size for large notification icons.
        Bitmap bitmapType = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), CallsListAdapter.imageIdFromType(entry)), width, height, false);

        // This placeholder is replaced by the demo picture or the contact thumbnail when one is
        // found.
        Bitmap bitmapContact = Tools.roundBitmap(BitmapFactory.decodeResource(context.getResources(), (isLight ? R.drawable.ic_empty_contact_large_light : R.drawable.ic_empty_contact_large)), width, height);

        // Try to get the Contact picture
        if (Tools.isDemo(context)) {
            bitmapContact = Tools.roundBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.contact0), width, height);
        } else {
            Contact contact = CallsList.cachePhonebookAndContaktLookup(context, entry.getBoxId(), entry.getPhonenumber(), countrycode, areacode);
            if (contact.getThumbnail() != null) {
                bitmapContact = Tools.roundBitmap(contact.getThumbnail(), width, height);
            }
        }

        // Draw the type icon over the contact picture
        Bitmap bitmapOverlay = Bitmap.createBitmap(width, height, bitmapType.getConfig());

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

        // FLAG_UPDATE_CURRENT makes a PendingIntent that already has this request code take the
        // new extras instead of keeping the old ones.
        builder.setContentIntent(PendingIntent.getActivity(context, id, intent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT));
        long entryId = entry.getId();

        int type = entry.getType();
        String path = entry.getPath();

        // Title is phonenumber or name, if name is set
        String title = composeNamePhonenumberAndType(context, entry, AreaCodeLookup.getInstance(), -1);
        Log.d( "CallsList.fillNotification: title = " + title);
        builder.setContentTitle(title);

        // This is a copy of the content intent with a "call" action, so it opens the same screen
        // and then starts the call.
        PendingIntent call = PendingIntent.getActivity(context,
                100000 + id,
                new Intent(intent).putExtra("action", "call").putExtra("id", entryId),
                Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Type 5 with a path gets both playback and call actions, type 6 with a path gets only the
        // fax action, and any other entry gets a call action only if it has a phone number.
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

        // The delete action and the dismiss intent are added only on Android N and later.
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

            // The system fires this intent when the user dismisses the notification.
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
}
