package de.galdeto.boxtogo.callslist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.PhonebookActivity;
import de.galdeto.boxtogo.reverselookup.PhonebookWebsite;
import de.galdeto.boxtogo.reverselookup.ReverseLookup;
import de.galdeto.boxtogo.reverselookup.ReverseLookupListener;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.ActivityResultHelper;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * List fragment for a box's calls list. It handles dialing, contact and phonebook entry, calendar
 * entries, reverse lookup, fax and message download, and message playback.
 */
public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
    private Activity context;
    private BoxToGo application;
    /**
     * One flag per filter choice, 12 in all. dialogCallLock reloads it from getFilterChoice after
     * the lock screen returns OK.
     */
    private boolean[] filterChoice = new boolean[12];
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private View playbackView;

    /**
     * Static so other screens can dial without this fragment. When finish is true, context must be
     * an Activity, because each branch casts it to Activity to close it.
     */
    public static void dialogDial(Context context, final int boxId, final CallsListEntry entry, final int dialMode, final boolean finish) {
        final String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
        final String areaCode = Settings.getPreference(context, boxId, "areacode", "");
        final String phonenumber = entry.getExtendedPhonenumber(countryCode, areaCode);
        Log.d("CallsList.dialogDial: dialMode = " + dialMode + ", name = " + entry.getName() + ", phonenumber = " + entry.getPhonenumber() + ", extendedPhonenumber = " + phonenumber + ", anonymous = " + entry.isAnonymous() + ", finish = " + finish);
        try {
            // The finish step runs only after a dial attempt that was started. For the
            // explicit-app paths, that means dialOverExplicitApp returned true.
            if (dialMode == IntegrationHelper.DIAL_MODE_SKYPE) {
                IntegrationHelper.dialSkype(context, phonenumber);
                if (finish) {
                    ((Activity) context).finish();
                }
            } else if (dialMode == IntegrationHelper.DIAL_MODE_CALLTHROUGH) {
                // An empty callthrough number means the box has no callthrough settings. In that
                // case the user sees a settings error instead of a dial attempt.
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
                // The chooser reports completion through this main-looper handler, so finish waits
                // until the user has picked a device.
                dialHelperPhoneDeviceChooser(context, boxId, entry, new Handler(context.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        if (finish) {
                            ((Activity) context).finish();
                        }
                    }
                });
            } else {
                // For anonymous entries, the number gets the GSM prefix #31#, which hides the
                // caller ID for this one call.
                if (IntegrationHelper.dialOverExplicitApp(context, (entry.isAnonymous() ? "#31#" : "") + phonenumber)) {
                    if (finish) {
                        ((Activity) context).finish();
                    }
                }
            }
        } catch (Exception e) {
            Log.w("CallsList.dialogDial", e);

            // The error dialog title matches the dial mode that failed. Any other mode keeps the
            // plain call title.
            int titleId = R.string.call;
            if (dialMode == IntegrationHelper.DIAL_MODE_SKYPE) {
                titleId = R.string.dialSkype;
            } else if (dialMode == IntegrationHelper.DIAL_MODE_CALLTHROUGH) {
                titleId = R.string.dialCallthrough;
            } else if (dialMode == IntegrationHelper.DIAL_MODE_DIAL_HELPER) {
                titleId = R.string.callViaDialHelper;
            }
            // No app could take the dial intent. A hint is added before the raw exception message.
            if (e instanceof ActivityNotFoundException) {
                Tools.dialogError(context, "CallsList.dialogDial", titleId, context.getString(R.string.noCallActivityFound) + "\n\n" + e.getMessage(), Tools.stackTraceToString(e));
            } else {
                Tools.dialogError(context, "CallsList.dialogDial", titleId, e.getMessage(), Tools.stackTraceToString(e));
            }
        }
    }


    /**
     * Opens the system insert-or-edit contact screen, prefilled with the entry's name, number and,
     * if one is cached, its photo.
     */
    private void addContact(final CallsListEntry entry) {
        Log.d("CallsList.addContact: entry = " + entry);

        final Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (Tools.isNotEmpty(entry.getName())) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, entry.getName());
        }
        // Here the country code falls back to "+49" when none is stored. dialogDial falls back to
        // an empty string.
        final String phonenumber = entry.getExtendedPhonenumber(Settings.getPreference(context, boxId, "countrycode", "+49"), Settings.getPreference(context, boxId, "areacode", ""));
        final Contact contact = application.lookupContactCachePref(entry.getBoxId(), phonenumber);
        // With a cached photo, the number and photo both go in as Insert.DATA rows. Without one,
        // the number goes in the PHONE extra.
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
                    // Once a contact is saved, a contacts-only lookup runs for the raw number so
                    // the list can pick up the new name.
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
     * Opens the phonebook screen to add this caller. On OK, the name entered there is written back
     * to every calls-list row with that number.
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
                    // Box id comes from the result, not from the entry, and defaults to 0 if
                    // missing. The country and area code below are read for that box.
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
     * Builds a calendar event for the call. The title names the caller, falling back to the number
     * and then to unknown caller.
     */
    private void addToCalendar(final CallsListEntry entry) {
        Log.d("CallsList.addToCalendar: entry = " + entry);

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.item/event");

        final String callerName = Tools.isNotEmpty(entry.getName()) ? entry.getName() : Tools.isNotEmpty(entry.getPhonenumber()) ? entry.getPhonenumber() : getString(R.string.unknownCaller);
        int titleId = R.string.newCallFrom;
        // Types 5, 6 and 7 get the voicemail, incoming-fax and outgoing-fax titles. Types 3 and 11
        // get call to. Every other type keeps new call from.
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
        if (entry.getTime() != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, entry.getTime().getTimeInMillis());
            // Duration counts minutes. For example, 3 gives an end time 180000 ms after the start.
            // The L keeps the product in long arithmetic.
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
     * An entry without a local path leaves the file system untouched. The boolean returned by
     * delete is not checked.
     */
    public static void deleteFile(final CallsListEntry entry) {
        final String path = entry.getLocalPath();
        Log.d("CallsList.deleteFile: localPath = " + path);
        if (Tools.isNotEmpty(path)) {
            final File file = new File(path);
            file.delete();
        }
    }

    private void dialogCallLock(final CallsListEntry entry) {
        Log.d("CallsList.dialogCallLock");
        Intent intent = new Intent(context, CallLock.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("call", entry);
        activityResultHelper.launch(intent, new ActivityResultHelper.OnActivityResult<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Log.d("CallsList.dialogCallLock.onActivityResult: resultCode = " + result.getResultCode());
                // On OK, filter choices are read again and the cursor refreshed, so the list
                // matches what the lock screen changed.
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
        Log.d("CallsList.reverseLookup: boxId = " + boxId + ", phonenumber = " + entry.getPhonenumber());

        // The offline check comes before the progress dialog, so no dialog is left open when there
        // is no connection.
        if (!NetworkUtils.isInternetConnected(context)) {
            Tools.dialogError(context, "CallsList.reverseLookup.offline", R.string.reverselookupTitle, R.string.errorOffline);
            return;
        }

        final ProgressDialog progress = ProgressDialog.show(context, context.getString(R.string.reverselookupTitle), context.getString(R.string.reverselookupwait, entry.getPhonenumber()), true, true, null);

        // Listener callbacks run on the worker thread below. This main-looper handler is the only
        // place that touches the dialog and shows toasts.
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (progress != null) {
                    try {
                        progress.dismiss();
                    } catch (Exception e) {
                    }
                }
                final String errormessage = msg.getData().getString("errormessage");
                final String notfound = msg.getData().getString("notfound");
                final String name = msg.getData().getString("name");
                Log.d("CallsList.reverseLookup.handler: boxId = " + boxId + ", phonenumber = " + entry.getPhonenumber() + ", name = " + name);
                // Key order matters. An error message wins over not found, and a message with
                // neither key counts as a match.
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
            // Exceptions inside the thread end there without a message.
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
                                // The name is written for every row of this box that matches the
                                // searched number, straight from the worker thread, before the UI
                                // is told.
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
                                // The number is marked as looked up even though no name was found.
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
                        reverseLookup.lookup(context, entry.getPhonenumber());
                    } catch (Exception e) {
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
     * Downloads a fax on a worker thread. Mode 0 opens it in a viewer, and any other mode shares
     * it.
     */
    private void openFax(final CallsListEntry entry, final int mode) {
        Log.d("CallsList.openFax: entry = " + entry + ", mode = " + mode);

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The result can arrive after the fragment is detached. getString would then fail,
                // so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                final String localPath = msg.getData().getString("localpath");
                final String errormessage = msg.getData().getString("errormessage");
                final String stacktrace = msg.getData().getString("stacktrace");
                stopRefreshAnimation();
                // A missing local path counts as a failure even without an error message.
                if (Tools.isNotEmpty(errormessage) || Tools.isEmpty(localPath)) {
                    Tools.dialogError(context, "CallsList.openFax", R.string.openFax, getString(R.string.faxError) + " (" + errormessage + ")", stacktrace);
                } else {
                    final int pageCount = Tools.pdfPageCount(new File(localPath));
                    Log.d("CallsList.openFax: pageCount = " + pageCount);
                    entry.setLocalPath(localPath);
                    // For a fax, the media length holds the PDF page count, not a duration.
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
     * Downloads a voicemail message on a worker thread. Mode 0 plays it back, and any other mode
     * shares it.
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
                    // The error dialog is only shown while the activity is still present and not
                    // finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Tools.dialogError(context, "CallsList.downloadMessage", R.string.playbackMessage, getString(R.string.messageError) + " (" + errormessage + ")", stacktrace);
                    }
                } else {
                    long duration = Tools.mediaLength(localPath);
                    Log.d("CallsList.downloadMessage: duration = " + duration);
                    entry.setLocalPath(localPath);
                    // Milliseconds become whole seconds, and non-positive values are stored
                    // unchanged. For example, 125400 ms becomes 125, and -1 stays -1.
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
     * Polls the player's position for the seek bar. updatePlaybackSeekbar posts it again every 500
     * ms.
     */
    final Runnable runnablePlayback = new Runnable() {
        @Override
        public void run() {
            updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
        }
    };

    /**
     * The loop keeps rescheduling itself as long as playbackView is set. pausePlayback removes the
     * pending callback to stop it.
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

    private void pausePlayback() {
        Log.d("CallsList.pausePlayback");
        if (playbackView != null) {
            final ImageView actionButtonPlay = (ImageView) playbackView.findViewById(R.id.actionButtonPlay);
            if (actionButtonPlay != null) {
                actionButtonPlay.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
            }
        }
        // Removing the callback after pausing keeps the seek bar from polling a paused player.
        mediaPlayer.pause();
        handlerPlayback.removeCallbacks(runnablePlayback);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * seek bar updates run on that thread.
     */
    final Handler handlerPlayback = new Handler();
}
