/*
 * Shows the fax history of one box as a list, loaded by posting page=faxOverview to /data.lua on a
 * background thread and handing the result to the main thread through a Handler whose message
 * bundle carries "data", "errormessage" and "stacktrace". A long press starts an action mode for
 * multi-selection, whose menu deletes or selects all pages. Deletion runs one request per page and
 * reports each removed adapter position back as the message's what value, ending with -1. Opening
 * or sharing first downloads the PDF when no non-empty local copy exists, then hands it to other
 * apps through a FileProvider URI. A filter dialog stores one boolean preference per filter value
 * for this box.
 */
package de.galdeto.boxtogo.fax;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the adapter's row click listener, the swipe-to-refresh listener and the floating
 * button's click listener; the two onClick overloads are told apart by their parameters.
 */
public class FaxHistory extends BoxToGoActivity implements FaxHistoryAdapter.OnClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Holds the activity itself so that lambdas, anonymous threads and the inner action-mode class
     * can pass a Context without qualifying this.
     */
    private final Context context = this;

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Read from the "boxid" intent extra, with 0 when the extra is absent; it selects the
     * connection, adapter data and filter preferences.
     */
    private int boxId;

    /**
     * Stays null until the first successful load, which is why the filter dialog refuses to open
     * before then.
     */
    private FaxPageList faxPages;

    private FaxHistoryAdapter adapter;
    /**
     * Despite its name this is the running ActionMode, non-null only while selection mode is
     * active; many methods branch on it and onDestroyActionMode sets it back to null.
     */
    private ActionMode actionModeCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d("FaxHistory.onCreate");

        // Runs before super.onCreate and setContentView, so whatever it sets is in place before
        // the layout is inflated.
        Settings.refreshThemeAndLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_recycler_view);
        setTitle(R.string.faxHistory);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent intent = this.getIntent();
        boxId = intent.getIntExtra("boxid", 0);

        recyclerView = findViewById(R.id.list);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        final FloatingActionButton fab = findViewById(R.id.floatingActionButton);
        // The button icon is tinted white for the light theme and black otherwise.
        fab.setColorFilter(Settings.isThemeLight(context) ? Color.WHITE : Color.BLACK);

        fab.setOnClickListener(this);

        refreshView();
    }

    private void refreshView() {
        Log.d("FaxHistory.refreshView");

        startProgressBar();

        // Created on the calling main thread, so this callback runs there and may touch views; the
        // worker thread below only posts messages to it.
        final Handler handler = new Handler(msg -> {
            stopProgressBar();

            final String data = msg.getData().getString("data");
            final String errorMessage = msg.getData().getString("errormessage");
            final String stacktrace = msg.getData().getString("stacktrace");

            if (Tools.isNotEmpty(errorMessage)) {
                Tools.dialogError(context, "FaxHistory.refreshView", R.string.faxHistory, errorMessage, stacktrace);
            } else {
                try {
                    Log.d("FaxHistory.refreshView: data = " + data);

                    // The server data is always parsed first; in demo mode that result is then
                    // discarded and replaced by demo pages.
                    faxPages = new FaxPageList(data);

                    if (Tools.isDemo(context)) {
                        faxPages = Demo.demoFaxPage(context);
                    }

                    Log.d("FaxHistory.refreshView: faxPages = " + faxPages);

                    // A new adapter is built on every refresh, so row state lives only in the
                    // adapter of the latest load.
                    adapter = new FaxHistoryAdapter(context, boxId, faxPages);

                    recyclerView.setAdapter(adapter);

                    adapter.setOnActionClickListener(this);

                    // Re-running onPrepareOptionsMenu now that the adapter exists lets "delete
                    // all" appear when there is at least one page.
                    invalidateOptionsMenu();
                    updateTitle();
                } catch (final Exception ex) {
                    Tools.dialogError(context, "FaxHistory.refreshView", R.string.faxHistory, ex.getMessage(), Tools.stackTraceToString(ex));
                }
            }

            return true;
        });

        // Network access must not run on the Android main thread; success and failure are both
        // forwarded to the handler above, which stops the spinner in either case.
        new Thread() {
            @Override
            public void run() {
                try {
                    final Connection connection = Connection.connectionHelper(context, boxId, "faxHistory");

                    final String data = connection.postWithSidToString("/data.lua", "page", "faxOverview");

                    Tools.sendMessage(handler, "data", data);
                } catch (final Exception e) {
                    Tools.sendMessage(handler, e);
                }
            }
        }.start();
    }

    private void startProgressBar() {
        Log.d("FaxHistory.startProgressBar");

        // The swipe-refresh spinner doubles as the busy flag: click, menu and action handlers
        // return early while it is refreshing.
        swipeRefreshLayout.setRefreshing(true);
    }

    private void stopProgressBar() {
        Log.d("FaxHistory.stopProgressBar");

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Requires a non-null adapter. In action mode the title shows selected out of total, such as 2
     * and 5 passed to faxSelected, and the subtitle is cleared; otherwise the subtitle shows the
     * count, with its own string when it is exactly 1.
     */
    private void updateTitle() {
        if (actionModeCallback != null) {
            actionModeCallback.setTitle(getString(R.string.faxSelected, adapter.getSelectionCount(), adapter.getItemCount()));
            toolbar.setSubtitle(null);

            return;
        }

        int count = adapter.getItemCount();

        if (count == 1) {
            toolbar.setSubtitle(R.string.onefaxDocument);
        } else {
            toolbar.setSubtitle(getString(R.string.faxDocuments, count));
        }
    }

    // The FaxHistoryAdapter.OnClickListener methods
    @Override
    public void onClick(final View view, int position) {
        // Row clicks are ignored while a load, download or deletion is still running.
        if (swipeRefreshLayout.isRefreshing()) {
            return;
        }

        final FaxPage faxPage = adapter.get(position);

        Log.d("FaxHistory.onClick: view = " + view + ", position = " + position + ", faxPage = " + faxPage);

        // While selection mode is active every click only toggles selection, and a tap on the
        // image overlay behaves like a long press even outside it.
        if (actionModeCallback != null || view.getId() == R.id.imageOverlay) {
            onLongClick(view, position);
        } else {
            // Single click
            if (view.getId() == R.id.imageButtonDelete) {
                // A single page is wrapped in a one-element list so delete() serves single,
                // selected and full deletions alike.
                final FaxPageList list = new FaxPageList();
                list.add(faxPage);

                delete(list);
            }
            // The checks are separate ifs, but a view has one id, so at most one branch runs per
            // click.
            if (view.getId() == R.id.imageButtonShare) {
                openOrShare(faxPage, true);
            }
            if (view.getId() == R.id.faxEntry) {
                openOrShare(faxPage, false);
            }
        }
    }

    @Override
    public void onLongClick(final View view, int position) {
        if (swipeRefreshLayout.isRefreshing()) {
            return;
        }

        final FaxPage faxPage = adapter.get(position);

        Log.d("FaxHistory.onLongClick: view = " + view + ", position = " + position + ", faxPage = " + faxPage);

        // The selection is toggled first, so the counts read below already include it.
        faxPage.setSelected(!faxPage.isSelected());

        // Entering selection mode redraws every row so all of them show the selection state; later
        // toggles redraw only this row and refresh the action menu.
        if (actionModeCallback == null) {
            actionModeCallback = toolbar.startActionMode(new FaxHistoryActionMode());
            adapter.setActionModeActive(true);
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemChanged(position);

            actionModeCallback.invalidate();
        }

        updateTitle();

        // Deselecting the last page ends selection mode. Example: one page selected, long-pressed
        // again, count becomes 0, and finish triggers onDestroyActionMode.
        if (adapter.getSelectionCount() == 0) {
            actionModeCallback.finish();
        }
    }

    private void delete(final FaxPageList faxPageList) {
        Log.d("FaxHistory.delete: list = " + faxPageList);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Expects at least one page, since the page name is read from index 0 whenever the list is
        // not longer than one.
        alertDialogBuilder.setTitle(faxPageList.size() > 1 ? getString(R.string.delete) : faxPageList.get(0).getName(context));
        // Picks one of three messages. Example: 5 of 5 rows gives faxDeleteAll with 5, 2 of 5
        // gives faxDeleteSelection with 2, and 1 of 5 gives faxDelete.
        alertDialogBuilder.setMessage(faxPageList.size() == adapter.getItemCount() ? getString(R.string.faxDeleteAll, faxPageList.size()) : faxPageList.size() > 1 ? getString(R.string.faxDeleteSelection, faxPageList.size()) : getString(R.string.faxDelete));
        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, id) -> {
            // what == -1 signals the end of deletion, otherwise it is the adapter position of a deleted page
            final Handler handler = new Handler(msg -> {
                final String errorMessage = msg.getData().getString("errormessage");
                final String stacktrace = msg.getData().getString("stacktrace");
                final int position = msg.what;

                // The end marker stops the spinner and either closes selection mode when no rows
                // remain or redraws the list, then refreshes both menus.
                if (position == -1) {
                    stopProgressBar();

                    if (adapter.getItemCount() == 0 && actionModeCallback != null) {
                        actionModeCallback.finish();
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                    Log.d("FaxHistory.delete: selectionCount = " + adapter.getSelectionCount());

                    if (actionModeCallback != null) {
                        actionModeCallback.invalidate();
                    }

                    invalidateOptionsMenu();
                }

                if (Tools.isNotEmpty(errorMessage)) {
                    Tools.dialogError(context, "FaxHistory.deleteFax", R.string.delete, errorMessage, stacktrace);
                } else {
                    // The range check also lets the -1 end marker, and any position outside the
                    // current rows, pass through without removing anything.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        adapter.remove(position);
                        adapter.notifyItemRemoved(position);

                        updateTitle();
                    }
                }

                return true;
            });

            startProgressBar();

            new Thread() {
                @Override
                public void run() {
                    try {
                        // One map is reused for all pages; only faxID changes between requests.
                        HashMap<String, String> params = new HashMap<>();
                        int position;
                        File file;

                        params.put("delete", "");
                        params.put("page", "faxOverview");

                        // Walking from the end means that, when the list follows the adapter's
                        // order, higher rows are reported first, so positions already queued for
                        // the main thread are not shifted by earlier removals.
                        for (int i = faxPageList.size() - 1; i >= 0; i--) {
                            final FaxPage faxPage = faxPageList.get(i);

                            params.put("faxID", String.valueOf(faxPage.getDateTime()));

                            final Connection connection = Connection.connectionHelper(context, boxId, "deleteFax");

                            connection.postWithSidToString("/data.lua", params);

                            // The position is looked up on this thread before the main thread has
                            // removed anything reported earlier.
                            position = adapter.getPosition(faxPage);

                            Log.d("FaxHistory.delete: position = " + position);

                            file = faxPage.getFile(context);
                            // The local PDF is removed as well; the result of delete is only
                            // logged.
                            Log.d("FaxHistory.delete: fileDeleted = " + file.delete());

                            // The page's date-time is multiplied by 1000 to match the calls-list
                            // key, so a faxID of 1000 looks up the entry stored under 1000000.
                            CallsListEntry entry = CallsListDatabase.getInstance().loadEntryByDateTime(getContentResolver(), boxId, faxPage.getDateTime() * 1000L);

                            Log.d("FaxHistory.delete: callsListEntry = " + entry);

                            // The matching call entry keeps its row but loses its media path,
                            // length and transcript.
                            if (entry != null) {
                                entry.setPath(null);
                                entry.setLocalPath(null);
                                entry.setMediaLength(0);
                                entry.setVoiceTranscript(null);

                                CallsListDatabase.getInstance().update(getContentResolver(), entry);
                            }

                            handler.sendEmptyMessage(position);
                        }
                    } catch (final Exception e) {
                        Log.w("FaxHistory.delete", e);

                        Tools.sendMessage(handler, e);
                    }

                    handler.sendEmptyMessage(-1);
                }
            }.start();
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
        alertDialogBuilder.show();
    }

    /**
     * Sends the PDF through ACTION_SEND. A getSent value of 1 picks the "fax to" subject, and any
     * other value picks "fax from".
     */
    private void share(final FaxPage faxPage, final File file) {
        Log.d("FaxHistory.share: faxPage = " + faxPage + ", file = " + file);

        final Intent intent = new Intent(Intent.ACTION_SEND);

        final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
        Log.d("FaxHistory.share: uri = " + uri);

        intent.putExtra(Intent.EXTRA_SUBJECT, getString(faxPage.getSent() == 1 ? R.string.newFaxTo : R.string.newFaxFrom, faxPage.getName(context)));
        intent.putExtra(Intent.EXTRA_TEXT, Tools.implode(adapter.buildSummary(faxPage), "\n"));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        final Intent chooser = Intent.createChooser(intent, context.getString(R.string.share));

        // Grants read and write access on the URI to each package the package manager returns for
        // the chooser intent, in addition to the read flag set on the intent itself.
        final List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (final ResolveInfo resolveInfo : resInfoList) {
            grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // If starting the chooser throws, the exception message is shown in an info dialog instead
        // of closing the screen.
        try {
            startActivity(chooser);
        } catch (final Exception e) {
            Log.w("FaxHistory.share", e);

            Tools.dialogInfo(context, R.string.share, e.getMessage());
        }
    }

    // Click -> openOrShare(faxPage, false)
    // Share -> openOrShare(faxPage, true)
    private void openOrShare(final FaxPage faxPage, final boolean doShare) {
        // A missing or empty local file is downloaded first, then opened or shared from the
        // handler; an existing non-empty file is used at once.
        Log.d("FaxHistory.openOrShare");

        final File file = faxPage.getFile(context);

        Log.d("FaxHistory.openOrShare: faxPage = " + faxPage + ", file = " + file);

        if (file == null || !file.exists() || file.length() <= 0) {
            final Handler handler = new Handler(msg -> {
                stopProgressBar();

                final String errorMessage = msg.getData().getString("errormessage");
                final String stacktrace = msg.getData().getString("stacktrace");

                if (Tools.isNotEmpty(errorMessage)) {
                    Tools.dialogError(context, "FaxHistory.openFax", R.string.openFax, errorMessage, stacktrace);
                } else if (file != null) {
                    faxPage.setUnread(0);
                    adapter.notifyDataSetChanged();

                    if (doShare) {
                        share(faxPage, file);
                    } else {
                        openFaxInViewer(file);
                    }
                }

                return true;
            });

            startProgressBar();

            new Thread() {
                @Override
                public void run() {
                    try {
                        // A new connection is made for each download; any exception here,
                        // including a failed connection, reaches the handler as an error.
                        final Connection connection = Connection.connectionHelper(context, boxId, R.string.openFax);

                        // The path consists of the URL and the query parameters separated by '?'
                        final String path = faxPage.getPath();
                        // Example: "/x?a=1" yields url "/x" and parameters "a=1"; a path without
                        // '?' throws here, and the error is shown to the user.
                        String url = path.split("\\?")[0];
                        String parameters = path.split("\\?")[1];

                        final InputStream stream = connection.getWithSid(url, parameters);

                        // The download is saved under the page's date-time value with a .pdf
                        // ending.
                        Tools.writeInputStreamToSD(context, faxPage.getDateTime() + ".pdf", stream);

                        // The viewer is triggered before the mark-as-read request, so opening does
                        // not wait for it; if that request fails, an error dialog still follows.
                        handler.sendEmptyMessage(0);

                        // Mark the fax as read
                        final Map<String, String> params = new HashMap<>();
                        params.put("page", "faxOverview");
                        params.put("faxID", String.valueOf(faxPage.getDateTime()));
                        params.put("lookAtFax", "");

                        connection.postWithSidToString("/data.lua", params);
                    } catch (final Exception e) {
                        Log.w("FaxHistory.openOrShare", e);

                        Tools.sendMessage(handler, e);
                    }
                }
            }.start();
        } else {
            if (doShare) {
                share(faxPage, file);
            } else {
                openFaxInViewer(file);
            }
        }
    }

    private void openFaxInViewer(final File file) {
        Log.d("FaxHistory.openFaxInViewer: file =  " + file);

        // The file is checked again because the viewer must not be handed a missing or empty PDF;
        // the error text includes the file.
        if (file.exists() && file.length() > 0) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW);

                final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
                Log.d("FaxHistory.openFaxInViewer: uri =  " + uri);

                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // A failure to start a viewer, such as no app for PDF, is reported as a fax error
                // with the exception message appended.
                context.startActivity(intent);
            } catch (final Exception e) {
                Log.w("FaxHistory.openFaxInViewer", e);

                final String errormessage = getString(R.string.faxError) + " (" + e.getMessage() + ")";

                Tools.dialogError(context, "FaxHistory.openFaxInViewer", R.string.openFax, errormessage, Tools.stackTraceToString(e));
            }
        } else {
            Tools.dialogError(context, "FaxHistory.openFaxInViewer", R.string.openFax, getString(R.string.fileNotExistsOrEmptyOrDeleted, file));
        }
    }

    ///////////////////
    // Options menu
    ///////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fax_history, menu);

        return super.onCreateOptionsMenu(menu);
    }

    ///////////////////
    // Prepare options menu
    ///////////////////
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu can be prepared before the first load has created the adapter.
        if (adapter != null) {
            menu.findItem(R.id.menuDeleteAll).setVisible(adapter.getItemCount() > 0);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    ///////////////////
    // Options menu selected
    ///////////////////
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Returning false while busy leaves the menu item unhandled.
        if (swipeRefreshLayout.isRefreshing()) {
            return false;
        }

        if (menuItem.getItemId() == R.id.menuDeleteAll) {
            // Passing all current rows makes the list size equal the item count, so the
            // confirmation uses the delete-all message.
            delete(adapter.getData());

            return true;
        }
        if (menuItem.getItemId() == R.id.menuRefresh) {
            refreshView();

            return true;
        }
        if (menuItem.getItemId() == R.id.menuFilter) {
            dialogFiler();

            return true;
        }
        if (menuItem.getItemId() == R.id.menuHelp) {
            Settings.dialogHelp(context, getString(R.string.helpFor, getString(R.string.faxHistory)), getString(R.string.sendfaxhelplink));

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    ///////////////////
    // onRefresh
    ///////////////////
    @Override
    public void onRefresh() {
        refreshView();
    }

    ///////////////////
    // FloatingActionButton
    ///////////////////
    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.floatingActionButton) {
            dialogFiler();
        }
    }

    /**
     * The filter list is the fixed entries followed by the page list's MSNs, each shown under its
     * own value.
     */
    private void dialogFiler() {
        Log.d("FaxHistory.dialogFiler");

        // Nothing to filter before the fax list has been loaded
        if (faxPages == null || adapter == null) {
            return;
        }

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.filter);

        List<String> filterTexts = Tools.stringArrayToList(getResources().getStringArray(R.array.filterFaxHistoryEntries));
        List<String> filterValues = Tools.stringArrayToList(getResources().getStringArray(R.array.filterFaxHistoryEntryValues));

        final List<String> msnList = faxPages.getMsnList();

        // Texts and values grow together, so the index reported by the dialog maps to the matching
        // preference key.
        filterTexts.addAll(msnList);
        filterValues.addAll(msnList);

        boolean[] entries = new boolean[filterValues.size()];

        for (int i = 0; i < entries.length; i++) {
            // Each entry is stored per box as "faxHistoryFilter_" plus its value and counts as
            // checked when never stored.
            entries[i] = Settings.getPreference(context, boxId, "faxHistoryFilter_" + filterValues.get(i), true);
        }

        // Every toggle is saved at once and the adapter is given the full page list again, so
        // whatever it derives from the stored filters is recomputed, followed by menus and title.
        alertDialogBuilder.setMultiChoiceItems(Tools.stringListToArray(filterTexts), entries, (dialog, which, isChecked) -> {
            Settings.setPreference(context, boxId, "faxHistoryFilter_" + filterValues.get(which), isChecked);

            adapter.setData(faxPages);
            adapter.notifyDataSetChanged();

            invalidateOptionsMenu();

            if (actionModeCallback != null) {
                actionModeCallback.invalidate();
            }

            updateTitle();
        });
        alertDialogBuilder.show();
    }

    /**
     * Drives the selection toolbar; its lifetime matches the non-null period of
     * actionModeCallback.
     */
    private class FaxHistoryActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            Log.d("FaxHistory.onCreateActionMode");

            getMenuInflater().inflate(R.menu.fax_history_entry, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            Log.d("FaxHistory.onPrepareActionMode");

            // Example: 2 of 5 selected shows both items; 5 of 5 selected shows only delete.
            menu.findItem(R.id.menuDelete).setVisible(adapter.getSelectionCount() > 0);
            menu.findItem(R.id.menuSelectAll).setVisible(adapter.getItemCount() > adapter.getSelectionCount());

            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            // Returning false while busy leaves the action mode open without acting.
            if (swipeRefreshLayout.isRefreshing()) {
                return false;
            }

            Log.d("FaxHistory.onActionItemClicked");

            if (item.getItemId() == R.id.menuSelectAll) {
                adapter.selectAll();
                adapter.notifyDataSetChanged();
                updateTitle();

                return true;
            }

            if (item.getItemId() == R.id.menuDelete) {
                delete(adapter.getSelected());

                return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            Log.d("FaxHistory.onDestroyActionMode");

            // Closing selection mode clears every selection and resets the field, so updateTitle
            // returns to the plain count subtitle.
            adapter.clearSelection();
            adapter.setActionModeActive(false);
            adapter.notifyDataSetChanged();

            actionModeCallback = null;

            updateTitle();
        }
    }
}
