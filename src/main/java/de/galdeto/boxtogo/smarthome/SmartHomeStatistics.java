/*
 * Fetches per-device statistics from the box and draws each measured series as a chart with axis
 * labels and a min/max/average summary. A swipe or the play action calls refresh, which fetches on
 * a background thread and hands the XML to a main-thread handler; the handler stores it in xml and
 * calls updateView, which calls drawStatistics once per entry of typeList. typeList holds the
 * charts to show and their order, and it is shared by the menu, the filter dialog and the view
 * rebuild. Each change to typeList is saved as a comma-joined preference keyed by box and ain and
 * read back on the next start. While auto refresh is on, each successful load schedules the next
 * one ten seconds later.
 */
package de.galdeto.boxtogo.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.AlertDialogExt;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.Chart;
import de.galdeto.boxtogo.views.SwipeRefreshLayoutExt;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartHomeStatistics extends BoxToGoActivity implements SwipeRefreshLayout.OnRefreshListener, Chart.OnSelectedListener {

	/**
	 * Activity reference used wherever a Context is needed, including inside the handler, thread
	 * and listener lambdas.
	 */
	private final Context       context                 = this;

	/**
	 * Box index read from the intent and passed to Connection and Settings, so preferences are
	 * stored per box.
	 */
	private int                 boxId;
	SwipeRefreshLayoutExt       swipeRefreshLayout;
	private                     Toolbar toolbar;

	/**
	 * Auto-refresh flag switched by the play and pause menu items; the refresh handler reposts
	 * only while it is true.
	 */
	boolean                     refreshing              = false;
	/**
	 * Main-thread handler that holds only the delayed auto-refresh callback, so
	 * removeCallbacksAndMessages(null) cancels a pending refresh without touching other handlers.
	 */
	private final Handler       refreshHandler          = new Handler(Looper.getMainLooper());
	/**
	 * Last response body, kept so the menu and the filter dialog can rebuild charts without
	 * fetching again.
	 */
	String                      xml;
	/**
	 * Ordered list of TYPE_ values to draw; the order of entries is the order of the charts in the
	 * content layout.
	 */
	List<Integer>               typeList                = new ArrayList<>();
	/**
	 * Device identifier sent in the request and used as part of the preference key.
	 */
	String                      ain;

	final String                    TAG_TEMPERATURE = "temperature";
	final String                    TAG_VOLTAGE     = "voltage";
	final String                    TAG_POWER       = "power";
	final String                    TAG_ENERGY      = "energy";
	final String                    TAG_HUMIDITY    = "humidity";
	/**
	 * Order in which extractTypeList scans the series, and so the default chart order when nothing
	 * is saved.
	 */
	final String[]                  TAGS            = {TAG_TEMPERATURE, TAG_VOLTAGE, TAG_POWER, TAG_ENERGY, TAG_HUMIDITY};

	/**
	 * Chart kinds: energy has two kinds that share TAG_ENERGY, told apart by the count attribute
	 * of the stats block.
	 */
	final int                       TYPE_TEMPERATURE    = 0;
	final int                       TYPE_VOLTAGE        = 1;
	final int                       TYPE_POWER          = 2;
	final int                       TYPE_ENERGY_YEAR    = 3;
	final int                       TYPE_ENERGY_MONTH   = 4;
	final int                       TYPE_HUMIDITY       = 5;

	/**
	 * Passed as count to mean "take the count from the first stats block", and passed as gridX for
	 * energy charts, where drawStatistics replaces it with the count.
	 */
	final int                       COUNT_DEFAULT = -1;
	final int                       COUNT_YEAR  = 12;
	final int                       COUNT_MONTH = 31;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Theme and language are applied before super.onCreate so the layout inflates with them.
		Settings.refreshThemeAndLanguage(this);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.smarthome_statistics);

/**************************************************************************************************************************************/

		boxId = getIntent().getIntExtra("boxid", 0);
		String name = getIntent().getStringExtra("name");
		ain = getIntent().getStringExtra("ain");
		// The saved order is a comma-separated list of type numbers; entries that are not numeric
		// are skipped, and if nothing is saved the list stays empty and is later filled from the
		// data.
		String list = Settings.getPreference(context, boxId, "smartHomeStatistic_" + ain, null);
		if (Tools.isNotEmpty(list)) {
			for (String element : Tools.explode(list, ",")) {
				if (Tools.isNumeric(element))
					typeList.add(Integer.valueOf(element));
			}
		}

		Log.d("SmartHomeStatistics.OnCreate: boxId = " + boxId + ", name = " + name + ", ain = " + ain + ", list = " + list + ", typeList = " + typeList);

/**************************************************************************************************************************************/

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(R.string.smartHomeStatistics);
			getSupportActionBar().setSubtitle(name);
		}

/**************************************************************************************************************************************/

		swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);
		// Loads the data right away; auto refresh stays off until the play item is chosen.
		refresh();
	}

	/**************************************************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.smarthome_statistics, menu);

		// Only one of play and pause is visible; invalidateOptionsMenu calls this again after
		// refreshing changes.
		menu.findItem(R.id.menuPlay).setVisible(!refreshing);
		menu.findItem(R.id.menuPause).setVisible(refreshing);

		return super.onCreateOptionsMenu(menu);
	}

/**************************************************************************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Play is ignored while a load is already running, so a second fetch is not started on top
		// of it.
		if ((item.getItemId() == R.id.menuPlay) && !swipeRefreshLayout.isRefreshing()) {
			refreshing = true;
			invalidateOptionsMenu();
			refresh();
		}

		else if (item.getItemId() == R.id.menuPause) {
			// Clearing the flag stops the handler from scheduling the next load; a load that is
			// already running still finishes.
			refreshing = false;
			invalidateOptionsMenu();
		}

		else if (item.getItemId() == R.id.menuFilter) {
			dialogFilter();
		}

		return super.onOptionsItemSelected(item);
	}

	/**************************************************************************************************************************************/

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen turns auto refresh off, so the next completed load does not schedule
		// another.
		refreshing = false;
	}

	/**************************************************************************************************************************************/

	private List<Integer> extractTypeList(String xml) {
		// Each stats block inside a known tag adds one type, so a tag with two blocks adds its
		// type twice; energy blocks become the year type when count is 12 and the month type
		// otherwise.
		List<Integer> list = new ArrayList<>();

		for (String TAG : TAGS) {
			// The reluctant (?s) pattern captures only the first element with this tag, including
			// across line breaks.
			String series = Tools.match(xml, "(?s)<" + TAG + ">(.*?)</" + TAG + ">");
			if (Tools.isNotEmpty(series)) {
				Matcher matcher = Pattern.compile("(?s)(<stats.*?</stats>)").matcher(series);
				while (matcher.find()) {
					String stats = matcher.group(1);
					if (Tools.isNotEmpty(stats)) {
						int count = Tools.matchInt(stats, "count=\"(\\d+)\"", 0);

						switch (TAG) {
							case TAG_TEMPERATURE:
								list.add(TYPE_TEMPERATURE);
								break;

							case TAG_VOLTAGE:
								list.add(TYPE_VOLTAGE);
								break;

							case TAG_POWER:
								list.add(TYPE_POWER);
								break;

							case TAG_ENERGY:
								list.add((count == COUNT_YEAR) ? TYPE_ENERGY_YEAR : TYPE_ENERGY_MONTH);
								break;

							case TAG_HUMIDITY:
								list.add(TYPE_HUMIDITY);
								break;
						}
					}
				}
			}
		}

		return list;
	}

	/**************************************************************************************************************************************/

	private void updateView()
	{
		// Number of charts actually drawn; a type whose data is missing or empty adds nothing.
		int count = 0;
		LinearLayout content = findViewById(R.id.content);
		// Removes the old charts so that a rebuild after a reorder or a filter change does not add
		// the new charts below them.
		content.removeAllViews();

		for (Integer c : typeList) {
			switch (c) {
				case TYPE_TEMPERATURE:
					count += drawStatistics(xml, c, TAG_TEMPERATURE, COUNT_DEFAULT, 100, 12, 10, Chart.MODE_LINES);
					break;

				case TYPE_VOLTAGE:
					count += drawStatistics(xml, c, TAG_VOLTAGE, COUNT_DEFAULT, 100, 10, 5, Chart.MODE_LINES);
					break;

				case TYPE_POWER:
					count += drawStatistics(xml, c, TAG_POWER, COUNT_DEFAULT, 100, 10, 5, Chart.MODE_LINES);
					break;

				case TYPE_ENERGY_YEAR:
					count += drawStatistics(xml, c, TAG_ENERGY, COUNT_YEAR, 100, COUNT_DEFAULT, 5, Chart.MODE_STACKED_AREA);
					break;

				case TYPE_ENERGY_MONTH:
					count += drawStatistics(xml, c, TAG_ENERGY, COUNT_MONTH, 100, COUNT_DEFAULT, 5, Chart.MODE_STACKED_AREA);
					break;

				case TYPE_HUMIDITY:
					count += drawStatistics(xml, c, TAG_HUMIDITY, COUNT_DEFAULT, 100, 12, 5, Chart.MODE_LINES);
					break;
			}
		}

		// With no chart drawn, a dialog tells the user that there are no statistics instead of
		// showing an empty screen.
		if (count == 0)
			Tools.dialogInfo(context, getIntent().getStringExtra("name"), getString(R.string.noStatisticsAvailable));

		// With a single chart there is nothing to hide or reorder, so its popup-menu icon is
		// hidden.
		if (count == 1)
			content.getChildAt(0).findViewById(R.id.imageViewMenu).setVisibility(View.GONE);
	}

	/**************************************************************************************************************************************/

	private void refresh()
	{
		// Shows the spinner for pull-to-refresh and play alike, and cancels any pending auto
		// refresh so that two loops cannot run at once.
		swipeRefreshLayout.setRefreshing(true);
		refreshHandler.removeCallbacksAndMessages(null);

		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg) {
				// Runs on the main thread with the result the worker thread posted to this
				// handler; the spinner is stopped in both the error and the success case.
				swipeRefreshLayout.setRefreshing(false);

				String errorMessage = msg.getData().getString("errormessage");

				Log.d("SmartHomeStatistics.refresh.handler: errorMessage = " + errorMessage);

				// xml is overwritten before the error check, so after a failed load it holds
				// whatever the message carried under "data".
				xml = msg.getData().getString("data");

				// A failure also ends auto refresh and redraws the menu so play is visible again;
				// the error text is HTML, so it is converted to plain text for the toast.
				if (Tools.isNotEmpty(errorMessage)) {
					refreshing = false;
					invalidateOptionsMenu();
					Toast.makeText(context, Html.fromHtml(errorMessage).toString(), Toast.LENGTH_LONG).show();
				}

				else {
					Log.d("SmartHomeStatistics.refresh.handler: xml = " + xml);

					LinearLayout content = findViewById(R.id.content);
					content.removeAllViews();

					// With no saved order, every series found in the response is shown, in TAGS
					// order.
					if (typeList.isEmpty())
						typeList = extractTypeList(xml);

					updateView();

					if (refreshing) {
						refreshHandler.removeCallbacksAndMessages(null);
						// The next load is scheduled only after this one has finished, so loads
						// never overlap; the delay is 10000 ms.
						refreshHandler.postDelayed(() -> refresh(), 10000);
					}
				}
			}
		};

		new Thread()
		{
			public void run()
			{
				try {
					// Network I/O runs off the main thread; the result or the exception is passed
					// back through the handler.
					Connection connection = Connection.connectionHelper(context, boxId, R.string.smartHomeStatistics);
					Tools.sendMessage(handler, "data", connection.getWithSidToString("/webservices/homeautoswitch.lua", "switchcmd=getbasicdevicestats&ain=" + URLEncoder.encode(ain), "UTF-8"));
				}

				catch (Exception e) {
					Tools.sendMessage(handler, e);
				}
			}
		}.start();
	}

	/**************************************************************************************************************************************/

	private int drawStatistics(String xml, int type, String TAG, int COUNT, int minHeight, int gridX, int gridY, int mode)
	{
		// Parses the stats blocks of one tag, scales the values and inflates one chart layout per
		// matching block, returning how many were added. minHeight is in dp, gridX and gridY are
		// the x and y division counts, and mode selects lines or a stacked area.
		int         visibleCount      = 0;

		Log.d("SmartHomeStatistics.drawStatistics: type = " + type + ", tag = " + TAG + ", minHeightDip = " + minHeight + ", gridX = " + gridX + ", gridY = " + gridY);

		if (Tools.isNotEmpty(xml)) {

			// Nothing is drawn when the tag is absent; the while loop below handles more than one
			// stats block in the same tag.
			String series = Tools.match(xml, "(?s)<" + TAG + ">(.*?)</" + TAG + ">");
/**************************************************************************************************************************************/
			if (Tools.isNotEmpty(series)) {
				Matcher matcher = Pattern.compile("(?s)(<stats.*?</stats>)").matcher(series);
				while (matcher.find()) {
					String stats = matcher.group(1);
/**************************************************************************************************************************************/
					if (Tools.isNotEmpty(stats)) {
						int c = Tools.matchInt(stats, "count=\"(\\d+)\"", 0);
						Log.d("SmartHomeStatistics.drawStatistics: type = " + type + ", tag = " + TAG + ", count = " + COUNT + ", c = " + c);
						// With COUNT_DEFAULT, the first block's count is adopted, so later blocks
						// with a different count are skipped; with a fixed count such as 12 or 31,
						// only blocks of exactly that size are drawn.
						if (COUNT < 0) {
							COUNT = c;
						} else {
							if (c != COUNT)
								continue;
						}

						int grid = Tools.matchInt(stats, "grid=\"(\\d+)\"", 0);
						// gridX is a parameter, so this override only lasts for the current call.
						if ((type == TYPE_ENERGY_YEAR) || (type == TYPE_ENERGY_MONTH)) // energy graphs: one x label per value
							gridX = COUNT;

						// Total time covered by the series in ms, taken as count times grid
						// seconds; e.g. count 96 and grid 900 give 96 × 900 × 1000 = 86,400,000
						// ms, i.e. 24 h. Missing attributes give 0.
						long period = (long) COUNT * grid * 1000;
						Log.d("SmartHomeStatistics.drawStatistics: type = " + type + ", tag = " + TAG + ", minHeightDip = " + minHeight + ", gridX = " + gridX + ", gridY = " + gridY + ", count = " + COUNT + ", grid = " + grid + ", period = " + period);
/**************************************************************************************************************************************/
						String history = Tools.match(stats, "(?s)<stats.*?>(.*?)</stats>");
						Log.d("SmartHomeStatistics.drawStatistics: values = " + history);

						if (Tools.isNotEmpty(history)) {
							String[] values = history.split(",");

							if (values.length > 0) {
								List<Long>  valuesList        = new ArrayList<>();
								float       time              = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								long        minValue          = Integer.MAX_VALUE;
								long        maxValue          = Integer.MIN_VALUE;
								long        minValueLayout    = Integer.MAX_VALUE;
								long        maxValueLayout    = Integer.MIN_VALUE;
								long        totalValue        = 0;
								float       avg               = 0;
								int         nonNull           = 0;

/**************************************************************************************************************************************/
								for (String value : values) {
									// A "-" entry is kept as null, so the chart can show a gap in
									// its place; any other non-numeric entry is dropped without
									// keeping its slot.
									if (Tools.isNotEmpty(value) && (Tools.isNumeric(value.trim()) || value.trim().equals("-"))) { // value could by a "-", this means "NULL"
										Long v = (value.trim().equals("-")) ? null : Long.parseLong(value.trim());

										valuesList.add(v);

										if (v != null) {
											if (v > maxValue)
												maxValue = v;

											// For energy, zero readings are left out of the
											// minimum, total and average, so empty days or months
											// do not pull the average down; the layout range below
											// still includes them.
											if ((v > 0) || ((type != TYPE_ENERGY_YEAR) && (type != TYPE_ENERGY_MONTH))) { // energy graphs: use only values > 0
												nonNull++;
												totalValue += v;

												if (v < minValue)
													minValue = v;
											}

											if (v < minValueLayout)
												minValueLayout = v;

											if (v > maxValueLayout)
												maxValueLayout = v;
										}
									}

									time -= 0.25f;

									if (time < 0)
										time = 23;
								}
/**************************************************************************************************************************************/
								if (nonNull > 0)
									avg = (float) totalValue / nonNull;

								// When no value counted, the minimum shown in the summary becomes
								// 0 instead of the sentinel.
								if (minValue == Integer.MAX_VALUE)
									minValue = 0;

								// A flat temperature line would give a zero range; widening by 10
								// tenths, i.e. 1.0 degree each way, gives a range of 20.
								if ((type == TYPE_TEMPERATURE) && (minValueLayout == maxValueLayout)) {
									minValueLayout -= 10;
									maxValueLayout += 10;
								}

								// Humidity ranges under 2 are widened by one each way so the grid
								// has at least one step.
								if ((type == TYPE_HUMIDITY) && (Math.abs(maxValueLayout - minValueLayout) < 2)) {
									minValueLayout--;
									maxValueLayout++;
								}

								// Widens the power range by about 10 percent; the long compound
								// assignment truncates, e.g. 1000..2000 becomes 909..2200.
								if (type == TYPE_POWER) {
									minValueLayout /= 1.1;
									maxValueLayout *= 1.1;
								}

								// Energy bars always start from zero.
								if ((type == TYPE_ENERGY_YEAR) ||  (type == TYPE_ENERGY_MONTH))
									minValueLayout = 0;

								long  diff = maxValueLayout - minValueLayout;

								if (type == TYPE_TEMPERATURE) {
									// Temperature grid step in tenths of a degree grows with the
									// range, e.g. diff 100 is not above 100, so the step is 10,
									// giving gridY 10 and a height of 10 × 15 = 150 dp.
									long  step = (diff > 200) ? 40 : ((diff > 100) ? 20 : ((diff > 50) ? 10 : 5));
/**************************************************************************************************************************************/
// dynamiche Wert-Grafikgröße und Y-Ranges für Temperatur-Diagramme
									gridY = (int) (diff / step);
									minHeight = (gridY > 7) ? gridY * 15 : minHeight;
									Log.d("SmartHomeStatistics.drawStatistics: type = " + type + ", tag = " + TAG + ", diff = " + diff + ", gridY = " + gridY);
								}

								if (type == TYPE_HUMIDITY) {
/**************************************************************************************************************************************/
// dynamische Wert-Grafikgröße und Y-Ranges für Luftfeuchte-Diagramme
									long step = (diff > 10) ? 4 : ((diff > 5) ? 2 : 1);
									// Humidity works the same way with steps of 1, 2 or 4 percent,
									// e.g. diff 40 gives step 4, gridY 10 and 150 dp.
									gridY = (int) (diff / step);
									if (gridY > 7) {
										minHeight = gridY * 15;
									}
								}
/**************************************************************************************************************************************/
// Padding hinzufügen, damit min/max Werte nicht am Rand kleben (Energie-Diagramme ohne Padding unten)
								long paddingTop = (long)((float) diff / (float) gridY);
								// paddingTop, computed just above, adds one grid step of space
								// above the maximum; the same space goes below the minimum, except
								// for energy charts, which stay on their zero baseline.
								long paddingBottom = paddingTop;

								if ((type == TYPE_ENERGY_YEAR) || (type == TYPE_ENERGY_MONTH))
									paddingBottom = 0;

								Log.d("SmartHomeStatistics.drawStatistics: minHeightDip = " + minHeight + ", minValue = " + minValue + ", maxValue = " + maxValue + ", avg = " + avg + ", minValueLayout = " + minValueLayout + ", maxValueLayout = " + maxValueLayout + ", diff = " + diff + ", gridY = " + gridY + ", paddingTop = " + paddingTop + ", paddingBottom = " + paddingBottom);
/**************************************************************************************************************************************/
								List<Long> list = new ArrayList<>();

								// Shifts each value so that minValueLayout maps to paddingBottom,
								// which keeps values non-negative on the chart scale; nulls stay
								// null as gaps.
								for (Long value : valuesList)
									list.add((value == null) ? null : (value - minValueLayout) + paddingBottom);

/**************************************************************************************************************************************/

								if (!list.isEmpty() && (gridY > 0)) {
									// Nothing is added for an empty series or a zero grid, and the
									// division by gridY in the labels below is only reached with
									// gridY above zero.
									visibleCount++;
									LinearLayout content = (LinearLayout) findViewById(R.id.content);

									View chartLayout = LayoutInflater.from(context).inflate(R.layout.smarthome_statistic_chart, null);
									chartLayout.setTag(type);

									content.addView(chartLayout);

									// The title shows the first value of the series, scaled to
									// display units, or 0 when that value is a gap.
									float   highestValue = formatValue(type, (valuesList.get(0) == null) ? 0 : valuesList.get(0));
									TextView title  = chartLayout.findViewById(R.id.textViewTitle);
									String text = "";

									if (type == TYPE_TEMPERATURE)
										text = getString(R.string.statisticsTemperatureTitle, highestValue);

									else if (type == TYPE_VOLTAGE)
										text = getString(R.string.statisticsVoltageTitle, highestValue);

									else if (type == TYPE_POWER)
										text = getString(R.string.statisticsPowerTitle, highestValue);

									else if ((type == TYPE_ENERGY_YEAR) || (type == TYPE_ENERGY_MONTH))
										text = getString(R.string.statisticsEnergyTitle, ((COUNT == 12) ? DateFormat.format("MMM", new Date()) : getString(R.string.today).toLowerCase()), highestValue);

									else if (type == TYPE_HUMIDITY) {
										text = getString(R.string.statisticsHumidityTitle, highestValue);
									}


									title.setText(text);

									// Summaries use the same raw-to-unit divisors as formatValue;
									// energy also shows the total, and its minimum and average
									// come from non-zero values only.
									TextView summary  = chartLayout.findViewById(R.id.textViewSummary);

									if (type == TYPE_TEMPERATURE)
										summary.setText(getString(R.string.statisticsTemperatureSummary, minValue / 10f, maxValue / 10f, avg / 10f));

									else if (type == TYPE_VOLTAGE)
										summary.setText(getString(R.string.statisticsVoltageSummary, minValue / 1000f, maxValue / 1000f, avg / 1000f));

									else if (type == TYPE_POWER)
										summary.setText(getString(R.string.statisticsPowerSummary, minValue / 100f, maxValue / 100f, avg / 100f));

									else if ((type == TYPE_ENERGY_YEAR) || (type == TYPE_ENERGY_MONTH))
										summary.setText(getString(R.string.statisticsEnergySummary, minValue / 1000f, maxValue / 1000f, totalValue / 1000f, avg / 1000f));

									else if (type == TYPE_HUMIDITY) {
										summary.setText(getString(R.string.statisticsHumiditySummary, minValue, maxValue, avg));
									}

/**************************************************************************************************************************************/

									int countColor    = Settings.isThemeLight(context) ? ContextCompat.getColor(context, R.color.Primary2Light) : Color.WHITE;
									// The grid color is drawn later at alpha 50, so it shows
									// faintly on either theme.
									int gridColor     = Settings.isThemeLight(context) ? Color.BLACK: Color.WHITE;
									int selectedColor = Settings.isThemeLight(context) ? ContextCompat.getColor(context, R.color.PrimaryLight) : Color.BLACK;

/**************************************************************************************************************************************/

									Chart             chart               = chartLayout.findViewById(R.id.chart);

									ImageView imageViewMenu = chartLayout.findViewById(R.id.imageViewMenu);
									// Each chart opens its own popup menu, bound to its chart and
									// its layout so the menu can find the chart's position.
									imageViewMenu.setOnClickListener((View v) -> menu(chart, chartLayout, imageViewMenu));

									List<List<Long>>  dataList            = new ArrayList<>();
									List<List<Long>>  theHistoryList      = new ArrayList<>();
									List<Integer>     colorList           = new ArrayList<>();

									colorList.add(countColor);
										dataList.add(list);
										chart.setType(type);
										chart.setSelectable(true);
										chart.setSelectedColor(selectedColor);
										chart.setMode(mode);
										chart.setData(dataList);

										theHistoryList.add(valuesList);
										chart.setRawData(theHistoryList);

										// The top of the scale is the shifted range plus both
										// paddings, matching the offsets applied to the data.
										chart.setMaxValue(diff + paddingTop + paddingBottom);
/**************************************************************************************************************************************/
										chart.setColors(colorList);

										chart.setLineColor(countColor);
										chart.setStrokeWidth(3.0f);

										chart.setGridColor(Color.argb(50, Color.red(gridColor), Color.green(gridColor), Color.blue(gridColor)));
										chart.setGridStrokeWidth(2.0f);

										chart.setGridX((mode == Chart.MODE_LINES) ? gridX : 0);
										// The extra y lines cover the padding steps: two for line
										// charts, which are padded top and bottom, and one for the
										// area charts, which are padded only on top.
										chart.setGridY((mode == Chart.MODE_LINES) ? gridY + 2 : gridY + 1);

										// Width 0 with weight 1 lets the chart take the row space
										// left beside the y labels.
										TableRow.LayoutParams params = new TableRow.LayoutParams(0, Tools.dpToPixels(context, minHeight));
										params.weight = 1f;
										chart.setLayoutParams(params);
/**************************************************************************************************************************************/
										chart.addOnSelectedListener(this);

										chart.invalidate();
/**************************************************************************************************************************************/
// Y labels

									LinearLayout labelsY = (LinearLayout) chartLayout.findViewById(R.id.labelsY);

									// Labels go from minValueLayout to maxValueLayout in gridY
									// equal steps; area charts skip the zero label. Each label is
									// inserted at index 0, so the highest ends up on top.
									for (int i = (mode == Chart.MODE_LINES) ? 0 : 1; i < gridY + 1; i++) {
										float value = minValueLayout + (i * (float) diff / (float) gridY);

										Log.d("SmartHomeStatistics.drawStatistics: i = " + i + ", value = " + value);

										TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.smarthome_axis_label, null);

										view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 0, 1f));

										if (type == TYPE_TEMPERATURE)
											view.setText(String.format(Locale.US, "%2.1f", value / 10F));

										else if (type == TYPE_VOLTAGE)
											view.setText(String.format(Locale.US, "%.1f", value / 1000F));

										else if (type == TYPE_POWER)
											view.setText(String.format(Locale.US, "%.2f", value / 100F));

										else if ((type == TYPE_ENERGY_YEAR) || (type == TYPE_ENERGY_MONTH))
											view.setText(String.format(Locale.US, "%.1f", value / 1000F));

										else if (type == TYPE_HUMIDITY) {
											view.setText(String.format(Locale.US, "%.0f", value));
										}

										labelsY.addView(view, 0);
									}

									// Half-weight spacers at the top and bottom line the labels up
									// with the half-step padding bands of the chart.
									TextView margin = (TextView) LayoutInflater.from(context).inflate(R.layout.smarthome_axis_label, null);
									margin.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 0, 0.5f));
									labelsY.addView(margin, 0);

									TextView placeholder = (TextView) LayoutInflater.from(context).inflate(R.layout.smarthome_axis_label, null);
									placeholder.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 0, 0.5f));
									labelsY.addView(placeholder, labelsY.getChildCount());

/**************************************************************************************************************************************/
// X labels

									LinearLayout labelsX = chartLayout.findViewById(R.id.labelsX);

									// X labels run backwards from now in steps of period / gridX,
									// each inserted at index 0, so the oldest ends up on the left.
									Calendar calendar = Calendar.getInstance();

									long now = calendar.getTimeInMillis();
									long start = now;

									// Line charts start one step before now, e.g. a 24 h period
									// with gridX 12 gives labels at now−2 h down to now−22 h, 11
									// labels between 12 divisions.
									if (mode == Chart.MODE_LINES)
										start -= (period / gridX);

									// The do-while always adds at least one label, so a zero
									// period, with a step of 0, yields exactly one label and then
									// ends.
									do {
										Log.d("SmartHomeStatistics.drawStatistics: time = " + start + ", " + DateFormat.format("dd.MM.yyyy HH:mm:ss", new Date(start)));

										TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.smarthome_axis_label, null);
										view.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));

										if (type == TYPE_TEMPERATURE)
											view.setText(DateFormat.format("HH", new Date(start)));

										else if (type == TYPE_VOLTAGE)
											view.setText(DateFormat.format("HH:mm", new Date(start)));

										else if (type == TYPE_POWER)
											view.setText(DateFormat.format("HH:mm", new Date(start)));

										else if (type == TYPE_ENERGY_YEAR) {// offset by 10 days when it is beginning of month
											// Early in the month the date is moved forward by
											// 864,000,000 ms (10 days) before the month name is
											// taken.
											long offset = (calendar.get(Calendar.DAY_OF_MONTH) < 10) ? 864000000 : 0;
											view.setText(DateFormat.format("MMM", new Date(start + offset)));
										}

										else if (type == TYPE_ENERGY_MONTH)
											view.setText(DateFormat.format("d", new Date(start)));

										else if (type == TYPE_HUMIDITY) {
											view.setText(DateFormat.format("HH", new Date(start)));
										}

										start -= (period / gridX);

										labelsX.addView(view, 0);
									} while (start > now - period);

/**************************************************************************************************************************************/
									if (mode == Chart.MODE_LINES) {
										// Half-weight spacers at both ends of line-chart x labels
										// center each label on a grid line instead of between
										// lines.
										TextView start1 = (TextView) LayoutInflater.from(context).inflate(R.layout.smarthome_axis_label, null);
										start1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f));
										labelsX.addView(start1, 0);

										TextView end1 = (TextView) LayoutInflater.from(context).inflate(R.layout.smarthome_axis_label, null);
										end1.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5f));
										labelsX.addView(end1, labelsX.getChildCount());
									}
								}
							}
						}
					}
				}
			}
		}

		// updateView adds this count to decide between the no-data dialog and hiding the lone
		// chart's menu icon.
		return visibleCount;
	}

	/**************************************************************************************************************************************/

	@Override
	public void onRefresh()
	{
		// Pull-to-refresh runs the same load as play.
		refresh();
	}

	/**************************************************************************************************************************************/

	private void menu(Chart chart, View v, View imageViewMenu)
	{
		// Clears any selected point so no value stays highlighted while the menu is open.
		chart.setSelectedPosition(-1);

		LinearLayout  content = findViewById(R.id.content);
		// The chart's position in the content layout is used as its index in typeList, which
		// assumes each typeList entry produced exactly one chart.
		int           index   = content.indexOfChild(v);
		int           count   = content.getChildCount();
/**************************************************************************************************************************************/

		Log.d("SmartHomeStatistics.onLongClick: type = " + chart.getType() + ", index = " + index + ", count = " + count);
		PopupMenu popupMenu = new PopupMenu(context, imageViewMenu);
		popupMenu.getMenuInflater().inflate(R.menu.smarthome_statistics_popup, popupMenu.getMenu());
		// Hide needs another chart to remain; move up is offered only from index 2 on, since from
		// index 1 it equals move to top, and move down stops one earlier than move to end for the
		// same reason.
		popupMenu.getMenu().findItem(R.id.menuHide).setVisible(typeList.size() > 1);
		popupMenu.getMenu().findItem(R.id.menuMoveToTop).setVisible(index > 0);
		popupMenu.getMenu().findItem(R.id.menuMoveUp).setVisible(index > 1);
		popupMenu.getMenu().findItem(R.id.menuMoveDown).setVisible(index < count - 2);
		popupMenu.getMenu().findItem(R.id.menuMoveToEnd).setVisible(index < count - 1);

		popupMenu.setOnMenuItemClickListener(item ->
		{
			Log.d("SmartHomeStatistics.onMenuItemClick: item = " + item);
			// remove(int) takes the entry out by position before any action; Hide simply does not
			// put it back.
			typeList.remove(index);

			if (item.getItemId() == R.id.menuHide) {
				Snackbar snackbar = Snackbar.make(content, R.string.hiddenchartsHint, Snackbar.LENGTH_INDEFINITE);
				snackbar.setAction(R.string.filter, view -> toolbar.showOverflowMenu());
				// setDuration replaces the indefinite length with 10000 ms; the action opens the
				// overflow menu, which holds the filter item.
				snackbar.setDuration(10000);
				TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
				textView.setMaxLines(5);
				snackbar.show();
			}
/**************************************************************************************************************************************/
			if (item.getItemId() == R.id.menuMoveToTop)
				typeList.add(0, chart.getType());

			// After the removal the list is one shorter, so index − 1 moves the chart up one place
			// and index + 1 down one.
			if (item.getItemId() == R.id.menuMoveUp)
				typeList.add(index - 1, chart.getType());

			if (item.getItemId() == R.id.menuMoveDown)
				typeList.add(index + 1, chart.getType());

			// count − 1 equals the new size, so this appends.
			if (item.getItemId() == R.id.menuMoveToEnd)
				typeList.add(count - 1, chart.getType());
/**************************************************************************************************************************************/
			Settings.setPreference(context, boxId, "smartHomeStatistic_" + ain, Tools.implode(typeList, ","));
			// The new order was saved before this rebuild, so it survives a restart.
			updateView();
			return true;
		});

		popupMenu.show();
	}

	/**************************************************************************************************************************************/

	private void dialogFilter()
	{
		Log.d("SmartHomeStatistics.dialogFilter");
		// Offers every series present in the last response, whether shown or not, with shown ones
		// checked.
		List<Integer>         allTypes  = extractTypeList(xml);
		// Insertion order keeps the rows in the order of allTypes, which the callback indexes by
		// row position.
		LinkedHashMap<String, Boolean> map  = new LinkedHashMap<>();

		for (Integer i : allTypes) {
			switch (i) {
				case TYPE_TEMPERATURE:
					map.put(getString(R.string.temperature), typeList.contains(i)); break;

				case TYPE_VOLTAGE:
					map.put(getString(R.string.statisticsVoltage), typeList.contains(i)); break;

				case TYPE_POWER:
					map.put(getString(R.string.statisticsPower), typeList.contains(i)); break;

				case TYPE_ENERGY_YEAR:
					map.put(getString(R.string.statisticsEnergyYear), typeList.contains(i)); break;

				case TYPE_ENERGY_MONTH:
					map.put(getString(R.string.statisticsEnergyMonth), typeList.contains(i)); break;

				case TYPE_HUMIDITY:
					map.put(getString(R.string.statisticsHumidity), typeList.contains(i)); break;
			}
		}

		Log.d("SmartHomeStatistics.dialogFilter: allTypes = " + allTypes);
		Log.d("SmartHomeStatistics.dialogFilter: typeList = " + typeList);
		Log.d("SmartHomeStatistics.dialogFilter: map = " + map);

		AlertDialogExt dialog = new AlertDialogExt(context);
		dialog.setTitle(R.string.filter);
		// Each tick takes effect at once: the list is saved and the charts are redrawn while the
		// dialog stays open.
		dialog.setMultiChoiceItems(map, (dialogInterface, index, item, checked) ->
		{
			Log.d("SmartHomeStatistics.dialogFilter.onChecked: index = " + index + ", item = " + item + ", type = " + allTypes.get(index));

			// A checked type is appended, so a type shown again goes to the bottom.
			if (checked) {
				typeList.add(allTypes.get(index));
				Settings.setPreference(context, boxId, "smartHomeStatistic_" + ain, Tools.implode(typeList, ","));
				updateView();
			} else {
				// The last visible type cannot be unchecked; the row is re-checked instead.
				// remove(Integer) removes by value, not by position.
				if (typeList.size() > 1) {
					typeList.remove(allTypes.get(index));
					Settings.setPreference(context, boxId, "smartHomeStatistic_" + ain, Tools.implode(typeList, ","));
					updateView();
				} else {
					((AlertDialog)dialogInterface).getListView().setItemChecked(index, true);
				}
			}

			Log.d("SmartHomeStatistics.dialogFilter.onChecked: typeList = " + typeList);
		});

		dialog.show();
	}

	@Override
	public String onSelected(Chart chart, long value) {
		Log.d("SmartHomeStatistics.onSelected: type = " + chart.getType() + ", rawValue = " + value);
		// Text the chart shows for a selected point: the raw value converted by formatValue.
		return String.valueOf(formatValue(chart.getType(), value));
	}

	private float formatValue(int type, long value) {
		// Raw divisors per type: temperature / 10, voltage / 1000, power / 100, energy / 1000,
		// humidity unchanged; e.g. a raw temperature of 215 gives 21.5. Any other type gives 0.
		float floatValue = 0;

		if (type == TYPE_TEMPERATURE)
			floatValue = value / 10F;

		if (type == TYPE_VOLTAGE)
			floatValue = value / 1000F;

		if (type == TYPE_POWER)
			floatValue = value / 100F;

		if ((type == TYPE_ENERGY_YEAR) || (type == TYPE_ENERGY_MONTH))
			floatValue = value / 1000F;

		if (type == TYPE_HUMIDITY) {
			floatValue = value;
		}

		return floatValue;
	}
}
/**************************************************************************************************************************************/
