/*
 * Keeps action bar tabs and a paging view in step. Each addTab call stores a TabInfo, tags the tab
 * with it and registers this adapter as the tab listener. The pager builds each page's fragment
 * from the stored class and arguments. A page change selects the matching tab. Selecting a tab
 * moves the pager and sets the title and a last-refresh subtitle. The "callslist" tab also gets
 * broadcasts asking it to back up or restore its position.
 */
package de.galdeto.boxtogo.main;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.CustomViewPager;

import java.util.ArrayList;

/**
 * Connects a ViewPager with the action bar tabs and keeps the selected tab and the shown page in sync.
 */
public class TabsAdapter extends FragmentPagerAdapter implements androidx.appcompat.app.ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private final AppCompatActivity context;
	private final ActionBar actionBar;
	private final CustomViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	/**
	 * The pager is bound to this adapter before any tab exists, so getCount reports 0 until addTab
	 * runs.
	 */
	public TabsAdapter(AppCompatActivity context, CustomViewPager viewPager) {
		super(context.getSupportFragmentManager());
		this.context = context;
		actionBar = context.getSupportActionBar();
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		this.viewPager.setOnPageChangeListener(this);
	}

	/**
	 * The tag and listener are set before actionBar.addTab because adding the first tab selects
	 * it, and onTabSelected casts that tag. notifyDataSetChanged then lets the pager see the new
	 * count.
	 */
	public void addTab(String tabId, int titleId, ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(tabId, tab, titleId, clss, args);
		tab.setTag(info);
		tab.setTabListener(this);

		tabs.add(info);

		actionBar.addTab(tab);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(final int position) {
		Log.d("TabsAdapter.getItem: position = " + position);

		// Positions wrap with modulo, so with 3 tabs position 4 gives tab 1. At least one tab must
		// have been added, since modulo by zero throws.
		TabInfo info = tabs.get(position % tabs.size());

		Log.d("TabsAdapter.getItem: info = " + info);

		return Fragment.instantiate(context, info.clss.getName(), info.args);
	}

	@Override
	public int getItemPosition(final Object object) {
		Log.d("TabsAdapter.getItemPosition: object = " + object);

		return super.getItemPosition(object);
	}

	public TabInfo getTabInfo(final int position) {
		return tabs.get(position);
	}

	public ArrayList<TabInfo> getTabs() {
		return tabs;
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(final int position) {
		// Tabs are only selected while the bar is in tab navigation mode.
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			actionBar.setSelectedNavigationItem(position % tabs.size());
		}
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		Log.d("TabsAdapter.onPageScrollStateChanged: state = " + state);
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction transaction) {
		Log.d("TabsAdapter.onTabReselected: tag = " + tab.getTag().toString());
	}

	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction transaction) {
		Log.d("TabsAdapter.onTabSelected: tag = " + tab.getTag().toString());

		TabInfo tag = (TabInfo)tab.getTag();

		int boxId = BoxChoose.getBoxId(context);
		String lastRefresh = Main.lastRefresh(context, boxId, "lastrefresh" + tag.getTabId());

		// The subtitle is blank when the box id is -3 or no refresh value is stored for this tab's
		// key.
		if (boxId == -3 || !Tools.isNotEmpty(lastRefresh)) {
			lastRefresh = "";
		}
		
		actionBar.setTitle(context.getString(tag.getTitleId()));
		actionBar.setSubtitle(lastRefresh);

		// The tab's index is found by reference equality. The pager moves only when its wrapped
		// position differs. For example, current item 5 with 3 tabs is already index 2, so no move
		// happens and onPageSelected is not triggered again.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i) == tag) {
				if (viewPager.getCurrentItem() % tabs.size() != i) {
					viewPager.setCurrentItem(i);
				}
			}
		}

		if (tag != null && tag.getTabId().equals("callslist")) {
			context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", BoxChoose.getBoxId(context)).putExtra("action", "restoreposition"));
		}
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction transaction) {
		Log.d("TabsAdapter.onTabUnselected: tag = " + tab.getTag().toString());

		TabInfo tag = (TabInfo)tab.getTag();

		if (tag != null && tag.getTabId().equals("callslist")) {
			context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallsList.UPDATE").putExtra("boxid", BoxChoose.getBoxId(context)).putExtra("action", "backupposition"));
		}
	}

	/**
	 * Holds one tab's data. getItem reads clss and args, and onTabSelected reads tabId and
	 * titleId.
	 */
	static final class TabInfo {
		private final String tabId;
		private final Bundle args;
		private ActionBar.Tab tab;
		private Class<?> clss;
		private final int titleId;

		TabInfo(String tabId, ActionBar.Tab tab, int titleId, Class<?> clss, Bundle args) {
			super();

			this.tabId = tabId;
			this.tab = tab;
			this.titleId = titleId;
			this.clss = clss;
			this.args = args;
		}

		public String getTabId() {
			return tabId;
		}

		public ActionBar.Tab getTab() {
			return tab;
		}

		public int getTitleId() {
			return titleId;
		}

		@Override
		public String toString() {
			return "TabInfo [tabId=" + tabId + ", titleId=" + titleId + "]";
		}
	}
}
