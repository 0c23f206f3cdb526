/*
 * Shows call statistics for one box in five tabs, each limited to a date period. onCreate takes
 * the box id from the intent and sets the period to the first and last dates the database reports
 * for that box. It then sets the toolbar subtitle and connects a pager adapter that creates one
 * statistics fragment per tab, passing the tab, box and period in its arguments. The calendar menu
 * item opens a start-date dialog, and its listener opens an end-date dialog. Setting the end date
 * pushes the new startDate and endDate into every fragment that has a view.
 */
package de.galdeto.boxtogo.callslist;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.CallsListDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.DatePeriodPickerDialog;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.views.CustomViewPager;
import de.galdeto.boxtogo.views.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CallsListStatistics extends BoxToGoActivity implements ViewPager.OnPageChangeListener {

	public static final int TAB_QUANTITY = 0;

	public static final int TAB_DURATION = 1;

	public static final int TAB_DAYTIME = 2;

	public static final int TAB_WEEKDAY = 3;

	public static final int TAB_MONTH = 4;

	/**
	 * Each constant equals its own index here, so a pager position can be passed to the fragment
	 * as its tab id and matched against these constants; TABS.length is the page count.
	 */
	public static final int[] TABS = { TAB_QUANTITY, TAB_DURATION, TAB_DAYTIME, TAB_WEEKDAY, TAB_MONTH };

	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.BoxToGoActivity.UPDATE";

	/**
	 * Points at the activity itself, so the anonymous listeners and the dialogs can reach it
	 * without writing an outer this.
	 */
	private Context context = this;

	private MyPagerAdapter pagerAdapter;

	private ViewPager viewPager;

	/**
	 * Both dates hold the time of construction until onCreate replaces them with the box's range;
	 * if the database returns null they stay at that time.
	 */
	private Calendar startDate = Calendar.getInstance();

	private Calendar endDate = Calendar.getInstance();

	/**
	 * Formats day, month and two-digit year for the subtitle and the log lines; no time of day is
	 * shown.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	/**
	 * Read once from the intent with a default of 0, and passed as "boxid" to every fragment the
	 * adapter creates.
	 */
	private int boxId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so the theme and language are already set
		// when the layout is inflated.
		Settings.refreshThemeAndLanguage(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.callslist_statistics);
		setTitle(R.string.statistics);

		boxId = getIntent().getIntExtra("boxid", 0);

		// Element 0 is used as the start and element 1 as the end.
		Calendar[] boxFirstLast = CallsListDatabase.getInstance().callsListRange(getContentResolver(), boxId);
		if (boxFirstLast != null) {
			startDate = boxFirstLast[0];
			endDate = boxFirstLast[1];
		}

		Log.d("CallsListStatistics.onCreate: startDate " + dateFormat.format(startDate.getTime()));
		Log.d("CallsListStatistics.onCreate: endDate " + dateFormat.format(endDate.getTime()));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar must be the support action bar before refreshSubTitle, which writes through
		// getSupportActionBar.
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);

		refreshSubTitle();

		this.viewPager = (CustomViewPager) findViewById(R.id.viewPager);

		viewPager.setEnabled(true);
		pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// The listener callbacks below are empty, so registering has no effect on paging.
		viewPager.addOnPageChangeListener(this);

		SlidingTabLayout mSlidingTabs = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		// ARGB values: the tab indicator is white with partial alpha, and the dividers are fully
		// transparent.
		mSlidingTabs.setSelectedIndicatorColors(0xCCFFFFFF);
		mSlidingTabs.setDividerColors(0x00000000);
		mSlidingTabs.setViewPager(viewPager);
	}

	private void refreshSubTitle() {
		getSupportActionBar().setSubtitle(
				dateFormat.format(startDate.getTime()) + " - " + dateFormat.format(endDate.getTime()));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// This local hides the boxId field. The dialog's date limits come from the box that
		// BoxChoose currently reports, not from the intent's box.
		final int boxId = BoxChoose.getBoxId(context);
		final int itemId = item.getItemId();

		Log.d("CallsListStatistics.onOptionsItemSelected: boxId = " + boxId + ", itemId = " + itemId + ", item.title = " + item.getTitle());

		switch (itemId) {
		case R.id.menuCalendar:
			dialogPeriodOfTime(boxId);
			break;

		}

		// Returns false for every item, including the handled calendar item.
		return false;
	}

	/**
	 * refresh all fragments
	 */
	private void refreshFragments() {
		Log.d("CallsListStatistics.refreshFragments");
		Log.d("CallsListStatistics.refreshFragments: startDate " + dateFormat.format(startDate.getTime()));
		Log.d("CallsListStatistics.refreshFragments: endDate " + dateFormat.format(endDate.getTime()));

		// Only fragments in the map that currently have a view are updated. Detached ones get the
		// current dates in instantiateItem, later ones from getItem.
		for (int p = 0; p < TABS.length; p++) {
			CallsListStatisticsFragment fragment = (CallsListStatisticsFragment) pagerAdapter.getFragment(p);
			if (fragment != null && fragment.getView() != null) {
				Bundle arguments = fragment.getArguments();

				// The new period is written into the fragment's own argument bundle, the same keys
				// getItem fills, before updateDisplay is called.
				arguments.putLong("startdate", startDate.getTimeInMillis());
				arguments.putLong("enddate", endDate.getTimeInMillis());

				fragment.updateDisplay();
			}
		}
	}

	private void dialogPeriodOfTime(final int boxId) {
		Log.d("CallsListStatistics.dialogPeriodOfTime");

		// The range is read again each time the dialog opens. If it is null or empty, no dialog
		// appears and the period stays as it is.
		Calendar[] boxFirstLast = CallsListDatabase.getInstance().callsListRange(getContentResolver(), boxId);
		if (boxFirstLast != null && boxFirstLast.length > 0) {

			DatePickerDialog.OnDateSetListener listenerEnd = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Log.d("CallsListStatistics.dialogPeriodOfTime.listenerEnd.onDateSet: year = " + year + ", monthOfYear = " + monthOfYear
							+ ", dayOfMonth = " + dayOfMonth);

					// Calendar.set(year, month, day) changes only the date fields and keeps the
					// earlier time of day. The month is zero-based on both sides, so monthOfYear
					// goes back in without any offset.
					endDate.set(year, monthOfYear, dayOfMonth);

					refreshSubTitle();
					// Fragments are refreshed only here, after both dates are picked. If the end
					// dialog is dismissed without a date, startDate and the subtitle already show
					// the new start, but the fragments keep their previous range.
					refreshFragments();
				}
			};
			// The end dialog is built before the start listener because that listener captures it.
			// Its initial values are read now, before a start date is chosen.
			DatePeriodPickerDialog endDialog = new DatePeriodPickerDialog(context, listenerEnd, endDate.get(Calendar.YEAR),
					endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), boxFirstLast[0], boxFirstLast[1]);
			endDialog.setTitle(R.string.enddate);

			DatePickerDialog.OnDateSetListener listenerStart = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Log.d("CallsListStatistics.dialogPeriodOfTime.listenerStart.onDateSet: year = " + year + ", monthOfYear = " + monthOfYear
							+ ", dayOfMonth = " + dayOfMonth);

					startDate.set(year, monthOfYear, dayOfMonth);

					refreshSubTitle();

					// The two dialogs are chained: confirming the start date opens the end dialog.
					endDialog.show();
				}
			};

			DatePeriodPickerDialog startDialog = new DatePeriodPickerDialog(context, listenerStart, startDate.get(Calendar.YEAR),
					startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), boxFirstLast[0], boxFirstLast[1]);
			startDialog.setTitle(R.string.startdate);

			startDialog.show();
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	/**
	 * Adapterklasse, die je nach Position die Fragmente erzeugt und die
	 * anzuzeigenden Strings fuer die Tabs liefert.
	 */
	class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * FragmentPagerAdapter calls getItem only when the FragmentManager has no fragment for a
		 * position, so instantiateItem also enters fragments the manager reattaches or restores.
		 */
		Map<Integer, Fragment> fragmentMap = new HashMap<Integer, Fragment>();

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * liefert die Anzahl der Fragmente
		 */
		@Override
		public int getCount() {
			// Always 5, one page per entry in TABS.
			return TABS.length;
		}

		/**
		 * liefert die Ueberschriften fuer die Tabs
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			// The position indexes the string array directly, so the array needs at least
			// TABS.length entries.
			return getResources().getStringArray(R.array.statisticstitleentries)[position];
		}

		/**
		 * delete fragment at the given position
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			// Dropping the entry keeps refreshFragments from touching this fragment.
			// FragmentPagerAdapter only detaches it, and instantiateItem adds it back when it is
			// reattached.
			fragmentMap.remove(position);

			Log.d("CallsListStatistics.destroyItem");
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass returns the fragment the FragmentManager already holds for this
			// position, or creates one through getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);

			// A reattached fragment keeps its loader, so new dates need a reload.
			Bundle arguments = fragment.getArguments();
			// A fragment just created by getItem already carries the current millis, so this check
			// skips it and updateDisplay runs only for a reused fragment with an older period.
			if (arguments.getLong("startdate") != startDate.getTimeInMillis() || arguments.getLong("enddate") != endDate.getTimeInMillis()) {
				arguments.putLong("startdate", startDate.getTimeInMillis());
				arguments.putLong("enddate", endDate.getTimeInMillis());
				((CallsListStatisticsFragment) fragment).updateDisplay();
			}

			fragmentMap.put(position, fragment);

			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			Log.d("CallsListStatistics.getItem: position = " + position);
			Log.d("CallsListStatistics.getItem: startDate " + dateFormat.format(startDate.getTime()));
			Log.d("CallsListStatistics.getItem: endDate " + dateFormat.format(endDate.getTime()));

			Fragment fragment = new CallsListStatisticsFragment();

			Bundle arguments = new Bundle();
			// The position becomes the tab id. This works because TABS[p] == p, and the statistics
			// adapter switches on that id.
			arguments.putInt("tabid", position);
			arguments.putInt("boxid", boxId);

			arguments.putLong("startdate", startDate.getTimeInMillis());
			arguments.putLong("enddate", endDate.getTimeInMillis());

			fragment.setArguments(arguments);

			fragmentMap.put(position, fragment);

			return fragment;
		}

		/**
		 * return fragment or null, if the fragment wasn't instantiated
		 */
		public Fragment getFragment(int position) {
			// Returns null for a position that was never instantiated or has been destroyed since.
			return fragmentMap.get(position);
		}

	}

}
