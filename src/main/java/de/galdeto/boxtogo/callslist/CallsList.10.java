package de.galdeto.boxtogo.callslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ListPopupWindow;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AreaCodeLookup;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetProviderCallslist;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallsList extends BoxToGoListFragment implements AbsListView.OnScrollListener,
    AdapterView.OnItemLongClickListener {

    private       Activity        context            = null;
    private       String          filterName         = null;
    private       String          filterPhonenumber  = null;
    /**
     * Twelve choice flags. This class reads index 3 before deleting and index 11 before marking
     * done, cancelling playback only when the flag is off.
     */
    private       boolean[]       filterChoice       = new boolean[12];

    private final class CallsListEntryActionMode implements ActionMode.Callback {

        private       CallsListEntry  entry       = null;

        public        CallsListEntry  getEntry() {
            return entry;
        }

        public        void            setEntry(CallsListEntry entry) {
            this.entry = entry;
            Log.d("CallsListEntryActionMode.setEntry: entry = " + entry);
        }

        public        void            refreshTitle(ActionMode mode) {
            try {
                // Keeps only selected ids that are still among the adapter's current rows, e.g.
                // after a filter narrowed the list, so the title counts rows that can be seen.
                List<Long> selectedIdsList = getCallsListAdapter().getSelectedIds();
                if (selectedIdsList != null && !selectedIdsList.isEmpty()) {
                    List<Long> idsList = new ArrayList<>();
                    for (int n = 0; n < getCallsListAdapter().getCount(); n++) {
                        idsList.add(getCallsListAdapter().getItemId(n));
                    }
                    selectedIdsList.retainAll(idsList);
                }
                // The title shows selected count out of total row count. Failures are only logged
                // so the action mode stays usable.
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

            // While the action mode is active, the tab bar is hidden and paging disabled so a
            // swipe cannot switch pages under the selection. onDestroyActionMode restores both.
            // The host activity must be Main.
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

            // Without an entry, the inflated menu is left as is.
            if (entry == null) return true;

            int boxId = BoxChoose.getBoxId(context);
            int entryBoxId = entry.getBoxId();
            // Defaults to true when no value is stored for the entry's box.
            final boolean isFiltered = SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), entryBoxId, "callslistentryfilter", true);
            // Filtering by entry applies only when BoxChoose returns a box id other than -1.
            // Otherwise the filter fields are cleared.
            if (isFiltered && boxId != -1) {
                // Hashes the old name+number pair so the cursor is requeried only when the filter
                // actually changes. An unset filter concatenates to "nullnull", so the first
                // filtered entry normally triggers a refresh.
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

            // The delete, restore, done and undone items depend on database counts, so they are
            // set here on the main looper once the background query below returns. Until then they
            // keep their previous visibility.
            @SuppressLint("HandlerLeak") final Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    int selectedCount = getCallsListAdapter().getSelectedCount();
                    int checkedAndDeletedCount = message.getData().getInt("deleted");
                    int checkedAndMarkedCount = message.getData().getInt("marked");
                    Log.d("CallsListEntryActionMode.onPrepareActionMode.handler: count = " + getCallsListAdapter().getCount() + ", selectedCount = " + selectedCount + ", checkedAndDeletedCount = " + checkedAndDeletedCount + ", checkedAndMarkedCount = " + checkedAndMarkedCount);
                    menu.findItem(R.id.menuDelete).setVisible(selectedCount > 0 && checkedAndDeletedCount < selectedCount);
                    menu.findItem(R.id.menuRestore).setVisible(selectedCount > 0 && checkedAndDeletedCount > 0);
                    // && binds tighter than ||. With nothing selected, the long-pressed entry's
                    // own marked state decides. With a selection, the item shows if at least one
                    // selected row is not marked.
                    menu.findItem(R.id.menuDone  ).setVisible(entry != null && selectedCount == 0 && !entry.isMarked() || selectedCount > 0 && checkedAndMarkedCount < selectedCount);
                    menu.findItem(R.id.menuUndone).setVisible(entry != null && selectedCount == 0 &&  entry.isMarked() || selectedCount > 0 && checkedAndMarkedCount > 0);
                }
            };

            new Thread() {
                @Override
                public void run() {
                    // Index 0 is the number of selected ids already deleted and index 1 the number
                    // already marked. Doing this query off the main thread keeps menu preparation
                    // from blocking.
                    int[] checkedAndDeletedAndMarkedCount = CallsListDatabase.getInstance().getCheckedAndDeletedAndMarkedCount(context.getContentResolver(), getCallsListAdapter().getSelectedIds());
                    Bundle data = new Bundle();
                    Message message = new Message();
                    message.setData(data);
                    data.putInt("deleted", checkedAndDeletedAndMarkedCount[0]);
                    data.putInt("marked", checkedAndDeletedAndMarkedCount[1]);
                    handler.sendMessage(message);
                }
            }.start();

            int selectedCount = getCallsListAdapter().getSelectedCount();
            // Filter and no-filter are mutually exclusive and both hidden when the box id is -1.
            menu.findItem(R.id.menuFilter      ).setVisible(!isFiltered && boxId != -1);
            menu.findItem(R.id.menuNoFilter    ).setVisible( isFiltered && boxId != -1);
            menu.findItem(R.id.menuRefreshName ).setVisible(Tools.isFull() && Tools.isNotEmpty(entry.getPhonenumber()) && boxId != -1);
            // Select all is offered only while some rows are still unselected.
            menu.findItem(R.id.menuSelectAll   ).setVisible(getCallsListAdapter().getCount() > selectedCount);
            menu.findItem(R.id.menuPrint       ).setVisible(Tools.isFull() && selectedCount > 0);

            return true;

        }

        @Override
        public        boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            final int itemId = item.getItemId();
            Log.d("CallsListEntryActionMode.onActionItemClicked: item = " + item + ", entry = " + entry);

            boolean refresh = false;
            int boxId = entry.getBoxId();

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
                // updateSelected codes as used by this menu: 0 delete, 1 restore, 2 done, 3
                // undone.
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
                // Inverting a full selection leaves nothing selected, which ends the action mode.
                if (getCallsListAdapter().getSelectedCount() == 0) mode.finish();
            } else
            if (itemId == R.id.menuDelete) {
                updateSelected(0);
                if (!filterChoice[3]) cancelPlayback();
                // Collects the selected type 5 entries that have a path, so their message files
                // are deleted too. This moves the shared cursor to each selected row.
                if (CallsList.this.boxId != -1) {
                    CallsListArray playList = new CallsListArray();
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

            // Only the filter and no-filter items set refresh. The entry is saved, the list and
            // widgets are refreshed, and the list is scrolled so the entry stays visible.
            if (refresh) {
                CallsListDatabase.getInstance().update(context.getContentResolver(), entry);
                refreshCursor();
                getCallsListAdapter().setScrolling(false);
                WidgetProviderCallslist.updateAll(context);
                scrollIntoViewIfNeeded(entry, false);
            }

            // Invalidating re-runs onPrepareActionMode, so the menu matches the state just
            // changed. The 100 ms delay lets the updates above land first.
            new Handler().postDelayed(mode::invalidate, 100);

            return true;

        }

        // Called when the user exits the action mode
        @Override
        public        void onDestroyActionMode(ActionMode mode) {

            Log.d("CallsListEntryActionMode.onDestroyActionMode: entry = " + entry);

            // The list was only narrowed when the per-box entry filter setting is on (default
            // true), so only then is a requery needed after clearing the filter.
            filterName = null;
            filterPhonenumber = null;
            if (SettingsDatabase.getInstance().getBoolean(context.getContentResolver(), entry.getBoxId(), "callslistentryfilter", true))
                refreshCursor();

            // Undoes what onCreateActionMode hid and disabled.
            getMainActivity().getViewPager().setEnabled(true);
            getMainActivity().getSlidingTabLayout().setVisibility(View.VISIBLE);
            getMainActivity().getViewPager().setPagingEnabled(true);

            scrollIntoViewIfNeeded(entry, false);
            getCallsListAdapter().removeSelection();
            entry = null;
            setFloatingActionButtonAvailable(true);

        }

    }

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

            // Rows are reused when the list supplies a recycled view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.menu_item_editable, parent, false);
            }

            final String title = getItem(position);
            TextView textViewTitle = convertView.findViewById(R.id.textViewTitle);
            textViewTitle.setText(title);

            ImageButton imageViewEdit = convertView.findViewById(R.id.imageButtonEdit);
            // The last row is the add item. Both its title and its button open the edit dialog
            // with no existing item.
            final boolean isAddItem = (position == getCount() - 1);
            imageViewEdit.setImageResource(Settings.drawableResId(context, isAddItem ? R.drawable.ic_action_add : R.drawable.ic_action_edit));

            // Values are keyed by item title and split by LIST_SEPARATOR into address template
            // [0], optional search pattern [1] and optional output format [2]. With only [0], the
            // address is opened as a website.
            final Map<String, String> menuItemsMap = SettingsDatabase.getInstance().getStringStringMap(context.getContentResolver(), entry.getBoxId(), "sendSearchMenuItems", null, Constants.LIST_SEPARATOR_ONLINE_SEARCH);
            Log.d("onlineSearchAdapter.getView.textViewTitle: menuItemsMap = " + menuItemsMap);
            textViewTitle.setOnClickListener(view -> {
                listPopupWindow.dismiss();
                if (isAddItem) {
                    dialogOnlineSearchEdit(null, entry, anchorView);
                } else {
                    Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: title = " + title);
                    if (menuItemsMap != null) {
                        String value = menuItemsMap.get(getItem(position));
                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: value = " + value);
                        String[] array = value.split(Constants.LIST_SEPARATOR);
                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: array = " + Tools.arrayToString(array));
                        String name = entry.getName();
                        String phonenumber = entry.getPhonenumber();
                        String countryCode = Settings.getPreference(context, entry.getBoxId(), "countrycode", "");
                        String areaCode    = Settings.getPreference(context, entry.getBoxId(), "areacode",    "");
                        String phonenumberExt       = CallsListEntry.getExtendedPhonenumber(phonenumber, countryCode, areaCode);
                        String phonenumberAreaCode  = CallsListEntry.getExtendedPhonenumber(phonenumber, "",          areaCode);
                        // The area code lookup is initialised lazily, because the %i and %r
                        // placeholders below need it.
                        if (!AreaCodeLookup.isInitialized()) Main.initAreaCodeLookup(context);
                        String country = AreaCodeLookup.getInstance().getCountryAndCity(context, entry);
                        String areaCodeLookup = AreaCodeLookup.getInstance().getAreaCode(context, entry.getBoxId(), entry.getExtendedPhonenumberOrPhonenumber());
                        // Placeholders: %n name, %o name or, if empty, the number, %p raw number,
                        // %c number extended with country and area code, %a with area code only,
                        // %i country and city, %r looked-up area code.
                        array[0] = array[0].replace("%n", Tools.unNull(name)).replace("%o", Tools.unNull(Tools.isNotEmpty(name) ? name : phonenumber)).replace("%p", Tools.unNull(phonenumber)).replace("%c", Tools.unNull(phonenumberExt)).replace("%a", Tools.unNull(phonenumberAreaCode)).replace("%i", Tools.unNull(country)).replace("%r", Tools.unNull(areaCodeLookup));
                        Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: address = " + array[0]);
                        if (array.length > 1) {
                            Log.d("onlineSearchAdapter.getView.textViewTitle.onClick: searchPattern = " + array[1]);
                            @SuppressLint("HandlerLeak") final Handler handler = new Handler(context.getMainLooper()) {
                                @Override
                                public void handleMessage(Message message) {
                                    stopRefreshAnimation();
                                    String data = message.getData().getString("data");
                                    Log.d("onlineSearchAdapter.getView.textViewTitle.onClick.handler: data = " + data);
                                    // With an output format, the match is formatted and
                                    // placeholders are substituted again in the result. Without
                                    // one, only the matched text is shown.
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
                                        // Stored patterns may hold a literal backslash-n, which
                                        // becomes a real newline and then <br>, because
                                        // Html.fromHtml treats plain newlines as spaces.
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
                                    // Links in the HTML message become tappable. This must run
                                    // after show(), since the message view only exists then.
                                    message2.setMovementMethod(LinkMovementMethod.getInstance());
                                }
                            };
                            startRefreshAnimation();
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The download runs off the main thread. On failure the
                                        // exception text is sent as the data, so the handler still
                                        // stops the refresh animation and shows a dialog.
                                        Tools.sendMessage(handler, "data", Tools.download(new URL(array[0]), true, null));
                                    } catch (Exception e) {
                                        Log.w("onlineSearchAdapter.getView", e);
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
