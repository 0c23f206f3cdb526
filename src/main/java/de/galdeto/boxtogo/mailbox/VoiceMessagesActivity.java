/*
 * Shows the voice messages of one mailbox on one box as a refreshable list. From that list the
 * user can play, share, delete, mark read or unread, filter, multi-select and ask for a paid
 * speech-to-text conversion. Each network action follows the same pattern: start the swipe
 * spinner, run the Connection call on a new thread, then post the result or error to a main-thread
 * Handler, which stops the spinner and updates the adapter or shows an error dialog. One
 * MediaPlayer is shared with the adapter, and a self-reposting runnable pushes playback progress
 * into it every 500 ms. Transcripts made by a background service arrive through a broadcast that
 * is registered only between onResume and onPause.
 */
package de.galdeto.boxtogo.mailbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.InApp;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.SwipeRefreshLayoutExt;

import java.io.File;
import java.util.List;

public class VoiceMessagesActivity extends BoxToGoActivity implements VoiceMessagesAdapter.OnClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Action string of the broadcast this screen listens for while resumed; the broadcast's
     * "action" extra decides what is done, and only "openVoiceTranscript" is handled here.
     */
    public static final String INTENT_UPDATE = "de.galdeto.boxtogo.VoiceMessagesActivity.UPDATE";

    private final Context context = this;
    /**
     * Non-null exactly while the selection action mode is shown: onLongClick sets it and
     * onDestroyActionMode clears it. Many branches use it to tell selection mode from normal mode.
     */
    private ActionMode actionModeCallback;
    private SwipeRefreshLayoutExt swipeRefreshLayout;
    private Toolbar toolbar;
    /**
     * Both come from the launching intent and default to 0 when missing. boxId selects the box for
     * connections, settings and the database; id is passed to readVoiceMessages.
     */
    private int boxId, id;
    private RecyclerView recyclerView;
    private VoiceMessagesAdapter adapter;
    /**
     * Last list parsed from the box; the filter dialog and the transcript broadcast pass this same
     * object to the adapter again instead of reloading it.
     */
    private VoiceMessageList voiceMessageList;
    /**
     * One player for the whole screen, handed to the adapter and released only in onDestroy;
     * cancelPlayback resets it between messages.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Reads the current position on each run; since updatePlaybackSeekbar reposts it, it keeps
     * running every 500 ms until removeCallbacks is called.
     */
    final Runnable runnablePlayback = () -> updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
    /**
     * Created on the main thread, so the progress runnable runs where the adapter may be touched.
     */
    final Handler handlerPlayback = new Handler();
    private BroadcastReceiver updateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("VoiceMessagesActivity.onCreate");
        // Theme and language are applied before super.onCreate so the views inflated afterwards
        // use them.
        Settings.refreshThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_recycler_view);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        boxId = getIntent().getIntExtra("boxid", 0);
        id = getIntent().getIntExtra("id", 0);
        String title = getIntent().getStringExtra("title");
        if (Tools.isNotEmpty(title))
            setTitle(title);
        recyclerView = findViewById(R.id.list);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        // While the list moves, the adapter is told it is scrolling; once the list comes to rest,
        // every row is rebound by notifyDataSetChanged.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (adapter != null) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.setScrolling(true);
                    }
                }
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        FloatingActionButton fab = findViewById(R.id.floatingActionButton);
        // The button icon is tinted white on the light theme and black otherwise.
        fab.setColorFilter(Settings.isThemeLight(context) ? 0xffffffff : 0xff000000);
        fab.setOnClickListener(this);
        // The first load starts here. The adapter does not exist until that result arrives, which
        // is why later code checks adapter for null.
        refreshView();
        // Created here but registered only in onResume. convertVoiceMessageToText starts the
        // spinner, and this receiver stops it when the transcript broadcast arrives.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, @NonNull Intent intent) {
                String action = intent.getStringExtra("action");
                Log.d("VoiceMessagesActivity.updateReceiver: action = " + action);
                if ("openVoiceTranscript".equals(action)) {
                    swipeRefreshLayout.setRefreshing(false);
                    // Merges ids and transcripts stored in the calls list database into the
                    // existing list, then rebinds every row so new transcripts show up.
                    CallsListDatabase.getInstance().completeIdsAndVoiceMessages(getContentResolver(), boxId, voiceMessageList);
                    adapter.setData(voiceMessageList);
                    adapter.notifyDataSetChanged();
                }

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Not exported, so only broadcasts from this app reach the receiver; this is paired with
        // the unregister in onPause.
        ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter(INTENT_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback stops when the screen leaves the foreground, which resets the player and the
        // seek bar.
        cancelPlayback();
        if (updateReceiver != null)
            context.unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    /**
     * Change animations are switched on when playback begins and off on each progress update, so
     * the 500 ms seek bar refreshes do not animate rows.
     */
    private void setChangeAnimation(boolean changeAnimation) {
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null)
            animator.setSupportsChangeAnimations(changeAnimation);
    }

    /**
     * Fetches the mailbox from the box on a worker thread and rebuilds the list on the main
     * thread. The handler reads "data" on success, or "errormessage" and "stacktrace" on failure,
     * from the message bundle.
     */
    private void refreshView() {
        startProgressBar();
        Handler handler = new Handler(message -> {
            stopProgressBar();
            String data = message.getData().getString("data");
            Log.d("VoiceMessagesActivity.refreshView: data = " + data);
            String errormessage = message.getData().getString("errormessage");
            String stacktrace = message.getData().getString("stacktrace");
            if (Tools.isNotEmpty(errormessage)) {
                Tools.dialogError(context, "VoiceMessagesActivity.refreshView", R.string.voiceMessages, errormessage, stacktrace);
            } else {
                try {
                    // Parsing the raw box data can throw; the catch below turns that into a parse
                    // error dialog, and the adapter keeps its previous data.
                    voiceMessageList = new VoiceMessageList(boxId, data);
                    CallsListDatabase.getInstance().completeIdsAndVoiceMessages(getContentResolver(), boxId, voiceMessageList);
                    Log.d("VoiceMessagesActivity.refreshView: voiceMessagesList = " + voiceMessageList);
                    // The adapter is created once and wired to this activity as click listener and
                    // to the shared player; later refreshes only swap its data.
                    if (adapter == null) {
                        adapter = new VoiceMessagesAdapter(context, boxId, voiceMessageList);
                        recyclerView.setAdapter(adapter);
                        adapter.setOnActionClickListener(this);
                        adapter.setMediaPlayer(mediaPlayer);
                    } else {
                        adapter.setData(voiceMessageList);
                    }
                    // The delete-all item depends on the item count, so the options menu is
                    // rebuilt after each load.
                    invalidateOptionsMenu();
                    updateTitle();
                } catch (Exception e) {
                    Tools.dialogError(context, "VoiceMessagesActivity.parse", R.string.voiceMessages, e.getMessage(), Tools.stackTraceToString(e));
                }
            }
            return true;
        });
        Thread t = new Thread() {
            public void run() {
                try {
                    // The result of readVoiceMessages for this mailbox id is sent as the "data"
                    // string; any exception goes to the handler as an error bundle.
                    Connection connection = Connection.connectionHelper(context, boxId, "voiceMessages");
                    String data = connection.readVoiceMessages(id);
                    Tools.sendMessage(handler, "data", data);
                } catch (Exception e) {
                    Tools.sendMessage(handler, e);
                }
            }
        };
        t.start();
    }

    private void startProgressBar() {
        Log.d("VoiceMessagesActivity.startProgressBar");
        swipeRefreshLayout.setRefreshing(true);
    }

    private void stopProgressBar() {
        Log.d("VoiceMessagesActivity.stopProgressBar");
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Sets the toolbar subtitle from the adapter count: the single-message text for 1, and the
     * plural text with the number for any other count such as 0 or 5. In selection mode the action
     * mode title also shows selected over total. Needs a non-null adapter.
     */
    private void updateTitle() {
        if (actionModeCallback != null) {
            actionModeCallback.setTitle(getString(R.string.voiceMessagesSelected, adapter.getSelectionCount(), adapter.getItemCount()));
            toolbar.setSubtitle(null);
        }
        int count = adapter.getItemCount();
        if (count == 1) {
            toolbar.setSubtitle(R.string.oneVoiceMessage);
        } else {
            toolbar.setSubtitle(getString(R.string.moreVoiceMessages, count));
        }
    }

    @Override
    public void onClick(View view, int position) {
        // Clicks are ignored while a load, delete or other spinner-backed task is running.
        if (swipeRefreshLayout.isRefreshing()) return;
        VoiceMessage voiceMessage = adapter.get(position);
        int oldPosition = adapter.getCurrentPosition();
        boolean collapsed = adapter.isCollapsed();

        Log.d("VoiceMessagesActivity.onClick: view = " + view + ", position = " + position + ", oldPosition = " + oldPosition + ", collapsed = " + collapsed + ", voiceMessage = " + voiceMessage);
        // Picking a different row collapses the view state, makes that row current and stops
        // playback of the previous one, so the branches below always work on the clicked row.
        if (position != oldPosition) {
            adapter.setCollapsed(true);
            adapter.setCurrentPosition(position);
            cancelPlayback();
        }

        CallsListEntry callsListEntry = voiceMessage.toCallsListEntry();
        // In normal mode each child button is handled by its id. In selection mode, or for a tap
        // on the overlay image, the click goes to onLongClick to toggle selection.
        if (actionModeCallback == null && view.getId() != R.id.imageOverlay) {
            if (view.getId() == R.id.imageButtonCall)
                CallsList.dialogDial(context, boxId, voiceMessage.toCallsListEntry(), IntegrationHelper.DIAL_MODE_PHONE, false);
            if (view.getId() == R.id.imageButtonDelete) {
                // A one-element list lets a single delete share the dialog and worker of the
                // multi-delete.
                VoiceMessageList list = new VoiceMessageList();
                list.add(voiceMessage);
                delete(list);
            }
            if (view.getId() == R.id.voiceMessageEntry) {
                // Collapsing an expanded entry stops its playback.
                if (!adapter.isCollapsed()) {
                    cancelPlayback();
                }
                // expanding an entry without transcript starts playback
                if (adapter.isCollapsed() && Tools.isEmpty(voiceMessage.getVoiceTranscript())) {
                    setChangeAnimation(true);
                    adapter.setSeekBarProgress(0);
                    adapter.setPlaying(true);
                    // The open is delayed 500 ms after the seek bar is reset and animations are
                    // enabled; openOrShare may first download the file before playback starts.
                    new Handler().postDelayed(() -> openOrShare(voiceMessage, false), 500);
                }
                // The toggle comes after the checks above, so those tests see the state from
                // before the click.
                adapter.setCollapsed(!adapter.isCollapsed());
            }
            if (view.getId() == R.id.imageButtonPlay) {
                // Toggles between pause and resume. A duration of 0 is taken to mean no file is
                // loaded, for example after cancelPlayback reset the player, so the file is opened
                // again. Otherwise playback resumes from its position and the progress updates
                // restart.
                if (mediaPlayer.isPlaying()) {
                    adapter.setPlaying(false);
                    pausePlayback();
                } else {
                    adapter.setPlaying(true);
                    if (mediaPlayer.getDuration() == 0) {
                        setChangeAnimation(true);
                        adapter.setSeekBarProgress(0);
                        new Handler().postDelayed(() -> openOrShare(voiceMessage, false), 500);
                    } else {
                        mediaPlayer.start();
                        updatePlaybackSeekbar(mediaPlayer.getCurrentPosition());
                    }
                }
            }

            // Tapping the transcript only expands the entry; it never collapses it.
            if (view.getId() == R.id.voiceTranscript) {
                if (position != oldPosition) {
                    cancelPlayback();
                }
                if (adapter.isCollapsed())
                    adapter.setCollapsed(false);
            }
            if (view.getId() == R.id.imageButtonOverflow) {
                PopupMenu popup = new PopupMenu(context, view);
                popup.getMenuInflater().inflate(R.menu.voice_message_overflow, popup.getMenu());
                // The transcript item is always hidden in this popup, so its click branch below is
                // not reached from here.
                popup.getMenu().findItem(R.id.menuVoiceTranscript).setVisible(false);
                // Exactly one of listened and new is shown, chosen by the message's current state.
                popup.getMenu().findItem(R.id.menuListened).setVisible(voiceMessage.is_new());
                popup.getMenu().findItem(R.id.menuNew).setVisible(!voiceMessage.is_new());
                // Every dialing option needs a phone number. The others also need, in turn, a
                // specific installed app package, both call-through settings, or a minimum box sub
                // version.
                popup.getMenu().findItem(R.id.menuSkype).setVisible(Tools.isNotEmpty(callsListEntry.getPhonenumber()) && Tools.applicationInstalled(context, "com.skype.raider"));
                String callthroughnumber = Settings.getPreference(context, boxId, "callthroughnumber", "");
                String callthroughpin = Settings.getPasswordPreference(context, boxId, "callthroughpin", "");
                popup.getMenu().findItem(R.id.menuCallthrough).setVisible(Tools.isNotEmpty(callsListEntry.getPhonenumber()) && Tools.isNotEmpty(callthroughpin) && Tools.isNotEmpty(callthroughnumber));
                popup.getMenu().findItem(R.id.menuDialhelper).setVisible(Tools.isNotEmpty(callsListEntry.getPhonenumber()) && BoxInfo.hasMinSubVersion(context, boxId, "05.50"));
                popup.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == R.id.menuShare) {
                        openOrShare(voiceMessage, true);
                        return true;
                    }
                    if (item.getItemId() == R.id.menuVoiceTranscript) {
                        if (InApp.isSubcribed(context, "voice_messages_to_text")) {
                            convertVoiceMessageToText(voiceMessage);
                        } else {
                            dialogInAppVoiceMessageToText();
                        }
                        return true;
                    }
                    if (item.getItemId() == R.id.menuListened) {
                        markAsRead(voiceMessage, true);
                        return true;
                    }
                    if (item.getItemId() == R.id.menuNew) {
                        markAsRead(voiceMessage, false);
                        return true;
                    }
                    if (item.getItemId() == R.id.menuSkype) {
                        CallsList.dialogDial(context, boxId, callsListEntry, IntegrationHelper.DIAL_MODE_SKYPE, false);
                        return true;
                    }
                    if (item.getItemId() == R.id.menuCallthrough) {
                        CallsList.dialogDial(context, boxId, callsListEntry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
                        return true;
                    }
                    if (item.getItemId() == R.id.menuDialhelper) {
                        CallsList.dialogDial(context, boxId, callsListEntry, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
                        return true;
                    }
                    return false;
                });
                popup.show();
            }
        } else {
            onLongClick(view, position);
        }
    }

    /**
     * Promotion dialog for speech-to-text. Its button starts the conversion when subscribed, or
     * the purchase flow otherwise, and then closes the dialog.
     */
    private void dialogAdVoiceMessagesToText(VoiceMessage voiceMessage) {
        Log.d("VoiceMessagesActivity.dialogAdVoiceMessagesToText: voiceMessage = " + voiceMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.ad_voice_message_to_text, null);
        builder.setView(view);
        ImageView imagePromotion = view.findViewById(R.id.imageView);
        imagePromotion.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_speech_to_text_large));
        Dialog dialog = builder.show();
        Button next = view.findViewById(R.id.buttonNext);
        next.setOnClickListener(view1 -> {
            if (InApp.isSubcribed(context, "voice_messages_to_text")) {
                convertVoiceMessageToText(voiceMessage);
            } else {
                dialogInAppVoiceMessageToText();
            }
            dialog.dismiss();
        });
        CheckBox dontShowAgain = view.findViewById(R.id.checkBoxDontShowAgain);
        // The checkbox state is written straight to the settings database under box id 0 rather
        // than under this box.
        dontShowAgain.setOnCheckedChangeListener((compoundButton, value) ->
                        SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "hideAdVoiceToMessage", value));
    }

    /**
     * Opens the purchase screen for speech-to-text and passes along the remaining free trials.
     * When it returns with RESULT_OK, the current message is converted.
     */
    private void dialogInAppVoiceMessageToText() {
        // remaining free trials, capped at 3
        int freeTrials = Settings.getPreference(context, "freeTrials_sku", 3);
        // Example: a stored 5 becomes 3, a stored 2 stays 2, and with nothing stored the default 3
        // is used.
        freeTrials = freeTrials > 3 ? 3 : freeTrials;
        Log.d("VoiceMessagesActivity.dialogInAppVoiceMessageToText: freeTrials = " + freeTrials);
        Intent inApp = new Intent(context, InApp.class);
        inApp.putExtra("action", "buy");
        inApp.putExtra("sku", "voice_messages_to_text");
        inApp.putExtra("title", getString(R.string.voiceMessagesToTextTitle));
        inApp.putExtra("message", getString(R.string.voiceMessagesToTextMessage));
        inApp.putExtra("subMessage", getString(R.string.voiceMessagesToTextSubMessage));
        inApp.putExtra("freeTrials", freeTrials);
        activityResultHelper.launch(inApp, result -> {
            if (result.getResultCode() == RESULT_OK) {
                // The result carries no message, so the conversion targets the adapter's current
                // entry, the one last clicked; if there is none, nothing happens.
                VoiceMessage voiceMessage = adapter.getCurrent();
                Log.d("VoiceMessagesActivity.dialogInAppVoiceMessageToText.onActivityResult: voiceMessage = " + voiceMessage);
                if (voiceMessage != null) {
                    convertVoiceMessageToText(voiceMessage);
                    if (result.getData() != null && result.getData().hasExtra("freeTrials")) {
                        int freeTrialsResult = result.getData().getIntExtra("freeTrials", 0);
                        Log.d("VoiceMessagesActivity.dialogInAppVoiceMessageToText.onActivityResult: freeTrials = " + freeTrialsResult);
                        // The remaining trials reported by the purchase screen replace the stored
                        // count, but only when that extra is present.
                        Settings.setPreference(context, "freeTrials_sku", freeTrialsResult);
                    }
                }
            }
        });
    }

    /**
     * The conversion runs in ConnectionService, not here. The message is identified by its calls
     * list id, sent as a one-element array with manual set to true. The spinner set here is
     * stopped by updateReceiver.
     */
    private void convertVoiceMessageToText(VoiceMessage voiceMessage) {
        Log.d("VoiceMessagesActivity.convertVoiceMessageToTextGoogle: voiceMessage = " + voiceMessage);
        swipeRefreshLayout.setRefreshing(true);
        Intent intent = new Intent(context, ConnectionService.class);
        intent.putExtra("action", "convertVoiceMessageToText");
        intent.putExtra("boxid", boxId);
        intent.putExtra("ids", new long[]{voiceMessage.getCallsListId()});
        intent.putExtra("manual", true);
        Main.startService(context, intent);
    }

    @Override
    public void onLongClick(View view, int position) {
        if (swipeRefreshLayout.isRefreshing()) return;
        VoiceMessage voiceMessage = adapter.get(position);
        Log.d("VoiceMessagesActivity.onLongClick: view = " + view + ", position = " + position + ", voiceMessage = " + voiceMessage);
        // Selection is toggled first so that the counts used below include this click.
        voiceMessage.setSelected(!voiceMessage.isSelected());
        if (actionModeCallback == null) {
            // The first long click enters selection mode and rebinds every row so they show
            // selection state. Later long clicks only rebind the changed row and refresh the
            // action menu.
            actionModeCallback = toolbar.startActionMode(new VoiceMessagesActionMode());
            adapter.setActionModeActive(true);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemChanged(position);
            actionModeCallback.invalidate();
        }
        updateTitle();
        // Deselecting the last item leaves selection mode; onDestroyActionMode then clears the
        // adapter state.
        if (adapter.getSelectionCount() == 0)
            actionModeCallback.finish();
    }

    /**
     * Asks for confirmation, then for each message deletes it on the box, deletes its local audio
     * file, and clears the path, local path, length and transcript of its calls list entry. Each
     * row is removed from the adapter as its message is done.
     */
    private void delete(VoiceMessageList list) {
        Log.d("VoiceMessagesActivity.delete: list = " + list);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // For a single message the title is the caller's name or number; for two or more it is the
        // generic delete text. The message uses the delete-all text when the list size equals the
        // adapter count, the selection text for more than one, and the single text for one.
        builder.setTitle(list.size() > 1 ? getString(R.string.delete) : list.get(0).getNameOrNumber(context));
        builder.setMessage(list.size() == adapter.getItemCount() ? getString(R.string.voiceMessageDeleteAll, list.size()) : (list.size() > 1 ? getString(R.string.voiceMessageDeleteSelection, list.size()) : getString(R.string.voiceMessageDelete)));
        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
            cancelPlayback();
            // message.what is the adapter position of a deleted entry, -1 when finished
            Handler handler = new Handler(message -> {
                String errormessage = message.getData().getString("errormessage");
                String stacktrace = message.getData().getString("stacktrace");
                int position = message.what;
                if (position == -1) {
                    stopProgressBar();
                    // When everything is gone in selection mode, the action mode is closed;
                    // otherwise all rows are rebound.
                    if (adapter.getItemCount() == 0 && actionModeCallback != null)
                        actionModeCallback.finish();
                    else
                        adapter.notifyDataSetChanged();
                    Log.d("VoiceMessagesActivity.delete: selectionCount = " + adapter.getSelectionCount());
                    if (actionModeCallback != null)
                        actionModeCallback.invalidate();
                    invalidateOptionsMenu();
                }
                if (Tools.isNotEmpty(errormessage)) {
                    Tools.dialogError(context, "VoiceMessagesActivity.deleteVoiceMessage", R.string.delete, errormessage, stacktrace);
                } else {
                    // Positions outside the current adapter range, such as -1, cause no removal.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        adapter.remove(position);
                        adapter.notifyItemRemoved(position);
                        updateTitle();
                    }
                }
                return true;
            });
            startProgressBar();
            Thread t = new Thread() {
                public void run() {
                    try {
                        // The list is walked from its end. When the list follows adapter order,
                        // each removal is then above the entries still to come and does not shift
                        // their positions.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            VoiceMessage voiceMessage = list.get(i);
                            Connection connection = Connection.connectionHelper(context, boxId, "deleteMessage");
                            connection.deleteVoiceMessages(voiceMessage.getTam(), voiceMessage.getIndex());
                            // The position is read here on the worker thread; the handler removes
                            // the row later on the main thread.
                            int position = adapter.getPosition(voiceMessage);
                            Log.d("VoiceMessagesActivity.delete: position = " + position);
                            File file = voiceMessage.getFile(context);
                            boolean fileDeleted = file.delete();
                            Log.d("VoiceMessagesActivity.delete: fileDeleted = " + fileDeleted);
                            // The calls list entry is found by the message's date and time; if
                            // none matches, only the box copy and the file are removed.
                            CallsListEntry callsListEntry = CallsListDatabase.getInstance().loadEntryByDateTime(getContentResolver(), boxId, voiceMessage.getDateTime());
                            Log.d("VoiceMessagesActivity.delete: callsListEntry = " + callsListEntry);
                            if (callsListEntry != null) {
                                callsListEntry.setPath(null);
                                callsListEntry.setLocalPath(null);
                                callsListEntry.setMediaLength(0);
                                callsListEntry.setVoiceTranscript(null);
                                CallsListDatabase.getInstance().update(getContentResolver(), callsListEntry);
                            }
                            handler.sendEmptyMessage(position);
                        }
                    } catch (Exception e) {
                        // An error ends the loop, but the -1 below still follows, so the spinner
                        // stops and the menus refresh.
                        Log.w("VoiceMessagesActivity.delete", e);
                        Tools.sendMessage(handler, e);
                    }
                    handler.sendEmptyMessage(-1);
                }
            };
            t.start();
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Shares the audio file through the FileProvider authority, with subject and text taken from
     * the current row as the adapter renders it.
     */
    private void share(VoiceMessage voiceMessage, File file) {
        Log.d("VoiceMessagesActivity.share: voiceMessage = " + voiceMessage + ", file = " + file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
        Log.d("VoiceMessagesActivity.share: uri = " + uri);
        // bind the current entry to a detached view holder to reuse its texts
        View voiceMessageView = LayoutInflater.from(context).inflate(R.layout.voice_message_entry, null);
        VoiceMessagesAdapter.ViewHolder holder = new VoiceMessagesAdapter.ViewHolder(voiceMessageView);
        // Binds the adapter's current position, so sharing depends on the clicked message being
        // current; onClick sets that before the overflow menu opens.
        adapter.bindViewHolder(holder, adapter.getCurrentPosition());
        String title = holder.getTitle().getText().toString();
        String summary = holder.getSummary().getText().toString();
        String voiceTranscript = holder.getVoiceTranscript().getText().toString();
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.newVoiceMailFrom, title));
        intent.putExtra(Intent.EXTRA_TEXT, summary + "\n\n" + voiceTranscript);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/wav");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooservI = Intent.createChooser(intent, context.getString(R.string.share));
        // Read and write permission on the uri is granted to every app that can handle the
        // chooser, on top of the read flag on the intent.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooservI, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            startActivity(chooservI);
        } catch (Exception e) {
            Log.w("VoiceMessagesActivity.share", e);
            Tools.dialogInfo(context, R.string.share, e.getMessage());
        }
    }

    /**
     * Plays or shares a message's audio file, downloading it first when the local file is missing
     * or empty.
     */
    private void openOrShare(final VoiceMessage voiceMessage, final boolean share) {
        final File file = voiceMessage.getFile(context);
        Log.d("VoiceMessagesActivity.openOrShare: voiceMessage = " + voiceMessage + ", file = " + file);
        // A file that exists but has length 0 is treated as missing and fetched again.
        if (file != null && file.exists() && file.length() > 0) {
            if (share) {
                share(voiceMessage, file);
            } else
                playbackMessage(file);
        } else {
            Handler handler = new Handler(message -> {
                stopProgressBar();
                String errormessage = message.getData().getString("errormessage");
                String stacktrace = message.getData().getString("stacktrace");
                if (Tools.isNotEmpty(errormessage)) {
                    Tools.dialogError(context, "VoiceMessagesActivity.openVoiceMessage", R.string.openVoiceMessage, errormessage, stacktrace);
                } else {
                    // On success the message is shown as no longer new before it is played or
                    // shared.
                    if (file != null) {
                        voiceMessage.set_new(false);
                        adapter.notifyDataSetChanged();
                        if (share) {
                            share(voiceMessage, file);
                        } else {
                            playbackMessage(file);
                        }
                    }
                }
                return true;
            });
            startProgressBar();
            Thread t = new Thread() {
                public void run() {
                    try {
                        Connection connection = Connection.connectionHelper(context, boxId, R.string.voiceMessages);
                        connection.loadVoiceMessage(voiceMessage, file);
                        // Success is posted right after the download and before the mark-as-read
                        // request, so playback or sharing need not wait for that second request.
                        handler.sendEmptyMessage(0);
                        VoiceMessageList list = new VoiceMessageList(voiceMessage);
                        connection.markAsReadVoiceMessages(list, true);
                    } catch (Exception e) {
                        Log.w("VoiceMessagesActivity.openOrShare", e);
                        Tools.sendMessage(handler, e);
                    }
                }
            };
            t.start();
        }
    }

    /**
     * Wraps one message in a list so it uses the same worker and handler as a selection.
     */
    private void markAsRead(VoiceMessage voiceMessage, boolean read) {
        VoiceMessageList list = new VoiceMessageList();
        list.add(voiceMessage);
        markAsRead(list, read);
    }

    /**
     * Sends the read flag for all given messages in one request. On success each local copy gets
     * new set to the opposite of read, so read=true clears new.
     */
    private void markAsRead(final VoiceMessageList voiceMessages, final boolean read) {
        Log.d("VoiceMessagesActivity.markAsRead: voiceMessages = " + voiceMessages + ", read = " + read);
        Handler handler = new Handler(message -> {
            stopProgressBar();
            String errormessage = message.getData().getString("errormessage");
            String stacktrace = message.getData().getString("stacktrace");
            if (Tools.isNotEmpty(errormessage)) {
                Tools.dialogError(context, "VoiceMessagesActivity.markAsRead", "markVoiceMessage", errormessage, stacktrace);
            } else {
                for (VoiceMessage voiceMessage : voiceMessages) {
                    voiceMessage.set_new(!read);
                }
                adapter.notifyDataSetChanged();
            }
            return true;
        });
        startProgressBar();
        Thread t = new Thread() {
            public void run() {
                try {
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.voiceMessages);
                    connection.markAsReadVoiceMessages(voiceMessages, read);
                    handler.sendEmptyMessage(0);
                } catch (Exception e) {
                    Log.w("VoiceMessagesActivity.markAsRead", e);
                    Tools.sendMessage(handler, e);
                }
            }
        };
        t.start();
    }

    /**
     * Pushes the position into the adapter and schedules the next update in 500 ms. Each run of
     * runnablePlayback calls back here, which forms a loop that only removeCallbacks ends.
     */
    private void updatePlaybackSeekbar(int position) {
        Log.d("VoiceMessagesActivity.updatePlaybackSeekbar: position = " + position + ", duration = " + mediaPlayer.getDuration());
        setChangeAnimation(false);
        adapter.setSeekBarProgress(position);
        handlerPlayback.postDelayed(runnablePlayback, 500);
    }

    /**
     * Keeps the loaded source and position so play can resume; only the progress loop is stopped.
     */
    private void pausePlayback() {
        Log.d("VoiceMessagesActivity.pausePlayback");
        if (mediaPlayer != null)
            mediaPlayer.pause();
        handlerPlayback.removeCallbacks(runnablePlayback);
    }

    /**
     * Stops fully: seek bar at 0, not playing, completion listener dropped, player reset to idle
     * and progress loop stopped. Works before the adapter exists, as onPause may run before the
     * first load ends.
     */
    private void cancelPlayback() {
        Log.d("VoiceMessagesActivity.cancelPlayback");
        if (adapter != null) {
            adapter.setSeekBarProgress(0);
            adapter.setPlaying(false);
        }
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.reset();
        }
        handlerPlayback.removeCallbacks(runnablePlayback);
    }

    /**
     * Opens the file through its FileProvider uri, prepares synchronously and starts. The seek bar
     * maximum becomes the duration in milliseconds, and progress updates begin from 0.
     */
    private void playbackMessage(@NonNull File file) {
        Log.d("VoiceMessagesActivity.playbackMessage: file =  " + file);
        if (file.exists() && file.length() > 0) {
            try {
                // Reset first so the player accepts a new data source, whatever state the previous
                // message left it in.
                mediaPlayer.reset();
                Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                Log.d("VoiceMessagesActivity.playbackMessage: uri = " + uri);
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                mediaPlayer.start();
                adapter.setSeekBarMax(mediaPlayer.getDuration());
                mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                    adapter.setPlaying(false);
                    Tools.isFull();
                });
                updatePlaybackSeekbar(0);
            } catch (Exception e) {
                Log.w("VoiceMessagesActivity.playbackMessage", e);
                Tools.dialogError(context, "VoiceMessagesActivity.playbackMessage", R.string.playbackMessage, e.getMessage(), Tools.stackTraceToString(e));
            }
        } else {
            // A missing or empty file gives an error dialog that names the file.
            Tools.dialogError(context, "VoiceMessagesActivity.playbackMessage", R.string.playbackMessage, getString(R.string.fileNotExistsOrEmptyOrDeleted, file));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.voice_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (adapter != null) {
            // Delete all is shown only when the list holds at least one entry; before the first
            // load the menu keeps its inflated defaults.
            menu.findItem(R.id.menuDeleteAll).setVisible(adapter.getItemCount() > 0);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions are ignored while a spinner-backed task is running.
        if (swipeRefreshLayout.isRefreshing()) return false;
        if (item.getItemId() == R.id.menuDeleteAll) {
            // Passes the adapter's data, so delete all removes what the adapter currently holds.
            delete(adapter.getData());
            return true;
        }
        if (item.getItemId() == R.id.menuRefresh) {
            refreshView();
            return true;
        }
        if (item.getItemId() == R.id.menuFilter) {
            dialogFilter();
            return true;
        }
        if (item.getItemId() == R.id.menuHelp) {
            Settings.dialogHelp(context, getString(R.string.helpFor, getString(R.string.voiceMessages)), getString(R.string.mailboxhelplink));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        refreshView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.floatingActionButton) {
            dialogFilter();
        }
    }

    /**
     * Multi-choice dialog whose labels and values come from two parallel resource arrays. Each
     * value maps to the per-box boolean setting "voiceMessagesFilter_" plus that value, which
     * defaults to true.
     */
    private void dialogFilter() {
        Log.d("VoiceMessagesActivity.dialogFilter");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.filter);
        List<String> objects = Tools.stringArrayToList(getResources().getStringArray(R.array.filterVoiceNMessagesEntries));
        final List<String> values = Tools.stringArrayToList(getResources().getStringArray(R.array.filterVoiceNMessagesEntryValues));
        boolean[] checkItems = new boolean[values.size()];
        for (int i = 0; i < values.size(); i++) {
            checkItems[i] = Settings.getPreference(context, boxId, "voiceMessagesFilter_" + values.get(i), true);
        }
        builder.setMultiChoiceItems(Tools.stringListToArray(objects), checkItems, (dialogInterface, which, isChecked) -> {
            // Each tick is saved at once. The stored list is then handed to the adapter again and
            // the menu, action mode and subtitle are refreshed, without reloading from the box.
            Settings.setPreference(context, boxId, "voiceMessagesFilter_" + values.get(which), isChecked);
            if (adapter == null)
                return;
            adapter.setData(voiceMessageList);
            adapter.notifyDataSetChanged();
            invalidateOptionsMenu();
            if (actionModeCallback != null) {
                actionModeCallback.invalidate();
            }
            updateTitle();
        });
        builder.show();
    }

    /**
     * Selection mode callbacks: swipe refresh is disabled while the mode is active, and ending it
     * clears the selection and sets actionModeCallback back to null so normal clicks work again.
     */
    private class VoiceMessagesActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            Log.d("VoiceMessagesActivity.onCreateActionMode");
            getMenuInflater().inflate(R.menu.voice_message_entry, menu);
            swipeRefreshLayout.setEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            Log.d("VoiceMessagesActivity.onPrepareActionMode");
            // Delete shows when something is selected; select all shows only while at least one
            // entry is unselected. For example, 2 of 5 selected shows both.
            menu.findItem(R.id.menuDelete).setVisible(adapter.getSelectionCount() > 0);
            menu.findItem(R.id.menuSelectAll).setVisible(adapter.getItemCount() > adapter.getSelectionCount());
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            if (swipeRefreshLayout.isRefreshing()) return false;
            Log.d("VoiceMessagesActivity.onActionItemClicked");
            if (item.getItemId() == R.id.menuSelectAll) {
                adapter.selectAll();
                adapter.notifyDataSetChanged();
                updateTitle();
                return true;
            }
            if (item.getItemId() == R.id.menuDelete) {
                // Delete, listened and new act on the adapter's selected messages; delete asks for
                // confirmation first.
                delete(adapter.getSelected());
                return true;
            }
            if (item.getItemId() == R.id.menuListened) {
                markAsRead(adapter.getSelected(), true);
                return true;
            }
            if (item.getItemId() == R.id.menuNew) {
                markAsRead(adapter.getSelected(), false);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            Log.d("VoiceMessagesActivity.onDestroyActionMode");
            adapter.clearSelection();
            adapter.setActionModeActive(false);
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setEnabled(true);
            actionModeCallback = null;
        }
    }
}
