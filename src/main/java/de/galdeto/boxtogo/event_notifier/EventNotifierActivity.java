/*
 * Lets the user choose which router events for one box should raise notifications, and posts those
 * notifications when events arrive. onCreate keeps only the stored events whose key is among the
 * available event definitions passed in the intent, merging each with its definition into the list
 * the adapter shows. Adding, toggling, editing and deleting all change that shared list, refresh
 * the matching row and write the change to storage at once. Snackbars point to disabled
 * notifications or to the polling interval. The static notify method needs no running activity and
 * posts one summary plus one child notification per event note.
 */
package de.galdeto.boxtogo.event_notifier;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AlertDialogExt;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class EventNotifierActivity extends BoxToGoActivity implements EventNotifierAdapter.OnClickListener {

    public static String[] SUPPORTED_TABS = {"diversion", "mailbox", "wlan", "homenet", "smarthome", "netmonitor", "childprotection"};

    /**
     * Menu item ids matched in onContextItemSelected, where only MENU_DELETE has its own branch.
     */
    public static final int MENU_DELETE = 0;
    public static final int MENU_TEST = 1;

    FloatingActionButton floatingActionButton;
    RecyclerView recyclerView;
    private EventNotifierAdapter adapter;

    Snackbar snackbarNotification;
    String tab;

    /**
     * Lambdas and anonymous classes below use this field, because inside an anonymous class `this`
     * would mean the inner object.
     */
    private final Context context = this;

    /**
     * Definitions of every event this tab offers, built from the "data" extra; addableEvents and
     * the merge in onCreate both read them.
     */
    EventList availableEvents;
    /**
     * Stored events shown in the list, each merged with its definition; an index in this list is
     * also the adapter position used by the click and menu handlers.
     */
    EventList events = new EventList();

    /**
     * Box whose events are read and written; 0 when the intent has no "boxid" extra.
     */
    int boxId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate and setContentView, so whatever theme and locale it sets are
        // in effect when the layout is inflated.
        Settings.refreshThemeAndLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.notify_events);
        Toolbar toolbarBottom = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarBottom);
        setTitle(R.string.notifyEvents);
        String subTitle = getIntent().getStringExtra("subTitle");
        if (Tools.isNotEmpty(subTitle)) toolbarBottom.setSubtitle(subTitle);

        this.boxId = getIntent().getIntExtra("boxid", 0);
        this.tab = getIntent().getStringExtra("tab");
        Log.d("EventNotifierActivity.onCreate: boxId = " + boxId);

        recyclerView = findViewById(R.id.list);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // Change animations are turned off so the frequent notifyItemChanged calls redraw a row in
        // place and don't cross-fade it.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) animator.setSupportsChangeAnimations(false);

        availableEvents = new EventList(getIntent().getParcelableArrayListExtra("data"));
        Log.d("EventNotifierActivity.onCreate: availableEvents = " + availableEvents);

        EventList allEvents = MiscDatabase.getInstance().queryEvents(getContentResolver(), boxId);
        Log.d("EventNotifierActivity.onCreate: allEvents = " + allEvents);

        if ((availableEvents != null) && (events != null)) {
            // A stored event is kept only when an available definition has the same key, and
            // complete merges that definition in. Example: stored keys A and B with available keys
            // A and C leave only A in events.
            for (Event event : allEvents) {
                for (Event testEvent : availableEvents) {
                    if (event.getKey().equals(testEvent.getKey())) {
                        events.add(event.complete(testEvent));
                    }
                }
            }
        }
        Log.d("EventNotifierActivity.onCreate: events = " + events);

        // The adapter gets the same events list, so every add or remove below must be followed by
        // a notify call on the adapter.
        adapter = new EventNotifierAdapter(context, events);
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);

        adapter.setOnActionClickListener(this);

        // With nothing stored, the add dialog opens at once; add itself returns without a dialog
        // when nothing can be added.
        if (events.isEmpty()) add();

        floatingActionButton = findViewById(R.id.floatingActionButton);
        floatingActionButton.setColorFilter(Settings.isThemeLight(context) ? Color.WHITE : Color.BLACK);
        floatingActionButton.setOnClickListener(v -> add());
        // The button is shown only while some event can still be added, and this is worked out
        // again after each add and delete.
        floatingActionButton.setVisibility(addableEvents().isEmpty() ? View.GONE : View.VISIBLE);

        boolean isNotificationServiceEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // On Android 13 and later with notifications off, the permission is requested and the hint
        // is shown straight away. The callback dismisses snackbarNotification, which is assigned
        // only on the line after launch, so the result has to arrive after onCreate returns. A
        // grant then switches to the interval hint, and a refusal shows the notification hint
        // again.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && !isNotificationServiceEnabled) {
            permissionResultHelper.launch(Manifest.permission.POST_NOTIFICATIONS, isGranted -> {
                snackbarNotification.dismiss();
                if (isGranted) {
                    showIntervalHint();
                } else {
                    showNotificationHint();
                }
            });
            snackbarNotification = showNotificationHint();
        } else {
            // This branch runs whenever the SDK is older or notifications are already on, and the
            // interval hint appears only when a tab was passed.
            if (Tools.isNotEmpty(this.tab)) showIntervalHint();
        }
    }

    /**
     * Shows an indefinite snackbar whose action opens the system notification settings for this
     * app. The snackbar is returned so the permission callback can dismiss it.
     */
    private Snackbar showNotificationHint() {
        Snackbar snackbar = Snackbar.make(
            this.recyclerView,
            Html.fromHtml(getString(R.string.notificationsAreDisabled)),
            Snackbar.LENGTH_INDEFINITE
        );
        // The text view is found by a Material library id, which is why the RestrictedApi warning
        // is suppressed. Its line limit is raised to 8 so long HTML text is not cut short.
        @SuppressLint("RestrictedApi") TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(8);
        snackbar.setAction(R.string.fix, view -> {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        });
        snackbar.show();
        return snackbar;
    }

    private void showIntervalHint() {
        // The preference holds comma-separated values, and the first two are read as intervals in
        // milliseconds. With fewer than two values, with a non-numeric one, or with both zero, the
        // default "no interval" text, the "next" button and an indefinite duration stay in place.
        String[] intervals = Settings.getPreference(context, boxId, "interval" + this.tab).split(",");
        String message = getString(R.string.notifyEventsNoIntervalHint);
        String buttonText = getString(R.string.next);
        int duration = Snackbar.LENGTH_INDEFINITE;

        if ((intervals.length > 1) && Tools.isNumeric(intervals[0]) && Tools.isNumeric(intervals[1])) {
            int low = Integer.parseInt(intervals[0]);
            int high = Integer.parseInt(intervals[1]);

            if (low + high > 0) {
                String lowText;
                if (low == 0) {
                    lowText = getString(R.string.intervalOff);
                } else if (low > 1000 * 60 * 60) {
                    lowText = getString(R.string.intervalHour, low / (1000 * 60 * 60));
                } else {
                    lowText = getString(R.string.intervalMinute, low / (1000 * 60));
                }
                String highText;
                if (high == 0) {
                    highText = getString(R.string.intervalOff);
                } else if (high > 1000 * 60 * 60) {
                    highText = getString(R.string.intervalHour, high / (1000 * 60 * 60));
                } else {
                    highText = getString(R.string.intervalMinute, high / (1000 * 60));
                }
                message = getString(R.string.notifyEventsIntervalHint, lowText, highText);
                buttonText = getString(R.string.change);
                // When an interval is set, the hint with the "change" button shows for 10 seconds
                // and is not indefinite.
                duration = 10000;
            }
        }

        Snackbar snackbar = Snackbar.make(
            recyclerView,
            message,
            duration
        );
        @SuppressLint("RestrictedApi") TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(8);
        // The action opens the interval dialog for this box and tab. Any message that reaches this
        // main-looper Handler re-runs showIntervalHint, which reads the preference again and shows
        // the updated values.
        snackbar.setAction(
            buttonText,
            v -> Settings.dialogListsInterval(
                    context,
                    boxId,
                    tab,
                    new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(@NonNull Message msg) {
                            showIntervalHint();
                        }
                    }
            )
        );
        snackbar.show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's order carries the row position, which must match the index of the event
        // in events.
        final int position = item.getOrder();
        final Event event = events.get(position);
        switch (item.getItemId()) {
            case MENU_DELETE:
                Log.d("EventNotifierActivity.onContextItemSelected: event = " + event);
                // The row is removed from storage, then from the list, and then from the adapter,
                // in that order. A full refresh half a second later rebinds the remaining rows,
                // whose positions moved up by one.
                MiscDatabase.getInstance().removeEvent(getContentResolver(), event.getBoxId(), event.getId());
                events.remove(position);
                adapter.notifyItemRemoved(position);
                new Handler().postDelayed(() -> adapter.notifyDataSetChanged(), 500);
                // Deleting may make its key addable again, so the add button's visibility is
                // worked out again.
                floatingActionButton.setVisibility(addableEvents().isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Every item, MENU_DELETE included, is also passed on to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Offers an available definition when no stored event has its key, or when it takes an input
     * value and has devices; such events can be added again and again. Example: with key X stored,
     * X is offered only if it has an input value type and devices.
     */
    private EventList addableEvents() {
        EventList eventList = new EventList();
        for (Event event : availableEvents) {
            if ((event.hasInputValueType() && event.hasDevices()) || !events.containsKey(event.getKey())) eventList.add(event);
        }
        return eventList;
    }

    private void add() {
        Log.d("EventNotifierActivity.add");
        EventList addableEvents = addableEvents();
        if (addableEvents.isEmpty()) return;
        AlertDialogExt dialog = new AlertDialogExt(this);
        // A single-choice list with no item preselected (-1), labelled by each event's title
        // without its value.
        dialog.setSingleChoiceItems(
                addableEvents,
                -1,
                item -> ((Event) item).getTitleWithoutValue(),
                (dialogInterface, item) -> {
                    final Event event = (Event) item;
                    Log.d("EventNotifierActivity.add: event = " + event);

                    // Cases that need no further input are filled in here: a single-device event
                    // gets that device selected, and a device-less boolean event is switched on.
                    if (event.hasSingleDevice()) {
                        event.addToSelection();
                    } else if (event.hasNoDevices() && event.isTypeBoolean()) {
                        event.setValueBoolean(true);
                    }

                    // The stored event returned by the database is merged with its definition
                    // before it joins the list, just as onCreate does with loaded events.
                    Event newEvent = MiscDatabase.getInstance().addEvent(getContentResolver(), event);
                    events.add(newEvent.complete(event));
                    adapter.notifyDataSetChanged();

                    Log.d("EventNotifierActivity.add: newEvent = " + newEvent);

                    dialogInterface.dismiss();
                    // Multi-device events and events that take a value go straight to the editor
                    // with isNewEvent true, so their value starts at its default.
                    if ((!newEvent.hasSingleDevice() && newEvent.hasDevices()) || event.hasInputValueType()) edit(newEvent, events.indexOf(newEvent), true);
                    floatingActionButton.setVisibility(addableEvents().isEmpty() ? View.GONE : View.VISIBLE);
                }
        );
        dialog.setTitle(R.string.add);
        dialog.show();
    }

    /**
     * For device events the title ends with the number of checked devices, for example "Title
     * (3)".
     */
    private void updateTitle(AlertDialog dialog, Event event, int checkedItems) {
        if (event.hasDevices()) {
            dialog.setTitle(event.getTitleWithoutValue() + " (" + checkedItems + ")");
        } else {
            dialog.setTitle(event.getTitleWithoutValue());
        }
    }

    @Override
    public void onClick(View view, final int position, final Event event) {
        Log.d("EventNotifierActivity.onClick: position = " + position + ", event = " + event);
        if (event.hasSingleDevice()) {
            if (event.isSelected()) {
                event.removeFromSelection();
            } else {
                event.addToSelection();
            }
            adapter.notifyItemChanged(position);
            event.persist(context);
        } else if (event.hasNoDevices() && event.isTypeBoolean()) {
            event.setValueBoolean(!event.getValueBoolean());
            adapter.notifyItemChanged(position);
            event.persist(context);
        } else {
            edit(event, position, false);
        }
    }

    /**
     * Builds an editor whose fields follow the event type: nothing for boolean, hour and minute
     * pickers for time, and a number field otherwise. Multi-device events also get a checklist of
     * devices. Each change is written to the event, refreshes the row and is persisted at once, so
     * the dialog has no confirm or cancel step.
     */
    private void edit(Event event, int position, boolean isNewEvent) {
        Log.w("EventNotifierActivity.edit: event = " + event + ", position = " + position + ", isNewEvent = " + isNewEvent);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(event.getTitleWithoutValue());

        View view = LayoutInflater.from(context).inflate(R.layout.event_edit, null);
        alert.setView(view);

        final EditText editTextValue = view.findViewById(R.id.editTextValue);
        final ListView listView = view.findViewById(R.id.list);

        // The watcher is attached before setText below, so showing the initial text also runs
        // onTextChanged and stores that value. Text that is not a valid number, such as "-" or an
        // empty field, leaves the previous value in place. A parse failure is logged and not
        // thrown.
        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                try {
                    if (event.isTypeInt() && Tools.isNumeric(value)) {
                        event.setValueInt(Integer.parseInt(value));
                        adapter.notifyItemChanged(position);
                        event.persist(context);
                    } else if (event.isTypeFloat() && Tools.isDecimal(value)) {
                        event.setValueFloat(Float.parseFloat(value));
                        adapter.notifyItemChanged(position);
                        event.persist(context);
                    }
                } catch (Exception e) {
                    Log.w("EventNotifierActivity.edit.onTextChanged", e);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The buttons are registered with null listeners and get their real listeners after
        // show(); replacing the listener on the button itself stops a click from closing the
        // dialog.
        if (event.hasDevices() && !event.hasSingleDevice()) {
            alert.setPositiveButton(R.string.checkAllShort, null);
            alert.setNegativeButton(R.string.uncheckAllShort, null);
            alert.setNeutralButton(R.string.invertSelectionShort, null);
        }

        // getButton returns the buttons only once the dialog has been shown, so show must come
        // before the listeners are set.
        final AlertDialog dialog = alert.show();

        // The title starts with no count and is set again with the real count once the device list
        // is filled.
        updateTitle(dialog, event, 0);

        if (event.isTypeBoolean()) {
            view.findViewById(R.id.textInputLayoutValue).setVisibility(View.GONE);
        } else if (event.isTypeTime()) {
            view.findViewById(R.id.textInputLayoutValue).setVisibility(View.GONE);
            view.findViewById(R.id.layoutPickers).setVisibility(View.VISIBLE);
            // A new time event starts at its default, as the int and float events below do.
            if (isNewEvent) {
                event.setValueInt(event.getValueIntDefault());
                adapter.notifyItemChanged(position);
                event.persist(context);
            }

            // The time is stored as total minutes, hour times 60 plus minute, and each picker
            // reads the other part back from the event. Example: hour 2 and minute 30 store 150.
            NumberPicker numberPickerHour = view.findViewById(R.id.numberPickerHour);
            numberPickerHour.setMinValue(0);
            numberPickerHour.setMaxValue(1000);
            numberPickerHour.setValue(event.getValueTimeHour());
            numberPickerHour.setOnValueChangedListener((picker, oldVal, newVal) -> {
                event.setValueInt(newVal * 60 + event.getValueTimeMinute());
                adapter.notifyItemChanged(position);
                event.persist(context);
            });

            NumberPicker numberPickerMinute = view.findViewById(R.id.numberPickerMinute);
            numberPickerMinute.setMinValue(0);
            numberPickerMinute.setMaxValue(59);
            numberPickerMinute.setValue(event.getValueTimeMinute());
            numberPickerMinute.setOnValueChangedListener((picker, oldVal, newVal) -> {
                event.setValueInt(event.getValueTimeHour() * 60 + newVal);
                adapter.notifyItemChanged(position);
                event.persist(context);
            });
        } else {
            view.findViewById(R.id.textInputLayoutValue).setVisibility(View.VISIBLE);
            // The number input type sets a signed decimal key listener, and setRawInputType then
            // switches only the keyboard to the phone pad. That pad has minus and decimal keys,
            // and the allowed characters stay the same.
            editTextValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editTextValue.setRawInputType(InputType.TYPE_CLASS_PHONE);
            if (event.isTypeInt()) {
                // A new event shows its default and an existing one its stored value, and the
                // watcher above stores whichever one is shown.
                editTextValue.setText(String.valueOf(isNewEvent ? event.getValueIntDefault() : event.getValueInt()));
            } else if (event.isTypeFloat()) {
                editTextValue.setText(String.valueOf(isNewEvent ? event.getValueFloatDefault() : event.getValueFloat()));
            }
        }

        if (event.hasNoDevices() || event.hasSingleDevice()) {
            listView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.VISIBLE);

            // Names and ids are parallel lists: list row i shows devices[i] and stands for
            // deviceIds[i].
            final List<String> devices = event.getDeviceNames();
            final List<String> deviceIds = event.getDeviceIds();
            final ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, devices);
            listView.setAdapter(stringArrayAdapter);

            for (int i = 0; i < deviceIds.size(); i++) {
                if (event.isSelected(deviceIds.get(i))) listView.setItemChecked(i, true);
            }

            updateTitle(dialog, event, listView.getCheckedItemCount());

            listView.setOnItemClickListener((collection, itemView, itemPosition, id) -> {
                String deviceId = deviceIds.get(itemPosition);
                // In multiple-choice mode the list has already toggled the row before this
                // listener runs, so the row's check state is the new one.
                boolean checked = ((CheckedTextView) itemView).isChecked();
                Log.d("EventNotifierActivity.edit.onItemClickListener: position = " + itemPosition + ", device = " + devices.get(itemPosition) + ", deviceId = " + deviceId + ", checked = " + checked);
                if (checked) {
                    event.addToSelection(deviceId);
                } else {
                    event.removeFromSelection(deviceId);
                }
                Log.d("EventNotifierActivity.edit.onItemClickListener: event = " + event);
                updateTitle(dialog, event, listView.getCheckedItemCount());
                adapter.notifyItemChanged(position);
                event.persist(context);
            });

            Button button;

            // Each button changes the list checks and the event's selection together, so the
            // checklist and the stored selection stay in step.
            button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            button.setOnClickListener(
                v -> {
                    for (int i = 0; i < stringArrayAdapter.getCount(); i++) {
                        listView.setItemChecked(i, !listView.isItemChecked(i));
                    }

                    event.invertSelection();
                    updateTitle(dialog, event, listView.getCheckedItemCount());
                    adapter.notifyItemChanged(position);
                    event.persist(context);
                }
            );
            button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(
                v -> {
                    for (int i = 0; i < stringArrayAdapter.getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }

                    event.selectAll();
                    updateTitle(dialog, event, listView.getCheckedItemCount());
                    adapter.notifyItemChanged(position);
                    event.persist(context);
                }
            );
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            button.setOnClickListener(
                v -> {
                    for (int i = 0; i < stringArrayAdapter.getCount(); i++) {
                        listView.setItemChecked(i, false);
                    }

                    event.setSelected(new ArrayList<>());
                    updateTitle(dialog, event, listView.getCheckedItemCount());
                    adapter.notifyItemChanged(position);
                    event.persist(context);
                }
            );
        }
    }

    /**
     * Posts a summary notification for all notes and one child notification per note in the same
     * group. The title shows the count when there is more than one note, for example "Router (3)".
     * The summary text joins "device: text • " for each note.
     */
    public static void notify(Context context, int boxId, String tab, int imageId, String deviceName, EventNoteList events) {
        Log.d("EventNotifierActivity.notify: boxId = " + boxId + ", tab = " + tab + ", title = " + deviceName + ", events = " + events);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final NotificationCompat.Builder ncomp = new NotificationCompat.Builder(context, "events");

            long id = System.currentTimeMillis();

            ncomp.setSmallIcon(R.drawable.ic_stat_events);
            final boolean isLight = !Settings.isNightModeActive(context);
            ncomp.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), Settings.drawableResId(context, imageId, isLight)));
            ncomp.setAutoCancel(true);
            ncomp.setWhen(System.currentTimeMillis());
            ncomp.setContentTitle(deviceName + (events.size() > 1 ? " (" + events.size() + ")" : ""));

            StringBuilder sb = new StringBuilder();
            for (EventNote event: events) {
                sb.append(event.getDeviceName()).append(": ").append(event.getText()).append(" \u2022 ");
            }

            ncomp.setContentText(sb.toString());
            ncomp.setTicker(sb.toString());

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for (final EventNote event : events) inboxStyle.addLine(event.getDeviceName() + ": " + event.getText());
            ncomp.setStyle(inboxStyle);

            ncomp.setGroup("eventGroup");
            ncomp.setGroupSummary(true);

            // Tapping the summary opens Main with the box and tab. The settings action uses the
            // same intent plus an "action" extra, so it takes request code 1 instead of 0; extras
            // alone would not keep the two PendingIntents apart.
            Intent notificationIntent = new Intent(context, Main.class);
            notificationIntent.putExtra("boxid", boxId);
            notificationIntent.putExtra("tab", tab);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
            ncomp.setContentIntent(contentIntent);

            notificationIntent = new Intent(notificationIntent).putExtra("action", "notifyEventSettings");
            PendingIntent actionIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
            ncomp.addAction((isLight ? R.drawable.ic_action_settings_light : R.drawable.ic_action_settings), context.getString(R.string.settings), actionIntent);

            // Is True if Device >=  Android O
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("events") == null)
                notificationManager.createNotificationChannel(new NotificationChannel("events", context.getString(R.string.channelTitleEvents), NotificationManager.IMPORTANCE_DEFAULT));

            // The channel is created before any notification is posted on it, and the children are
            // posted before the summary.
            for (EventNote event : events) {
                final NotificationCompat.Builder ncomp2 = new NotificationCompat.Builder(context, "events");

                ncomp2.setGroup("eventGroup");
                ncomp2.setAutoCancel(true);
                ncomp2.setContentTitle(deviceName);
                ncomp2.setContentText(event.getDeviceName() + ": " + event.getText());
                NotificationCompat.InboxStyle inboxStyle2 = new NotificationCompat.InboxStyle();
                inboxStyle2.addLine(event.getDeviceName());
                inboxStyle2.addLine(event.getText());
                ncomp2.setStyle(inboxStyle2);
                ncomp2.setSmallIcon(R.drawable.ic_stat_events);
                ncomp2.setLargeIcon(Tools.drawableToBitmap(ContextCompat.getDrawable(context, Settings.drawableResId(context, event.getImageId(), isLight))));
                ncomp2.setContentIntent(contentIntent);
                ncomp2.setWhen(event.getTime());

                Intent notificationIntent2 = new Intent(context, Main.class);
                notificationIntent2.putExtra("boxid", event.getBoxId());
                notificationIntent2.putExtra("tab", tab);
                notificationIntent2.putExtra("id", event.getId());
                notificationIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the child's notification id, the low 32 bits of the current
                // time plus one for each earlier child. This gives every child in a call its own
                // PendingIntent.
                PendingIntent contentIntent2 = PendingIntent.getActivity(context, (int) id, notificationIntent2, PendingIntent.FLAG_UPDATE_CURRENT + Tools.pendingIntentFlag());
                ncomp2.setContentIntent(contentIntent2);

                if (event.getAction() != null) {
                    ncomp2.addAction(event.getAction());
                }

                // Each child takes the current id and then increments it. The summary always uses
                // id 5, so each call replaces the previous summary, and a failure posting it is
                // only logged.
                notificationManager.notify((int) id++, ncomp2.build());
            }

            try {
                notificationManager.notify(5, ncomp.build());
            } catch (Exception e) {
                Log.w("EventNotifierActivity.notify", e);
            }
        }
    }

}
