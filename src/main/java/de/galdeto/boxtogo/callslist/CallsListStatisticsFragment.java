/*
 * Shows call statistics for one box, or for all boxes when boxId is -1, over the date range held
 * in the fragment arguments. The tab id read in onCreate selects one of five grouped queries:
 * calls per number, duration per number, calls by hour, calls by weekday, or calls by month.
 * onCreateLoader first runs a synchronous totals query and then builds a loader whose rows expose
 * name, phonenumber, value1 and value2 for CallsListStatisticsAdapter. The sort value picked in
 * the sort dialog also shapes the query, and each refresh path calls refreshCursor only while an
 * activity is attached. Print and export bind each cursor row into a scratch row view through the
 * same adapter and read the shown text back.
 */
package de.galdeto.boxtogo.callslist;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.SwipeRefreshLayoutExt;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CallsListStatisticsFragment extends BoxToGoListFragment implements AbsListView.OnScrollListener,
		SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayoutExt.OnChildScrollUpListener
{
	/**
	 * Argument key for the tab index; a missing argument falls back to tab 0.
	 */
	public final static String TAB_ID = "tabid";

	private int tabId;
	/**
	 * Zero orders rows by name; any other value orders them by value1 descending, so the list
	 * starts out sorted by value.
	 */
	private int sort = 1;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.tabId = getArguments().getInt(TAB_ID, 0);

		Log.d("CallsListStatisticsFragment.onCreate: boxId = " + boxId + ", tab = " + tabId);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		Log.d("CallsListStatisticsFragment.onCreateOptionsMenu: boxId = " + boxId + ", tab = " + tabId);

		inflater.inflate(R.menu.callslist_statistic, menu);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		getListView().setOnScrollListener(this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		Log.d("CallsListStatisticsFragment.onCreateLoader: boxId = " + boxId + ", tabId = " + tabId);

		// The range bounds come from the "startdate" and "enddate" millisecond arguments and are
		// turned into yyyy-MM-dd strings, which compare against DATE(time) as text.
		final Calendar startDate = Calendar.getInstance();
		final Calendar endDate = Calendar.getInstance();

		startDate.setTimeInMillis(getArguments().getLong("startdate"));
		endDate.setTimeInMillis(getArguments().getLong("enddate"));

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

		final String startDateSql = sdf.format(startDate.getTime());
		final String endDateSql = sdf.format(endDate.getTime());

		Log.d("CallsListStatisticsFragment.onCreateLoader: startDateSql = " + startDateSql + ", endDateSql = " + endDateSql);

		// Divisor for the weekly rate in tab 0, so the one added here also keeps it from being
		// zero when Tools.daysBetween returns zero.
		final long daysBetween = Tools.daysBetween(startDate, endDate) + 1;

		// With boxId -1 this becomes "'-1'=?" bound to "-1", which is true for every row, so calls
		// from all boxes are counted.
		String selection = (boxId == -1) ? "'" + boxId + "'=?" : "boxid=?";
		selection += " AND DATE(time)>=?";
		selection += " AND DATE(time)<=?";

		String[] selectionArgs = new String[]{String.valueOf(boxId), startDateSql, endDateSql};

		// Defaults of 1 remain when the totals query finds no row or throws, so the later division
		// by totalCount has a non-zero divisor in those cases.
		int totalCount = 1;
		int totalDuration = 1;

		try
		{
			// Totals query run synchronously on the ungrouped selection; its count feeds the
			// percentage columns of the hour and weekday tabs.
			final Cursor cursor = context.getContentResolver().query(CallsListEntry.CallsListColumns.CONTENT_URI,
					new String[]{"COUNT(*) AS totalcount", "SUM(duration) AS totalduration"}, selection, selectionArgs, null);

			// Without a cursor the provider cannot be queried, so no loader is created at all.
			if (cursor == null)
			{
				return null;
			}

			if (cursor.moveToFirst())
			{
				totalCount = cursor.getInt(cursor.getColumnIndex("totalcount"));
				totalDuration = cursor.getInt(cursor.getColumnIndex("totalduration"));
			}

			Log.d("CallsListDatabase.onCreateLoader: totalCount = " + totalCount + ", totalDuration = " + totalDuration + ", daysBetween = " + daysBetween);

			cursor.close();
		}
		catch (final Exception e)
		{
			Log.w("CallsListDatabase.onCreateLoader", e);
		}

		final String[] projection;
		String order;

		switch (tabId)
		{
			case 0: // Calls

				// value2 is calls per week: with 14 calls and daysBetween 28, 14*7.0/28 gives 3.5;
				// the .0 makes SQLite divide as floating point instead of truncating.
				projection = new String[]{"_id", "name", "phonenumber", "COUNT(*) AS value1", "COUNT(*)*7.0/" + daysBetween + " AS value2"};

				// The text closes one parenthesis and opens another, so it becomes a valid GROUP
				// BY only when the selection is placed inside parentheses as the query is built.
				// Rows are grouped by extendedphonenumber when it is non-empty, else by
				// phonenumber.
				selection += ") GROUP BY (CASE WHEN LENGTH(extendedphonenumber)>0 THEN extendedphonenumber ELSE "
						+ "phonenumber END";

				order = "name COLLATE LOCALIZED,phonenumber";

				if (sort != 0)
				{
					order = "value1 DESC";
				}

				break;

			case 1: // Duration

				// value1 is total talk time per number and value2 the mean duration per call, with
				// *1.0 forcing a non-integer result.
				projection = new String[]{"_id", "name", "phonenumber", "SUM("
						+ "duration) AS value1", "SUM(duration)*1.0/COUNT(*) AS value2"};

				selection += ") GROUP BY (CASE WHEN LENGTH(extendedphonenumber)>0 THEN extendedphonenumber ELSE "
						+ "phonenumber END";

				order = "name COLLATE LOCALIZED,phonenumber";

				if (sort != 0)
				{
					order = "value1 DESC";
				}

				break;

			case 2: // Hours

				// Rows are the two-digit hour of the call, so ordering by name gives hours in
				// numeric order; value2 is that hour's share of all calls, for example 5 of 40
				// calls gives 12.5.
				projection = new String[]{"_id", "STRFTIME('%H',time) AS name", "'' AS phonenumber",
						"COUNT(*) AS value1", "COUNT(*)*100.0/" + totalCount + " AS value2"};

				selection += ") GROUP BY (STRFTIME('%H',time)";

				if (sort != 0)
				{
					order = "value1 DESC";
				}
				else
				{
					order = "name";
				}

				break;

			case 3: // Weekdays

				// SQLite's %w yields 0 for Sunday through 6 for Saturday; the name order therefore
				// starts the week on Sunday.
				projection = new String[]{"_id", "STRFTIME('%w',time) AS name", "'' AS phonenumber",
						"COUNT(*) AS value1", "COUNT(*)*100.0/" + totalCount + " AS value2"};

				selection += ") GROUP BY (STRFTIME('%w',time)";

				if (sort != 0)
				{
					order = "value1 DESC";
				}
				else
				{
					order = "name";
				}

				break;

			case 4: // Months

				// value2 here is summed duration, not a percentage. Because the name is
				// month.year, sorting by name puts month before year, so the same month of
				// different years sit next to each other.
				projection = new String[]{"_id", "STRFTIME('%m.%Y',time) AS name", "'' AS phonenumber",
						"COUNT(*) AS value1", "SUM(duration) AS value2"};

				selection += ") GROUP BY (STRFTIME('%m.%Y',time)";

				if (sort != 0)
				{
					order = "value1 DESC";
				}
				else
				{
					order = "name";
				}

				break;

			default:

				// Any other tab id gets no projection and no GROUP BY, only the value1 ordering.
				projection = null;

				order = "value1 DESC";

				break;
		}

		Log.d("CallsListDatabase.onCreateLoader: projection = " + Tools.arrayToString(projection));
		Log.d("CallsListDatabase.onCreateLoader: selection = " + selection);
		Log.d("CallsListDatabase.onCreateLoader: selectionArgs = " + Tools.arrayToString(selectionArgs));
		Log.d("CallsListDatabase.onCreateLoader: order = " + order);

		return new CursorLoader(context, CallsListEntry.CallsListColumns.CONTENT_URI, projection, selection, selectionArgs, order);
	}

	@Override
	public ToolbarCursorAdapter createAdapter()
	{
		// The adapter starts without a cursor; the loader's result supplies rows later.
		final CallsListStatisticsAdapter adapter = new CallsListStatisticsAdapter(context, null, boxId, tabId);

		adapter.refresh();

		return adapter;
	}

	private CallsListStatisticsAdapter getCallsListStatisticsAdapter()
	{
		return (CallsListStatisticsAdapter) getAdapter();
	}

	/**
	 * The dates are only logged here; the query reads its range from the arguments again in
	 * onCreateLoader.
	 */
	public void updateDisplay()
	{
		Log.d("CallsListStatisticsFragment.updateDisplay");

		final Calendar startDate = Calendar.getInstance();
		final Calendar endDate = Calendar.getInstance();

		startDate.setTimeInMillis(getArguments().getLong("startdate"));
		endDate.setTimeInMillis(getArguments().getLong("enddate"));

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

		Log.d("CallsListStatisticsFragment.updateDisplay: startDateSql = " + sdf.format(startDate.getTime()) + ", endDateSql = " + sdf.format(endDate.getTime()));

		if (getActivity() != null)
		{
			refreshCursor();
		}
	}

	@Override
	public void refresh(final int boxId)
	{
		// The passed boxId is not used; the query keeps the fragment's own boxId field.
		if (getActivity() != null)
		{
			refreshCursor();
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState)
	{
		Log.d("CallsList.onScrollStateChanged: scrollState = " + scrollState);

		// State 0 is the idle state: the adapter leaves scrolling mode and notifyDataSetChanged
		// rebinds the visible rows with that flag cleared.
		if (scrollState == 0)
		{
			getCallsListStatisticsAdapter().setScrolling(false);
			getCallsListStatisticsAdapter().notifyDataSetChanged();
		}
		else
		{
			getCallsListStatisticsAdapter().setScrolling(true);
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
	{
		// Nichts zu tun
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int menuItem = item.getItemId();

		Log.d("CallsListStatisticsFragment.onOptionsItemSelected: boxId = " + boxId + ", itemId = " + menuItem + ", item.title = " + item.getTitle());

		if (menuItem == R.id.menuSort)
		{
			dialogSort();
			return true;
		}
		else if (menuItem == R.id.menuPrint)
		{
			dialogPrint();
			return true;
		}
		else if (menuItem == R.id.menuExport)
		{
			dialogExport();
			return true;
		}

		return false;
	}

	private void dialogSort()
	{
		// The current sort value preselects the dialog entry; the handler runs on the main thread
		// so refreshCursor can touch the list.
		Tools.listDialogSingleChoice(context, R.string.sort, R.array.statisticssortentries, R.array.statisticssortentryvalues, String.valueOf(sort), new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(final Message msg)
			{
				// A negative what leaves the sort unchanged; otherwise the chosen value arrives as
				// "valueint".
				if (msg.what >= 0)
				{
					sort = msg.getData().getInt("valueint");

					if (getActivity() != null)
					{
						refreshCursor();
					}
				}
			}
		});
	}

	@Override
	public String getTitle()
	{
		return getString(R.string.statistics);
	}

	@Override
	public List<String> getPrintData(final Cursor cursor)
	{
		final List<String> list = super.getPrintData(cursor);

		// Rows are only rendered while the activity is alive and not finishing; otherwise just the
		// base class entries are returned.
		if (getActivity() != null && !getActivity().isFinishing())
		{
			// A detached row view is bound with the list adapter so the printed text matches what
			// the list shows for this row.
			final View entryView = LayoutInflater.from(context).inflate(R.layout.callslist_statistics_entry, null, false);

			final CallsListStatisticsAdapter adapter = getCallsListStatisticsAdapter();

			adapter.setScrolling(true);
			adapter.bindView(entryView, context, cursor);

			final TextView nameView = (TextView) entryView.findViewById(R.id.name);
			final TextView phonenumberView = (TextView) entryView.findViewById(R.id.phonenumber);
			// The view with id city holds the third text column of a row.
			final TextView dateTimeView = (TextView) entryView.findViewById(R.id.city);
			final TextView value1View = (TextView) entryView.findViewById(R.id.value1);
			final TextView value2View = (TextView) entryView.findViewById(R.id.value2);

			String name = nameView.getText().toString();

			if (tabId == 0 || tabId == 1)
			{
				String phonenumber = phonenumberView.getText().toString();

				// When the phone number view is empty but a name is shown, that text is printed as
				// the number and the name becomes the unknown-caller label.
				if (Tools.isEmpty(phonenumber) && Tools.isNotEmpty(name))
				{
					phonenumber = name;
					name = getString(R.string.unknownCaller);
				}

				list.add(Tools.escapeXMLString(name));
				list.add(Tools.escapeXMLString(phonenumber));
				list.add(Tools.escapeXMLString(dateTimeView.getText().toString()));
			}
			else
			{
				// Tabs other than 0 and 1 print only the group label in place of name, number and
				// city.
				list.add(name);
			}

			list.add(Tools.escapeXMLString(value1View.getText().toString()));
			list.add(Tools.escapeXMLString(value2View.getText().toString()));
		}

		return list;
	}

	@Override
	public String getExportData(final Cursor cursor, final int position)
	{
		final StringBuilder sb = new StringBuilder();

		sb.append("\t<statisticEntry>\n");

		final View entryView = LayoutInflater.from(context).inflate(R.layout.callslist_statistics_entry, null, false);

		final CallsListStatisticsAdapter adapter = getCallsListStatisticsAdapter();

		adapter.setScrolling(true);
		adapter.bindView(entryView, context, cursor);

		final TextView nameView = (TextView) entryView.findViewById(R.id.name);
		final TextView phonenumberView = (TextView) entryView.findViewById(R.id.phonenumber);
		final TextView dateTimeView = (TextView) entryView.findViewById(R.id.city);

		// Values are taken raw from the cursor rather than from the formatted views; a missing
		// column gives "" and an empty value is written as "0".
		final int columnIndexValue1 = cursor.getColumnIndex("value1");
		final int columnIndexValue2 = cursor.getColumnIndex("value2");

		String value1 = (columnIndexValue1 >= 0) ? cursor.getString(columnIndexValue1) : "";
		String value2 = (columnIndexValue2 >= 0) ? cursor.getString(columnIndexValue2) : "";

		if (Tools.isEmpty(value1))
		{
			value1 = "0";
		}

		if (Tools.isEmpty(value2))
		{
			value2 = "0";
		}

		String name = nameView.getText().toString();

		if (tabId == 0 || tabId == 1)
		{
			String phonenumber = phonenumberView.getText().toString();

			// The same unknown-caller swap as in getPrintData keeps export and print in agreement.
			if (Tools.isEmpty(phonenumber) && Tools.isNotEmpty(name))
			{
				phonenumber = name;
				name = getString(R.string.unknownCaller);
			}

			sb.append("\t\t<name>");
			sb.append(Tools.escapeXMLString(name));
			sb.append("</name>\n\t\t<phonenumber>");
			sb.append(Tools.escapeXMLString(phonenumber));
			sb.append("</phonenumber>\n\t\t<city>");
			sb.append(Tools.escapeXMLString(dateTimeView.getText().toString()));
			sb.append("</city>\n");
		}
		else
		{
			// For the hour, weekday and month tabs the group label is written as a datetime
			// element.
			sb.append("\t\t<datetime>");
			sb.append(Tools.escapeXMLString(name));
			sb.append("</datetime>\n");
		}

		sb.append("\t\t<value1>");
		sb.append(value1);
		sb.append("</value1>\n\t\t<value2>");
		sb.append(value2);
		sb.append("</value2>\n\t</statisticEntry>\n");

		return sb.toString();
	}
}
