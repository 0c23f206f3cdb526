/*
 * Lists every configured box, followed by two action rows, and handles renaming, deleting,
 * exporting, adding and importing boxes. refresh() rebuilds the shared list from BoxChoose's
 * stored box ids and names. The adapter displays that same list instance, so notifying it is
 * enough to show changes. Tapping a row dispatches on its box id: the sentinel ids open the add or
 * import flows, and any other id opens the edit dialog. Deletion clears the box's preferences,
 * database rows, notifications, channels and alarms, then switches back to box 0. Import reads a
 * picked text file into an existing box or a new one.
 */
package de.galdeto.boxtogo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.fragment.app.ListFragment;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.netmonitor.NetMonitorArray;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.utils.ActivityResultHelper;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *
 * Preferences fragment to list all configured boxes.
 *
 */
public class MyFritzBoxes extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * The single list shared with the adapter. refresh clears and refills this instance instead of
     * replacing it, so the adapter keeps pointing at current data.
     */
    private final List<FritzBoxEntry> list = new ArrayList<>();
    private MyFritzBoxesAdapter adapter;
    /**
     * Created when the fragment is constructed; dialogImport launches the file picker through it
     * and gets the picked file in a callback.
     */
    protected final ActivityResultHelper<Intent, ActivityResult> activityResultHelper = ActivityResultHelper.registerActivityForResult(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the options menu so onCreateOptionsMenu can add the settings help item.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Adds one entry per stored box id, with the box name as title and its long name as summary.
     * The add and import sentinel rows always go last. The list is returned so onViewCreated can
     * hand it to a new adapter.
     */
    private List<FritzBoxEntry> refresh() {
        Log.d("MyFritzBoxes.refresh");

        list.clear();
        for (int boxId : BoxChoose.getBoxIdSet(getActivity())) {
            FritzBoxEntry entry = new FritzBoxEntry();
            entry.setBoxId(boxId);
            entry.setTitle(BoxChoose.getBoxName(getActivity(), boxId));
            entry.setSummary(BoxInfo.getLongName(getActivity(), boxId));
            list.add(entry);
        }

        FritzBoxEntry entry = new FritzBoxEntry();
        entry.setBoxId(FritzBoxEntry.ID_ADD);
        list.add(entry);

        entry = new FritzBoxEntry();
        entry.setBoxId(FritzBoxEntry.ID_IMPORT);
        list.add(entry);

        Log.d("MyFritzBoxes.refresh: list = " + list);

        // The adapter is still null on the first call from onViewCreated, because refresh runs
        // before the adapter is assigned.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MyFritzBoxes.onResume");
        // Reloads on every return, so a box named in the add flow, or changed elsewhere, shows up
        // when the user comes back.
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("MyFritzBoxes.onViewCreated");
        // Passes the refreshed shared list to the adapter, so list positions and adapter positions
        // stay the same.
        adapter = new MyFritzBoxesAdapter(getActivity(), R.layout.list_entry, refresh());
        this.setListAdapter(adapter);
        // Row taps are routed to onItemClick below.
        getListView().setOnItemClickListener(this);
        BoxToGoActivity activity = (BoxToGoActivity) getActivity();
        activity.getSupportActionBar().setSubtitle(null);
        activity.setTitle(R.string.headerMyFritzBoxesTitle);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index straight into the shared list, because the adapter shows exactly that
        // list.
        FritzBoxEntry entry = list.get(position);

        Log.d("MyFritzBoxes.onItemClick: entry = " + entry);

        if (entry.getBoxId() == FritzBoxEntry.ID_ADD) {
            dialogAddBox();
        } else if (entry.getBoxId() == FritzBoxEntry.ID_IMPORT) {
            dialogImport();
        } else {
            edit(entry);
        }
    }

    /**
     * Opens a dialog with the box name prefilled. Its buttons are rename, delete and export.
     */
    private void edit(final FritzBoxEntry entry) {
        Log.d("MyFritzBoxes.dialogBoxEdit: entry = " + entry);

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.edit);

        final EditText input = new EditText(getActivity());
        input.setHint(R.string.textViewFritzboxNameHint);
        input.setSingleLine();
        input.setText(entry.getTitle());
        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = Tools.dpToPixels(getActivity(), 20.0f);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton(getString(R.string.rename), (dialog, whichButton) -> {
            final String fritzboxName = input.getText().toString();
            // A rename is silently ignored if the name is empty or already used by any box,
            // including this box's current name, so box names stay unique.
            if (!fritzboxName.isEmpty() && !BoxChoose.getBoxMap(getActivity()).containsValue(fritzboxName)) {
                entry.setTitle(fritzboxName);
                // Box names are stored as plain preferences under "box_<id>"; the entry and the
                // adapter are updated in place without a full refresh.
                Settings.setPreference(getActivity(), "box_" + entry.getBoxId(), fritzboxName);
                adapter.notifyDataSetChanged();
                // SDK 26 starts.
                if (Build.VERSION.SDK_INT >= 26) {
                    // Update channel names with boxname.
                    Tools.updateChannelNames(getActivity(), "callslist_", getString(R.string.callslist));
                    Tools.updateChannelNames(getActivity(), "callmonitor_", getString(R.string.callMonitorTitle));
                }
                // SDK 26 ends.
            }
        });

        alert.setNegativeButton(getString(R.string.delete), (dialog, whichButton) -> {
            // Box 0 is the default box and cannot be deleted; an info dialog explains this
            // instead.
            if (entry.getBoxId() == 0) {
                Tools.dialogInfo(getActivity(), R.string.delete, R.string.errorDeleteBox);
            } else {
                dialogBoxDelete(entry);
            }
        });

        alert.setNeutralButton(getString(R.string.export), (dialog, whichButton) -> BoxChoose.exportSettings(getActivity(), entry.getBoxId(), true, true));

        final AlertDialog dialog = alert.show();
        // The delete button for box 0 is only dimmed, not disabled. Pressing it still shows the
        // info dialog above.
        if (entry.getBoxId() == 0) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAlpha(0.2f);
        }
    }

    /**
     * Asks for confirmation, then removes everything stored for the box and falls back to the
     * default box 0.
     */
    private void dialogBoxDelete(FritzBoxEntry entry) {
        Log.d("MyFritzBoxes.dialogBoxDelete: entry = " + entry);

        final int boxId = entry.getBoxId();
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.delete);
        alert.setMessage(getString(R.string.deleteBoxQuestion, entry.getTitle()));
        alert.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
            // Delete every preference for any given boxId.
            Settings.deletePreference(getActivity(), "box_" + boxId);
            Settings.deleteAllPreferences(getActivity(), boxId);
            // Delete every data for any given boxId.
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "baseurl");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "boxinfo");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "newcalls");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "currententryid");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "listposition");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "listy");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "lastrefresh");
            SettingsDatabase.getInstance().remove(getActivity().getContentResolver(), boxId, "lastiprequest");
            // Remove all CallsList entries.
            CallsListDatabase.getInstance().trim(getActivity().getContentResolver(), boxId, 0);
            // Remove all phone books.
            for (int i = 0; i < 8; i++) {
                PhonebookDatabase.getInstance().delete(getActivity().getContentResolver(), boxId, null);
            }
            // Empty arrays are written in place of the box's stored lists.
            MiscDatabase.getInstance().updateDiversion(getActivity().getContentResolver(), boxId, new DiversionArray());
            MiscDatabase.getInstance().updateMailbox(getActivity().getContentResolver(), boxId, new MailboxArray());
            MiscDatabase.getInstance().updateWakeOnLan(getActivity().getContentResolver(), boxId, new WakeOnLanArray());
            MiscDatabase.getInstance().updateSmartHome(getActivity().getContentResolver(), boxId, new SmartHomeArray());
            MiscDatabase.getInstance().updateNetMonitor(getActivity(), boxId, new NetMonitorArray());
            MiscDatabase.getInstance().updateChildProtection(getActivity(), boxId, new ChildProtectionArray());
            SettingsDatabase.getInstance().deleteAll(getActivity().getContentResolver(), boxId);
            // Remove notifications.
            NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The notification id for a box is its id plus 1000; box 2, for example, uses
                // notification 1002.
                notificationManager.cancel(boxId + 1000);
            }
            SettingsDatabase.getInstance().put(getActivity().getContentResolver(), boxId, "notificationIds", new ArrayList<>());
            // Set shortcut counter.
            CallsList.updateShortcutBadger(getActivity());
            // Switch to the default box.
            BoxChoose.setBoxId(getActivity(), 0);
            // Update views in tabs.
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.Diversion.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.Mailbox.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.Phonebook.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.Wlan.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.WakeOnLan.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            getActivity().sendBroadcast(new Intent("de.galdeto.boxtogo.Smarthome.UPDATE").putExtra("boxid", 0).putExtra("action", "updateview"));
            // Delete alarms.
            for (String keyTab : Main.TAB_KEYS) {
                // For every tab key, the alarm is set with interval 0 twice, once with each value
                // of the fourth argument.
                Main.setAlarm(getActivity(), boxId, keyTab, 0L, true, true, false);
                Main.setAlarm(getActivity(), boxId, keyTab, 0L, false, true, false);
            }
            // SDK 26 starts.
            if (Build.VERSION.SDK_INT >= 26) {
                // Update channel names without boxname and delete old calllist channel.
                Tools.updateChannelNames(getActivity(), "callslist_", getString(R.string.callslist));
                Tools.updateChannelNames(getActivity(), "callmonitor_", getString(R.string.callMonitorTitle));
                if (notificationManager != null) {
                    // Delete CallsList channel for the deleted box.
                    notificationManager.deleteNotificationChannel("callslist__" + boxId);
                    // Delete CallMonitor channel for the deleted box.
                    notificationManager.deleteNotificationChannel("callmonitor__" + boxId);
                }
            }
            // SDK 26 ends.
            adapter.remove(entry);
            adapter.notifyDataSetChanged();
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    /**
     * Asks for a name, stores it under a new box id, and then opens the Assist setup for that id.
     */
    private void dialogAddBox() {
        Log.d("MyFritzBoxes.dialogAddBox");

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.addBoxLong);

        final EditText input = new EditText(getActivity());
        input.setHint(R.string.textViewFritzboxNameHint);
        input.setSingleLine();
        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = Tools.dpToPixels(getActivity(), 20.0f);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton(getResources().getString(R.string.ok), (dialog, whichButton) -> {
            String fritzboxName = input.getText().toString();
            // Uses the same rule as rename: the name must be non-empty and not used by any
            // existing box.
            if (!fritzboxName.isEmpty() && !BoxChoose.getBoxMap(getActivity()).containsValue(fritzboxName)) {
                // The id comes from BoxChoose, so a new box never reuses the id of a box that is
                // currently configured.
                final int newBoxId = BoxChoose.nextFreeBoxId(getActivity());
                Log.d("MyFritzBoxes: newBoxId = " + newBoxId);
                Settings.setPreference(getActivity(), "box_" + newBoxId, fritzboxName);
                // Refreshes before starting Assist, so the new row is already in the list when the
                // user returns.
                refresh();
                // Jump into adding credentials dialogs.
                Intent intent = new Intent(getActivity(), Assist.class);
                intent.putExtra("boxid", newBoxId);
                intent.putExtra("calledfromprefs", false);
                startActivity(intent);
                // SDK 26 starts.
                if (Build.VERSION.SDK_INT >= 26) {
                    // Update channel names with boxname.
                    Tools.updateChannelNames(getActivity(), "callslist_", getString(R.string.callslist));
                    Tools.updateChannelNames(getActivity(), "callmonitor_", getString(R.string.callMonitorTitle));
                }
                // SDK 26 ends.
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), null);

        // If the dialog cannot be shown, the failure is swallowed and nothing happens.
        try {
            alert.show();
        } catch (Exception e) {
            // Ignore.
        }
    }

    private void dialogImport() {
        Log.d("MyFritzBoxes.dialogImport");

        // Asks the system for any openable plain-text document. The chooser result goes to the Uri
        // overload below.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/plain");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            activityResultHelper.launch(Intent.createChooser(intent, getString(R.string.importSettings)), result -> {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    dialogImport(result.getData().getData());
                }
            });
        } catch (ActivityNotFoundException e) {
            // This error appears when no app can handle the content request; the user is asked to
            // install a file manager.
            Tools.dialogError(getActivity(), "MyFritzBoxes.dialogImport", R.string.importSettings, R.string.installFileManager);
        } catch (Exception e) {
            Log.w("MyFritzBoxes.dialogImport", e);
            Tools.dialogInfo(getActivity(), R.string.importSettings, e.getMessage());
        }
    }

    /**
     * Lets the user pick where the settings file goes. Each existing box can be overwritten, and
     * the last item creates a new box. Choosing an item starts the import right away.
     */
    private void dialogImport(final Uri uri) {
        Log.d("MyFritzBoxes.dialogImport: uri = " + uri);

        if (uri != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(R.string.importSettings);

            // boxIds and names are parallel arrays. Index i overwrites box i, and the appended -3
            // lines up with the final "new box" entry. This requires getBoxIdSet and getBoxNames
            // to return boxes in the same order.
            Integer[] boxIds = BoxChoose.getBoxIdSet(getActivity()).toArray(new Integer[0]);
            boxIds = Tools.arrayAdd(boxIds, -3); // -3 stands for new fritzbox.
            String[] boxNames = BoxChoose.getBoxNames(getActivity()).toArray(new String[0]);

            String[] names = new String[boxNames.length + 1];
            for (int i = 0; i < boxNames.length; i++) {
                names[i] = getString(R.string.overwriteFritzBox, boxNames[i]);
            }
            names[boxNames.length] = getString(R.string.newFritzBox);

            final Integer[] finalBoxIds = boxIds;
            final String[] finalBoxNames = boxNames;
            // Nothing is preselected (-1). A tap starts the import immediately; there is no
            // separate confirm button.
            alert.setSingleChoiceItems(names, -1, (dialog, which) -> {
                // Overwrite selected box.
                int newBoxId = finalBoxIds[which];
                String fritzboxName;
                if (newBoxId == -3) {
                    // A new box takes the next free id and the name "<fritzbox>_<id>". If next
                    // free id is 3 and that name is already taken, only the suffix grows, to _4,
                    // _5 and so on. The box id stays 3.
                    newBoxId = BoxChoose.nextFreeBoxId(getActivity());
                    fritzboxName = getString(R.string.fritzbox) + "_" + newBoxId;
                    Map<Integer, String> boxMap = BoxChoose.getBoxMap(getActivity());
                    // Only the name suffix is increased until the name is unique.
                    int suffix = newBoxId;
                    while (boxMap.containsValue(fritzboxName)) {
                        fritzboxName = getString(R.string.fritzbox) + "_" + ++suffix;
                    }
                } else {
                    fritzboxName = finalBoxNames[which];
                }

                Log.d("MyFritzBoxes.dialogImport: newBoxId = " + newBoxId);

                // The box name is written only after a successful import. For an existing box it
                // is rewritten with its own current name.
                if (BoxChoose.importSettings(getActivity(), uri, null, newBoxId)) {
                    Settings.setPreference(getActivity(), "box_" + newBoxId, fritzboxName);
                    refresh();
                    // Delete smarthome entries.
                    MiscDatabase.getInstance().clearSmartHome(getActivity().getContentResolver(), newBoxId);
                    // Set alarms.
                    Main.setAllAlarms(getActivity(), newBoxId, true, true);
                    // Restart is needed.
                    Settings.dialogRestart(getActivity(), getString(R.string.importSettings), getString(R.string.importSuccessful) + "\n\n" + getString(R.string.restartNeeded));
                } else {
                    Tools.dialogInfo(getActivity(), R.string.importSettings, getString(R.string.importError, uri.toString()));
                }

                // The dialog is dismissed whether the import succeeded or failed.
                dialog.dismiss();
            });

            alert.show();
        } else {
            // Reached only when the picker gave no Uri, so the message shows "null" in place of a
            // path.
            Tools.dialogInfo(getActivity(), R.string.importSettings, getString(R.string.importError, String.valueOf(uri)));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuHelp) {
            // Opens the help for this screen, titled with the current activity title.
            Settings.dialogHeaderHelp(getActivity(), getActivity().getTitle().toString(), "header_my_fritz_boxes");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
