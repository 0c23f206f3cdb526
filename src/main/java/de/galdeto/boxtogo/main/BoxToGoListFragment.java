/*
 * Base list screen for the tabs in the main pager. It shows a cursor-backed list inside two
 * swipe-to-refresh containers, one for the list and one for its empty view, and tracks which box
 * is selected. It also offers printing and exporting of the rows. Subclasses supply the tab,
 * title, adapter, loader, refresh work and export rows through hook methods that return null or do
 * nothing here. A box change arrives from the options menu, from page selection, or from an
 * 'updateview' broadcast that onBoxChanged sends to the other tabs; each path reaches
 * refreshCursor, which restarts loader 0 and ends in onLoadFinished. The update receiver is
 * registered in onResume and unregistered in onPause, and oldBoxId survives recreation so onResume
 * can detect a box switch made in between.
 */
package de.galdeto.boxtogo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.event_notifier.EventNotifierActivity;
import de.galdeto.boxtogo.phonebook.PhonebookDetails;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.ActivityResultHelper;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.NetworkUtils;
import de.galdeto.boxtogo.utils.PermissionResultHelper;
import de.galdeto.boxtogo.utils.PermissionsResultHelper;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.ListItemToolbarAnimation;
import de.galdeto.boxtogo.views.ListViewExt;
import de.galdeto.boxtogo.views.SwipeRefreshLayoutExt;
import de.galdeto.boxtogo.wlan.Wlan;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxToGoListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutExt.OnChildScrollUpListener, LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener, ToolbarCursorAdapter.OnActionClickListener, ListViewExt.OnDetectScrollListener, SearchView.OnQueryTextListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemSelectedListener {
	/**
	 * Values for scrollDirection. It records the last direction that changed the floating button,
	 * so each direction triggers one fade instead of one per scroll event.
	 */
	final private int SCROLL_DIRECTION_UNDEFINED = -1;
	final private int SCROLL_DIRECTION_UP = 0;
	final private int SCROLL_DIRECTION_DOWN = 1;

	/**
	 * Box currently shown. -1 is handled as all boxes: refresh then runs over every id in
	 * BoxChoose.getBoxIdSet, and the add button asks the user to pick a box.
	 */
	protected int boxId;
	/**
	 * Box seen at the last pause or restore. onResume compares it with the stored selection to
	 * decide whether updateView is needed.
	 */
	protected int oldBoxId;
	protected Activity context;
	private BroadcastReceiver updateReceiver;
	protected SwipeRefreshLayoutExt swipeRefreshLayout;
	protected SwipeRefreshLayoutExt swipeRefreshLayoutEmpty;
	private ImageButton floatingActionButton;
	private boolean floatingActionButtonAvailable = false;
	/**
	 * When true, onLoadFinished ends the refresh spinner; a subclass can clear it to keep the
	 * spinner running after a load.
	 */
	private boolean autoStopRefreshing = true;
	private int scrollDirection = SCROLL_DIRECTION_UNDEFINED;
	/**
	 * Boxes already refreshed at start by this instance. refreshAtStart fires at most once per
	 * box, although it is reached from onResume and from every page selection of this tab.
	 */
	private List<Integer> refreshAtStartBoxIds = new ArrayList<>();
	private View mainView;
	/**
	 * X coordinate of the latest touch on the list. The touch listener set in onActivityCreated
	 * writes it, and canChildScrollUp reads it to recognise touches on the fast scrollbar.
	 */
	float lastXInListView = 0;
	private MenuItem menuItemSearch;
	private SearchView searchView;

	protected final ActivityResultHelper<Intent, ActivityResult> activityResultHelper = ActivityResultHelper.registerActivityForResult(this);

	protected final PermissionResultHelper<Boolean> permissionResultHelper = PermissionResultHelper.registerPermission(this);

	protected final PermissionsResultHelper<Map<String, Boolean>> permissionsResultHelper = PermissionsResultHelper.registerPermissions(this);

	public BoxToGoListFragment() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("BoxToGoListFragment.onCreate: class.name = " + getClass().getName());

		this.context = getActivity();

		this.boxId = BoxChoose.getBoxId(context);
		// On recreation the saved old id is restored. On first creation it equals the current box,
		// so the first onResume sees no change and skips updateView.
		this.oldBoxId = savedInstanceState != null ? savedInstanceState.getInt("oldboxid", this.boxId) : this.boxId;

		Log.d("BoxToGoListFragment.onCreate: boxId = " + this.boxId + ", oldBoxId = " + this.oldBoxId);

		setHasOptionsMenu(true);

		// The receiver only forwards to onReceive(Intent), so subclasses can override that method
		// to handle more actions.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				BoxToGoListFragment.this.onReceive(intent);
			}
		};
	}

	/**
	 * Dispatches on the 'action' extra: 'updateview' adopts the broadcast box and reloads, 'error'
	 * stops the spinner and shows the message, and the two animation actions toggle the spinner.
	 * Empty or unknown actions are ignored. A missing 'boxid' extra falls back to this fragment's
	 * current box.
	 */
	protected void onReceive(final Intent intent) {
		final int _boxId = intent.getIntExtra("boxid", boxId);
		final String action = intent.getStringExtra("action");
		Log.d("BoxToGoListFragment.onReceive: action = " + action + ", boxId = " + _boxId + ", this = " + this);
		if (Tools.isNotEmpty(action)) {
			if (action.equals("updateview")) {		
				// Integer.MAX_VALUE marks a missing 'oldboxid' extra. Both fields move to the new
				// id only when a real old id came with the intent and differs from the new one.
				// Example: boxid 2 with oldboxid 1 sets both fields to 2, while boxid 2 without
				// oldboxid leaves them as they were. updateView runs in every case.
				final int _oldBoxId = intent.getIntExtra("oldboxid", Integer.MAX_VALUE);
				Log.d("BoxToGoListFragment.onReceive.ACTION_UPDATE_VIEW: oldBoxId = " + _oldBoxId);
				if (_oldBoxId != Integer.MAX_VALUE) {
					if (_boxId != _oldBoxId) {
						this.boxId = oldBoxId = _boxId;
					}
				}
				updateView();
			} else if (action.equals("error")) {
				stopRefreshAnimation();
				final String id = intent.getStringExtra("errorId");
				final String errormessage = intent.getStringExtra("errormessage");
				final String stackTrace = intent.getStringExtra("stacktrace");
				Log.d("BoxToGoListFragment.onReceive.ACTION_ERROR: errorMessage = " + errormessage);
				if (Tools.isNotEmpty(errormessage)) {
					final int _boxId2 = BoxChoose.getBoxId(context);
					// The box name prefix is dropped only when a single box is selected and the
					// error belongs to it. With the all-boxes selection (-1), or with an error
					// from another box, the message starts with that box's name and a colon.
					final String boxName = (_boxId2 != -1 && _boxId == _boxId2) ? "" : BoxChoose.getBoxName(context, _boxId) + ": ";
					// With all boxes selected, the message appears as a toast with its HTML
					// reduced to plain text. Otherwise an error dialog is shown, but not when the
					// activity is gone or finishing.
					if (_boxId2 == -1) {
						Toast.makeText(getActivity(), Html.fromHtml(boxName + errormessage).toString(), Toast.LENGTH_LONG).show();
					} else if (getActivity() == null || getActivity().isFinishing()) {						
					} else {
						Tools.dialogError(getActivity(), _boxId, id, getTitle(), boxName + errormessage, stackTrace, null, false);
					}
				}
			} else if (action.equals("stopRefreshAnimation")) {
				stopRefreshAnimation();
			} else if (action.equals("startRefreshAnimation")) {
				startRefreshAnimation();
			}
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		Log.d("BoxToGoListFragment.onCreateView: this = " + this);
		
		final View view = inflater.inflate(R.layout.main_list_view, container, false);		

		swipeRefreshLayout = (SwipeRefreshLayoutExt)view.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);
		// The child-scroll callback lets canChildScrollUp decide when a downward pull starts a
		// refresh instead of scrolling the list.
		swipeRefreshLayout.setOnChildScrollUpListener(this);		
		swipeRefreshLayout.setColorSchemeResources(R.color.Black);

		final ListViewExt listView = (ListViewExt)view.findViewById(android.R.id.list);
		swipeRefreshLayoutEmpty = (SwipeRefreshLayoutExt)view.findViewById(R.id.swipe_refresh_layout_empty);
		swipeRefreshLayoutEmpty.setOnRefreshListener(this);
		swipeRefreshLayoutEmpty.setColorSchemeResources(R.color.Black);
		// The empty view is itself a swipe container, so pull-to-refresh still works while the
		// list has no rows.
		listView.setEmptyView(swipeRefreshLayoutEmpty);
		
		floatingActionButton = (ImageButton)view.findViewById(R.id.imageButtonAdd);
		// Reads boxId at click time, so with the all-boxes selection the click opens the box
		// chooser.
		floatingActionButton.setOnClickListener((final View v) -> {
			onFloatingActionButtonClicked(boxId);
		});
		
		floatingActionButton.setOnLongClickListener((final View v) -> {
			Toast.makeText(context, R.string.add, Toast.LENGTH_LONG).show();
			return true;
		});
		
		// Reapplies a flag that may have been set before the view existed, now that the button can
		// take the matching visibility.
		setFloatingActionButtonAvailable(floatingActionButtonAvailable);

		// For a tab that Main.isTabEnabled rejects, the cover layout is shown and refresh,
		// scrolling, input and the add button are all turned off.
		if (!Main.isTabEnabled(getTab())) {									
			setSwipeRefreshEnabled(false);
			view.findViewById(R.id.layoutProCover).setVisibility(View.VISIBLE);
			listView.setScrollable(false);
			listView.setEnabled(false);
			setFloatingActionButtonAvailable(false);
		}
		
		listView.setOnDetectScrollListener(this);
		
		((Button)view.findViewById(R.id.buttonMoreInfo)).setOnClickListener((final View v) -> {
			Main.dialogMoreInfo(context);
		});

		listView.setOnItemSelectedListener(this);

		this.mainView = view;
		
		return view;
	}
	
	public View getMainView() {
		return mainView;
	}
	
	/**
	 * Returns true when boxId names one box. With -1 it opens the box chooser and returns false;
	 * the picked entry calls this method again with the id resolved from the list position. An
	 * override that checks the result therefore acts only on a concrete box.
	 */
	public boolean onFloatingActionButtonClicked(final int boxId) {
		Log.d("BoxToGoListFragment.onFloatingActionButtonClicked: boxId = " + boxId + ", class.name = " + getClass().getName());		
		if (boxId == -1) {
			BoxChoose.dialogChoose(context, Integer.MAX_VALUE, false, (DialogInterface dialog, int which) -> {
				onFloatingActionButtonClicked(BoxChoose.getIdFromPosition(context, which, false));
				dialog.dismiss();
			});
			return false;
		} else {
			return true;
		}
	}
	
	public boolean isFloatingActionButtonAvailable() {
		return floatingActionButtonAvailable;
	}
	
	/**
	 * Changes the button's visibility at once, so it needs the button created in onCreateView.
	 */
	public void setFloatingActionButtonAvailable(final boolean floatingActionButtonAvailable) {
		Log.d("BoxToGoListFragment.setFloatingActionButtonAvailable: class.name = " + getClass().getName() + ", visible = " + floatingActionButtonAvailable);
		this.floatingActionButtonAvailable = floatingActionButtonAvailable;
		this.floatingActionButton.setVisibility(floatingActionButtonAvailable ? View.VISIBLE : View.GONE);
	}
	
	public ImageButton getFloatingActionButton() {
		return floatingActionButton;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		Log.d("BoxToGoListFragment.onActivityCreated: class.name = " + getClass().getName());

		registerForContextMenu(getListView());

		// Wlan and PhonebookDetails start no loader 0, so refreshCursor, which needs an existing
		// loader 0, does nothing for them.
		if (!getClass().equals(Wlan.class) && !getClass().equals(PhonebookDetails.class)) {
			getLoaderManager().initLoader(0, null, this);
		}

		// createAdapter is a subclass hook. Toolbar action clicks are routed to onActionClick
		// before the adapter is installed on the list.
		final ToolbarCursorAdapter adapter = createAdapter();
		if (adapter != null) {
			adapter.addOnActionClickListener(this);
		}
		

		Log.d("BoxToGoListFragment.onActivityCreated: adapter = " + adapter);
		setListAdapter(adapter);
		
		if (getMainActivity() != null) {
			// Subscribes to pager page changes so onPageSelected can sync the box id and run the
			// start refresh.
			getMainActivity().getViewPager().addOnPageChangeListener(this);
		}
		
		// Built once the adapter is set, because the index comes from its sections; onLoadFinished
		// rebuilds it after each load.
		updateAlphabeticScrollbar();
		
		// Returns false so the list still handles the touch; only the X position is kept.
		getListView().setOnTouchListener((View v, MotionEvent event) -> {
			lastXInListView = event.getX();
			return false;
		});

		super.onActivityCreated(savedInstanceState);
	}	
	
	/**
	 * Rebuilds the index strip from the adapter's sections, with one inflated text view per
	 * section in order. Old views are removed first so repeated calls do not stack. With no
	 * adapter, or with null or empty sections, the strip is hidden.
	 */
	protected void updateAlphabeticScrollbar() {
		final LinearLayout alphabeticScrollbar = (LinearLayout)getView().findViewById(R.id.alphabeticScrollbar);
		if (getAdapter() != null) {
			final Object[] sections = getAdapter().getSections();
			if (sections != null && sections.length > 0) {
				alphabeticScrollbar.setVisibility(View.VISIBLE);
				alphabeticScrollbar.removeAllViews();
				for(Object section: sections) {
				    TextView sectionView = (TextView)LayoutInflater.from(context).inflate(R.layout.alphabetic_index_item, alphabeticScrollbar,false);
				    sectionView.setText(section.toString());
				    alphabeticScrollbar.addView(sectionView);				    
				}
			} else {
				alphabeticScrollbar.setVisibility(View.GONE);
			}
		} else {
			alphabeticScrollbar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Rereads the stored box. A value different from the oldBoxId saved in onPause means the
		// selection changed in between, so the ids are aligned and the view is rebuilt once.
		boxId = BoxChoose.getBoxId(context);

		Log.d("BoxToGoListFragment.onResume: boxId = " + this.boxId + ", oldBoxId = " + this.oldBoxId + ", class.name = " + getClass().getName() + ", scrollDirection = " + scrollDirection);
		if (boxId != oldBoxId) {
			this.oldBoxId = boxId;
			updateView();
		}

		if (Tools.isNotEmpty(getUpdateReceiverAction())) {
			// Registered only when a subclass names an action. RECEIVER_NOT_EXPORTED keeps
			// broadcasts from other apps from reaching it.
			ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter(getUpdateReceiverAction()), ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		// If a downward scroll had faded the button out, returning to the screen fades it back in
		// and resets the direction.
		if (isFloatingActionButtonAvailable() && scrollDirection == SCROLL_DIRECTION_DOWN) {
			scrollDirection = SCROLL_DIRECTION_UNDEFINED;
			animateFloatingActionButton(View.VISIBLE);
		}
		
		if (getMainActivity() != null) {
			Log.d("BoxToGoListFragment.onResume: boxId = " + this.boxId + ", class.name = " + getClass().getName() + ", refreshAtStartAlreadyDone = " + getMainActivity().refreshAtStartAlreadyDone);
			// The activity-wide flag lets only the first fragment to resume run the start refresh.
			// Later page selections call refreshAtStart for the visible tab.
			if (getMainActivity().refreshAtStartAlreadyDone == false) {				
				getMainActivity().refreshAtStartAlreadyDone = true;
				refreshAtStart();
			}
		}

		// An intent with action 'notifyEventSettings' whose 'tab' extra matches this tab opens the
		// event notifier for its 'boxid' extra, defaulting to 0.
		if (getActivity() != null && getActivity().getIntent() != null && "notifyEventSettings".equals(getActivity().getIntent().getStringExtra("action")) && Tools.equals(getTab(), getActivity().getIntent().getStringExtra("tab"))) {
			eventNotifier(getActivity().getIntent().getIntExtra("boxid", 0), null);
			// The extras are removed so the event notifier opens only once, not on every resume.
			getActivity().getIntent().removeExtra("action");
			getActivity().getIntent().removeExtra("tab");
		}
		
		// Triggers onPrepareOptionsMenu, so item visibility follows the box and cursor state.
		getActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		Log.d("BoxToGoListFragment.onPause: boxId = " + this.boxId);

		// Remembers the stored box at pause so onResume can see a change made meanwhile.
		this.oldBoxId = BoxChoose.getBoxId(context);

		// Uses the same condition as the registration in onResume.
		if (updateReceiver != null && Tools.isNotEmpty(getUpdateReceiverAction())) {
			context.unregisterReceiver(updateReceiver);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("oldboxid", oldBoxId);
	}
	
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		Log.d("BoxToGoListFragment.onPrepareOptionsMenu: this = " + this + ", boxId = " + boxId);

		// Interval and event notifier need a single selected box, and the notifier also needs this
		// tab to be listed in EventNotifierActivity.SUPPORTED_TABS. Print and export appear only
		// when the adapter's cursor has rows.
		if (menu.findItem(R.id.menuInterval) != null) {
			menu.findItem(R.id.menuInterval).setVisible(BoxChoose.getBoxId(context) != -1);
		}

		if (menu.findItem(R.id.menuEventNotifier) != null) {
			menu.findItem(R.id.menuEventNotifier).setVisible(BoxChoose.getBoxId(context) != -1 && Tools.indexOf(getTab(), EventNotifierActivity.SUPPORTED_TABS) >= 0);
		}

		if (menu.findItem(R.id.menuPrint) != null) {
			menu.findItem(R.id.menuPrint).setVisible(getCursor() != null && getCursor().getCount() > 0);
		}

		if (menu.findItem(R.id.menuExport) != null) {
			menu.findItem(R.id.menuExport).setVisible(getCursor() != null && getCursor().getCount() > 0);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		Log.d("BoxToGoListFragment.onCreateOptionsMenu: this = " + this + ", boxId = " + boxId);

		// Cleared first so the menu is rebuilt from scratch for the fragment currently creating
		// it.
		menu.clear();

		inflater.inflate(R.menu.main, menu);

		final Map<Integer, String> boxIds = BoxChoose.getBoxMap(context, true);
		// With more than one entry in the box map, a submenu lists each box, using the box id as
		// the item id. That lets onOptionsItemSelected treat ids from -1 to the maximum box id as
		// box choices. The current box's entry is disabled.
		if (boxIds.size() > 1) {
			inflater.inflate(R.menu.box_submenu, menu);
			final MenuItem boxsubmenu = menu.findItem(R.id.boxSubMenu);
			boxsubmenu.setTitle(Html.fromHtml(BoxChoose.getBoxName(context, boxId) + "&#x25BC;"));
			for (Map.Entry<Integer, String> box : boxIds.entrySet()) {
				final MenuItem item = boxsubmenu.getSubMenu().add(Menu.NONE, box.getKey(), Menu.NONE, box.getValue());
				if (box.getKey() == boxId) {
					item.setEnabled(false);
				}
			}
		}

		// Without Tools.isFull, the interval, notifier, print and export items are passed to
		// Tools.disableActionBarMenuItem.
		if (!Tools.isFull()) {
			Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuInterval));
			Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuEventNotifier));
			Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuPrint));
			Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuExport));
		}

		// Search stays hidden until onLoadFinished sees rows. Its text changes go to
		// onQueryTextChange.
		menuItemSearch = menu.findItem(R.id.menuSearch);
		if (menuItemSearch != null) {
			menuItemSearch.setVisible(false);
			searchView = (SearchView)menuItemSearch.getActionView();
			searchView.setIconified(true);
			searchView.setOnQueryTextListener(this);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	public SearchView getSearchView() {
		return searchView;
	}

	public String getSearchConstraint() {
		return getAdapter() != null ? getAdapter().getSearchConstraint() : null;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		final int boxId = BoxChoose.getBoxId(context);
		Log.d("BoxToGoListFragment.onOptionsItemSelected: boxId = " + boxId  + ", this = " + this + ", item.title = " + item.getTitle());
		// An item whose title ends with the pro superscript suffix shows the pro-only dialog,
		// whatever its id.
		if (item.getTitle().toString().endsWith(getString(R.string.proSuffixSuperScripted))) {
			Main.dialogOnlyPro(context, item.getTitle());							
			return true;
		} else if (id == R.id.menuHelp) {
			Settings.dialogWebHelp(context, getTitle(), getTab(), "content");
			return true;
		} else if (id == R.id.menuRefresh && !isRefreshAnimationActive()) {
			if (boxId == -1) {			
				for(int _boxId : BoxChoose.getBoxIdSet(context)) {
					refresh(_boxId);
				}				
			} else {
				refresh(boxId);
			}			
			return true;
		} else if (item.getItemId() == R.id.menuEventNotifier) {
			if (Connection.isSetupedOrMessage(context, boxId)) {
				eventNotifier(boxId, null);
			}
			return true;		
		} else if (id == R.id.menuPrint) {
			if (Connection.isSetupedOrMessage(context, boxId)) {
				dialogPrint();
			}
			return true;
		} else if (id == R.id.menuExport) {
			if (Connection.isSetupedOrMessage(context, boxId)) {
				dialogExport();
			}
			return true;
		} else if (id == R.id.menuInterval) {
			// The interval dialog needs a concrete box and a current tab id.
			final String tab = getMainActivity().getCurrentTabId();
			if (boxId != -1 && Tools.isNotEmpty(tab)) {
				if (Connection.isSetupedOrMessage(context, boxId)) {
					Settings.dialogListsInterval(context, boxId, tab, null);
				}
			}
			return true;
		} else if (id >= -1 && id <= BoxChoose.getMaxBoxId(context)) {
			BoxChoose.setBoxId(context, id);
			this.oldBoxId = boxId;
			this.boxId = id;
			if (getMainActivity() != null) {
				getMainActivity().supportInvalidateOptionsMenu();
			}
			onBoxChanged(boxId, id);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reloads this fragment's data, then broadcasts to every other page's update action so each
	 * switches to newBoxId. Pages with the same action as this fragment are skipped, since this
	 * one has already reloaded. Does nothing outside Main.
	 */
	public void onBoxChanged(final int oldBoxId, final int newBoxId) {
		Log.d("BoxToGoListFragment.onBoxChanged: this = " + this + ", oldBoxId = " + oldBoxId + ", newBoxId = " + newBoxId);
		if (getMainActivity() == null) {
			return;
		}
		refreshCursor();
		if (getAdapter() != null) {
			getAdapter().refresh();
			getAdapter().notifyDataSetChanged();
		}
		Main.MyPagerAdapter pagerAdapter = (Main.MyPagerAdapter)getMainActivity().getViewPager().getAdapter();
		Log.d("BoxToGoListFragment.onBoxChanged: pagerAdapter.getCount = " + pagerAdapter.getCount());
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			final BoxToGoListFragment fragment = (BoxToGoListFragment)pagerAdapter.getItem(i);
			final String action = fragment.getUpdateReceiverAction();
			Log.d("BoxToGoListFragment.onBoxChanged: fragment = " + fragment + ", action = " + action);
			if (!getUpdateReceiverAction().equals(action)) {
				// The receiving fragment's onReceive reads both ids and calls updateView.
				getActivity().sendBroadcast(new Intent(action).putExtra("boxid", newBoxId).putExtra("action", "updateview").putExtra("oldboxid", oldBoxId));
			}
		}
		// App shortcuts exist from API 25 (N_MR1) on, so they are refreshed only there, and only
		// when Tools.isFull holds.
		if (Tools.isFull() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			Settings.refreshShortcuts(context, Settings.getPreference(context, "shortcuts"));
		}		
	}
	
	public Main getMainActivity() {
		return getActivity() instanceof Main ? ((Main)getActivity()) : null;
	}
	
	/**
	 * Starts the spinner on the visible container: the list one when the adapter has rows,
	 * otherwise the empty-view one.
	 */
	public void startRefreshAnimation() {
		Log.d("BoxToGoListFragment.startRefreshAnimation: tab = " + getTab());
		if (getListAdapter() != null && !getListAdapter().isEmpty()) {
			swipeRefreshLayout.setRefreshing(true);
		} else {
			swipeRefreshLayoutEmpty.setRefreshing(true);
		}
	}
	
	/**
	 * Both are cleared, because the list may have filled or emptied since the spinner started.
	 */
	public void stopRefreshAnimation() {
		Log.d("BoxToGoListFragment.stopRefreshAnimation: tab = " + getTab());

		swipeRefreshLayout.setRefreshing(false);
		swipeRefreshLayoutEmpty.setRefreshing(false);
	}	

	public boolean isRefreshAnimationActive() {
		return swipeRefreshLayout.isRefreshing() || swipeRefreshLayoutEmpty.isRefreshing();
	}
	
	public boolean isAutoStopRefreshing() {
		return autoStopRefreshing;
	}

	public void setAutoStopRefreshing(final boolean autoStopRefreshing) {
		this.autoStopRefreshing = autoStopRefreshing;
	}
	
	public void setSwipeRefreshEnabled(final boolean enabled) {
		swipeRefreshLayout.setEnabled(enabled);
    	swipeRefreshLayoutEmpty.setEnabled(enabled);
	}

	@Override
	public boolean canChildScrollUp() {
		// Returning true keeps this container from starting a refresh. That happens when the list
		// is empty, is scrolled past its top, has no laid-out first child, has its first child
		// partly above the top edge, or when the last touch fell within the fast scrollbar's width
		// of the right edge. Example: a list 1080 wide with a 48-wide scrollbar treats touches
		// right of x 1032 as scrollbar drags.
		final float scrollbarWidth = getResources().getDimension(R.dimen.fast_scrollbar_width);
		boolean in_scrollbar_area = false;
		try {
			// The try guards reading the list width; if that fails, the scrollbar check stays
			// false.
			in_scrollbar_area = lastXInListView > getListView().getWidth() - scrollbarWidth;
		} catch (Exception e) {
			Log.w("BoxToGoListFragment.canChildScrollUp", e);
		}
		return getListView().getAdapter().isEmpty() || getListView().getFirstVisiblePosition() > 0 || getListView().getChildAt(0) == null || getListView().getChildAt(0).getTop() < 0 || in_scrollbar_area;
	}

	public void refreshAtStart() {
		Log.d("BoxToGoListFragment.refreshAtStart");
		// Tries the start refresh once for each known box; per-box settings decide which ones run.
		for (int boxId : BoxChoose.getBoxIdSet(context)) {
			refreshAtStart(boxId);
		}
	}

	/**
	 * Refreshes one box at start if three things hold. The per-box 'refreshatstart' flag must be
	 * set for a network type that is connected. That type's interval must allow it. All three
	 * last-refresh times must be more than 10000 ms old. The 'interval'+tab preference must hold
	 * at least two numbers, wifi first and mobile second. An interval of 0 or above 60000 allows
	 * the start refresh; values from 1 to 60000 block it.
	 */
	public void refreshAtStart(final int _boxId) {
		final String tab = getTab();
		final boolean wifi = Settings.getPreference(context, _boxId, "refreshatstart_" + tab + "_wifi", false);
		final boolean mobile = Settings.getPreference(context, _boxId, "refreshatstart_" + tab + "_mobile", false);
		Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ": wifi = " + wifi + ", mobile = " + mobile);

		if (wifi || mobile) {
			final boolean alreadyDone = refreshAtStartBoxIds.contains(_boxId);
			Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ": alreadyDone = " + alreadyDone);
			if (!alreadyDone) {
				if (wifi || mobile) {
					Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ": wifi = " + wifi + ", mobile = " + mobile);
					final String prefValue = Settings.getPreference(context, _boxId, "interval" + tab);
					if (Tools.isNotEmpty(prefValue)) {
						final String[] array = prefValue.split(",");
						// Example: '0,300000' gives intervalWifi 0 and intervalMobile 300000. On
						// wifi with the wifi flag set, a box last refreshed a minute ago
						// qualifies. A value with one field or with non-numeric parts skips the
						// refresh.
						if (array.length > 1 && Tools.isNumeric(array[0]) && Tools.isNumeric(array[1])) {
							final long intervalWifi = Long.parseLong(array[0]);
							final long intervalMobile = Long.parseLong(array[1]);

							final boolean isWifiOrEthernetConnected = NetworkUtils.isWiFiOrEthernetConnected(context);
							final boolean isMobileConnected = NetworkUtils.isMobileConnected(context);
							Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ": intervalWifi = " + intervalWifi + ", intervalMobile = " + intervalMobile);
							Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ": isWifiOrEthernetConnected = " + isWifiOrEthernetConnected + ", isMobileConnected = " + isMobileConnected);

							final long now = System.currentTimeMillis();
							final long lastrefresh = SettingsDatabase.getInstance().getLong(context.getContentResolver(), _boxId, "lastrefresh" + tab, 0);
							final long lastrefreshWifi = SettingsDatabase.getInstance().getLong(context.getContentResolver(), _boxId, tab + "_lastrefresh_wifi", 0);
							final long lastrefreshMobile = SettingsDatabase.getInstance().getLong(context.getContentResolver(), _boxId, tab + "_lastrefresh_mobile", 0);

							// Times missing from the settings database default to 0, so the
							// difference is the whole current time and a box never refreshed
							// passes the 10000 ms checks.
							final long diffLastrefresh = now - lastrefresh;
							final long diffLastrefreshWifi = now - lastrefreshWifi;
							final long diffLastrefreshMobile = now - lastrefreshMobile;
							Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ": diffLastRefresh = " + diffLastrefresh / 60000 + ", diffLastRefreshWifi = " + diffLastrefreshWifi / 60000 + ", diffLastRefreshMobile = " + diffLastrefreshMobile / 60000);
							if (diffLastrefresh > 10000 && diffLastrefreshWifi > 10000 && diffLastrefreshMobile > 10000 && ((wifi && isWifiOrEthernetConnected && (intervalWifi == 0 || intervalWifi > 60000)) || (mobile && isMobileConnected && (intervalMobile == 0 || intervalMobile > 60000)))) {
								Log.d("BoxToGoListFragment.refreshAtStart." + _boxId + "." + tab + ".refresh");
								// Recorded before refreshing so a later call in this instance
								// skips the box.
								refreshAtStartBoxIds.add(_boxId);
								refresh(_boxId);
							}
						}
					}
				}
			}		
		}
	}
	
	@Override
	public void onRefresh() {
		Log.d("BoxToGoListFragment.onRefresh: this = " + this + ", boxId = " + boxId);
		if (NetworkUtils.isInternetConnected(context)) {
			if (boxId == -1) {
				for(int _boxId : BoxChoose.getBoxIdSet(context)) {
					refresh(_boxId);
				}							
			} else {
				refresh(boxId);
			}
		} else {
			stopRefreshAnimation();
			Tools.dialogError(context, "BoxToGoListFragment." + this + ".onRefresh.offline", R.string.refresh, R.string.errorOffline, new Intent("android.settings.WIRELESS_SETTINGS"));
		}
	}

	/**
	 * Subclass hook that refreshes one box; empty here.
	 */
	public void refresh(final int _boxId) {
	}
	
	public ToolbarCursorAdapter getAdapter() {
		return getListAdapter() instanceof ToolbarCursorAdapter ? (ToolbarCursorAdapter)getListAdapter() : null;
	}
	
	public Cursor getCursor() {
		return getAdapter() != null ? getAdapter().getCursor() : null;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		return null;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		Log.d("BoxToGoListFragment.onLoadFinished: boxId = " + boxId + ", this = " + this + ", adapter = " + getAdapter() + ", count = " + (cursor != null ? cursor.getCount() : null) + ", autoStopRefreshing = " + autoStopRefreshing);
		// Stops the spinner unless a subclass turned automatic stopping off.
		if (autoStopRefreshing) {
			stopRefreshAnimation();
		}
		if (getAdapter() != null) {
			// Swap the new cursor in. (The framework will take care of closing the
			// old cursor once we return.)
			getAdapter().swapCursor(cursor);
		}
		updateAlphabeticScrollbar();
		if (menuItemSearch != null) {				
			// Search is offered only when the new cursor has rows.
			menuItemSearch.setVisible(cursor != null && cursor.getCount() > 0);
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		Log.d("BoxToGoListFragment.onLoaderReset: this = " + this);
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		if (getAdapter() != null) {
			getAdapter().swapCursor(null);
		}
	}

	/**
	 * Restarts loader 0 so it queries again with the current box id and search constraint. Skipped
	 * when the activity is missing or finishing, or when no loader 0 exists.
	 */
	public void refreshCursor() {
		Log.d("BoxToGoListFragment.refreshCursor: boxId = " + boxId + ", this = " + this);
		if (getActivity() != null && !getActivity().isFinishing() && getLoaderManager().getLoader(0) != null) {
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	/**
	 * OnPageChangeListener
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Each instance inside Main listens to the pager, so every fragment syncs its box with the
	 * stored one whenever any page is selected. The onBoxChanged call passes the field oldBoxId,
	 * not the boxId just replaced. Only the fragment whose tab matches the current tab runs
	 * refreshAtStart.
	 */
	@Override
	public void onPageSelected(int position) {
		final int newBoxId = BoxChoose.getBoxId(context);
		Log.d("BoxToGoListFragment.onPageSelected: position = " + position + ", boxId = " + this.boxId + ", oldBoxId = " + this.oldBoxId + ", newBoxId = " + newBoxId + ", scrollDirection = " + scrollDirection);
		if (newBoxId != this.boxId) {
			this.boxId = newBoxId;
			onBoxChanged(oldBoxId, newBoxId);
		}			
		if (isFloatingActionButtonAvailable() && scrollDirection == SCROLL_DIRECTION_DOWN) {
			scrollDirection = SCROLL_DIRECTION_UNDEFINED;
			animateFloatingActionButton(View.VISIBLE);
		}		
		if (getMainActivity() != null) {
			final String tab = getMainActivity().getCurrentTabId();
			if (tab != null && tab.equals(getTab())) {
				refreshAtStart();
			}
		}
	}

	/**
	 * OnPageChangeListener
	 */	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	
	/**
	 * Collapses a row by moving its bottom margin from 0 to minus originalHeight over duration,
	 * and hides the row at the final frame. Example: originalHeight 120 at interpolated time 0.5
	 * gives a margin of -60. The view's layout params must be LinearLayout.LayoutParams for the
	 * cast to work.
	 */
	public void collapseListItem(final View view, final Animation.AnimationListener listener, final int duration, final int originalHeight) {
		Animation animation = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				((LinearLayout.LayoutParams)view.getLayoutParams()).bottomMargin = -(int)(originalHeight * interpolatedTime);
				view.requestLayout();

				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				}
			}
		};

		if (listener != null) {
			animation.setAnimationListener(listener);
		}

		animation.setDuration(duration);
		view.startAnimation(animation);
	}

	/**
	 * Tells whether any position from the first to the last visible one has an adapter item id
	 * equal to id.
	 */
	private boolean idVisible(final long id) {
		final int start = getListView().getFirstVisiblePosition();
		final int end = getListView().getLastVisiblePosition();
		// Positions from the first visible one up to and including the last visible one are
		// scanned.
		for (int i = start; i <= end; i++) {
			if(getAdapter().getItemId(i) == id) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActionClick(final View itemView) {
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		Log.d("BoxToGoListFragment.onListItemClick: class = " + getClass() + ", position = " + position + ", id = " + id);

		final View toolbar = v.findViewById(R.id.listItemToolbar);
		if (toolbar != null) {
			getCursor().moveToPosition(position);
			getAdapter().refreshToolbar(v, getCursor());

			final long oldId = getAdapter().getSelectedId();
			final boolean idVisible = idVisible(oldId);
			final View oldView = getAdapter().getSelectedView();

			Log.d("BoxToGoListFragment.onListItemClick: getCursor().getPosition() = " + getCursor().getPosition() + ", position = " + position + ", id = " + id + ", oldId = " + oldId + ", oldIdVisible = " + idVisible);

			Animation animation = new ListItemToolbarAnimation(toolbar, 250);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(final Animation animation) {
				}

				@Override
				public void onAnimationRepeat(final Animation animation) {
				}

				@Override
				public void onAnimationEnd(final Animation animation) {
					getAdapter().setSelectedId(id);
					// Expanded stays true when a different row is tapped and flips when the same
					// row is tapped again. Example: with row 5 expanded, tapping row 5 sets
					// expanded to false, while tapping row 7 keeps it true and selects row 7.
					getAdapter().setExpanded(!getAdapter().isExpanded() || id != oldId);
					getAdapter().notifyDataSetInvalidated();
					// A tap on or below the last visible row scrolls one row further, so the
					// opened toolbar comes into view.
					if (position >= getListView().getLastVisiblePosition()) {
						getListView().smoothScrollToPosition(position + 1);
					}
				}
			});
			toolbar.startAnimation(animation);

			Log.d("BoxToGoListFragment.onListItemClick: expanded = " + getAdapter().isExpanded());

			// The previous row's toolbar is animated closed only when it is a different row, still
			// on screen, and expanded is set at this moment.
			if (id != oldId && oldView != null && getAdapter().isExpanded() && idVisible) {
				// close old opened toolbar
				final View oldToolbar = oldView.findViewById(R.id.listItemToolbar);
				if (oldToolbar != null) {
					Animation animation1 = new ListItemToolbarAnimation(oldToolbar, 250);
					oldToolbar.startAnimation(animation1);
				}
			}
		}
	}
	
	/**
	 * Title hook used in error dialogs, help, print headers and the export subject; null here.
	 */
	public String getTitle() {
		return null;
	}
	
	public String getSubTitle() {
		return null;
	}

	/**
	 * Subclass hook returning the cell texts of the cursor's current row for printing.
	 */
	public List<String> getPrintData(final Cursor cursor) {
		return new ArrayList<>();
	}	
	
	/**
	 * Builds an HTML page on a worker thread, then hands it to a main-looper handler that stops
	 * the spinner and prints. The page holds the header resource, the title, the box name and an
	 * optional subtitle, then a table with one row per record and one cell per getPrintData value.
	 * With no selection, every cursor row is printed; otherwise only the selected ids are, in
	 * getSelectedIds order, each located through getItemPosition.
	 */
	public void dialogPrint() {		
		Log.d("BoxToGoListFragment.print: boxId = " + boxId);
		startRefreshAnimation();
		final Handler handler = new Handler(Looper.getMainLooper()) {			
			@Override
			public void handleMessage(Message msg) {
				stopRefreshAnimation();
				final String data = msg.getData().getString("data");
				Tools.printHtml(context, Tools.appName(context), data);
			}

		};
		new Thread() {
			@Override
			public void run() {
				if (getCursor() != null) {
					Log.d("BoxToGoListFragment.print.Thread: cursor.count = " + getCursor().getCount());
				}
				final StringBuilder builder = new StringBuilder();
				builder.append(getString(R.string.printhtmlheader));
				builder.append("<h1>" + getTitle() + "</h1>");
				builder.append("<h2>" + BoxChoose.getBoxName(context, boxId) + "</h2>");
				if (Tools.isNotEmpty(getSubTitle())) {
					builder.append("<h3>" + getSubTitle() + "</h3>");
				}
				builder.append("<table>");
				if (getCursor() != null && getCursor().moveToFirst()) {
					if (getAdapter().getSelectedCount() == 0) {
						do {
							builder.append("<tr>");
							for(String data : getPrintData(getCursor())) {
								builder.append("<td>");
								builder.append(data);
								builder.append("</td>");
							}
							builder.append("</tr>");
						} while (getCursor().moveToNext());
					} else {
						for(Long id : getAdapter().getSelectedIds()) {
							getCursor().moveToPosition(getAdapter().getItemPosition(id));
							builder.append("<tr>");
							for(String data : getPrintData(getCursor())) {
								builder.append("<td>");
								builder.append(data);
								builder.append("</td>");
							}
							builder.append("</tr>");
						}
					}
				}
				builder.append("</table>");
				builder.append(getString(R.string.printhtmlfooter));
				// The text is passed under key 'data', which handleMessage reads back.
				Tools.sendMessage(handler, "data", builder.toString());
			}
		}.start();		
	}

	/**
	 * Root element written by getExportHeader for format 1; subclasses may override it per format.
	 */
	protected String getOpeningTag(final int format) {
		return "<root>";
	}

	protected String getClosingTag(final int format) {
		return "</root>";
	}

	/**
	 * With one format, the export starts at once. With several, a single-choice list is shown, and
	 * its positions map to keys through an array built from the same map; keys and values of an
	 * unchanged map iterate in matching order. With no formats, nothing happens.
	 */
	public void dialogExport() {
		final Map<Integer, String> formats = getExportFormat();
		Log.d("BoxToGoListFragment.export: formats = " + formats);
		if (formats != null && !formats.isEmpty()) {
			if (formats.size() == 1) {
				dialogExport(formats.keySet().toArray(new Integer[formats.size()])[0]);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.export);
				final Integer[] keys = Tools.integerListToArray(new ArrayList<>(formats.keySet()));
				builder.setSingleChoiceItems(Tools.stringListToArray(new ArrayList<>(formats.values())), -1, (final DialogInterface dialog, final int which) -> {
					dialogExport(keys[which]);
					dialog.dismiss();
				});
				builder.show();
			}
		}
	}
	
	/**
	 * By default only key 1 is offered, the XML format that getExportHeader handles.
	 */
	protected Map<Integer, String> getExportFormat() {
		final Map<Integer, String> result = new HashMap<>();
		result.put(1, getString(R.string.exportFormatXml));
		return result;
	}

	protected String getExportFilename(final int boxId, final int format) {
		return getString(R.string.exportFilenameXml, boxId);
	}

	/**
	 * On a worker thread, writes the header, one getExportData chunk per row (all rows, or only
	 * the selected ids), and the closing tag to an app file. On the main looper, the handler then
	 * shows the error text, or shares the file through FileProvider as text/plain with read
	 * permission granted to the receiving app.
	 */
	public void dialogExport(final int format) {
		Log.d("BoxToGoListFragment.export: boxId = " + boxId + ", format = " + format);
		startRefreshAnimation();
		final Handler handler = new Handler(context.getMainLooper()) {			
			@Override
			public void handleMessage(Message msg) {
				Log.d("BoxToGoListFragment.export.handler");				
				stopRefreshAnimation();

				final String errormessage = msg.getData().getString("errormessage");
				
				if (Tools.isNotEmpty(errormessage)) {
					Tools.dialogInfo(context, R.string.export, errormessage);
				} else {
					final String filename = msg.getData().getString("filename");
					try {
						final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, new File(filename));
						Log.d("BoxToGoListFragment.dialogExport.handler: filename = " + filename + ", uri = " + uri);
						final Intent shareIntent = ShareCompat.IntentBuilder.from(context).setType("text/plain").setStream(uri).setSubject(getTitle()).getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(Intent.createChooser(shareIntent, getString(R.string.export)));							
					} catch(Exception e) {
						Log.w("BoxToGoListFragment.dialogExport.handler", e);
						Tools.dialogInfo(context, R.string.export, e.getMessage());
					}
				}
			}

		};
		new Thread() {
			@Override
			public void run() {
				// A missing or empty cursor is reported as an empty-list error, and no file is
				// created.
				if (getCursor() != null && getCursor().getCount() > 0 && getCursor().moveToFirst()) {
					Log.d("BoxToGoListFragment.export.Thread: cursor.count = " + getCursor().getCount());
					Log.d("BoxToGoListFragment.export.Thread: selectedCount = " + getAdapter().getSelectedCount());
					Log.d("BoxToGoListFragment.export.Thread: selected = " + getAdapter().getSelectedIds());
					try {
						final File f = Tools.appFilename(context, getExportFilename(boxId, format));
						final FileWriter fw = new FileWriter(f);
						fw.append(getExportHeader(format));
						if (getAdapter().getSelectedCount() == 0) {									
							do {
								fw.append(getExportData(getCursor(), format));
							} while (getCursor().moveToNext());
						} else {
							for(Long id : getAdapter().getSelectedIds()) {
								final int position = getAdapter().getItemPosition(id);
								Log.d("BoxToGoListFragment.export.Thread: id = " + id + ", position = " + position);
								getCursor().moveToPosition(position);
								fw.append(getExportData(getCursor(), format));
							}
						}
						fw.append(getClosingTag(format));
						fw.flush();
						fw.close();

						Tools.sendMessage(handler, "filename", f.toString());
					} catch (Exception e) {
						Log.w("BoxToGoListFragment.dialogExport", e);
						// getString needs an attached fragment, so the failure message is sent
						// only while the fragment is added.
						if (isAdded()) {
							Tools.sendMessage(handler, "errormessage", getString(R.string.errorExport));
						}
					}
				} else {
					Tools.sendMessage(handler, "errormessage", getString(R.string.errorExportEmptyList));
				}
			}
		}.start();					
	}

	/**
	 * For format 1, writes the XML declaration, the opening tag and a timestamp element in whole
	 * seconds; for example, 12345678 ms becomes 12345. Any other format gets an empty header.
	 */
	protected String getExportHeader(final int format) {
		final StringBuilder builder = new StringBuilder();
		if (format == 1) {
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			builder.append("\n");
			builder.append(getOpeningTag(format));
			builder.append("\n");
			builder.append("\t<timestamp>" + (Calendar.getInstance().getTimeInMillis() / 1000) + "</timestamp>" + "\n");			
		}
		return builder.toString();
	}

	/**
	 * Subclass hook returning the export text for the cursor's current row in the given format.
	 */
	public String getExportData(final Cursor cursor, final int format) {
		return null;
	}

	/**
	 * Fades the button in over 250 ms or out over 500 ms, and applies the visibility when the fade
	 * ends. While a fade runs, the tag holds its target visibility and further calls are ignored;
	 * the end callback clears the tag.
	 */
	private void animateFloatingActionButton(final int visibility) {
    	Log.d("BoxToGoListFragment.animateFloatingActionButton: visibility = " + visibility);
    	
    	// the tag marks a running animation
    	if (floatingActionButton.getTag() == null) {    		
	    	final AlphaAnimation animation = new AlphaAnimation(visibility == View.VISIBLE ? 0.0f : 1.0f, visibility == View.VISIBLE ? 1.0f : 0.0f);
	    	animation.setDuration(visibility == View.VISIBLE ? 250 : 500);
			animation.setAnimationListener(new Animation.AnimationListener() {
			    public void onAnimationStart(final Animation arg0) {
			    }
			    public void onAnimationRepeat(final Animation a) {
			    }
			    public void onAnimationEnd(final Animation a) {
			    	floatingActionButton.setVisibility(visibility);
			    	floatingActionButton.setTag(null);
			    }
			});
			floatingActionButton.setTag(visibility);
			floatingActionButton.startAnimation(animation);
    	}
	}
	
	/**
	 * Shows the button again only if a downward scroll hid it.
	 */
	@Override
    public void onUpScrolling() {
    	if (isFloatingActionButtonAvailable() && scrollDirection == SCROLL_DIRECTION_DOWN) {
			scrollDirection = SCROLL_DIRECTION_UP;
    		animateFloatingActionButton(View.VISIBLE);    		
    	}
    }

    /**
     * Hides the button once per downward run: from undefined or up, it switches to down and fades
     * out, and further down events do nothing.
     */
    @Override
    public void onDownScrolling() {
    	if (isFloatingActionButtonAvailable()) {
    		if (scrollDirection == SCROLL_DIRECTION_UNDEFINED || scrollDirection == SCROLL_DIRECTION_UP) {
				scrollDirection = SCROLL_DIRECTION_DOWN;
    			animateFloatingActionButton(View.GONE);
    		}
    	}
    }

    /**
     * Subclass hook that opens the event notifier for a box; empty here.
     */
    public void eventNotifier(final int boxId, Object listener) {
    }

	@Override
	public void onGlobalLayout() {		
	}
	
	/**
	 * Tab key used for preferences, menu checks and intent matching; null here.
	 */
	public String getTab() {		
		return null;
	}

	/**
	 * Broadcast action this fragment listens on; when it is null or empty, no receiver is
	 * registered.
	 */
	protected String getUpdateReceiverAction() {
		return null;
	}
	
	/**
	 * Reloads the adapter state and loader 0, then refreshes the activity title when running
	 * inside Main.
	 */
	protected void updateView() {
		Log.d("BoxToGoListFragment.updateView: boxId = " + boxId + ", class = " + getClass());
		if (getActivity() != null) {
			getAdapter().refresh();
			refreshCursor();
			if (getActivity() instanceof Main) {
				((Main)getActivity()).refreshTitle();
			}
		}
	}	

	/**
	 * Subclass hook. Returning null leaves the list without a ToolbarCursorAdapter, so getAdapter
	 * and getCursor return null.
	 */
	public ToolbarCursorAdapter createAdapter() {
		return null;
	}

	@Override
	public boolean onQueryTextSubmit(final String query) {
		Log.d("BoxToGoListFragment.onQueryTextSubmit: query = " + query);
		// The query was already applied while typing, so submitting only drops focus.
		searchView.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(final String newText) {
		Log.d("BoxToGoListFragment.onQueryTextChange: newText = " + newText);
		// Each change becomes the adapter's constraint, and the loader is restarted so the new
		// query uses it.
		getAdapter().setSearchConstraint(newText);
		refreshCursor();
		return true;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		Log.d("BoxToGoListFragment.onItemSelected: position = " + position);
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		Log.d("BoxToGoListFragment.onNothingSelected");
	}

}
