package de.galdeto.boxtogo.callslist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.InApp;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {
    private Activity context;
    private CallsListEntry selectedEntry;
    private View playbackView;
    private int sorting;
    /**
     * The first slots follow R.array.filter; dialogFilter replaces the array with a longer one
     * that also covers own phone numbers.
     */
    private boolean[] filterChoice = new boolean[12];
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Safe to call when nothing is playing. The player is reset, the seekbar runnable is unposted,
     * and if a playback row is shown, its toolbar goes back to the normal buttons. The completion
     * listener is dropped first so it cannot touch the row being restored.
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
                ll.removeView(layoutMailbox);
                layoutButtons.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * cancelPlayback removes pending posts of this runnable from handlerPlayback.
     */
    final Runnable runnablePlayback = () -> updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());

    /**
     * Bound to the Looper of the thread that constructs the fragment.
     */
    final Handler handlerPlayback = new Handler();

    /**
     * Nothing is shown unless the file exists and is non-empty. Playback also needs playbackView
     * and selectedEntry to be set; otherwise only the URI is built.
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
                    // The transcript button shows only in the full version, for a mailbox entry
                    // with a path and no transcript yet.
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
                        Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_LONG).show();
                        return true;
                    });

                    // The click is passed on with the button from the normal toolbar, so
                    // onActionClick sees the same view as a click there.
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

                    // setDataSource is only accepted in the Idle state, which reset reaches from
                    // any state. The stream type must be set before prepare. prepare here is
                    // synchronous.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(context, uri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                    // getDuration and seekTo both work in milliseconds, so seekbar progress is in
                    // milliseconds too.
                    sb.setMax(mediaPlayer.getDuration());

                    mediaPlayer.setOnCompletionListener(player -> {
                        btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_play));
                        Tools.isFull();
                    });

                    sb.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    // Releasing the thumb always resumes playback, even if it was
                                    // paused before the drag.
                                    mediaPlayer.start();
                                    btn.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_pause));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Only drags seek. Progress set from code also calls this
                                    // method, and seeking on it would jump playback back.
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
        // Subscribers get the conversion; others get the purchase dialog. Both paths close this
        // dialog.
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
        // Saved under box id 0 on every toggle, not just when the dialog is closed.
        checkBoxDontShowAgain.setOnCheckedChangeListener((compoundButton, checked) -> SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "hideAdVoiceToMessage", checked));
    }

    private void openFaxInViewer(String localPath) {
        Log.d("CallsList.openFaxInViewer: localPath =  " + localPath);

        File file = new File(localPath);
        if (file.exists() && file.length() > 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                Log.d("CallsList.openFaxInViewer: uri =  " + uri);

                intent.setDataAndType(uri, "application/pdf");
                // The viewer app can read the content URI only because of this grant. If no PDF
                // viewer is installed, the exception lands in the catch below.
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
     * Clear dialog with five options, in the order of R.array.clearcallslistentries. Index 0 is
     * the local list and its timestamp, 1 the box call list, 2 the box messages, 3 downloaded wav
     * files, 4 downloaded pdf files. The last choice is stored per box and preselected next time.
     */
    private void dialogClearAll(int boxId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        boolean[] choice = SettingsDatabase.getInstance().getBooleanArray(
                context.getContentResolver(), boxId, "clearcallslistchoice", new boolean[]{false, false, false, false, false});

        // A stored array of any other length cannot be matched to the five options, so it falls
        // back to all unchecked.
        if (choice.length != 5) {
            choice = new boolean[]{false, false, false, false, false};
        }

        Log.d("CallsList.dialogClearAll: choice = " + Tools.arrayToString(choice));

        builder.setTitle(R.string.clearlist);
        // choice may be reassigned above, so the lambdas capture this copy. The dialog writes the
        // ticks straight into this array.
        boolean[] finalChoice = choice;
        builder.setMultiChoiceItems(
                R.array.clearcallslistentries, choice,
                (dialog, arg, arg1) -> finalChoice[arg] = arg1);

        builder.setPositiveButton(context.getResources().getString(R.string.ok),
                (dialog, id) -> {
                    Log.d("CallsList.dialogClearAll.onClick");

                    cancelPlayback();
                    SettingsDatabase.getInstance().putBooleanArray(context.getContentResolver(), boxId, "clearcallslistchoice", finalChoice);

                    // The worker thread reports through this main-looper handler, because the
                    // toast, error dialog and animation must run on the UI thread.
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
                                // The connection is built before any option is handled. If it
                                // throws, the local deletions (options 0, 3, 4) are skipped as
                                // well, and the error goes to the handler.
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

                                // A negative result from deleteFilesByMatch means failure. A wav
                                // failure resets count to 0; a pdf failure keeps the wav count but
                                // sets the error text. Any error text replaces the count summary.
                                // Example: wav 3 and pdf 2 gives "deleted 5"; wav -1 and pdf 2
                                // gives the error text.
                                int count = 0;
                                String message = "";

                                if (finalChoice[3]) {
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

                                // When only options 0 to 2 were chosen, message stays empty, so
                                // the handler shows no toast.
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
     * Returns a cursor already on its first row, which the caller must close, or null. Null
     * results when any of the three strings is empty, READ_CONTACTS is not granted, nothing
     * matches, or the query throws. Lookup order is alias, then area, then the raw number.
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

                if (cursor == null || cursor.getCount() == 0) {
                    uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(area));
                    cursor = context.getContentResolver()
                            .query(uri, projection, null, null, null);
                }

                // The raw number is tried only when it does not start with "0".
                if ((!phonenumber.startsWith("0")) && (cursor == null || cursor.getCount() == 0)) {
                    uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phonenumber));
                    cursor = context.getContentResolver()
                            .query(uri, projection, null, null, null);
                }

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
     * The box name is prefixed when no box is current (-1) or the calls belong to another box. For
     * example 0 shows noNewCalls, 1 oneNewCall, and 5 newCalls with 5.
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
     * The fetch runs in ConnectionService and is flagged as manual.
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
     * Filter items are the fixed entries of R.array.filter followed by the box's own phone
     * numbers. A fixed entry i is saved as "filter" + i. An own number is saved as
     * "filterownphonenumber_" + number and defaults to checked. There is no OK button: every tick
     * saves at once and refreshes the list and the widgets.
     */
    private void dialogFilter(final int boxId) {
        Log.d("CallsList.dialogFilter: boxId = " + boxId);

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

        boolean newFilterChoice[] = new boolean[itemsList.size()];
        // This copies the whole field into the list-sized array, so the items must number at least
        // filterChoice.length. States of fixed entries carry over from the field; own-number
        // states are always reloaded from preferences.
        System.arraycopy(filterChoice, 0, newFilterChoice, 0, filterChoice.length);

        for (int i = filterChoice.length; i < itemsList.size(); i++) {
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
                    // Indices past the fixed entries belong to own phone numbers.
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
     * Sort dialog. Each row has two codes, one per direction: row 0 uses 0x0004/0x0008, row 1
     * 0x0020/0x0040, row 2 0x0080/0x0100, row 3 0x0001/0x0002. The first code of a pair is shown
     * with a down arrow and the second with an up arrow. An unknown code highlights row 0 with no
     * arrow.
     */
    private void dialogSorting(final int boxId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        int itemId;
        final String[] items = getResources().getStringArray(R.array.sorting);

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

        // Picking the row that is already active flips it to the other code of its pair. Picking
        // any other row sets that row's first code, for example row 2 from 0x0004 gives 0x0080.
        // The choice is saved and the list re-queried, then the dialog is rebuilt so the new arrow
        // shows.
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
}
