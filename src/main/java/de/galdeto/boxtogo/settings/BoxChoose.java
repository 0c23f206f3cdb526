/*
 * Keeps the list of configured boxes and the currently selected box, and exports and imports one
 * box's settings. Box names live in the main shared preferences under keys "box_<id>", and
 * getBoxMap turns them into a sorted id-to-name map. Dialog positions, id sets, names, counts and
 * the next free id are all derived from that map, so its ordering decides what a position means.
 * The selected id is stored in SettingsDatabase under box 0. Export writes one self-closing
 * Preference or Setting tag per line, and importSettings parses the same tags back. When it takes
 * no tag, it falls back to importSettingsOld for the older delimiter format.
 */
package de.galdeto.boxtogo.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.SimpleCrypt;
import de.galdeto.boxtogo.utils.Tools;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxChoose {
	// Achtung: -> Vorzeichen
	public static final int	ID_FIRST       = 0;
	/**
	 * Negative ids are pseudo-entries rather than boxes. The adapter and BoxChooseEntry.compare
	 * use the sign to tell them apart, so real box ids must stay non-negative.
	 */
	public static final int	ID_ALL         = -1;
	public static final int	ID_COMMON_SETTINGS  = -2;
	public static final int	ID_ADD         = -3;
	public static final int	ID_IMPORT      = -4;
	public static final int	ID_REFRESH     = -5;
	/**
	 * Same value that getIdFromPosition returns when the position lies past the end of the list.
	 */
	public static final int	ID_INVALID     = Integer.MAX_VALUE;
	public static final String FILENAME_SUFFIX = "_";
	public static final String PREF_PREFIX = "box_";
	public static final String EXPORT_TAG_SETTING = "Setting";
	public static final String EXPORT_TAG_PREFERENCE = "Preference";
	/**
	 * Keys in this list are skipped by both settingsToString and importSettings, so they are never
	 * carried over by an export.
	 */
	public static final String[] EXPORT_EXCEPTIONS = new String[] {
			"locked", "lockedmessage",
			"voucher", "voucherValid", "voucherTimestamp",
			"expirationDate", "expired", "expirationMessage"
	};
	/**
	 * Without withPasswords, these keys and any key starting with "remotecontrol_password_" are
	 * written as "****" instead of their value.
	 */
	public static final String[] EXPORT_PASSWORDS = new String[] {
			"password",	"remotepassword", "callthroughpin", "boxtogopassword"
	};

	/*
	 * Presentation
	 */
	/*
	 * Auswahldialog für Fritz!Box.
	 */
	public static void dialogChoose(Context context, int boxId, boolean includeAll, DialogInterface.OnClickListener onClickListener) {
		// Items come from the map values in key order, so a clicked position matches
		// getIdFromPosition called with the same includeAll. When no box exists, no dialog is
		// shown at all.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.chooseBox);

		Map<Integer, String> map = BoxChoose.getBoxMap(context, includeAll);

		if (!map.isEmpty()) {
			String[] items = new String[map.size()];
			map.values().toArray(items);

			// getPositionFromId always looks in the map with ID_ALL included. Because ID_ALL sorts
			// last, the positions of real boxes are the same either way. An id that is not found
			// gives -1, which leaves no item checked.
			builder.setSingleChoiceItems(items, BoxChoose.getPositionFromId(context, boxId), onClickListener);

			builder.show();
		}
	}

	/*
	 * Liefert die Id der gewählten Fritz!Box.
	 */
	public static int getIdFromPosition(Context context, int position, boolean includeAll) {
		// Walks the map in its sorted order. For example, with boxes 0 and 2 and includeAll,
		// positions 0, 1 and 2 map to ids 0, 2 and ID_ALL.
		int index = 0;
		// wir gehen die Liste der Boxen durch...
		for (Map.Entry<Integer, String> entry : BoxChoose.getBoxMap(context, includeAll).entrySet()) {
			// ...bis der Index der gewünschten Box entspricht
			if (index == position)
				return entry.getKey();
			index++;
		}
		// sollte nicht passieren
		return Integer.MAX_VALUE;
	}

	public static int getPositionFromId(Context context, int id) {
		int index = 0;
		// wir gehen die Liste der Boxen durch...
		for (Map.Entry<Integer, String> entry : BoxChoose.getBoxMap(context, true).entrySet()) {
			// ...bis die Id der gewünschten Box entspricht
			if (entry.getKey() == id)
				return index;
			index++;
		}
		// sollte nicht passieren
		return -1;
	}

	/**
	 * Gibt eine Liste der zu den Fritz!Box-Ids gehörenden Namen zurück.
	 *
	 * @param context Context
	 * @return Map
	 */
	public static Map<Integer, String> getBoxMap(Context context) {
		return getBoxMap(context, false);
	}

	public static Map<Integer, String> getBoxMap(Context context, boolean includeAll) {
		return getBoxMap(context, includeAll, false);
	}

	public static Map<Integer, String> getBoxMap(Context context, boolean includeAll, boolean reverse) {
		// wir verwenden eine TreeMap, in der die Keys aufsteigend (bei reverse absteigend)
		// sortiert werden. der Eintrag ID_ALL steht immer am Ende (bei reverse am Anfang).
		SortedMap<Integer, String> map = new TreeMap<>((id1, id2) -> {
			// The factor v flips every result in reverse mode. ID_ALL is handled before the
			// numeric comparison. For example, ids 2, 0 and -1 come out as 0, 2, -1, and reversed
			// as -1, 2, 0.
			int v = reverse ? -1 : 1;
			if (id1.equals(id2)) {
				return 0;
			} else {
				if (id1 == ID_ALL) {
					return v;
				} else if (id2 == ID_ALL) {
					return -1 * v;
				} else {
				   return id1.compareTo(id2) * v;
				}
			}
		});

		// Only the main preference file is scanned. The digits after "box_" become the id and the
		// value of that key becomes the name; for example, "box_3" holding "Office" gives 3 →
		// "Office".
		SharedPreferences prefs = context.getSharedPreferences("de.boxtogo.boxtogo_preferences", Context.MODE_MULTI_PROCESS);
		Map<String, ?> keys = prefs.getAll();

		for (String key : keys.keySet())
			if (key.startsWith(PREF_PREFIX)) {
				int i = Integer.parseInt(key.replace(PREF_PREFIX, ""));
				String name = Settings.getPreference(context, key, "");
				map.put(i, name);
			}

		// Eintrag für "Alle Boxen"
		if (includeAll && map.size() > 1)
			map.put(ID_ALL, context.getResources().getString(R.string.all));

		// A fresh map is built on every call. The entry for all boxes appears only when more than
		// one real box was found, so with a single box callers never see ID_ALL.
		return map;
	}

	public static int getCount(Context context) {
		// Counts real boxes only, because ID_ALL is never added here.
		return getBoxMap(context, false, false).size();
	}

	/*
	 * Alle definierten Ids
	 */
	public static Set<Integer> getBoxIdSet(Context context, boolean includeAll, boolean reverse) {
		// These are views of a freshly built map, so they reflect the preferences at call time and
		// do not follow later changes.
		return getBoxMap(context, includeAll, reverse).keySet();
	}

	public static Set<Integer> getBoxIdSet(Context context, boolean includeAll) {
		return getBoxMap(context, includeAll).keySet();
	}

	public static Set<Integer> getBoxIdSet(Context context) {
		return getBoxMap(context).keySet();
	}

	/*
	 * Alle Namen der Boxen. Nicht in Zusammenhang mit den Ids nicht zu gebrauchen!
	 */
	public static Collection<String> getBoxNames(Context context, boolean includeAll) {
		return getBoxMap(context, includeAll).values();
	}

	public static Collection<String> getBoxNames(Context context) {
		return getBoxMap(context, false).values();
	}


	public static String[] getBoxNamesArray(Context context, boolean includeAll) {
		String[] boxNames = new String[]{};
		// toArray with an empty array allocates a new array of the right size.
		return getBoxMap(context, includeAll).values().toArray(boxNames);
	}

	public static String[] getBoxNamesArray(Context context) {
		String[] boxNames = new String[0];
		return getBoxMap(context, false).values().toArray(boxNames);
	}

	public static int getMaxBoxId(Context context) {
		// Starting at 0 means that an empty list, or a list holding only box 0, yields 0.
		int max = 0;

		for (int i : getBoxIdSet(context)) {
			if (i > max) {
				max = i;
			}
		}

		return max;
	}

	/*
	 * Box-Name für ID
	 */
	public static String getBoxName(Context context, int id) {
		// ID_ALL has no preference entry, so its display name comes from resources. An unknown id
		// yields an empty string.
		if (id == BoxChoose.ID_ALL)
			return context.getResources().getString(R.string.all);
		return Settings.getPreference(context, PREF_PREFIX + id, "");
	}

	public static String getBoxName(Context context) {
		return getBoxName(context, getBoxId(context));
	}

	/*
	 * momentan angesprochene Fritz!Box
	 */
	public static String getCurrentBoxName(Context context) {
		return getBoxName(context, getBoxId(context));
	}

	/*
	 * Id der momentan ausgewählten Fritz!Box
	 */
	public static int getBoxId(Context context) {
		// The selection is stored once, in the database entries of box 0 under "boxid". Without a
		// stored value the first box is assumed.
		return SettingsDatabase.getInstance().getInt(context.getContentResolver(), 0, "boxid", ID_FIRST);
	}

	public static void setBoxId(Context context, int boxId) {
		SettingsDatabase.getInstance().put(context.getContentResolver(), 0, "boxid", boxId);
	}

	/*
	 * Liefert "true", wenn es für die ID einen Boxnamen gibt.
	 */
	public static boolean isValid(Context context, int id, boolean includeAll) {
		// && binds tighter than ||. So any id from the map is valid, while ID_ALL is valid only
		// with includeAll.
		return getBoxMap(context).containsKey(id) || includeAll && id == BoxChoose.ID_ALL;
	}

	/*
	 * Liefert die ID, wenn sie gültig ist, sonst 0
	 */
	public static int validBoxId(Context context, int id, boolean modifyAll) {
		// Falls back to ID_FIRST (0) for an id that has no box name, for example a deleted box.
		return isValid(context, id, modifyAll) ? id : 0;
	}

	/*
	 * Liefert "true", wenn "Alle Boxen" ausgewählt ist.
	 */
	public static boolean allSelected(Context context) {
		return getBoxId(context) == BoxChoose.ID_ALL;
	}


	/*
	 * Import/Export
	 */

	public static String settingsToString(Context context, int boxId, boolean withPasswords) {
		// Builds the text in three parts. First come the box's plain preferences and database
		// entries. Then, only with passwords, the encrypted preferences and the _temp keys under
		// their base names.
		Log.d("BoxChoose.settingsToString: boxId = " + boxId + ", passwords = " + withPasswords);

		StringBuilder sb = new StringBuilder();
		Map<String, ?> map;

		// Einstellungen
		SharedPreferences prefs = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == BoxChoose.ID_FIRST ? "" : boxId), Context.MODE_MULTI_PROCESS);
		map = prefs.getAll();

		if (map != null && !map.isEmpty()) {
			// The box name is written first as a synthetic boxName entry, because the "box_<id>"
			// keys themselves are excluded below.
			sb.append("<").append(EXPORT_TAG_PREFERENCE).append(" key=\"boxName\" type=\"").append(String.class.getName()).append("\"  value=\"").append(BoxChoose.getBoxName(context, boxId)).append("\"/>\n");

			// Sorting the keys keeps the export order the same between runs.
			SortedSet<String> keys = new TreeSet<>(map.keySet());

			for (String key : keys) {
				Object value;

				// Skipped here are the exception keys, the box name keys and the _temp keys; the
				// _temp keys are handled separately at the end.
				if (!Arrays.asList(EXPORT_EXCEPTIONS).contains(key) && !key.matches("box_\\d+") && !key.endsWith("_temp")) {
					if (!withPasswords && (Arrays.asList(EXPORT_PASSWORDS).contains(key) || key.startsWith("remotecontrol_password_"))) {
						value = "****";
					} else {
						value = map.get(key);
					}

					// The type attribute holds the runtime class name, such as java.lang.Integer
					// or java.lang.Boolean. importSettings compares against it to pick the parser.
					sb.append("<").append(EXPORT_TAG_PREFERENCE).append(" key=\"").append(key).append("\" type=\"").append(value.getClass().getName()).append("\" value=\"").append(value).append("\"/>\n");
				}
			}

			// Datenbankeinträge

			sb.append(SettingsDatabase.getInstance().toString(context.getContentResolver(), boxId, EXPORT_EXCEPTIONS, withPasswords));
		}

		// Passwörter
		if (withPasswords) {
			// A null encrypted store skips this block.
			SharedPreferences encryptedPrefs = Settings.getEncryptedSharedPreferences(context, boxId);
			Log.d("BoxChoose.settingsToString: encryptedPrefs = " + encryptedPrefs);

			if (encryptedPrefs != null) {
				map = encryptedPrefs.getAll();
				Log.d("BoxChoose.settingsToString: map = " + map);

				if (map != null && !map.isEmpty()) {
					SortedSet<String> keys = new TreeSet<>(map.keySet());

					for (String key : keys) {
						Log.d("BoxChoose.settingsToString: key = " + key);

						String value = (String) map.get(key);

						if (value != null) {
							try {
							   if (!key.equals("boxtogopassword")) {
								   // Every value except boxtogopassword is encrypted with the key
								   // and algorithm from resources before it is written. An entry
								   // that fails is logged and left out, and the rest continue.
								   value = SimpleCrypt.encrypt(context.getResources().getString(R.string.cryptkey), value, context.getString(R.string.cipherAlgorithm));
							   }
							   sb.append("<" + EXPORT_TAG_PREFERENCE + " key=\"" + key + "\" type=\"java.lang.String\" value=\"" + value + "\"/>\n");
							} catch (Exception e) {
								Log.w("BoxChoose.settingsToString", e);
							}
						}
					}
				}
			}

			// "temporäre" Daten der Box übernehmen
			if (!Tools.isFull() && map != null && !map.isEmpty()) {
				// map is still the encrypted map when one was read, otherwise the plain
				// preferences. In the non-full variant, each key ending in _temp is written under
				// its base name, so "port_temp" becomes "port".
				SortedSet<String> keys = new TreeSet<>(map.keySet());

				for (String key : keys) {
					if (key.endsWith("_temp")) {
						sb.append("<").append(EXPORT_TAG_PREFERENCE).append(" key=\"").append(key.substring(0, key.lastIndexOf("_temp"))).append("\" type=\"java.lang.String\" value=\"").append(map.get(key)).append("\"/>\n");
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * speichert die Settings als xml
	 *
	 * @param withPasswords sollen Passwörter angezeigt/exportiert werden
	 */
	public static void exportSettings(Context context, int boxId, boolean showResult, boolean withPasswords) {
		// The box name is cleaned of characters not allowed in file names. Only the full variant
		// puts id and name into the file name; for example, id 1 and "Home" pass "1_Home" to the
		// format string.
		String boxName = BoxChoose.getBoxName(context, boxId);
		boxName = Tools.replaceReservedCharsInFilename(boxName);
		String filename;

		if (Tools.isFull()) {
			filename = context.getString(R.string.filenameExport, boxId + FILENAME_SUFFIX + boxName);
		} else {
			filename = context.getString(R.string.filenameExport);
		}

		Log.d("BoxChoose.exportSetting: filename = " + filename);

		String text = settingsToString(context, boxId, withPasswords);

		// Empty export text means nothing is written and no dialog appears.
		if (Tools.isNotEmpty(text)){
			File targetFile = Tools.writeStringToSD(context, filename, text, false);

			if (targetFile != null) {
				if (showResult) {
					Intent sendIntent;

					try {
						// The file is shared through a FileProvider URI rather than a file path.
						// Read permission is granted by flag and also explicitly to every package
						// that can handle the chooser.
						Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, Tools.appFilename(context, filename));
						Log.d("BoxChoose.exportSetting: uri = " + uri);

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, filename);
						sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						sendIntent = Intent.createChooser(sendIntent, context.getString(R.string.exportSettings));

						List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
						for (ResolveInfo resolveInfo : resInfoList) {
							String packageName = resolveInfo.activityInfo.packageName;
							context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}

						context.startActivity(sendIntent);

					} catch (Exception e) {
						// Any failure while building or starting the share intent is shown as an
						// info dialog with the exception message.
						Tools.dialogInfo(context, R.string.exportSettings, e.getMessage());
					}
				}
			} else {
				if (showResult) {
					Tools.dialogError(context, "BoxChoose.exportSetting", R.string.exportSettings, context.getString(R.string.exportError, filename));
				}
			}
		}
	}

	/*
	 * oldText enthält explizit übergebene Daten, ansonsten wird sie aus uri berechnet.
	 *
	 * Ohne Treffer wird die alte Struktur mit <delimeter> und ohne Tags versucht.
	 */
	public static boolean importSettings(Context context, Uri uri, String oldText, int boxId) {
		Log.d("BoxChoose.importSettings: boxId = " + boxId + ", uri = " + uri + ", settings = " + oldText);

		// Start aus der Liste
		if (oldText == null) {
			// Without explicit text, the content is read through the content resolver; if that
			// throws, it is read from the file path resolved from the URI. If both fail, oldText
			// stays null and the else branch reports an import error.
			try {
				InputStream is = context.getContentResolver().openInputStream(uri);
				oldText = Tools.convertStreamToString(context, is, "UTF-8");
			} catch (Exception e) {
				Log.w("BoxChoose.importSettings", e);
				// Datei wird offensichtlich nicht von einem ContentProvider erwartet -> direkten Pfad versuchen ...
				try {
					String path = Tools.getPath(context, uri);			// super komplex, aber man muss halt die mögl. FileProvider beachten
					oldText = Tools.readStringFromSD(new File(path), "UTF-8");
				} catch (Exception ex) {
					Log.w("BoxChoose.importSettings", ex);
				}
			}
		}

		if (Tools.isNotEmpty(oldText)) {
			int count = 0;

			// Multiline mode lets $ match each line end and DOTALL lets a tag span lines. So each
			// match runs lazily from "<Preference" or "<Setting" to the first "/>" that ends a
			// line.
			Pattern pattern = Pattern.compile("(?m)(<(?:" + EXPORT_TAG_PREFERENCE + "|" + EXPORT_TAG_SETTING + ").*?\\/>)$", Pattern.DOTALL);
			Matcher matcher = pattern.matcher(oldText);
			while (matcher.find() && matcher.groupCount() > 0) {
				String content = matcher.group(0);
				String tag = Tools.match(content, "^<(.*?)\\s");
				String key = Tools.match(content, "key=\"(.*?)\"");
				String type = Tools.match(content, "type=\"(.*?)\"");
				// The value is taken up to the quote right before the closing "/>", so quotes
				// inside the value stay part of it.
				String value = Tools.match(content, "(?s)value=\"(.*?)\"\\/>$");
				Log.d("BoxChoose.importSettings: tag = " + tag + ", key = " + key + ", type = " + type + ", value = " + value);

				if (Tools.isNotEmpty(tag) && Tools.isNotEmpty(key)) {
					// Same exclusions as the export: exception keys and box name keys are neither
					// stored nor counted.
					if (!Arrays.asList(EXPORT_EXCEPTIONS).contains(key)) {
						if (!key.matches("box_\\d+")) {
							if (tag.equals(EXPORT_TAG_PREFERENCE)) {

								count++;

								// Einstellungen
								if (type.equals(String.class.getName())) {
									// The type name selects the parser. A Preference whose type
									// matches none of the four is still counted but stores
									// nothing.
									Settings.setPreference(context, boxId, key, value);
								}
								try {
									if (type.equals(Integer.class.getName())) {
										Settings.setPreference(context, boxId, key, Integer.parseInt(value));
									}
									if (type.equals(Long.valueOf(0).getClass().getName())) {
										Settings.setPreference(context, boxId, key, Long.parseLong(value));
									}
									if (type.equals(Boolean.valueOf(true).getClass().getName())) {
										Settings.setPreference(context, boxId, key, Boolean.parseBoolean(value));
									}
								} catch (Exception e) {
									Log.w("BoxChoose.importSettings", e);
									Tools.dialogInfo(context, R.string.importSettings, context.getString(R.string.importError, uri.toString()) + "\n\n" + e.getMessage());
									// A value that fails to parse ends the import at once with
									// false. Entries stored before it remain.
									return false;
								}
							} else if (tag.equals(EXPORT_TAG_SETTING)) {

								// Setting tags are stored unchanged, as strings, in the database
								// for this box.
								count++;

								// Datenbankeinträge
								SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, key, value);
							}
						}
					}
				}
			}

			Log.d("BoxChoose.importSettings: count = " + count);

			// With no usable tag the old delimiter format is tried. That path reads from uri
			// again, not from oldText.
			if (count == 0) {
				return importSettingsOld(context, uri, boxId);
			} else {
				// Only a tag import that took at least one entry reaches migratePasswords here;
				// the old format calls it itself.
				Settings.migratePasswords(context);
				return true;
			}
		} else {
			Tools.dialogInfo(context, R.string.importSettings, context.getString(R.string.importError, uri.toString()));
			return false;
		}
	}

	/*
	 * Alte Struktur mit <delimeter> und ohne Tags.
	 */
	public static boolean importSettingsOld(Context context, Uri uri, int boxId) {
		Log.d("BoxChoose.importSettingsOld: boxId = " + boxId + ", uri = " + uri);

		String s = null;

		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			s = Tools.convertStreamToString(context, is, "UTF-8");
		} catch (Exception e) {
			Log.w("BoxChoose.importSettingsOld", e);
		}

		Log.d("BoxChoose.importSettingsOld: s = " + s);

		if (Tools.isNotEmpty(s)) {
			for (String line : s.split("\n")) {
				// Each line is "key<delimeter>value<delimeter>type"; for example,
				// "port<delimeter>443<delimeter>Integer" stores the integer 443 under port. Lines
				// that split into anything other than three parts are ignored.
				String[] settings = line.split("<delimeter>");

				if (settings.length == 3) {
					String key = settings[0];
					String value = settings[1];
					String type = settings[2];

					Log.d("BoxChoose.importSettingsOld: key = " + key + ", value = " + value + ", type = " + type);
					if (type.equals("String")) {
						Settings.setPreference(context, boxId, key, value);
					}
					try {
						if (type.equals("Integer")) {
							Settings.setPreference(context, boxId, key, Integer.parseInt(value));
						}
						if (type.equals("Long")) {
							Settings.setPreference(context, boxId, key, Long.parseLong(value));
						}
						if (type.equals("Boolean")) {
							Settings.setPreference(context, boxId, key, Boolean.parseBoolean(value));
						}
					} catch (Exception e) {
						// Unlike importSettings, a parse error here shows a dialog and the loop
						// goes on with the next line.
						Log.w("BoxChoose.importSettingsOld", e);
						Tools.dialogInfo(context, R.string.importSettings, context.getString(R.string.importError, uri.toString()) + "\n\n" + e.getMessage());
					}
				}
			}
			// Überbleibsel
			String baseurl = Settings.getPreference(context, boxId, "baseurl", "");
			// baseurl is copied from the preferences into the database. When no baseurl preference
			// exists, an empty string is stored.
			SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "baseurl", baseurl);

			Settings.migratePasswords(context);

			// Returns true whenever the text was not empty, even if no line had three parts.
			return true;
		} else {
			Tools.dialogInfo(context, R.string.importSettings, context.getString(R.string.importError, uri.toString()));
			return false;
		}
	}


	public static int nextFreeBoxId(Context context) {
		// The result is the highest existing id plus one, so gaps left by deleted boxes are not
		// reused. With no boxes, or only box 0, the result is 1.
		int id = 0;

		for (int boxId : BoxChoose.getBoxMap(context, false).keySet()) {
			if (boxId > id) {
				id = boxId;
			}
		}

		return id + 1;
	}

}
