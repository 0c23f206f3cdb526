/*
 * Shows a light-control screen for one smart home entry, looked up by the "boxid" and "id" extras.
 * It lets the user switch the entry, set brightness, and pick either a hue/saturation preset or a
 * color temperature preset. The presets come from the "colorDefaults" preference, which holds the
 * box's XML. If the preference is empty, that XML is fetched on a worker thread and stored before
 * the view is built. Each user change starts ConnectionService with a "smarthomeSwitch" or
 * "smarthomeSetColor" action. In MODE_FOR_RESULT the choices are also gathered into intentResult,
 * which the OK button returns. A receiver, active between onResume and onPause, drives the
 * progress overlay, shows errors and reloads the entry.
 */
package de.galdeto.boxtogo.smarthome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.math.MathUtils;
import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.ArcSegment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ColorSelectDialog extends BoxToGoActivity {
	/**
	 * Kept as a field so the listeners, the receiver and the worker thread can reach the activity
	 * without qualifying this.
	 */
	private final Context context = this;
	private SmartHomeEntry entry;
	private BroadcastReceiver updateReceiver;
	/**
	 * Broadcasts with this action must carry an "action" extra naming what the receiver should do.
	 */
	public final static String INTENT_UPDATE = "de.galdeto.boxtogo.ColorSelectDialog.UPDATE";
	/**
	 * MODE_SET is assumed when the "mode" extra is missing. MODE_FOR_RESULT hides the switch,
	 * shows OK and records choices in intentResult.
	 */
	public final static int MODE_SET = 0, MODE_FOR_RESULT = 1;
	/**
	 * Collects "level" and either "color" or "colorTemperature". The two color keys replace each
	 * other, so only the latest kind of pick is returned.
	 */
	private final Intent intentResult = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ColorSelectDialog.onCreate");

		// Runs before super.onCreate and setContentView, so the theme and language it applies are
		// in place when the layout is inflated.
		Settings.refreshDialogThemeAndLanguage(context);

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_select);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		final int boxId = getIntent().getIntExtra("boxid", 0);
		final long id = getIntent().getLongExtra("id", -1);

		entry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);

		Log.d("ColorSelectDialog.onCreate: entry = " + entry);

		// With no entry the layout stays unpopulated and no receiver is created.
		if (entry == null) {
			return;
		}

		final String colorDefaults = Settings.getPreference(context, "colorDefaults", null);

		Log.d("ColorSelectDialog.onCreate: colorDefaults = " + colorDefaults);

		// Cached defaults let the view be built at once. Otherwise updateView runs only after the
		// fetch succeeds.
		if (Tools.isNotEmpty(colorDefaults)) {
			updateView(entry);
		} else {
			refreshColorAndTemperatureDefaults(entry);
		}

		// Created here but registered only in onResume.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getStringExtra("action");

				Log.d("ColorSelectDialog.onReceive: action = " + action);

				if (Tools.isNotEmpty(action)) {
					switch (action) {
						case "startRefreshAnimation":
							startRefreshAnimation();
							break;
						case "stopRefreshAnimation":
							stopRefreshAnimation();
							break;
						case "error":
							Tools.dialogError(context, intent.getStringExtra("errorId"), "", intent.getStringExtra("errormessage"), intent.getStringExtra("stacktrace"));
							break;
						// Re-reads the entry from the database so the widgets show its updated
						// state, then rebuilds every widget and listener.
						case "updateview":
							entry = MiscDatabase.getInstance().querySmartHome(context, boxId, id);
							updateView(entry);
							break;
					}
				}
			}
		};
	}

	/**
	 * Returns a grid where colorArray[x][y] is the x-th color of the y-th <hs> group, or null for
	 * an empty string. For example, 12 groups of 3 colors give int[3][12], and colorArray[1][4] is
	 * the second color of the fifth group.
	 */
	private int[][] parseColorDefaults(final String colorDefaults) {
		if (Tools.isNotEmpty(colorDefaults)) {
			final String hsDefaults = Tools.match(colorDefaults, "<hsdefaults>(.*?)</hsdefaults");
			final List<Integer> colors = new ArrayList<>();
			final Pattern pattern1 = Pattern.compile("<hs(.*?)</hs>");
			final Matcher matcher1 = pattern1.matcher(hsDefaults);
			int w = 0, h = 0;

			while (matcher1.find()) {
				final String hs = matcher1.group(1);
				// hue is used directly as degrees. sat and val (0–255) are scaled to 0–1, so sat
				// 255 becomes 1.0.
				final Pattern pattern2 = Pattern.compile("<color sat_index=\"(\\d+)\" hue=\"(\\d+)\" sat=\"(\\d+)\" val=\"(\\d+)\"\\s*/>");
				final Matcher matcher2 = pattern2.matcher(hs);
				w = 0;

				while (matcher2.find()) {
					final int satIndex = Integer.parseInt(matcher2.group(1));
					final int hue = Integer.parseInt(matcher2.group(2));
					final int sat = Integer.parseInt(matcher2.group(3));
					final int val = Integer.parseInt(matcher2.group(4));
					final float[] HSV = {hue, sat / 255f, val / 255f};
					final int color = Color.HSVToColor(HSV);

					colors.add(color);

					Log.d("ColorSelectDialog.parseColorDefaults: index = " + satIndex + ", hue = " + hue + ", saturation = " + sat + ", value = " + val + ", color = " + color);

					w++;
				}

				h++;
			}

			// w holds only the last group's count, so the grid assumes every group has that many
			// colors.
			final int[][] colorArray = new int[w][h];
			int z = 0;

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					final int color = colors.get(z);

					colorArray[x][y] = color;

					z++;
				}
			}

			return colorArray;
		} else {
			return null;
		}
	}

	/**
	 * Despite the parameter name, colorName is compared with each preset's hue. Returns the <name>
	 * text of the first preset whose hue matches exactly. Returns null if nothing matches or the
	 * preference is empty.
	 */
	public static String getColorName(final Context context, final int colorName)
	{
        Log.d("ColorSelectDialog.parseColorDefaults: hueToFind = " + colorName);
		final String colorDefaults = Settings.getPreference(context, "colorDefaults", null);
		if (Tools.isNotEmpty(colorDefaults)) {
			final String hsDefaults = Tools.match(colorDefaults, "<hsdefaults>(.*?)</hsdefaults");
			final Pattern pattern1 = Pattern.compile("<hs(.*?)</hs>");
			final Matcher matcher1 = pattern1.matcher(hsDefaults);

			while (matcher1.find()) {
				final String hs = matcher1.group(1);
				// Matches only a <name> element followed directly, apart from whitespace, by its
				// <color> element.
				final Pattern pattern2 = Pattern.compile("<name enum=\"(\\d+)\">(.*?)</name>\\s*<color sat_index=\"(\\d+)\" hue=\"(\\d+)\" sat=\"(\\d+)\" val=\"(\\d+)\"\\s*/>");
				final Matcher matcher2 = pattern2.matcher(hs);
				while (matcher2.find()) {
					final String name = matcher2.group(2);
					final int hue = Integer.parseInt(matcher2.group(4));
					if(hue == colorName)
						return name;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the kelvin values in document order. updateView relies on that order to map an arc
	 * color back to its temperature by position.
	 */
	private List<Integer> parseTemperatureDefaults(final String colorDefaults) {
		final String temperatureDefaults = Tools.match(colorDefaults, "<temperaturedefaults>(.*?)</temperaturedefaults");
		final Pattern pattern = Pattern.compile("<temp value=\"(\\d+)\"\\s*/>");
		final Matcher matcher = pattern.matcher(temperatureDefaults);
		final List<Integer> temperatureDefaultsList = new ArrayList<>();

		while (matcher.find()) {
			if (matcher.group(1) != null) {
				final int value = Integer.parseInt(matcher.group(1));

				temperatureDefaultsList.add(value);

				Log.d("ColorSelectDialog.parseTemperatureDefaults: value = " + value);
			}
		}

		return temperatureDefaultsList;
	}

	/**
	 * Piecewise black-body approximation working in hundreds of kelvin. Each channel is truncated
	 * to int and clamped to 0–255. For 2700 K, temp is 27, so red is 255, green is 99.47·ln 27 −
	 * 161.12 ≈ 166, and blue is 138.52·ln 17 − 305.04 ≈ 87, giving rgb(255,166,87).
	 */
	private int colorTemperatureToRGB(final int kelvin) {
		final double temp = kelvin / 100f;
		double red;
		double green;
		double blue;

		if (temp <= 66.0) {
			red = 255.0;
			green = 99.4708025861 * Math.log(temp) - 161.1195681661;
			blue = temp <= 19.0 ? 0.0 : 138.5177312231 * Math.log(temp - 10.0) - 305.0447927307;
		} else {
			red = 329.698727446 * Math.pow(temp - 60.0, -0.1332047592);
			green = 288.1221695283 * Math.pow(temp - 60.0, -0.0755148492);
			blue = 255.0;
		}

		return Color.rgb(MathUtils.clamp((int) red, 0, 255), MathUtils.clamp((int) green, 0, 255), MathUtils.clamp((int) blue, 0, 255));
	}

	private void updateView(final SmartHomeEntry entry) {
		Log.d("ColorSelectDialog.updateView: entry = " + entry);

		final boolean mode = (getIntent().getIntExtra("mode", MODE_SET) == MODE_FOR_RESULT);
		final String colorDefaults = Settings.getPreference(context, "colorDefaults", null);
		final int[][] colorDefaultsArray = parseColorDefaults(colorDefaults);
		final List<Integer> temperatureDefaultsList = parseTemperatureDefaults(colorDefaults);
		// The shape [1][n] follows the [x][y] layout of the color grid, with one x and the
		// temperatures as n entries along y.
		final int[][] temperatureDefaultsArray = new int[1][temperatureDefaultsList.size()];
		int x = 0;

		for (final int temperature : temperatureDefaultsList) {
			final int color = colorTemperatureToRGB(temperature);

			Log.d("ColorSelectDialog.updateView: temperature = " + temperature + ", red = " + Color.red(color) + ", green = " + Color.green(color) + ", blue = " + Color.blue(color));

			temperatureDefaultsArray[0][x++] = color;
		}

		final SwitchCompat switchOn = findViewById(R.id.switchOn);

		switchOn.setVisibility(mode ? View.GONE : View.VISIBLE);
		switchOn.setText(entry.getName());
		// The listener is detached before setChecked so the programmatic check does not send a
		// switch command. It is attached again near the end.
		switchOn.setOnCheckedChangeListener(null);
		switchOn.setChecked(entry.getState() == 1 || Tools.isDemo(context));

		final TextView textViewBrightness = findViewById(R.id.textViewBrightness);

		textViewBrightness.setText(getString(R.string.brightness, entry.getLevelPercentage()));

		final SeekBar seekBarLevel = findViewById(R.id.seekBarLevel);

		seekBarLevel.setVisibility(entry.isLevelSupported() ? View.VISIBLE : View.GONE);
		// Demo mode always shows full brightness.
		seekBarLevel.setProgress(Tools.isDemo(context) ? 100 : entry.getLevelPercentage());
		seekBarLevel.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				Log.d("ColorSelectDialog.updateView.seekBarLevel.onProgressChanged: progress = " + progress);

				textViewBrightness.setText(getString(R.string.brightness, progress));
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Converts percent to the 0–255 range: 50 % gives round(127.5) = 128. The command
				// is sent only when the touch ends, not on every progress step.
				final int level = Math.round(seekBar.getProgress() / 100f * 255);

				Log.d("ColorSelectDialog.updateView.seekBarLevel.onStopTrackingTouch: progress = " + seekBar.getProgress() + ", level = " + level);

				final Intent connectionIntent = new Intent(context, ConnectionService.class);
				connectionIntent.putExtra("action", "smarthomeSetColor");
				connectionIntent.putExtra("boxid", entry.getBoxId());
				connectionIntent.putExtra("id", entry.getId());
				connectionIntent.putExtra("level", level);

				Main.startForegroundService(context, connectionIntent);

				// In result mode the level is still sent to the device as well as recorded.
				if (mode) {
					intentResult.putExtra("level", level);
				}
			}
		});

		final ArcSegment arcSegmentColor = findViewById(R.id.arcSegmentColor);
		arcSegmentColor.setVisibility(entry.isHueSaturationSupported() ? View.VISIBLE : View.GONE);
		final ArcSegment arcSegmentColorTemperature = findViewById(R.id.arcSegmentColorTemperature);
		arcSegmentColorTemperature.setVisibility(entry.isColorTemperatureSupported() ? View.VISIBLE : View.GONE);

		arcSegmentColor.setColors(colorDefaultsArray);
		arcSegmentColor.setSelectionColor(Settings.isThemeLight(context) ? Color.BLACK : Color.WHITE);
		arcSegmentColor.setOnColorSelectListener((color, radius, angle) -> {
			Log.d("ColorSelectDialog.updateView.color: color = " + color + ", radius = " + radius + ", angle = " + angle);

			// Sets the temperature arc's selected color to white.
			arcSegmentColorTemperature.setColor(Color.WHITE);

			final Intent connectionIntent = new Intent(context, ConnectionService.class);
			connectionIntent.putExtra("action", "smarthomeSetColor");
			connectionIntent.putExtra("boxid", entry.getBoxId());
			connectionIntent.putExtra("id", entry.getId());
			connectionIntent.putExtra("color", color);

			Main.startForegroundService(context, connectionIntent);

			if (mode) {
				intentResult.putExtra("color", color);
				intentResult.removeExtra("colorTemperature");
			}
		});
		arcSegmentColorTemperature.setColors(temperatureDefaultsArray);
		arcSegmentColorTemperature.setSelectionColor(Settings.isThemeLight(context) ? Color.BLACK : Color.WHITE);
		arcSegmentColorTemperature.setOnColorSelectListener((color, radius, angle) -> {
			Log.d("ColorSelectDialog.updateView.temperature: color = " + color + ", radius = " + radius + ", angle = " + angle);

			arcSegmentColor.setColor(Color.WHITE);

			// Finds the kelvin value by the picked color's position in the temperature row. This
			// requires the color to be one of the row's entries.
			final int index = Tools.indexOf(color, temperatureDefaultsArray[0]);
			final int temperature = temperatureDefaultsList.get(index);

			Log.d("ColorSelectDialog.updateView.temperature: temperature = " + temperature);

			final Intent connectionIntent = new Intent(context, ConnectionService.class);
			connectionIntent.putExtra("action", "smarthomeSetColor");
			connectionIntent.putExtra("boxid", entry.getBoxId());
			connectionIntent.putExtra("id", entry.getId());
			connectionIntent.putExtra("colorTemperature", temperature);

			Main.startForegroundService(context, connectionIntent);

			if (mode) {
				intentResult.putExtra("colorTemperature", temperature);
				intentResult.removeExtra("color");
			}
		});

		final Button buttonColor = findViewById(R.id.buttonColor);
		final Button buttonColorTemperature = findViewById(R.id.buttonColorTemperature);

		buttonColor.setVisibility(entry.isHueSaturationSupported() ? View.VISIBLE : View.GONE);
		buttonColorTemperature.setVisibility(entry.isColorTemperatureSupported() ? View.VISIBLE : View.GONE);

		// Result mode always opens on the hue/saturation arc.
		if (mode) {
			buttonColor.setPressed(true);

			arcSegmentColorTemperature.setVisibility(View.GONE);
		} else if (entry.getCurrentMode() == 1) {
			buttonColor.setVisibility(View.VISIBLE);
			buttonColor.setPressed(true);
			buttonColorTemperature.setPressed(false);
			arcSegmentColor.setVisibility(View.VISIBLE);
			arcSegmentColorTemperature.setVisibility(View.GONE);

			if (colorDefaultsArray != null) {
				search:
				for (final int[] column : colorDefaultsArray) {
					for (final int color : column) {
						final float[] HSV = new float[3];
						Color.colorToHSV(color, HSV);
						final int hueColor = (int) HSV[0];
						// Converting to HSV and truncating back can shift a value by one. For
						// example, entry hue 35 and sat 180 still match a preset read back as 36
						// and 181.
						final int satColor = (int) (HSV[1] * 255f);

						Log.d("ColorSelectDialog.updateView: hue = " + hueColor + ", saturation = " + satColor);

						// Wir erlauben +/- 1 Abweichung
						if ((Math.abs(hueColor - entry.getHue()) < 2) && (Math.abs(satColor - entry.getSaturation()) < 2)) {
							arcSegmentColor.setColor(color);
							break search;
						}
					}
				}
			}
		} else if (entry.getCurrentMode() == 4) {
			buttonColorTemperature.setPressed(true);
			buttonColor.setPressed(false);
			arcSegmentColorTemperature.setVisibility(View.VISIBLE);
			arcSegmentColor.setVisibility(View.GONE);

			final int index = temperatureDefaultsList.indexOf(entry.getColorTemperature());

			if (index >= 0) {
				final int color = temperatureDefaultsArray[0][index];

				arcSegmentColorTemperature.setColor(color);
			}
		} else {
			buttonColor.setPressed(false);
			buttonColorTemperature.setPressed(false);
			arcSegmentColorTemperature.setVisibility(View.GONE);
			arcSegmentColor.setVisibility(View.GONE);
		}

		// Returning true on ACTION_UP keeps the button's own release handling from clearing the
		// pressed state set here. That state marks the active tab.
		buttonColor.setOnTouchListener((view, motionEvent) -> {
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				buttonColor.setPressed(true);
				buttonColorTemperature.setPressed(false);
				arcSegmentColor.setVisibility(View.VISIBLE);
				arcSegmentColorTemperature.setVisibility(View.GONE);

				return true;
			}

			return false;
		});

		buttonColorTemperature.setOnTouchListener((view, motionEvent) -> {
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				buttonColor.setPressed(false);
				buttonColorTemperature.setPressed(true);
				arcSegmentColor.setVisibility(View.GONE);
				arcSegmentColorTemperature.setVisibility(View.VISIBLE);

				return true;
			}

			return false;
		});

		// Controls are enabled when the entry is on, in result mode, or in demo mode.
		textViewBrightness.setEnabled(entry.getState() == 1 || mode || Tools.isDemo(context));
		seekBarLevel.setEnabled(entry.getState() == 1 || mode || Tools.isDemo(context));
		arcSegmentColor.setEnabled(entry.getState() == 1 || mode || Tools.isDemo(context));
		arcSegmentColorTemperature.setEnabled(entry.getState() == 1 || mode || Tools.isDemo(context));

		// The intent carries only box id and entry id, no on/off value.
		switchOn.setOnCheckedChangeListener((buttonView, isChecked) -> {
			final Intent connectionIntent = new Intent(context, ConnectionService.class);
			connectionIntent.putExtra("action", "smarthomeSwitch");
			connectionIntent.putExtra("boxid", entry.getBoxId());
			connectionIntent.putExtra("id", entry.getId());

			Main.startForegroundService(context, connectionIntent);
		});

		final Button buttonOk = findViewById(R.id.buttonOk);

		// OK returns intentResult with whatever was last picked. If nothing was picked, it carries
		// no extras.
		buttonOk.setVisibility(mode ? View.VISIBLE : View.GONE);
		buttonOk.setOnClickListener(v -> {
			setResult(RESULT_OK, intentResult);

			finish();
		});
	}

	/**
	 * FLAG_NOT_TOUCHABLE blocks input while loading. stopRefreshAnimation must follow, or the
	 * window stays untouchable.
	 */
	private void startRefreshAnimation() {
		findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	private void stopRefreshAnimation() {
		findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the unregister in onPause. RECEIVER_NOT_EXPORTED limits delivery to
		// broadcasts from this app.
		ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter(INTENT_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onPause() {
		super.onPause();

		if (updateReceiver != null) {
			context.unregisterReceiver(updateReceiver);
		}
	}

	/**
	 * Fetches the defaults on a worker thread and handles the result on the main looper. The
	 * message carries either "errormessage" and "stacktrace" or "data".
	 */
	private void refreshColorAndTemperatureDefaults(final SmartHomeEntry entry) {
		Log.d("ColorSelectDialog.refreshColorAndTemperatureDefaults");

		startRefreshAnimation();

		final Handler handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				super.handleMessage(msg);

				stopRefreshAnimation();

				final String errorMessage = msg.getData().getString("errormessage");
				final String stackTrace = msg.getData().getString("stacktrace");
				final String colorDefaults = msg.getData().getString("data");

				Log.d("ColorSelectDialog.refreshColorAndTemperatureDefaults: errorMessage = " + errorMessage);

				if (Tools.isNotEmpty(errorMessage)) {
					Tools.dialogError(context, "ColorSelectDialog.refreshColorAndTemperatureDefaults", "", errorMessage, stackTrace);
				} else {
					// Storing the XML lets later openings and getColorName skip the network. On
					// error the preference is left unchanged.
					Settings.setPreference(context, "colorDefaults", colorDefaults);
					updateView(entry);
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				try {
					// The one-argument URLEncoder.encode uses the platform default charset for the
					// ain.
					final String colorDefaults = Connection.connectionHelper(context, entry.getBoxId(), R.string.smartHomeTitle).
							getWithSidToString("/webservices/homeautoswitch.lua", "ain=" + URLEncoder.encode(entry.getAin()) + "&switchcmd=getcolordefaults", "UTF-8");

					Log.d("ColorSelectDialog.refreshColorAndTemperatureDefaults: colorDefaults = \"" + colorDefaults + "\"");

					Tools.sendMessage(handler, "data", colorDefaults);
				} catch (final Exception e) {
					Log.w("ColorSelectDialog.refreshColorAndTemperatureDefaults", e);

					// Any failure, including the network call, reaches the handler as a message,
					// which shows an error dialog.
					Tools.sendMessage(handler, e);
				}
			}
		}.start();
	}
}
