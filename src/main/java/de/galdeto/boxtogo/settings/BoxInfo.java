/*
 * Holds the identity and firmware details of a router profile, parsed from a stored or fetched
 * box-info string. Parsing first reads `j:`-prefixed tags via Tools.parseString; if no name comes
 * out, it falls back to a dash-separated plain text format. Getters then derive the model, the
 * sub-version and numeric version parts from the name and version strings, and version checks
 * compare those parts. Static helpers take a Context and profile ID, and each builds a fresh
 * instance from SettingsDatabase on every call. Instances cross component boundaries as a
 * Parcelable.
 */
package de.galdeto.boxtogo.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Tools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BoxInfo implements Parcelable {

	private String raw;
	private String name;
	private String hw;
	private String version;
	private String revision;
	private String serial;
	private String oem;
	private String lang;
	private String annex;
	private String lab;
	private String country;
	private String flag;

	public BoxInfo() {
		
	}

	/**
	 * Parses the given string straight away; an empty string leaves every field null.
	 */
	public BoxInfo(String boxInfo) {
		parse(boxInfo);
	}
	
	/**
	 * Reads the "boxinfo" setting for the profile with an empty default, so an unsaved profile
	 * yields an undefined instance.
	 */
	public BoxInfo(Context context, int profileID) {
		parse(SettingsDatabase.getInstance().get(context.getContentResolver(), profileID, "boxinfo", ""));
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; reordering either side
	 * shifts every later field.
	 */
	protected BoxInfo(Parcel in) {
		raw = in.readString();
		name = in.readString();
		hw = in.readString();
		version = in.readString();
		revision = in.readString();
		serial = in.readString();
		oem = in.readString();
		lang = in.readString();
		annex = in.readString();
		lab = in.readString();
		country = in.readString();
		flag = in.readString();
	}

	public static final Creator<BoxInfo> CREATOR = new Creator<BoxInfo>() {
		@Override
		public BoxInfo createFromParcel(Parcel in) {
			return new BoxInfo(in);
		}

		@Override
		public BoxInfo[] newArray(int size) {
			return new BoxInfo[size];
		}
	};

	/**
	 * Returns the first non-greedy match between `<j:tag>` and `</j:tag>`, or "" when there is no
	 * match or the match is empty.
	 */
	private String parse(String xml, String tag) {
		String value = "";
		Pattern pattern = Pattern.compile("<j:" + tag + ">(.*?)</j:" + tag + ">");
		Matcher matcher = pattern.matcher(xml);
		if (matcher.find()) {
			if (matcher.group(1) != null && matcher.group(1).length() > 0) value = matcher.group(1);
		}
		return value;
	}
	
	/**
	 * The raw string is stored only for non-empty input, which is what isUndefined tests.
	 */
	private void parse(String boxInfo) {
		if (Tools.isNotEmpty(boxInfo)) {
			this.raw = boxInfo;
			
			name = Tools.parseString(boxInfo, "j:Name");
			hw = Tools.parseString(boxInfo, "j:HW");
			version = Tools.parseString(boxInfo, "j:Version");
			revision = Tools.parseString(boxInfo, "j:Revision");
			serial = Tools.parseString(boxInfo, "j:Serial");
			oem = Tools.parseString(boxInfo, "j:OEM");
			lang = Tools.parseString(boxInfo, "j:Lang");
			annex = Tools.parseString(boxInfo, "j:Annex");
			lab = Tools.parseString(boxInfo, "j:Lab");
			country = Tools.parseString(boxInfo, "j:Country");
			flag = Tools.parseString(boxInfo, "j:Flag");
			
			// This branch runs only when tag parsing gives no name, and it overwrites only name,
			// annex, version, revision and oem.
			if (Tools.isEmpty(name)) {
				// fall back to the dash-separated plain format
				boxInfo = boxInfo.replace("<html>", "");
				boxInfo = boxInfo.replace("</html>", "");
				boxInfo = boxInfo.replace("<body>", "");
				boxInfo = boxInfo.replace("</body>", "");
				boxInfo = boxInfo.trim();
				// The field indices used below are 0 for name, 1 for annex, 7 for version digits,
				// 8 for revision and 9 for an optional OEM, so at least nine fields are required.
				String[] strings = boxInfo.split("\\-");
				
				if (strings.length >= 9) {
					name = strings[0];
					annex = strings[1];
						version = Tools.match(strings[7], "(\\d{6,8})");
						if (version != null) {
							int length = version.length();
							// Dots are inserted at the higher index first, so the second, lower
							// insertion is not shifted by the first. For 6 digits the positions
							// are 4 then 2; for 7 they are 5 then 3; for 8 they are 5 then 3 as
							// well.
							if (length == 7 || length == 6) {
								version = Tools.insert(version, length - 2, ".");
								version = Tools.insert(version, length - 4, ".");
							} else {
								version = Tools.insert(version, length - 3, ".");
								version = Tools.insert(version, length - 5, ".");
							}
						}
						revision = Tools.match(strings[8], "(\\d+)");
					if (strings.length > 9) oem = strings[9];
				} 
			}
		}
	}

	@Override
	public String toString() {
		return "BoxInfo [name=" + name + ", model=" + getModel() + ", hw="+ hw + ", version=" + version + ", subVersion=" + getSubVersion() 
				+ ", revision=" + revision  + ", version1=" + getVersion1() + ", version2=" + getVersion2() + ", version3=" + getVersion3() 
				+ ", serial=" + serial  + ", oem=" + oem + ", lang=" + lang 
				+ ", annex=" + annex + ", lab=" + lab + ", country=" + country + ", flag=" + flag + "]";
	}

	public String getRaw() {
		return raw;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getLongName() {
		String longName = "";
		if (name != null && !name.isEmpty()) {
			longName = name;
			if (version != null && !version.isEmpty()) {
				longName += " " + version;
				if (revision != null && !revision.isEmpty()) {
					longName += "." + revision;
				}
			}
		} 
		return longName;
	}
	
	public String getHw() {
		return hw;
	}

	public void setHw(String hw) {
		this.hw = hw;
	}

	public String getVersion() {
		return version;
	}

	public String getRevision() {
		return revision;
	}

	public String getSerial() {
		return serial;
	}

	public String getOem() {
		return oem;
	}

	public String getLang() {
		return lang;
	}

	public String getAnnex() {
		return annex;
	}

	public String getLab() {
		return lab;
	}

	public String getCountry() {
		return country;
	}

	public String getFlag() {
		return flag;
	}

	/**
	 * Takes the last two dot-separated parts of a three-part version; for example, "113.06.50"
	 * gives "06.50".
	 */
	public String getSubVersion() {
		return Tools.match(version, "\\d+\\.(\\d+\\.\\d+)");
	}
	
	public int getVersion1() {
		return getVersion1(version);
	}
	
	public int getVersion2() {
		return getVersion2(version);
	}
	
	public int getVersion3() {
		return getVersion3(version);
	}
	
	/**
	 * Each static part extractor expects a three-part dotted version and passes 0 as the fallback
	 * to Tools.matchInt.
	 */
	public static int getVersion1(String version) {
		return Tools.matchInt(version, "(\\d+)\\.\\d+\\.\\d+", 0);
	}
	
	public static int getVersion2(String version) {
		return Tools.matchInt(version, "\\d+\\.(\\d+)\\.\\d+", 0);
	}
	
	public static int getVersion3(String version) {
		return Tools.matchInt(version, "\\d+\\.\\d+\\.(\\d+)", 0);
	}
	
	/**
	 * The model is the first run of four digits in the name.
	 */
	public String getModel() {
		return Tools.match(name, "(\\d{4})");
	}
	
	/**
	 * Returns whatever follows the first four-digit run in the name.
	 */
	public String getModelExtension() {
		return Tools.match(name, ".*?\\d{4}(.*)");
	}
	
	/**
	 * Prefixes "148." so that a two-part sub-version such as "06.35" fits the three-part patterns.
	 * Only the second and third parts are compared, numerically, and the first is ignored. For
	 * example, box version "113.06.50" against "06.35": 6 equals 6 and 50 >= 35, so the result is
	 * true.
	 */
	public boolean hasMinSubVersion(String subVersion) {
		return	Tools.isNotEmpty(getSubVersion()) && 
				Tools.isNotEmpty(subVersion) && 
				(getVersion2() > getVersion2("148." + subVersion) || 
				(getVersion2() == getVersion2("148." + subVersion) && 
				getVersion3() >= getVersion3("148." + subVersion)));		
	}
	
	public boolean hasMinRevision(String revision) {
		// A missing or unparsable revision on either side is turned into 0 by the fallback.
		return Tools.StringToInt(getRevision(), 0) >= Tools.StringToInt(revision, 0);
	}

	public boolean hasMinSubVersion(String subVersion, String revision) {
		return hasMinSubVersion(subVersion) && hasMinRevision(revision);		
	}
	
	public static String toString(Context context, int profileID) {
		return new BoxInfo(context, profileID).toString();
	}
	
	public static String getModel(Context context, int profileID) {
		return new BoxInfo(context, profileID).getModel();
	}

	/**
	 * Both sides must be non-empty, so a null model never matches.
	 */
	public boolean isModel(String model) {
		if (Tools.isNotEmpty(getModel()) && Tools.isNotEmpty(model)) {
			return getModel().equals(model);
		}
		return false;
	}
	
	public static boolean isModel(Context context, int profileID, String model) {
		return new BoxInfo(context, profileID).isModel(model);
	}
	
	public boolean isInModelList(String[] models) {
		if (models != null) {
			for (String model : models) {
				if (isModel(model)) return true;
			}
		}
		return false;
	}
	
	public static boolean isInModelList(Context context, int profileID, String[] models) {
		return new BoxInfo(context, profileID).isInModelList(models);
	}
	
	public static boolean isModelAndSubVersion(Context context, int profileID, String model, String subVersion) {
		return (isModel(context, profileID, model) && isSubVersion(context, profileID, subVersion));
	}
	
	public static String getName(Context context, int profileID) {
		return new BoxInfo(context, profileID).getName();
	}
	
	public static String getLongName(Context context, int profileID) {
		return new BoxInfo(context, profileID).getLongName();
	}
	
	public static String getVersion(Context context, int profileID) {
		return new BoxInfo(context, profileID).getVersion();
	}
	
	public static String getSubVersion(Context context, int profileID) {
		return new BoxInfo(context, profileID).getSubVersion();
	}
	
	public static boolean isSubVersion(Context context, int profileID, String subVersion) {
		String boxSubVersion = getSubVersion(context, profileID);
		return !Tools.isEmpty(boxSubVersion) && !Tools.isEmpty(subVersion) && boxSubVersion.equals(subVersion);
	}

	/**
	 * Uses lexical string comparison, so bounds must have the same zero-padded width as the box
	 * value, for example "06.50" lies between "06.35" and "07.00".
	 */
	public static boolean isSubVersionBetween(Context context, int profileID, String minSubVersion, String maxSubVersion) {
		String boxSubVersion = getSubVersion(context, profileID);
		return !Tools.isEmpty(boxSubVersion) && !Tools.isEmpty(minSubVersion) && !Tools.isEmpty(maxSubVersion) && boxSubVersion.compareTo(minSubVersion) >= 0 && boxSubVersion.compareTo(maxSubVersion) <= 0;
	}
	
	public static boolean hasMinSubVersion(Context context, int profileID, String subVersion) {
		return new BoxInfo(context, profileID).hasMinSubVersion(subVersion);
	}

	public static boolean hasMinSubVersion(Context context, int profileID, String subVersion, String revision) {
		return new BoxInfo(context, profileID).hasMinSubVersion(subVersion, revision);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(raw);
		dest.writeString(name);
		dest.writeString(hw);
		dest.writeString(version);
		dest.writeString(revision);
		dest.writeString(serial);
		dest.writeString(oem);
		dest.writeString(lang);
		dest.writeString(annex);
		dest.writeString(lab);
		dest.writeString(country);
		dest.writeString(flag);
	}
	
	/**
	 * Each helper call reloads the profile, so this check can read the database up to four times.
	 * Model 7360 needs at least 06.83, and every other model needs at least 06.35.
	 */
	public static boolean has0635ButNot7360(Context context, int profileID) {
		return ( hasMinSubVersion(context, profileID, "06.35") && !isModel(context, profileID, "7360") ) ||
				( hasMinSubVersion(context, profileID, "06.83") && isModel(context, profileID, "7360") );
	}

	/**
	 * True when no non-empty source string was parsed, including after a parcel round trip of such
	 * an instance.
	 */
	public boolean isUndefined() {
		return Tools.isEmpty(raw);
	}
	
	public static boolean isUndefined(Context context, int profileID) {
		return new BoxInfo(context, profileID).isUndefined();
	}

}
