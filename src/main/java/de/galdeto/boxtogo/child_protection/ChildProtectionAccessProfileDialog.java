/*
 * Shows and edits one child-protection access profile of a box: its name, time limit with a weekly
 * timetable, per-day budgets, guest and sharing flags and a parental filter. onCreate reads the
 * box id, profile id, mode and profile from the intent and adds one budget row per weekday. In
 * mode 1 it creates a default profile; otherwise it checks that the database entry exists before
 * refreshView copies the profile into the widgets. On OK, checkEdit copies the widgets back into
 * the profile and editProfile hands it to ConnectionService; confirming deletion sends mode 3
 * instead. The timetable dialog converts between the profile's periods and a per-day grid of slots
 * through readTimetable and saveTimetable, at a resolution kept in the settings.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.DayTimeSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChildProtectionAccessProfileDialog extends BoxToGoActivity
{
	private final Context context = this;
	
	private int boxId;
	/**
	 * 1 adds a new profile and 2 is the default used when the intent has no mode; the delete
	 * button passes 3 to editProfile directly instead of this field.
	 */
	private int mode;
	/**
	 * Edited in place: it comes from the intent, or is new in mode 1, and checkEdit and
	 * saveTimetable both write into it before it is sent.
	 */
	ChildProtectionAccessProfile profile;

	private EditText editTextName;
	private RadioGroup radioGroupTimeLimit;
	private RadioButton radioButtonTimeUnlimited;
	private RadioButton radioButtonTimeLimited;
	private RadioButton radioButtonTimeNever;
	private Button buttonTimetable;

	private RadioGroup radioGroupBudget;
	private RadioButton radioButtonBudgetUnlimited;
	private RadioButton radioButtonBudgetLimited;
	private LinearLayout layoutBudget;
	private TableLayout tableLayoutBudget;

	private CheckBox checkBoxShareBudget;
	private CheckBox checkBoxDisallowGuest;
	
	private CheckBox checkBoxParental;
	private LinearLayout layoutFilter;
	private RadioGroup radioGroupFilter;
	private CheckBox checkBoxBpjm;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate and setContentView, so the theme and language apply to the
		// layout inflated below.
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.child_protection_access_pofile);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		setTitle(R.string.accessProfile);


		// Übergebene Parameter verarbeiten
		boxId = getIntent().getIntExtra("boxid", 0);
		String profileId = getIntent().getStringExtra("profile");
		mode = getIntent().getIntExtra("mode", 2);
		Log.d("ChildProtectionAccessProfileDialog.onCreate: boxId = " + boxId + ", profileId = " + profileId + ", mode = " + mode);
		// May be null when the intent has no "data" extra; outside mode 1 the checks below then
		// close the dialog.
		profile = getIntent().getParcelableExtra("data");
		Log.d("ChildProtectionAccessProfileDialog.onCreate: profile = " + profile);


		// Speichern
		Button buttonOk = findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(v ->
		{
			// checkEdit both validates and writes the widgets into the profile; on false the
			// dialog stays open with focus on the first bad field.
			if (checkEdit())
			{
				editProfile(mode);
				finish();
			}
		});


		// Deaktivieren / Löschen
		Button buttonDeactivate = findViewById(R.id.buttonDeactivate);
		buttonDeactivate.setOnClickListener(v ->
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(profile.getName());
			builder.setMessage(R.string.deleteProfileQuestion);
			builder.setPositiveButton(R.string.yes, (dialog, id) ->
			{
				// Widget edits are not copied first, because checkEdit is not called, so the
				// profile goes out as it was loaded.
				editProfile(3);
				finish();
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		});

		
		// View vorbereiten
		editTextName = findViewById(R.id.editTextName);
		radioGroupTimeLimit = findViewById(R.id.radioGroupTimeLimit);
		radioButtonTimeUnlimited = findViewById(R.id.radioButtonTimeUnlimited);
		radioButtonTimeNever = findViewById(R.id.radioButtonTimeNever);
		radioButtonTimeLimited = findViewById(R.id.radioButtonTimeLimited);
		buttonTimetable = findViewById(R.id.buttonTimetable);
		
		radioGroupBudget = findViewById(R.id.radioGroupBudget);
		radioButtonBudgetUnlimited = findViewById(R.id.radioButtonBudgetUnlimited);
		radioButtonBudgetLimited = findViewById(R.id.radioButtonBudgetLimited);
		layoutBudget = findViewById(R.id.layoutBudget);
		tableLayoutBudget = findViewById(R.id.tableBudget);

		checkBoxShareBudget = findViewById(R.id.checkBoxShareBudget);
		checkBoxDisallowGuest = findViewById(R.id.checkBoxDisallowGuest);

		checkBoxParental = findViewById(R.id.checkBoxParental);
		layoutFilter = findViewById(R.id.layoutFilter);
		radioGroupFilter = findViewById(R.id.radioGroupFilter);
		checkBoxBpjm = findViewById(R.id.checkBoxBpjm);



		// Eine Zeile pro Wochentag zur Tabelle hinzufügen
		String[] weekdaysEntries = getResources().getStringArray(R.array.weekdaysEntries);
		// Row i tags its hour field 2*i and its minute field 2*i + 1, e.g. row 2 gets tags 4 and
		// 5; refreshView and checkEdit find the fields only by these tags.
		for (int i = 0; i < weekdaysEntries.length; i++)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			TableRow tableRow = (TableRow) inflater.inflate(R.layout.child_protection_budget_row, null);
			tableLayoutBudget.addView(tableRow);
			((TextView) tableRow.findViewById(R.id.textViewWeekday)).setText(weekdaysEntries[i]);
			((EditText) tableRow.findViewById(R.id.editTextHour)).setTag(i*2);
			((EditText) tableRow.findViewById(R.id.editTextMin)).setTag(i*2 + 1);
		}


		// New profile defaults: unlimited time (0), unlimited budget (0), blacklist filter (1)
		// with the BPJM box checked.
		if (mode == 1)
		{
			setTitle(R.string.addProfile);
			buttonDeactivate.setVisibility(View.GONE);
			
			profile = new ChildProtectionAccessProfile();
			profile.setNameEditable(true);
			profile.setTimeLimit(0);
			profile.setBudget(0);
			profile.setShareBudget(false);
			profile.setDisallowGuest(false);
			profile.setFilter(1);
			profile.setBpjm(true);
			refreshView();
		}
		else if (Tools.isNotEmpty(profileId) && profile != null)
		{
			// Profil aus DB lesen
			ChildProtectionEntry entry = MiscDatabase.getInstance().queryChildProtection(context.getContentResolver(), boxId,
					profileId);
			Log.d("ChildProtectionAccessProfileDialog.onCreate: entry = " + entry);
			// The entry only confirms the profile exists and decides whether deleting is offered;
			// the widgets are still filled from the profile passed in the intent.
			if (entry != null)
			{
				buttonDeactivate.setVisibility(entry.isDeleteable() ? View.VISIBLE : View.GONE);
				refreshView();
			}
			else
			{
				Toast.makeText(context, R.string.accessProfileNotFound, Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else
		{
			// Reached when the profile id is empty or the intent carries no profile, in any mode
			// other than 1.
			Toast.makeText(context, R.string.accessProfileNotFound, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	
	/**
	 * The parameter shadows the mode field, so the delete path can send 3 without changing the
	 * dialog's own mode.
	 */
	private void editProfile(int mode)
	{
		Intent service = new Intent(context, ConnectionService.class);
		service.putExtra("action", "editChildProtectionProfile");
		service.putExtra("boxid", boxId);
		service.putExtra("mode", mode);
		service.putExtra("data", profile);
		Main.startService(context, service);
	}


	/** View mit Daten befüllen */
	private void refreshView()
	{
		Log.d("ChildProtectionAccessProfileDialog.refreshView");
		
		editTextName.setText(profile.getName());
		editTextName.setEnabled(profile.isNameEditable());
		// The title shows the profile name only for a read-only name while editing in mode 2.
		if (!profile.isNameEditable() && mode == 2) setTitle(profile.getName());
		
		// Time limit codes: 0 unlimited, 1 never, 2 limited; only 2 enables the timetable button.
		radioButtonTimeUnlimited.setChecked(profile.getTimeLimit() == 0);
		radioButtonTimeNever.setChecked(profile.getTimeLimit() == 1);
		radioButtonTimeLimited.setChecked(profile.getTimeLimit() == 2);
		buttonTimetable.setEnabled(profile.getTimeLimit() == 2);
		// Registered after the initial setChecked calls, so they do not fire it; from then on it
		// keeps the timetable button in step with the user's choice.
		radioGroupTimeLimit.setOnCheckedChangeListener((group, checkedId) ->
				buttonTimetable.setEnabled(checkedId == R.id.radioButtonTimeLimited));
		
		// For -1 no option was checked above, and all options are disabled, so checkEdit finds
		// none checked and writes -1 back unchanged.
		if (profile.getTimeLimit() == -1)
		{
			for (int i = 0; i < radioGroupTimeLimit.getChildCount(); i++)
			{
				radioGroupTimeLimit.getChildAt(i).setEnabled(false);
			}
		}
		buttonTimetable.setOnClickListener(v -> dialogTimetable());
		
		// Budget codes: 0 unlimited, 1 limited; only 1 shows the per-day table.
		radioButtonBudgetUnlimited.setChecked(profile.getBudget() == 0);
		radioButtonBudgetLimited.setChecked(profile.getBudget() == 1);
		layoutBudget.setVisibility(profile.getBudget() == 1 ? View.VISIBLE : View.GONE);
		radioGroupBudget.setOnCheckedChangeListener((group, checkedId) ->
				layoutBudget.setVisibility(checkedId == R.id.radioButtonBudgetLimited ? View.VISIBLE : View.GONE));

		if (profile.getBudget() == -1)
		{
			for (int i = 0; i < radioGroupBudget.getChildCount(); i++)
			{
				radioGroupBudget.getChildAt(i).setEnabled(false);
			}
		}

		// Loaded only when exactly seven days are present, otherwise the fields keep the layout's
		// defaults; day i fills tags 2*i and 2*i + 1, e.g. day 1 goes to tags 2 and 3.
		if ((profile.getBudgetDays() != null) && (profile.getBudgetDays().size() == 7))
		{
			// Daten laden und in die Tabelle schreiben
			for (int i = 0; i < 7; i++)
			{
				((TextView) tableLayoutBudget.findViewWithTag(i*2)).setText(String.valueOf(profile.getBudgetDays().get(i).getHour1()));
				((TextView) tableLayoutBudget.findViewWithTag(i*2 + 1)).setText(String.valueOf(profile.getBudgetDays().get(i).getMin1()));
			}
		}

		checkBoxShareBudget.setChecked(profile.isShareBudget());
		checkBoxDisallowGuest.setChecked(profile.isDisallowGuest());

		checkBoxParental.setChecked(profile.isParental());
		layoutFilter.setVisibility(profile.isParental() ? View.VISIBLE : View.GONE);
		checkBoxParental.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			layoutFilter.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			if (isChecked)
			{
				// ScrollView ggf. komplett nach unten scrollen, damit ganzes Layout sichtbar ist
				layoutFilter.getParent().requestChildFocus(layoutFilter, layoutFilter);
			}
		});

		// ID vom RadioButton auswählen
		radioGroupFilter.check(profile.getFilter() == -1 ? -1 : profile.getFilter() == 0 ? R.id.radioButtonWhitelist : R.id.radioButtonBlacklist);

		// BPJM is only editable for filter 1, the blacklist; a value like 2 would still check
		// blacklist but leave BPJM disabled.
		checkBoxBpjm.setEnabled(profile.getFilter() == 1);
		radioGroupFilter.setOnCheckedChangeListener((group, checkedId) ->
				checkBoxBpjm.setEnabled(checkedId == R.id.radioButtonBlacklist));

		// A filter of -1 also locks the parental checkbox, so none of the filter settings can be
		// changed.
		if (profile.getFilter() == -1)
		{
			checkBoxParental.setEnabled(false);
			for (int i = 0; i < radioGroupFilter.getChildCount(); i++)
			{
				radioGroupFilter.getChildAt(i).setEnabled(false);
			}
		}

		// Set regardless of the enabled state, so a disabled box still shows the stored value.
		checkBoxBpjm.setChecked(profile.isBpjm());
	}


	/**
	 * Builds a grid of 7 days with 24 * numPerHour slots each, marking a slot when it lies inside
	 * a period of that day. It also rebuilds the hour labels, each of which toggles its slot row
	 * across all days.
	 */
	private void readTimetable(View view)
	{
		Log.d("ChildProtectionAccessProfileDialog.readTimetable");

		DayTimeSelector timetable = view.findViewById(R.id.timetable);
		int resolution = Settings.getIntPreference(context, "timetableResolution");
		// Resolution 15 gives 4 slots per hour, 96 per day; resolution 60 gives 1 per hour, 24 per
		// day.
		int numPerHour = 60 / resolution;

		// leere Datenstruktur erzeugen
		List<List<Boolean>> data = new ArrayList<>();
		timetable.setData(data);

		// Datenstruktur mit Daten füllen
		// 7 Arrays, eins für jeden Tag
		for (int d = 0; d < 7; d++)
		{
			List<Boolean> day = new ArrayList<>();
			data.add(day);
			// Datenfelder erzeugen, pro Tag 24h à 60 min, jeweils getrennt nach der in den Einstellungen definierten Auflösung
			for (int p = 0; p < numPerHour * 24; p++)
			{
				boolean on = false;

				// alle Periods durchgehen
				for (TimePeriod period : profile.getPeriods())
				{
					// Only the start day is compared, and the end time is taken on that same day;
					// both start and end minutes round up to the next slot.
					if (period.getDayOfWeek1() == d)
					{
						// Start und Ende in diesem Slot "belegen"
						int start = period.getHour1() * numPerHour + (int) Math.ceil((float) period.getMin1() / (float) resolution);
						int end = period.getHour2() * numPerHour + (int) Math.ceil((float) period.getMin2() / (float) resolution);
						// Slots from start inclusive to end exclusive are on; e.g. at resolution
						// 30, 08:15 to 09:10 gives start 16 + ceil(0.5) = 17 and end 18 +
						// ceil(0.33) = 19, so slots 17 and 18 (08:30 to 09:30) are on.
						if ((p >= start) && (p < end)) on = true;
					}
				}
				day.add(on);
			}
		}
		Log.d("ChildProtectionAccessProfileDialog.readTimetable: data = " + data);

		// y-Achse mit Inhalt füllen
		LinearLayout yAxisLayout = view.findViewById(R.id.yAxis);
		// Needed because a resolution change calls this again; without it the old labels would
		// stay alongside the new ones.
		yAxisLayout.removeAllViews();
		// The loop runs to hour 24 only to add a single "24:00" end label, which breaks out before
		// getting a click handler; e.g. resolution 30 yields 48 clickable labels plus that one.
		for (int h = 0; h < 25; h++)
		{
			for (int m = 0; m < numPerHour; m++)
			{
				final int y = h * numPerHour + m;
				LayoutInflater inflater = LayoutInflater.from(context);
				TextView yAxisTextView = (TextView) inflater.inflate(R.layout.child_protection_timetable_y_axis,yAxisLayout, false);
				// Locale.ENGLISH keeps the digits in Western form whatever the device language.
				yAxisTextView.setText(String.format(Locale.ENGLISH, "%02d:%02d", h, m * resolution));
				yAxisLayout.addView(yAxisTextView);
				if (h == 24) break;
				yAxisTextView.setOnClickListener(v ->
				{
					Log.d("ChildProtectionAccessProfileDialog.readTimetable.yAxis.onClick: y = " + y);
					// Prüfen, ob schon alle ausgewählt sind
					int num = 0;
					// Reads the selector's data at click time rather than the local list, so it
					// acts on whatever grid the selector currently holds.
					for (int d = 0; d < 7; d++)
					{
						if (timetable.getData().get(d).get(y)) num++;
					}
					// Wenn ja, alle abwählen; wenn nein, alle auswählen
					for (int d = 0; d < 7; d++)
					{
						timetable.getData().get(d).set(y, num != 7);
					}
					timetable.invalidate();
				});
			}
		}
	}

	/**
	 * Turns the grid back into periods: each run of selected slots in a day becomes one period
	 * from the run's first slot to the first slot after it, on the same day.
	 */
	private void saveTimetable(DayTimeSelector timetable)
	{
		Log.d("ChildProtectionAccessProfileDialog.saveTimetable");

		int resolution = Settings.getIntPreference(context, "timetableResolution");
		int numPerHour = 60 / resolution;

		// Clearing first means the grid fully replaces all earlier periods.
		profile.getPeriods().clear();

		// alle TAGE durchgehen
		for (int d = 0; d < timetable.getData().size(); d++)
		{
			// für jeden Tag alle UHRZEIT-Slots durchgehen
			int size = timetable.getData().get(d).size();
			boolean prevValue = false;
			int start = -1;
			for (int i = 0; i < size; i++)
			{
				boolean value = timetable.getData().get(d).get(i);
				// Prüfen, ob ein Wechsel statt gefunden hat

				// Fängt ein Block vielleicht neu an?
				if (value && !prevValue)
				{
					// Neuer Start
					start = i;
				}
				// Ist prevValue = true und value jetzt = false?
				// Oder:
				// Ist der letzte Slot des Tages belegt -> Block bis Mitternacht abschließen
				if ((start >= 0) && ((prevValue && !value) || (value && (i == size - 1))))
				{
					// A run reaching the day's last slot ends at the slot count, e.g. at
					// resolution 60 a run through slot 23 ends at 24, i.e. 24:00; the larger i
					// also ends the loop.
					i = (value && i == size - 1) ? i + 1 : i;

					// E.g. at resolution 15, a run over slots 34 to 37 ends at slot 38 and becomes
					// 08:30 (34/4 = 8, 34%4 = 2 → 30) to 09:30 (38/4 = 9, 38%4 = 2 → 30).
					TimePeriod period =
							new TimePeriod(d, start / numPerHour, (start % numPerHour) * resolution,
							d, i / numPerHour, (i % numPerHour) * resolution);
					profile.getPeriods().add(period);
					start = -1;
				}
				prevValue = value;
			}
		}
		Log.d("ChildProtectionAccessProfileDialog.saveTimetable: periods = " + profile.getPeriods());
	}
	
	/**
	 * Builds the timetable dialog: a select-all icon, weekday headers that toggle a whole day, the
	 * grid filled by readTimetable, an OK button that saves it and a resolution choice that
	 * re-grids it.
	 */
	private void dialogTimetable()
	{
		Log.d("ChildProtectionAccessProfileDialog.dialogTimetable");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = LayoutInflater.from(context).inflate(R.layout.child_protection_timetable, null);
		builder.setView(view);
		final DayTimeSelector timetable = view.findViewById(R.id.timetable);
		final ImageView imageViewSelectAll = view.findViewById(R.id.imageViewSelectAll);
		imageViewSelectAll.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_select_all_large));
		imageViewSelectAll.setOnClickListener(v ->
		{
			Log.d("ChildProtectionAccessProfileDialog.dialogTimetable.imageViewSelectAll.onClick");
			// Prüfen, ob schon alle ausgewählt sind
			int num = 0;
			for (int x = 0; x < timetable.getData().size(); x++)
			{
				for (int y = 0; y < timetable.getData().get(x).size(); y++)
				{
					if (timetable.getData().get(x).get(y)) num++;
				}
			}
			// Wenn ja, alle abwählen; wenn nein, alle auswählen
			for (int x = 0; x < timetable.getData().size(); x++)
			{
				for (int y = 0; y < timetable.getData().get(x).size(); y++)
				{
					// Slots are set unless all are already on; the total is the day count times
					// one day's slot count, which covers every slot because readTimetable gives
					// each day the same length.
					timetable.getData().get(x).set(y, num != timetable.getData().size() * timetable.getData().get(x).size());
				}
			}
			timetable.invalidate();
		});

		LinearLayout xAxisLayout = view.findViewById(R.id.xAxis);
		// Header x matches day index d in the grid, so clicking it toggles that day's whole
		// column.
		for (int x = 0; x < 7; x++)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			TextView xAxisTextView = (TextView) inflater.inflate(R.layout.child_protection_timetable_x_axis, xAxisLayout, false);
			xAxisTextView.setText(getResources().getStringArray(R.array.weekdaysShort)[x]);
			xAxisLayout.addView(xAxisTextView);
			final int xx = x;
			xAxisTextView.setOnClickListener(v ->
			{
				Log.d("ChildProtectionAccessProfileDialog.dialogTimetable.xAxis.onClick: x = " + xx);
				// Prüfen, ob schon alle ausgewählt sind
				int num = 0;
				for (int y = 0; y < timetable.getData().get(xx).size(); y++)
				{
					if (timetable.getData().get(xx).get(y)) num++;
				}
				// Wenn ja, alle abwählen; wenn nein, alle auswählen
				for (int y = 0; y < timetable.getData().get(xx).size(); y++)
				{
					timetable.getData().get(xx).set(y, num != timetable.getData().get(xx).size());
				}
				timetable.invalidate();
			});
		}
		// Read here only to preselect the resolution button further down.
		final int resolution = Settings.getIntPreference(context, "timetableResolution");
		readTimetable(view);

		// OK sits in the custom view, so the shown dialog is kept to dismiss it; closing the
		// dialog otherwise leaves the periods as last saved.
		final AlertDialog dialog = builder.show();
		final Button buttonOk = view.findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(v ->
		{
			saveTimetable(timetable);
			dialog.dismiss();
		});

		// Mehr/Weniger Button
		final LinearLayout layoutMore = view.findViewById(R.id.layoutMore);
		final Button buttonMore = view.findViewById(R.id.buttonMore);
		buttonMore.setText(getString(R.string.more) + "\u25bc");
		buttonMore.setOnClickListener((v) ->
		{
			// A null tag means collapsed: the first click sets tag 1, shows layoutMore and
			// switches the label to "less ▲".
			boolean more = v.getTag() != null;
			buttonMore.setText(more ? getString(R.string.more) + "\u25bc" : getString(R.string.less) + "\u25b2");
			v.setTag(more ? null : 1);
			layoutMore.setVisibility(more ? View.GONE : View.VISIBLE);
		});

		// Minuten-RadioGroup
		final RadioGroup radioGroupResolution = view.findViewById(R.id.radioGroupResolution);
		// Any resolution other than 15 or 30 selects the 60-minute button.
		radioGroupResolution.check(resolution == 15 ? R.id.radioButton15 : resolution == 30 ? R.id.radioButton30 : R.id.radioButton60);
		radioGroupResolution.setOnCheckedChangeListener((group, checkedId) ->
		{
			// saveTimetable must run before the new value is stored, since it converts slots with
			// the current resolution; readTimetable then rebuilds the grid at the new one.
			// Coarsening rounds: 08:15 to 08:45 at 60 gives start 8 + 1 = 9 and end 8 + 1 = 9, so
			// no slot stays on.
			int newResolution = checkedId == R.id.radioButton15 ? 15 : checkedId == R.id.radioButton30 ? 30 : 60;
			// zunächst Daten speichern
			saveTimetable(timetable);
			// Neue Auflösung speichern
			Settings.setPreference(context, "timetableResolution", newResolution);
			// Daten nochmal laden
			readTimetable(view);
		});
	}
	

	/**
	 * Returns false at the first invalid field and focuses it; values checked before that point,
	 * such as the name, are already written into the profile.
	 */
	private boolean checkEdit()
	{
		Log.d("ChildProtectionAccessProfileDialog.checkEdit");
		
		if (profile.isNameEditable())
		{
			String name = editTextName.getText().toString();
			if (Tools.isEmpty(name))
			{
				editTextName.requestFocus();
				return false;
			}
			profile.setName(name);
		}
		
		// No checked button maps back to -1, matching the disabled-group case in refreshView.
		profile.setTimeLimit(radioButtonTimeUnlimited.isChecked() ? 0 : radioButtonTimeNever.isChecked() ? 1 : radioButtonTimeLimited.isChecked() ? 2 : -1);
		profile.setBudget(radioButtonBudgetUnlimited.isChecked() ? 0 : radioButtonBudgetLimited.isChecked() ? 1 : -1);
		// Replaced with a fresh list on every save, so an unlimited budget sends an empty list.
		profile.setBudgetDays(new ArrayList<>());

		if (radioButtonBudgetLimited.isChecked())
		{
			for (int i = 0; i < 7; i++)
			{
				// Daten laden und auf Plausibilität prüfen
				EditText editTextHour = tableLayoutBudget.findViewWithTag(i*2);
				EditText editTextMin = tableLayoutBudget.findViewWithTag(i*2 + 1);
				String sHour = editTextHour.getText().toString();
				String sMin = editTextMin.getText().toString();
				if (!Tools.isNumeric(sHour))
				{
					editTextHour.requestFocus();
					return false;
				}
				if (!Tools.isNumeric(sMin))
				{
					editTextMin.requestFocus();
					return false;
				}
				int hour = Integer.parseInt(sHour);
				int min = Integer.parseInt(sMin);
				// Accepted budgets run from 0:01 to 24:00; e.g. 24 h 0 min gives 1440 and passes,
				// 24 h 1 min fails the total check and 0 h 0 min fails the zero check.
				if (hour > 24)
				{
					editTextHour.requestFocus();
					return false;
				}
				if (min > 59)
				{
					editTextMin.requestFocus();
					return false;
				}
				if (hour * 60 + min > 24 * 60)
				{
					editTextHour.requestFocus();
					return false;
				}
				if (hour + min == 0)
				{
					editTextHour.requestFocus();
					return false;
				}
				// In das Profil speichern
				profile.getBudgetDays().add(new TimePeriod(i, hour, min, 0, 0, 0));
			}
		}

		profile.setShareBudget(checkBoxShareBudget.isChecked());
		profile.setDisallowGuest(checkBoxDisallowGuest.isChecked());
		profile.setParental(checkBoxParental.isChecked());
		// Inverse of the mapping in refreshView: whitelist 0, blacklist 1, nothing selected -1.
		profile.setFilter(radioGroupFilter.getCheckedRadioButtonId() == R.id.radioButtonWhitelist ? 0 : radioGroupFilter.getCheckedRadioButtonId() == R.id.radioButtonBlacklist ? 1 : -1);
		profile.setBpjm(checkBoxBpjm.isChecked());

		return true;
	}








	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		Log.d("ChildProtectionAccessProfileDialog.onBackPressed");
		
		// After one second, a broadcast on the child-protection update action tells the receiver
		// to stop its refresh animation; it uses the context captured here after the activity has
		// closed.
		Handler handler = new Handler();
		final Context context = this;
		handler.postDelayed(() ->
		{
			Intent intent = new Intent("de.galdeto.boxtogo.ChildProtection.UPDATE");
			intent.putExtra("action", "stopRefreshAnimation");
			context.sendBroadcast(intent);
		}, 1000);
	}
}
