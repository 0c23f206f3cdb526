/*
 * Dialog-styled activity for choosing the target temperature of a heating controller. The entry is
 * loaded from the database by id, or through a home screen widget when no id is given. A picker
 * offers On, Off and 8.0° to 28.0° in half steps, radio buttons offer On, Off, Save, Comfort,
 * Boost and an optional ask-each-time choice, and a spinner gives the boost value. Radio clicks
 * move the picker and picker changes update the radios. OK encodes the choice and either returns
 * it to the caller or sends it to ConnectionService, depending on the mode.
 */
package de.galdeto.boxtogo.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.widget.WidgetEntry;

import java.util.Locale;

public class TemperatureSelectDialog extends BoxToGoActivity implements View.OnClickListener {
	/**
	 * Negative sentinels for the temperature extra and result: ask each time, not given (the
	 * entry's target is then used) and boost.
	 */
	public static final int TEMPERATURE_SHOW_DIALOG = -1;
	public static final int TEMPERATURE_UNKNOWN = -2;
	public static final int TEMPERATURE_BOOST = -3;

    /**
     * MODE_SET sends the choice to the service; MODE_FOR_RESULT hands it back to the calling
     * activity.
     */
    public static final int MODE_SET = 0;
	public static final int MODE_FOR_RESULT = 1;

	/**
	 * The activity itself, kept for use inside the lambdas below.
	 */
	private final Context context = this;

	private RadioButton radioButtonDialog;
	private RadioButton radioButtonOn;
	private RadioButton radioButtonOff;
	private RadioButton radioButtonSave;
	private RadioButton radioButtonComfort;
	private RadioButton radioButtonBoost;

	private NumberPicker numberPicker;
	private Spinner boostSpinner;

	private SmartHomeEntry smartHomeEntry;

	private int mode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("TemperatureSelectDialog.onCreate");

		Settings.refreshDialogThemeAndLanguage(context);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.temperature_select);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		Intent intent = getIntent();
		int boxId = intent.getIntExtra("boxid", 0);
        // An id of -1 means no entry was passed, so the widget path below is tried.
        long id = getIntent().getLongExtra("id", -1);
        mode = getIntent().getIntExtra("mode", MODE_SET);
        int temperature = getIntent().getIntExtra("temperature", TEMPERATURE_UNKNOWN);
		int boost = getIntent().getIntExtra("boost", -1);
        int appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        boolean showDialogOption = getIntent().getBooleanExtra("showDialogOption", false);
        boolean showStatisticsButton = getIntent().getBooleanExtra("showStatisticsButton", true);

		Log.d("TemperatureSelectDialog.onCreate: boxId = "+boxId+", id = "+id+", widgetId = "+appWidgetId+", mode = "+mode+", temperature = "+temperature+", boost = "+boost);

        RadioGroup radioGroup = findViewById(R.id.radioGroupTemperature);
        radioButtonDialog = findViewById(R.id.radioButtonDialog);
		radioButtonOn = findViewById(R.id.radioButtonOn);
		radioButtonOff = findViewById(R.id.radioButtonOff);
		radioButtonSave  = findViewById(R.id.radioButtonSave);
		radioButtonComfort = findViewById(R.id.radioButtonComfort);
		radioButtonBoost = findViewById(R.id.radioButtonBoost);

        radioButtonDialog.setVisibility(showDialogOption ? View.VISIBLE : View.GONE);
        radioButtonDialog.setOnClickListener(this);
        radioButtonOn.setOnClickListener(this);
        radioButtonOff.setOnClickListener(this);
        radioButtonSave.setOnClickListener(this);
        radioButtonComfort.setOnClickListener(this);
		radioButtonBoost.setOnClickListener(this);

		numberPicker = findViewById(R.id.numberPicker);
		boostSpinner = findViewById(R.id.boostSpinner);

        WidgetEntry widgetEntry = MiscDatabase.getInstance().queryWidget(getContentResolver(), appWidgetId);

        // A passed entry id wins over the widget; without either, no entry is found.
        if (id >= 0) {
            smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);

            if (smartHomeEntry != null) {
                setTitle(smartHomeEntry.getName());
            }
        }
        else if (widgetEntry != null) {
            Log.d("TemperatureSelectDialog.onCreate: widgetEntry = "+widgetEntry);

            // The widget's action id selects the entry among the heating controllers of the
            // widget's box.
            smartHomeEntry = MiscDatabase.getInstance().querySmartHome(context, widgetEntry.getBoxId(), SmartHomeEntry.FUNCTION_BITMASK_HEATING_CONTROLLER).get(widgetEntry.getActionId());

            setTitle(widgetEntry.getDescription());
        }
		Log.d("TemperatureSelectDialog.onCreate: smartHomeEntry = "+smartHomeEntry);

		// Without an entry, the picker, spinner and buttons below are never set up.
		if (smartHomeEntry != null) {
			// 43 values: On and Off plus the 41 steps from 8.0 to 28.0 in 0.5 steps; 0.5 is exact
			// in float, so the loop reaches 28.0.
			String temperaturesString[] = new String[43];
			int i = 0;

			temperaturesString[i++] = context.getString(R.string.on);
			temperaturesString[i++] = context.getString(R.string.off);
			for (float degree = 8.0f; degree <= 28.0f; degree += 0.5) {
				temperaturesString[i++] = String.format(Locale.US, "%.1f°", degree);
			}

            numberPicker.setMaxValue(42);
            numberPicker.setMinValue(0);
            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setDisplayedValues(temperaturesString);

			// When the caller passes no temperature, the entry's current target is preselected.
			if (temperature == TEMPERATURE_UNKNOWN)
				temperature = smartHomeEntry.gettSoll();

			if (temperature == TEMPERATURE_SHOW_DIALOG) {
				radioButtonDialog.setChecked(true);
				numberPicker.setEnabled(false);
			}
			else {
                numberPicker.setEnabled(true);
            }

			// Values 254 and 253 map to picker indexes 0 (On) and 1 (Off); other values are index
			// plus 14, e.g. 40 gives index 26, shown as "20.0°", so one unit is half a degree.
			if (temperature == 254) {
				radioButtonOn.setChecked(true);
				numberPicker.setValue(0);
			}
			else if (temperature == 253) {
				radioButtonOff.setChecked(true);
				numberPicker.setValue(1);
			}
			else if (temperature == smartHomeEntry.gettAbsenk()) {
				radioButtonSave.setChecked(true);
				numberPicker.setValue(temperature-14);
			}
			else if (temperature == smartHomeEntry.gettKomfort()) {
				radioButtonComfort.setChecked(true);
				numberPicker.setValue(temperature-14);
			}
			else if (temperature == TEMPERATURE_BOOST) {
				radioButtonBoost.setChecked(true);
			}
			else {
				numberPicker.setValue(temperature - 14);
			}

            // Avoid choosing the number by opening the keyboard
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

			// Maps a new picker index back to a radio: 0 checks On, 1 checks Off, and other
			// indexes plus 14 check Save or Comfort when equal, else the group is cleared.
			numberPicker.setOnValueChangedListener((picker, oldVal, temperature1) -> {
				if (temperature1 == 0)
					radioButtonOn.setChecked(true);
				else if (temperature1 == 1)
					radioButtonOff.setChecked(true);
				else {
					temperature1 += 14;

					if (temperature1 == smartHomeEntry.gettAbsenk())
						radioButtonSave.setChecked(true);
					else if (temperature1 == smartHomeEntry.gettKomfort())
						radioButtonComfort.setChecked(true);
					else
						radioGroup.clearCheck();
				}
			});

			// Spinner labels and values come from two resource arrays matched by position; the
			// spinner is only enabled when boost is preselected.
			ArrayAdapter<CharSequence> boostAdapter = ArrayAdapter.createFromResource(this, R.array.boostEntries, android.R.layout.simple_spinner_item);
			boostAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            boostSpinner.setAdapter(boostAdapter);
			boostSpinner.setEnabled(temperature == TEMPERATURE_BOOST);

			if (temperature == TEMPERATURE_BOOST) {
				int boostEntryValues[] = getResources().getIntArray(R.array.boostEntryValues);

				// Preselects the spinner position whose value equals the passed boost, if one was
				// passed.
				if (boost >= 0)
					boostSpinner.setSelection(Tools.indexOf(boost, boostEntryValues));
			}

			Button buttonOk = findViewById(R.id.buttonOk);
			buttonOk.setOnClickListener(	view -> {
                    // Boost and ask-each-time take precedence over the picker; otherwise index 0
                    // gives 254, 1 gives 253 and index 26 gives 40.
                    int temperature2;
					if (radioButtonBoost.isChecked())
						temperature2 = TEMPERATURE_BOOST;
					else if (radioButtonDialog.isChecked())
                        temperature2 = TEMPERATURE_SHOW_DIALOG;
                    else if (numberPicker.getValue() == 0)
                        temperature2 = 254;
                    else if (numberPicker.getValue() == 1)
                        temperature2 = 253;
					else
                        temperature2 = numberPicker.getValue() + 14;

					int boost1;
					int boostEntryValues[] = getResources().getIntArray(R.array.boostEntryValues);

					// The boost value is taken at the spinner's position, and is -1 when boost is
					// not chosen.
					if (radioButtonBoost.isChecked())
						boost1 = boostEntryValues[boostSpinner.getSelectedItemPosition()];
					else
						boost1 = -1;

					// The result repeats the received box id and entry id, so the caller can tell
					// which entry the choice is for; any other mode does nothing on OK.
					if (mode == MODE_FOR_RESULT) {
						Intent result = new Intent();
						result.putExtra("boxid", boxId);
						result.putExtra("id", id);
						result.putExtra("boost", boost1);
						result.putExtra("temperature", temperature2);

						setResult(RESULT_OK, result);
						finish();
					}
					else if (mode == MODE_SET) {
						// The service receives the action name, the entry, the encoded
						// temperature, the boost value and the widget id.
						Intent setTemperatureIntent = new Intent(context, ConnectionService.class);
						setTemperatureIntent.putExtra("action", "smarthomeSetTemperature");
						setTemperatureIntent.putExtra("boxid", boxId);
						setTemperatureIntent.putExtra("id", id);
						setTemperatureIntent.putExtra("temperature", temperature2);
						setTemperatureIntent.putExtra("boost", boost1);
						setTemperatureIntent.putExtra("appWidgetId", appWidgetId);

						Main.startService(context, setTemperatureIntent);

						setResult(RESULT_OK);
						finish();
					}
			});

			Button buttonStatistics = findViewById(R.id.buttonStatistics);
			// Hidden for groups and when the caller asks for it; opening statistics closes the
			// dialog as cancelled.
			buttonStatistics.setVisibility(showStatisticsButton && !smartHomeEntry.isGroup() ? View.VISIBLE : View.GONE);
			buttonStatistics.setOnClickListener(view -> {
                    Intent statisticsIntent = new Intent(context, SmartHomeStatistics.class);
                    statisticsIntent.putExtra("boxid", smartHomeEntry.getBoxId());
                    statisticsIntent.putExtra("name", smartHomeEntry.getName());
                    statisticsIntent.putExtra("ain", smartHomeEntry.getAin());
                    startActivity(statisticsIntent);

					setResult(RESULT_CANCELED);
					finish();
			});
		}
	}

	@Override
	public void onClick(View view) {
		Log.d("TemperatureSelectDialog.onClick");
		int viewId = view.getId();

		// The picker stays editable for every choice except ask-each-time.
		numberPicker.setEnabled(viewId != R.id.radioButtonDialog);

		if (viewId == R.id.radioButtonOn)
			numberPicker.setValue(0);
		else if (viewId == R.id.radioButtonOff)
			numberPicker.setValue(1);
		else if (((viewId == R.id.radioButtonSave) || (viewId == R.id.radioButtonComfort)) && (smartHomeEntry != null)) {
			int temperature = viewId == R.id.radioButtonSave ? smartHomeEntry.gettAbsenk() : smartHomeEntry.gettKomfort();

			// A stored save or comfort value of 253 or 254 maps to the Off or On index instead of
			// a temperature index.
			if (temperature == 253)
				numberPicker.setValue(1);
			else if (temperature == 254)
				numberPicker.setValue(0);
			else
				numberPicker.setValue(temperature - 14);
		}

		// Check states are set by hand so that, of the five value buttons, only the clicked one
		// stays checked.
		boostSpinner.setEnabled(viewId == R.id.radioButtonBoost);
		radioButtonOff.setChecked(viewId == R.id.radioButtonOff);
		radioButtonOn.setChecked(viewId == R.id.radioButtonOn);
		radioButtonSave.setChecked(viewId == R.id.radioButtonSave);
		radioButtonComfort.setChecked(viewId == R.id.radioButtonComfort);
		radioButtonBoost.setChecked(viewId == R.id.radioButtonBoost);
		// The picker is hidden while boost is selected, since OK then reads only the spinner.
		numberPicker.setVisibility(viewId == R.id.radioButtonBoost ? View.GONE : View.VISIBLE);
	}
}
