/*
 * Models one smart home device, group, template or trigger as the box reports it in an XML
 * fragment, and turns it into icons, summary text and event notifications. An entry is built
 * either by regex-parsing that fragment or from a database row. In both cases the raw fragment
 * stays in xml: getters such as hue, level, humidity and boost state re-parse it on every call,
 * and their setters rewrite it in place. The function bitmask and the template apply mask drive
 * most type checks, which getImageId, getDisplaySummary and eventArrived combine. eventArrived
 * compares this entry with an earlier snapshot of the same device, and entries can round-trip
 * through Java serialization.
 */
package de.galdeto.boxtogo.smarthome;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Object class for a SmartHome device.
 */
public class SmartHomeEntry implements Serializable {

	/**
	 * Fixed value, so byte arrays written by toSerialize stay readable by fromSerialize as long as
	 * the field layout stays compatible.
	 */
	private static final long serialVersionUID = 6529685098267757690L;
	/**
	 * Marks a temperature that could not be read. The XML constructor passes it as the celsius
	 * default, and eventArrived and getDisplaySummary test for it before using the value.
	 */
	public static final int UNKNOWN_TEMPERATURE = 1000;
	/**
	 * Zero means no flag at all; isSwitchable treats an entry with this mask as switchable.
	 */
	public static final int FUNCTION_BITMASK_DEFAULT = 0;
	/**
	 * Each function flag is a single bit, 2 to the power k. Math.pow returns an exact double for
	 * these small powers, so the int cast gives 1, 2, 4 up to 134217728 for 2^27 without rounding.
	 * hasFunction tests these bits against functionBitmask.
	 */
	public static final int FUNCTION_BITMASK_HAN_FUN_DEVICE = (int) Math.pow(2, 0);
	public static final int FUNCTION_BITMASK_1 = (int) Math.pow(2, 1);
	public static final int FUNCTION_BITMASK_LIGHT = (int) Math.pow(2, 2);
	public static final int FUNCTION_BITMASK_3 = (int) Math.pow(2, 3);
	public static final int FUNCTION_BITMASK_ALARM_SENSOR = (int) Math.pow(2, 4);
	public static final int FUNCTION_BITMASK_BUTTON = (int) Math.pow(2, 5);
	public static final int FUNCTION_BITMASK_HEATING_CONTROLLER = (int) Math.pow(2, 6);
	public static final int FUNCTION_BITMASK_POWER_METER = (int) Math.pow(2, 7);
	public static final int FUNCTION_BITMASK_TEMPERRATURE_SENSOR = (int) Math.pow(2, 8);
	public static final int FUNCTION_BITMASK_SWITCH = (int) Math.pow(2, 9);
	public static final int FUNCTION_BITMASK_REPEATER = (int) Math.pow(2, 10);
	public static final int FUNCTION_BITMASK_MICROPHONE = (int) Math.pow(2, 11);
	public static final int FUNCTION_BITMASK_12 = (int) Math.pow(2, 12);
	public static final int FUNCTION_BITMASK_HAN_FUN_UNIT = (int) Math.pow(2, 13);
	public static final int FUNCTION_BITMASK_14 = (int) Math.pow(2, 14);
	public static final int FUNCTION_BITMASK_SWITCHABLE = (int) Math.pow(2, 15);
	public static final int FUNCTION_BITMASK_DIMMABLE = (int) Math.pow(2, 16);
	public static final int FUNCTION_BITMASK_DIMMABLE_COLOR = (int) Math.pow(2, 17);
	public static final int FUNCTION_BITMASK_BLIND = (int) Math.pow(2, 18);
	public static final int FUNCTION_BITMASK_19 = (int) Math.pow(2, 19);
	public static final int FUNCTION_BITMASK_HUMIDITY_SENSOR = (int) Math.pow(2, 20);
	public static final int FUNCTION_BITMASK_21 = (int) Math.pow(2, 21);
	public static final int FUNCTION_BITMASK_22 = (int) Math.pow(2, 22);
	public static final int FUNCTION_BITMASK_23 = (int) Math.pow(2, 23);
	public static final int FUNCTION_BITMASK_TEMPLATE = (int) Math.pow(2, 24);
	public static final int FUNCTION_BITMASK_GROUP = (int) Math.pow(2, 25);
	public static final int FUNCTION_BITMASK_SCENARIO = (int) Math.pow(2, 26);
	public static final int FUNCTION_BITMASK_TRIGGER = (int) Math.pow(2, 27);
	/**
	 * Unit type codes compared against unitType, which the XML constructor reads from the unittype
	 * tag inside etsiunitinfo.
	 */
	public static final int UNIT_TYPE_SIMPLE_ON_OFF_SWITCHABLE = 0x100;
	public static final int UNIT_TYPE_SIMPLE_ON_OFF_SWITCH = 0x101;
	public static final int UNIT_TYPE_SIMPLE_DETECTOR = 0x200;
	public static final int UNIT_TYPE_DOOR_OPEN_CLOSE_DETECTOR = 0x201;
	public static final int UNIT_TYPE_WINDOW_OPEN_CLOSE_DETECTOR = 0x202;
	public static final int UNIT_TYPE_MOTION_DETECTOR = 0x203;
	public static final int UNIT_TYPE_SMOKE_DETECTOR = 0x204;
	public static final int UNIT_TYPE_GAS_DETECTOR = 0x205;
	public static final int UNIT_TYPE_FLOOD_DETECTOR = 0x206;
	public static final int UNIT_TYPE_GLAS_BREAK_DETECTOR = 0x207;
	public static final int UNIT_TYPE_VIBRATION_DETECTOR = 0x208;
	/**
	 * Groups used with isUnitType. Door and window types are in both arrays, so code that checks
	 * the open/close group first gets the more specific result, as getImageId and
	 * getDisplaySummary do.
	 */
	public static final int UNIT_TYPES_OPEN_CLOSE_DETECTOR[] = new int[] { UNIT_TYPE_DOOR_OPEN_CLOSE_DETECTOR, UNIT_TYPE_WINDOW_OPEN_CLOSE_DETECTOR };
	public static final int UNIT_TYPES_DETECTOR[] = new int[] { UNIT_TYPE_SIMPLE_DETECTOR, UNIT_TYPE_DOOR_OPEN_CLOSE_DETECTOR, UNIT_TYPE_WINDOW_OPEN_CLOSE_DETECTOR, UNIT_TYPE_MOTION_DETECTOR, UNIT_TYPE_SMOKE_DETECTOR,
			UNIT_TYPE_GAS_DETECTOR, UNIT_TYPE_FLOOD_DETECTOR, UNIT_TYPE_GLAS_BREAK_DETECTOR, UNIT_TYPE_VIBRATION_DETECTOR };
	public static final int UNIT_TYPE_SIMPLE_BUTTON = 0x111;
	public static final int UNIT_TYPE_SIMPLE_BUTTON_2 = 0x304;
	public static final int UNIT_TYPE_SIMPLE_LIGHT = 0x108;
	public static final int UNIT_TYPE_DIMMABLE_LIGHT = 0x109;
	public static final int UNIT_TYPE_DIMMER_SWITCH = 0x10A;
	public static final int UNIT_TYPE_AC_OUTLET = 0x106;
	public static final int UNIT_TYPE_AC_OUTLET_SIMPLE_POWER_METERING = 0x107;
	public static final int UNIT_TYPE_COLOR_BULB = 0x115;
	public static final int UNIT_TYPE_DIMMABLE_COLOR_BULB = 0x116;
	public static final int UNIT_TYPE_BLIND = 0x119;
	public static final int UNIT_TYPE_SIREN = 0x280;
	/**
	 * UNIT_TYPE_ALERT has the same value 0x100 as UNIT_TYPE_SIMPLE_ON_OFF_SWITCHABLE, and
	 * UNIT_TYPE_KEEP_ALIVE the same 0x115 as UNIT_TYPE_COLOR_BULB, so an equality check cannot
	 * tell either pair apart.
	 */
	public static final int UNIT_TYPE_ALERT = UNIT_TYPE_SIMPLE_ON_OFF_SWITCHABLE;
	public static final int UNIT_TYPE_KEEP_ALIVE = UNIT_TYPE_COLOR_BULB;
	public static final int UNIT_TYPE_LAMELLAR = 0x11A;
	/**
	 * Values of windowOpenActive. eventArrived reports an open window only on a change from
	 * WINDOW_CLOSED to WINDOW_OPEN, so a change from WINDOW_UNKNOWN never fires.
	 */
	public static final int WINDOW_CLOSED = 0;
	public static final int WINDOW_OPEN = 1;
	public static final int WINDOW_UNKNOWN = -1;

	/**
	 * ERROR_UNKNOWN is the errorcode default in the XML constructor. eventArrived reports only
	 * codes above zero whose previous value was zero or below.
	 */
	public static final int NO_ERROR = 0;
	public static final int ERROR_UNKNOWN = -1;

	/**
	 * Values returned by getState; for blinds they are derived from the level percentage rather
	 * than from the state tag.
	 */
	public static final int STATE_SWITCHED_OFF = 0;
	public static final int STATE_SWITCHED_ON = 1;
	public static final int STATE_SWITCHED_UNKNOWN = -1;

	/**
	 * Special target temperature codes. decodeTemperature passes them through unchanged, which is
	 * why getDisplaySummary can compare a decoded float to them with ==.
	 */
	public static final int TEMPERATURE_ON = 254;
	public static final int TEMPERATURE_OFF = 253;

	/**
	 * Values of alertState, taken from the state tag nested inside the alert block; -1 stays when
	 * no such block exists.
	 */
	public static final int ALERT_STATE_NO_ALERT = 0;
	public static final int ALERT_STATE_ALERT = 1;
	public static final int ALERT_STATE_UNKNOWN = -1;

	public static final String BLIND_TARGET_CLOSE = "close";
	public static final String BLIND_TARGET_STOP = "stop";
	public static final String BLIND_TARGET_OPEN = "open";
	public static final String BLIND_TARGET_OPEN_CLOSE_STOP = "open_close_stop";

	/**
	 * current_mode values of colorcontrol. They equal the bit values 1 and 4 that
	 * isHueSaturationSupported and isColorTemperatureSupported test in supported_modes.
	 */
	public static final int MODE_HUE_SATURATION = 1;
	public static final int MODE_COLOR_TEMPERATURE = 4;

	public static final int SORTING_ID_ASCENDING = 0;
	public static final int SORTING_ID_DESCENDING = 1;
	public static final int SORTING_NAME_ASCENDING = 3;
	public static final int SORTING_NAME_DESCENDING = 4;
	public static final int SORTING_AIN_ASCENDING = 5;
	public static final int SORTING_AIN_DESCENDING = 6;
	public static final int SORTING_TYPE_ASCENDING = 7;
	public static final int SORTING_TYPE_DESCENDING = 8;
	public static final int SORTING_FRITZBOX = 9;

	/**
	 * Built by adding distinct single-bit flags, so the sum equals their bitwise OR with each
	 * listed bit set once. Listing a flag twice here would carry into a higher bit instead.
	 */
	public static final int FUNCTION_BITMASK_ALWAYS_SET =
			FUNCTION_BITMASK_1 +
					FUNCTION_BITMASK_3 +
					FUNCTION_BITMASK_ALARM_SENSOR +
					FUNCTION_BITMASK_POWER_METER +
					FUNCTION_BITMASK_TEMPERRATURE_SENSOR +
					FUNCTION_BITMASK_MICROPHONE +
					FUNCTION_BITMASK_12 +
					FUNCTION_BITMASK_HAN_FUN_UNIT +
					FUNCTION_BITMASK_14 +
					FUNCTION_BITMASK_SWITCHABLE +
					FUNCTION_BITMASK_DIMMABLE +
					FUNCTION_BITMASK_DIMMABLE_COLOR +
					FUNCTION_BITMASK_19 +
					FUNCTION_BITMASK_HUMIDITY_SENSOR +
					FUNCTION_BITMASK_21 +
					FUNCTION_BITMASK_22 +
					FUNCTION_BITMASK_23;

	/**
	 * Bits of the template's numeric applymask attribute, tested by hasApplyMask. They form a bit
	 * space separate from the function bitmask, so bit 2 here is not FUNCTION_BITMASK_LIGHT.
	 */
	public static final int APPLY_MASK_BITMASK_HEATER = (int) Math.pow(2, 2);
	public static final int APPLY_MASK_BITMASK_SOCKET_OR_LIGHT = (int) Math.pow(2, 5);
	public static final int APPLY_MASK_BITMASK_BLIND = (int) Math.pow(2, 7);
	public static final int APPLY_MASK_BITMASK_CALL = (int) Math.pow(2, 8);
	public static final int APPLY_MASK_BITMASK_SCENARIO = (int) Math.pow(2, 11);
	public static final int APPLY_MASK_BITMASK_WIFI = (int) Math.pow(2, 12);
	public static final int APPLY_MASK_BITMASK_WIFI_GUEST = (int) Math.pow(2, 13);
	public static final int APPLY_MASK_BITMASK_MAILBOX = (int) Math.pow(2, 14);
	public static final int APPLY_MASK_BITMASK_HTTP_REQUEST = (int) Math.pow(2, 15);
	public static final int APPLY_MASK_BITMASK_MAIL = (int) Math.pow(2, 18);
	/**
	 * Initialized to -1 so an entry whose fields are never set reads as unknown. The XML
	 * constructor passes -1 or ERROR_UNKNOWN as the default, which keeps the same meaning.
	 */
	private int battery = -1, alertState = -1, errorCode = -1, lock = -1, deviceLock = -1, windowOpenActive = -1;
	private int boxId;
	private long id;
	private String ain;
	private String name;
	private String productName;
	private int state;
	private boolean present;
	private int power;
	private int energy;
	private int temperature;
	/**
	 * After the XML constructor, members holds the identifiers from the members tag followed by
	 * button identifiers. memberNames and lastPressedTimestamps hold only the button entries, so
	 * their indexes line up with each other but are shifted against members when a members tag is
	 * present.
	 */
	private List<String> members;
	private List<String> memberNames;
	private List<Long> lastPressedTimestamps;
	private int functionBitmask;
	/**
	 * getDisplaySummary and decodeTemperature treat these as half-degree steps, so 44 stands for
	 * 22.0.
	 */
	private int tIst;
	private int tSoll;
	private int tAbsenk;
	private int tKomfort;
	private int offset;
	private long nextChangeTime;
	private int nextChangeTemperature;
	private boolean batteryLow;
	private int unitType;
	/**
	 * Raw XML fragment for the device. Many getters parse it on each call and the color, level and
	 * boost setters rewrite it, so for those values it is the only storage.
	 */
	private String xml;
	/**
	 * Position given by the caller; the XML constructor also uses it as the default for the id
	 * attribute.
	 */
	private int order;
	private String lastResults;

	/**
	 * Creates empty lists for members, member names and button timestamps. The Cursor constructor
	 * calls this first so the lists exist before they are replaced.
	 */
	public SmartHomeEntry() {
		members = new ArrayList<>();
		memberNames = new ArrayList<>();
		lastPressedTimestamps = new ArrayList<>();
	}

	/**
	 * Fills every field from the XML fragment with regular expressions. The last argument of each
	 * Tools.matchInt or matchLong call is its default, for example 1000 for celsius and -1 for
	 * state. This constructor does not call the no-argument one, so memberNames and
	 * lastPressedTimestamps stay null unless a button element is found.
	 */
	public SmartHomeEntry(int boxId, String xml, int order) {
		this.setBoxId(boxId);
		this.setXml(xml);

		// The id attribute is parsed with order as its default, so an element without an id gets
		// its position as id.
		this.setId(Tools.matchInt(xml, "id=\"(\\d+)\"", order));
		this.setProductName(Tools.match(xml, "productname=\"(.*?)\""));
		this.setName(Tools.replaceUmlaut(Tools.match(xml, "<name>(.*?)</name>")));
		this.setAin(Tools.match(xml, "identifier=\"(.*?)\""));
		this.setPower(Tools.matchInt(xml, "<power>(\\d+)</power>", 0));
		this.setEnergy(Tools.matchInt(xml, "<energy>(\\d+)</energy>", 0));
		this.setTemperature(Tools.matchInt(xml, "<celsius>(-?\\d+)</celsius>", 1000));
		// Only a single digit inside the state tag matches; other values leave state at -1, which
		// is STATE_SWITCHED_UNKNOWN.
		this.setState(Tools.matchInt(xml, "<state>([0|1])</state>", -1));
		// present is true only for 1; a missing tag gives -1 and therefore false.
		this.setPresent(Tools.matchInt(xml, "<present>([0|1])</present>", -1) == 1);

		String membersString = Tools.match(xml, "<members>(.*?)</members>");
		// members starts from the comma-separated members tag; button identifiers found below are
		// appended to the same list.
		this.setMembers(Tools.explode(membersString, ","));

		// A missing functionbitmask gives FUNCTION_BITMASK_DEFAULT (0), which isSwitchable treats
		// as switchable.
		this.setFunctionBitmask(Tools.matchInt(xml, "functionbitmask=\"(\\d+)\"", FUNCTION_BITMASK_DEFAULT));
		this.setTemperatureIst(Tools.matchInt(xml, "<tist>(\\d+)</tist>", 0));
		this.setTemperatureSoll(Tools.matchInt(xml, "<tsoll>(\\d+)</tsoll>", 0));
		this.setTemperatureAbsenk(Tools.matchInt(xml, "<absenk>(\\d+)</absenk>", 0));
		this.setTemperatureKomfort(Tools.matchInt(xml, "<komfort>(\\d+)</komfort>", 0));
		this.setOffset(Tools.matchInt(xml, "<offset>(\\d+)</offset>", 0));
		this.setNextChangeTime(Tools.matchLong(xml, "<endperiod>(\\d+)</endperiod>", 0));
		this.setNextChangeTemperature(Tools.matchInt(xml, "<tchange>(\\d+)</tchange>", 0));
		this.setBatteryLow(Tools.matchInt(xml, "<batterylow>([0|1])</batterylow>", -1) == 1);
		this.setBattery(Tools.matchInt(xml, "<battery>(\\d+)</battery>", -1));

		// (?s) lets .*? cross line breaks, and anchoring on the alert element picks the state
		// nested there instead of the switch state tag read above. \d+ accepts any alert code, not
		// just 0 or 1.
		this.setAlertState(Tools.matchInt(xml, "(?s)<alert>.*?<state>(\\d+)</state>.*?</alert>", -1));
		// Same anchoring as for the alert state: only a unittype nested inside etsiunitinfo is
		// taken, and 0 is kept when there is none.
		this.setUnitType(Tools.matchInt(xml, "(?s)<etsiunitinfo>.*?<unittype>(\\d+)</unittype>.*?</etsiunitinfo>", 0));
		this.setErrorCode(Tools.matchInt(xml, "<errorcode>(\\d+)</errorcode>", ERROR_UNKNOWN));
		this.setLock(Tools.matchInt(xml, "<lock>(\\d+)</lock>", -1));
		this.setDeviceLock(Tools.matchInt(xml, "<devicelock>(\\d+)</devicelock>", -1));
		this.setWindowOpenActive(Tools.matchInt(xml, "<windowopenactiv>(\\d+)</windowopenactiv>", -1));
		this.setOrder(order);

		// Each match covers one button element, from its opening tag to the next closing tag.
		// Without (?s) the dot does not cross line breaks, so a button spread over several lines
		// is not matched.
		Pattern BUTTON_PATTERN = Pattern.compile("<button(.*?)</button>");

		Matcher m = BUTTON_PATTERN.matcher(xml);
		while (m.find()) {
			if (m.groupCount() != 1) {
				continue;
			}
			// Identifier, name and last press time are searched only within this button's text, so
			// tags of other buttons cannot leak in. A missing timestamp is stored as 0.
			String i = Tools.match(m.group(1), "identifier=\"(.*?)\"");
			String n = Tools.match(m.group(1), "<name>(.*?)</name>");
			long lpt = Tools.matchLong(m.group(1), "<lastpressedtimestamp>(\\d+)</lastpressedtimestamp>", 0);

			// Buttons without an identifier are dropped from all three lists, which keeps
			// memberNames and lastPressedTimestamps the same length.
			if (Tools.isNotEmpty(i)) {
				// These lists can be null here: members if setMembers received null, and the other
				// two because this constructor never initializes them.
				if (this.getMembers() == null) {
					this.setMembers(new ArrayList<String>());
				}
				if (this.getMemberNames() == null) {
					this.setMemberNames(new ArrayList<String>());
				}
				if (this.getLastPressedTimestamps() == null) {
					this.setLastPressedTimestamps(new ArrayList<Long>());
				}

				this.getMembers().add(i);
				this.getMemberNames().add(Tools.unQuote(n, "\""));
				this.getLastPressedTimestamps().add(lpt);
			}
		}

		// toString evaluates many derived getters, each re-running a regex over xml, so this debug
		// line costs more than a plain field dump.
		Log.d("SmartHomeEntry.Constructor: " + this);
	}

	/**
	 * Produces a readable XML dump of the entry, including derived values such as color support
	 * and the last alert time. Field values are inserted as they are, while the raw fragment is
	 * URL-encoded so its tags do not nest inside the xml element. Because getAin and getName are
	 * used, templates show their template identifier and name here.
	 */
	public String toXml() {
		return "\n<SmartHomeEntry>\n" +
				"\t\t<name>" + this.getName() + "</name>\n" +
				"\t\t<id>" + this.getId() + "</id>\n" +
				"\t\t<ain>" + this.getAin() + "</ain>\n" +
				"\t\t<productName>" + this.getProductName() + "</productName>\n" +
				"\t\t<present>" + (this.isPresent() ? "1" : "0") + "</present>\n" +
				"\t\t<functionBitmask>" + this.getFunctionBitmask() + "</functionBitmask>\n" +
				"\t\t<energy>" + this.getEnergy() + "</energy>\n" +
				"\t\t<members>" + this.getMembers() + "</members>\n" +
				"\t\t<memberNames>" + this.getMemberNames() + "</memberNames>\n" +
				"\t\t<power>" + this.getPower() + "</power>\n" +
				"\t\t<state>" + this.getState() + "</state>\n" +
				"\t\t<temperatureAbsenk>" + this.gettAbsenk() + "</temperatureAbsenk>\n" +
				"\t\t<temperature>" + this.getTemperature() + "</temperature>\n" +
				"\t\t<temperatureIst>" + this.gettIst() + "</temperatureIst>\n" +
				"\t\t<temperatureKomfort>" + this.gettKomfort() + "</temperatureKomfort>\n" +
				"\t\t<temperatureSoll>" + this.gettSoll() + "</temperatureSoll>\n" +
				"\t\t<offset>" + offset + "</offset>\n" +
				"\t\t<nextChangeTime>" + this.getNextChangeTime() + "</nextChangeTime>\n" +
				"\t\t<nextChangeTemperature>" + this.getNextChangeTemperature() + "</nextChangeTemperature>\n" +
				"\t\t<batteryLow>" + this.isBatteryLow() + "</batteryLow>\n" +
				"\t\t<battery>" + this.getBattery() + "</battery>\n" +
				"\t\t<alertState>" + this.getAlertState() + "</alertState>\n" +
				"\t\t<lastAlertTime>" + ((this.getLastAlertTime() != null) ? this.getLastAlertTime().getTimeInMillis() : "") + "</lastAlertTime>\n" +
				"\t\t<unitType>" + this.getUnitType() + "</unitType>\n" +
				"\t\t<errorCode>" + this.getErrorCode() + "</errorCode>\n" +
				"\t\t<lock>" + this.getLock() + "</lock>\n" +
				"\t\t<deviceLock>" + this.getDeviceLock() + "</deviceLock>\n" +
				"\t\t<lastPressedTimestamps>" + this.getLastPressedTimestamps() + "</lastPressedTimestamps>\n" +
				"\t\t<windowOpenActive>" + this.getWindowOpenActive() + "</windowOpenActive>\n" +
				"\t\t<order>" + this.getOrder() + "</order>\n" +
				"\t\t<lastResults>" + this.getLastResults() + "</lastResults>\n" +
				"\t\t<supportedColorModes>" + this.getSupportedColorModes() + "</supportedColorModes>" +
				"\t\t<hueSaturationSupported>" + this.isHueSaturationSupported() + "</hueSaturationSupported>" +
				"\t\t<colorTemperatureSupported>" + this.isColorTemperatureSupported() + "</colorTemperatureSupported>" +
				"\t\t<levelSupported>" + this.isLevelSupported() + "</levelSupported>" +
				"\t\t<xml>" + URLEncoder.encode(this.getXml()) + "</xml>" +
				"\n</SmartHomeEntry>\n";
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Templates and triggers take their identifier from the template or trigger tag in xml instead
	 * of the stored ain, so setAin has no visible effect on them.
	 */
	public String getAin() {
		return (this.isTemplate() || this.isTrigger()) ? this.getTemplateIdentifier() : ain;
	}

	public void setAin(String ain) {
		this.ain = ain;
	}

	public int getBoxId() {
		return boxId;
	}

	public void setBoxId(int boxId) {
		this.boxId = boxId;
	}

	/**
	 * Only templates use the name parsed from xml; a trigger whose xml has no template tag keeps
	 * the stored name.
	 */
	public String getName() {
		return this.isTemplate() ? this.getTemplateName() : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Blinds derive their state from the level percentage. 100 or more gives STATE_SWITCHED_ON;
	 * anything less, including a missing level read as 0, gives STATE_SWITCHED_OFF. The switch
	 * events in eventArrived therefore fire for blinds when the level reaches or leaves 100.
	 */
	public int getState() {
		return this.isBlind() ? (this.getLevelPercentage() >= 100 ? STATE_SWITCHED_ON : STATE_SWITCHED_OFF) : state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getEnergy() {
		return energy;
	}

	public void setEnergy(int energy) {
		this.energy = energy;
	}

	public int getTemperature() {
		return temperature;
	}

	/**
	 * Read from xml on each call rather than stored; -1 when there is no rel_humidity tag, which
	 * eventArrived checks before comparing.
	 */
	public int getHumidity() {
		return Tools.matchInt(xml, "<rel_humidity>(\\d+)</rel_humidity>", -1);
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	public List<String> getMemberNames() {
		return memberNames;
	}

	public void setMemberNames(List<String> memberNames) {
		this.memberNames = memberNames;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getFunctionBitmask() {
		return functionBitmask;
	}

	public void setFunctionBitmask(int functionBitmask) {
		this.functionBitmask = functionBitmask;
	}

	/**
	 * Adds bits with OR, so bits already present stay unchanged and no bit is ever cleared here.
	 */
	public void addToFunctionBitmask(int functionBitmask) {
		this.functionBitmask = this.functionBitmask | functionBitmask;
	}

	public int gettIst() {
		return tIst;
	}

	public void setTemperatureIst(int tIst) {
		this.tIst = tIst;
	}

	public int gettSoll() {
		return tSoll;
	}

	public void setTemperatureSoll(int tSoll) {
		this.tSoll = tSoll;
	}

	public int gettAbsenk() {
		return tAbsenk;
	}

	public void setTemperatureAbsenk(int tAbsenk) {
		this.tAbsenk = tAbsenk;
	}

	public int gettKomfort() {
		return tKomfort;
	}

	public void setTemperatureKomfort(int tKomfort) {
		this.tKomfort = tKomfort;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public long getNextChangeTime() {
		return nextChangeTime;
	}

	public void setNextChangeTime(long nextChangeTime) {
		this.nextChangeTime = nextChangeTime;
	}

	public int getNextChangeTemperature() {
		return nextChangeTemperature;
	}

	public void setNextChangeTemperature(int nextChangeTemperature) {
		this.nextChangeTemperature = nextChangeTemperature;
	}

	/**
	 * True for the switch or switchable bit, for a mask of 0, and for every template and trigger.
	 * Callers that must exclude templates, such as eventArrived, therefore test isTemplate
	 * separately.
	 */
	public boolean isSwitchable() {
		return (this.hasFunction(SmartHomeEntry.FUNCTION_BITMASK_SWITCH)) || (this.functionBitmask == SmartHomeEntry.FUNCTION_BITMASK_DEFAULT) || this.isTemplate() || this.hasFunction(SmartHomeEntry.FUNCTION_BITMASK_SWITCHABLE) || this.isTrigger();
	}

	/**
	 * Requires every bit of the argument to be set. With functionBitmask 2944 (2048+512+256+128),
	 * hasFunction(FUNCTION_BITMASK_SWITCH) is true,
	 * hasFunction(FUNCTION_BITMASK_HEATING_CONTROLLER) is false, and hasFunction(0) is true for
	 * any mask.
	 */
	public boolean hasFunction(int function) {
		return (this.functionBitmask & function) == function;
	}

	/**
	 * Same all-bits test, but on the functionbitmask attribute parsed from the template XML, which
	 * is 0 when absent.
	 */
	public boolean hasTemplateFunction(int function) {
		return (this.getTemplateFunctionBitmask() & function) == function;
	}

	/**
	 * Uses the derived getAin and getName, so a template is judged by its template identifier and
	 * name. The literal text null also counts as an invalid name.
	 */
	public boolean hasValidAinAndName() {
		return Tools.isNotEmpty(this.getAin()) && Tools.isNotEmpty(this.getName()) && !"null".equals(this.getName());
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public void setBatteryLow(boolean batteryLow) {
		this.batteryLow = batteryLow;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	/**
	 * Tells a device that reports batterylow as 0 apart from one without the tag, since batteryLow
	 * is false in both cases.
	 */
	public boolean supportsBatteryLow() {
		return Tools.isNotEmpty(xml) && xml.contains("<batterylow>");
	}

	public int getAlertState() {
		return alertState;
	}

	public void setAlertState(int alertState) {
		this.alertState = alertState;
	}

	/**
	 * Parses the seconds timestamp of the last alert change and turns it into a new Calendar;
	 * returns null when the tag is absent. The long literal 1000l makes the product 64-bit, so
	 * 3000000 seconds gives 3000000000 ms, which would exceed the int range.
	 */
	public Calendar getLastAlertTime() {
		int timestamp = Tools.matchInt(xml, "<lastalertchgtimestamp>(\\d+)</lastalertchgtimestamp>", -1);
		if (timestamp != -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timestamp * 1000l);
			return cal;
		}
		return null;
	}

	public int getUnitType() {
		return unitType;
	}

	public void setUnitType(int unitType) {
		this.unitType = unitType;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Maps error codes 1 to 6 to string resources. 0, -1 and any other code return null, which
	 * getDisplaySummary skips through isNotEmpty.
	 */
	public String getErrorString(Context context) {
		int id = 0;

		switch (errorCode) {
		case 0x0001:
			id = R.string.hkrErrorCode1;
			break;
		case 0x0002:
			id = R.string.hkrErrorCode2;
			break;
		case 0x0003:
			id = R.string.hkrErrorCode3;
			break;
		case 0x0004:
			id = R.string.hkrErrorCode4;
			break;
		case 0x0005:
			id = R.string.hkrErrorCode5;
			break;
		case 0x0006:
			id = R.string.hkrErrorCode6;
			break;

		default:
			break;
		}

		return (id > 0) ? context.getString(id) : null;
	}

	public int getLock() {
		return lock;
	}

	public void setLock(int lock) {
		this.lock = lock;
	}

	public int getDeviceLock() {
		return deviceLock;
	}

	public void setDeviceLock(int deviceLock) {
		this.deviceLock = deviceLock;
	}

	public List<Long> getLastPressedTimestamps() {
		return lastPressedTimestamps;
	}

	/**
	 * Returns the newest of all button press timestamps, or -1 when there are none. Starting from
	 * 0 means a list holding only zeros yields 0. eventArrived compares these maxima, so a press
	 * is detected only when the newest time grows, for example from 100 to 160.
	 */
	public long getLastPressedTimestamp() {
		if (lastPressedTimestamps == null || lastPressedTimestamps.isEmpty()) {
			return -1;
		}

		long newestTimestamp = 0;

		for (long currentTimestamp : lastPressedTimestamps) {
			if (currentTimestamp > newestTimestamp) {
				newestTimestamp = currentTimestamp;
			}
		}

		return newestTimestamp;
	}

	public void setLastPressedTimestamps(List<Long> lastPressedTimestamps) {
		this.lastPressedTimestamps = lastPressedTimestamps;
	}

	public int getWindowOpenActive() {
		return windowOpenActive;
	}

	public void setWindowOpenActive(int windowOpenActiv) {
		this.windowOpenActive = windowOpenActiv;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getLastResults() {
		return lastResults;
	}

	public void setLastResults(String lastResults) {
		this.lastResults = lastResults;
	}

	/**
	 * Null or empty arrays give false without calling Tools.indexOf; otherwise true when unitType
	 * occurs in the array.
	 */
	public boolean isUnitType(int[] unitTypes) {
		return (unitTypes != null && unitTypes.length > 0) && (Tools.indexOf(getUnitType(), unitTypes) >= 0);
	}

	public boolean isHeatingController() {
		return this.hasFunction(FUNCTION_BITMASK_HEATING_CONTROLLER);
	}

	public boolean isLight() {
		return this.hasFunction(FUNCTION_BITMASK_LIGHT);
	}

	public boolean isRepeater() {
		return this.hasFunction(FUNCTION_BITMASK_REPEATER);
	}

	public boolean isBlind() {
		return this.hasFunction(FUNCTION_BITMASK_BLIND);
	}

	public boolean hasPowerMeter() {
		return this.hasFunction(FUNCTION_BITMASK_POWER_METER);
	}

	public boolean hasTemperatureSensor() {
		return this.hasFunction(FUNCTION_BITMASK_TEMPERRATURE_SENSOR);
	}

	public boolean hasHumiditySensor() {
		return this.hasFunction(FUNCTION_BITMASK_HUMIDITY_SENSOR);
	}

	public boolean hasAlarmSensor() {
		return this.hasFunction(FUNCTION_BITMASK_ALARM_SENSOR);
	}

	public boolean hasMicrophone() {
		return this.hasFunction(FUNCTION_BITMASK_MICROPHONE);
	}

	public boolean isHanFun() {
		return this.hasFunction(FUNCTION_BITMASK_HAN_FUN_DEVICE) || this.hasFunction(FUNCTION_BITMASK_HAN_FUN_UNIT);
	}

	public boolean isButton() {
		return this.hasFunction(FUNCTION_BITMASK_BUTTON);
	}

	/**
	 * These compare the raw temperature field with the special codes and with tAbsenk and
	 * tKomfort. No decoding is applied, so both sides must use the same scale.
	 */
	public boolean isTemperatureOn() {
		return temperature == TEMPERATURE_ON;
	}

	public boolean isTemperatureOff() {
		return (temperature == TEMPERATURE_OFF);
	}

	public boolean isAbsenk() {
		return (temperature == gettAbsenk());
	}

	public boolean isKomfort() {
		return (temperature == gettKomfort());
	}

	/**
	 * The overloads test a given value instead of the stored temperature.
	 */
	public boolean isAbsenk(int temperature) {
		return (temperature == gettAbsenk());
	}

	public boolean isKomfort(int temperature) {
		return (temperature == gettKomfort());
	}

	/**
	 * Any non-template entry with at least one member counts as a group. Because the XML
	 * constructor appends button identifiers to members, a device with button elements is also a
	 * group, which is why hasStatistics and getDisplaySummary make exceptions for buttons.
	 */
	public boolean isGroup() {
		return !this.isTemplate() && (members != null && !members.isEmpty());
	}

	public boolean isHeatingGroup() {
		return this.isGroup() && this.isHeatingController();
	}

	/**
	 * Detected only by the text <template appearing anywhere in xml; a null or empty xml means not
	 * a template.
	 */
	public boolean isTemplate() {
		return Tools.isNotEmpty(xml) && xml.contains("<template");
	}

	/**
	 * Both checks are substring tests on the applymask element text, so one template can be a
	 * switch template and a heater template at once.
	 */
	public boolean isSwitchTemplate() {
		return Tools.isNotEmpty(this.getTemplateApplyMaskString()) && this.getTemplateApplyMaskString().contains("relay_");
	}

	public boolean isHeaterTemplate() {
		return Tools.isNotEmpty(this.getTemplateApplyMaskString()) && this.getTemplateApplyMaskString().contains("hkr_");
	}

	/**
	 * Trims whitespace inside the name element, unlike the constructor's name pattern, and returns
	 * the first name element in xml.
	 */
	public String getTemplateName() {
		return Tools.match(xml, "<name>\\s*(.*?)\\s*</name>");
	}

	/**
	 * Numeric applymask attribute, 0 when absent, so hasApplyMask is then false for any nonzero
	 * bit. The String variant below reads the applymask element text instead.
	 */
	public int getTemplateApplyMask() {
		return Tools.matchInt(xml, "applymask\\s*=\\s*\"(\\d+)\"", 0);
	}

	public String getTemplateApplyMaskString() {
		return Tools.match(xml, "<applymask>(.*?)</applymask>");
	}

	public int getTemplateFunctionBitmask() {
		return Tools.matchInt(xml, "functionbitmask\\s*=\\s*\"(\\d+)\"", 0);
	}

	/**
	 * Adds one translated label for each known token found in the applymask text, in the fixed
	 * order below. The tests are plain substring checks, so a token whose text contains another
	 * token's text matches both labels. An empty or missing mask yields an empty list, never null.
	 */
	public List<String> getTemplateApplyMaskTranslations(Context context) {
		List<String> translations = new ArrayList<String>();
		String applyMask = this.getTemplateApplyMaskString();

		if (Tools.isNotEmpty(applyMask)) {
			if (applyMask.contains("hkr_summer")) {
				translations.add(context.getString(R.string.hkrSummer));
			}
			if (applyMask.contains("hkr_temperature")) {
				translations.add(context.getString(R.string.hkrTemperature));
			}
			if (applyMask.contains("hkr_holidays")) {
				translations.add(context.getString(R.string.hkrHolidays));
			}
			if (applyMask.contains("hkr_time_table")) {
				translations.add(context.getString(R.string.hkrTimetable));
			}
			if (applyMask.contains("relay_manual")) {
				translations.add(context.getString(R.string.relayManual));
			}
			if (applyMask.contains("relay_automatic")) {
				translations.add(context.getString(R.string.relayAutomatic));
			}
			if (applyMask.contains("tam_control")) {
				translations.add(context.getString(R.string.mailbox));
			}
			if (applyMask.contains("dialhelper")) {
				translations.add(context.getString(R.string.smartHomeCall));
			}
			if (applyMask.contains("guest_wifi")) {
				translations.add(context.getString(R.string.wlanGuestTitle));
			}
			if (applyMask.contains("main_wifi")) {
				translations.add(context.getString(R.string.wlanTitle));
			}
			if (applyMask.contains("sub_templates")) {
				translations.add(context.getString(R.string.scenario));
			}
			if (applyMask.contains("custom_notification")) {
				translations.add(context.getString(R.string.smartHomeNotification));
			}
			if (applyMask.contains("level")) {
				translations.add(context.getString(R.string.level));
			}
			if (applyMask.contains("color")) {
				translations.add(context.getString(R.string.color));
			}
			if (applyMask.contains("http_request")) {
				translations.add(context.getString(R.string.httpRequest));
			}
		}

		return translations;
	}

	/**
	 * All bits of type must be set in the numeric apply mask. For example, a mask of 2052 (2048+4)
	 * satisfies both APPLY_MASK_BITMASK_SCENARIO and APPLY_MASK_BITMASK_HEATER.
	 */
	public boolean hasApplyMask(int type) {
		return (this.getTemplateApplyMask() & type) == type;
	}

	public boolean isScenario() {
		return this.hasApplyMask(APPLY_MASK_BITMASK_SCENARIO);
	}

	public boolean isTrigger() {
		return hasFunction(FUNCTION_BITMASK_TRIGGER);
	}

	/**
	 * Takes the identifier attribute from the first template or trigger start tag. The dot does
	 * not cross line breaks, so the attribute must be on the same line as the tag name.
	 */
	public String getTemplateIdentifier() {
		return Tools.match(xml, "<(?:template|trigger).*?identifier\\s*=\\s*\"(.*?)\".*?>");
	}

	/**
	 * Collects identifiers of self-closing device elements inside the first devices element and
	 * skips empty identifiers. Returns an empty list when there is no such element.
	 */
	public List<String> getTemplateDeviceList() {
		List<String> devices = new ArrayList<String>();

		String devicesString = Tools.match(xml, "<devices>(.*?)</devices>");

		if (Tools.isNotEmpty(devicesString)) {
			Pattern DEVICE_PATTERN = Pattern.compile("<device\\s+identifier\\s*=\\s*\"(.*?)\"\\s*/>");
			Matcher m = DEVICE_PATTERN.matcher(devicesString);

			while (m.find()) {
				String i = m.group(1);

				if (Tools.isNotEmpty(i)) {
					devices.add(i);
				}
			}
		}

		return devices;
	}

	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	/**
	 * The color and level getters read xml each time. They return -1 when the tag is absent,
	 * except levelpercentage, which gives 0.
	 */
	public int getSaturation() {
		return Tools.matchInt(xml, "<saturation>(\\d+)</saturation>", -1);
	}

	public int getHue() {
		return Tools.matchInt(xml, "<hue>(\\d+)</hue>", -1);
	}

	public int getLevel() {
		return Tools.matchInt(xml, "<level>(\\d+)</level>", -1);
	}

	/**
	 * Builds an ARGB color through HSV: hue in degrees, saturation scaled from 0..255 to 0..1, and
	 * brightness from the level percentage when considerLevel is set, else 1. For hue 120,
	 * saturation 255 and level 50 with considerLevel, it passes {120, 1.0, 0.5}.
	 */
	public int getColor(boolean considerLevel) {
		return Color.HSVToColor(new float[] { this.getHue(), this.getSaturation() / 255f, considerLevel ? this.getLevelPercentage() / 100f : 1 });
	}

	public int getLevelPercentage() {
		return Tools.matchInt(xml, "<levelpercentage>(\\d+)</levelpercentage>", 0);
	}

	/**
	 * current_mode, supported_modes and the color temperature are searched between a colorcontrol
	 * start tag and its closing tag. The temperature tag must sit directly before </colorcontrol>.
	 */
	public int getCurrentMode() {
		return Tools.matchInt(xml, "<colorcontrol.*?current_mode\\s*=\\s*\"(\\d+)\".*?</colorcontrol>", -1);
	}

	public int getSupportedColorModes() {
		return Tools.matchInt(xml, "<colorcontrol.*?supported_modes\\s*=\\s*\"(\\d+)\".*?</colorcontrol>", -1);
	}

	public int getColorTemperature() {
		return Tools.matchInt(xml, "<colorcontrol.*?<temperature>(\\d+)</temperature></colorcontrol>", -1);
	}

	/**
	 * supported_modes is -1 when missing, and the >= 0 guard keeps its all-ones bit pattern from
	 * passing. Bit value 1 marks hue/saturation, so supported_modes 5 supports both this and color
	 * temperature.
	 */
	public boolean isHueSaturationSupported() {
		if ((this.getSupportedColorModes() >= 0) && ((this.getSupportedColorModes() & 1) == 1)) {
			return true;
		}
		return false;
	}

	public boolean isColorTemperatureSupported() {
		if ((this.getSupportedColorModes() >= 0) && ((this.getSupportedColorModes() & 4) == 4)) {
			return true;
		}
		return false;
	}

	public boolean isLevelSupported() {
		return Tools.isNotEmpty(this.xml) && this.xml.contains("levelcontrol");
	}

	/**
	 * The setters below edit xml in place with replaceFirst and only change a tag that already
	 * exists; without one, xml stays as it was. Passing -1 writes an empty tag, which \d* can
	 * still match later.
	 */
	public void setSaturation(int saturation) {
		this.xml = this.xml.replaceFirst("<saturation>\\d*</saturation>", "<saturation>" + ((saturation != -1) ? saturation : "") + "</saturation>");
	}

	public void setHue(int hue) {
		this.xml = this.xml.replaceFirst("<hue>\\d*</hue>", "<hue>" + ((hue != -1) ? hue : "") + "</hue>");
	}

	/**
	 * This pattern uses \d+, so it does not match an empty level tag; the same holds for
	 * levelpercentage below.
	 */
	public void setLevel(int level) {
		this.xml = this.xml.replaceFirst("<level>\\d+</level>", "<level>" + level + "</level>");
	}

	public void setLevelPercentage(int levelPercentage) {
		this.xml = this.xml.replaceFirst("<levelpercentage>\\d+</levelpercentage>", "<levelpercentage>" + levelPercentage + "</levelpercentage>");
	}

	/**
	 * Groups $1 and $2 keep the text before and after the number, so only the digits of
	 * current_mode change.
	 */
	public void setCurrentMode(int currentColorMode) {
		this.xml = this.xml.replaceFirst("(<colorcontrol.*?current_mode\\s*=\\s*\")\\d+(\".*?</colorcontrol>)", "$1" + currentColorMode + "$2");
	}

	public void setColorTemperature(int colorTemperature) {
		this.xml = this.xml.replaceFirst("(<colorcontrol.*?<temperature>)\\d*(</temperature></colorcontrol>)", "$1" + ((colorTemperature != -1) ? colorTemperature : "") + "$2");
	}

	/**
	 * Creates a BoxInfo for this entry's box on each call; eventArrived uses this overload.
	 */
	public boolean hasStatistics(Context context) {
		return hasStatistics(new BoxInfo(context, this.boxId));
	}

	/**
	 * Requires box support, excludes templates and non-button groups, and needs at least one of
	 * the power meter, temperature or humidity bits.
	 */
	public boolean hasStatistics(BoxInfo boxInfo) {
		return BoxSupport.isSmartHomeStatisticsSupported(boxInfo) && !(this.isTemplate()) && !(this.isGroup() && !this.isButton()) && (this.hasFunction(FUNCTION_BITMASK_POWER_METER) || this.hasFunction(FUNCTION_BITMASK_TEMPERRATURE_SENSOR) || this.hasFunction(FUNCTION_BITMASK_HUMIDITY_SENSOR));
	}

	/**
	 * Boost state and end time live only in xml: a missing boostactive tag means false and a
	 * missing end time 0. The setters change only tags that already exist.
	 */
	public boolean isBoostActive() {
		return Tools.matchBoolean(xml, "<boostactive>([0|1])</boostactive>", false);
	}

	public long getBoostEndTime() {
		return Tools.matchLong(xml, "<boostactiveendtime>(\\d+)</boostactiveendtime>", 0);
	}

	public void setBoostActive(boolean boostActive) {
		this.xml = this.xml.replaceFirst("<boostactive>([0|1])</boostactive>", "<boostactive>" + (boostActive ? 1 : 0) + "</boostactive>");
	}

	public void setBoostEndTime(long endTime) {
		this.xml = this.xml.replaceFirst("<boostactiveendtime>\\d+</boostactiveendtime>", "<boostactiveendtime>" + endTime + "</boostactiveendtime>");
	}

	/**
	 * Restores an entry from a database row using generic column names. this() runs first so the
	 * lists exist, and then they are replaced by the exploded column strings. The id column is
	 * read as an int and widened to long.
	 */
	public SmartHomeEntry(Cursor c) {
		this();

		id = c.getInt(c.getColumnIndex("_id"));
		ain = c.getString(c.getColumnIndex("string1"));
		boxId = c.getInt(c.getColumnIndex("boxid"));
		productName = c.getString(c.getColumnIndex("string4"));
		name = c.getString(c.getColumnIndex("string2"));
		state = c.getInt(c.getColumnIndex("int1"));
		present = c.getInt(c.getColumnIndex("boolean1")) == 1;
		functionBitmask = c.getInt(c.getColumnIndex("int5"));
		power = c.getInt(c.getColumnIndex("int2"));
		energy = c.getInt(c.getColumnIndex("int3"));
		temperature = c.getInt(c.getColumnIndex("int4"));
		members = Tools.explode(c.getString(c.getColumnIndex("string3")), ",");
		memberNames = Tools.explode(c.getString(c.getColumnIndex("string6")), ",");
		tIst = c.getInt(c.getColumnIndex("int6"));
		tSoll = c.getInt(c.getColumnIndex("int7"));
		tAbsenk = c.getInt(c.getColumnIndex("int8"));
		tKomfort = c.getInt(c.getColumnIndex("int9"));
		offset = c.getInt(c.getColumnIndex("int15"));
		nextChangeTime = c.getLong(c.getColumnIndex("int10"));
		nextChangeTemperature = c.getInt(c.getColumnIndex("int11"));
		batteryLow = c.getInt(c.getColumnIndex("boolean2")) == 1;
		battery = c.getInt(c.getColumnIndex("int12"));
		alertState = c.getInt(c.getColumnIndex("int13"));
		unitType = c.getInt(c.getColumnIndex("int14"));
		xml = c.getString(c.getColumnIndex("string5"));
		errorCode = c.getInt(c.getColumnIndex("int16"));
		lock = c.getInt(c.getColumnIndex("int17"));
		deviceLock = c.getInt(c.getColumnIndex("int18"));
		lastPressedTimestamps = Tools.explodeLong(c.getString(c.getColumnIndex("string7")), ",");
		windowOpenActive = c.getInt(c.getColumnIndex("int19"));
		order = c.getInt(c.getColumnIndex("int20"));
		lastResults = c.getString(c.getColumnIndex("string8"));
	}

	/**
	 * Includes many derived values, each re-parsed from xml, plus the full xml, so the result can
	 * be long.
	 */
	@Override
	public String toString() {
		return "SmartHomeEntry{" +
				"id=" + id +
				", ain='" + getAin() + '\'' +
				", boxId=" + boxId +
				", productName='" + productName + '\'' +
				", name='" + getName() + '\'' +
				", state=" + getState() +
				", present=" + present +
				", power=" + power +
				", energy=" + energy +
				", temperature=" + temperature +
				", members=" + members +
				", memberNames=" + memberNames +
				", lastPressedTimestamp=" + this.getLastPressedTimestamps() +
				", functionBitmask=" + functionBitmask +
				", tIst=" + tIst +
				", tSoll=" + tSoll +
				", tAbsenk=" + tAbsenk +
				", tKomfort=" + tKomfort +
				", offset=" + offset +
				", nextChangeTime=" + nextChangeTime +
				", nextChangeTemperature=" + nextChangeTemperature +
				", batteryLow=" + batteryLow +
				", battery=" + battery +
				", alertState =" + alertState +
				", lastAlertTime =" + ((this.getLastAlertTime() != null) ? this.getLastAlertTime().getTimeInMillis() : "") +
				", unitType =" + unitType +
				", isSwitchable=" + this.isSwitchable() +
				", isTemplate=" + this.isTemplate() +
				", isScenario=" + this.isScenario() +
				", isRepeater=" + this.isRepeater() +
				", isGroup=" + this.isGroup() +
				", isHeatingController=" + this.isHeatingController() +
				", isButton=" + this.isButton() +
				", hasTemperatureSensor=" + this.hasTemperatureSensor() +
				", hasHumiditySensor=" + this.hasHumiditySensor() +
				", hasAlarmSensor=" + this.hasAlarmSensor() +
				", hasPowerMeter=" + this.hasPowerMeter() +
				", hasMicorophone=" + this.hasMicrophone() +
				", isHanFun=" + this.isHanFun() +
				", isLight=" + this.isLight() +
				", isBlind=" + this.isBlind() +
				", xml=" + xml +
				", templateIdentifier=" + this.getTemplateIdentifier() +
				", deviceList" + this.getTemplateDeviceList() +
				", errorCode=" + this.getErrorCode() +
				", lock=" + this.getLock() +
				", deviceLock=" + this.getDeviceLock() +
				", windowOpenActiv=" + this.getWindowOpenActive() +
				", order=" + this.getOrder() +
				", lastResults=" + this.getLastResults() +
				", supportedColorModes=" + this.getSupportedColorModes() +
				", hueSaturationSupported=" + this.isHueSaturationSupported() +
				", colorTemperatureSupported=" + this.isColorTemperatureSupported() +
				", levelSupported=" + this.isLevelSupported() +
				", applyMask=" + this.getTemplateApplyMask() + " (" + this.getTemplateApplyMaskString() + ")" +
				'}';
	}

	/**
	 * Picks a drawable by priority: scenario, then template by apply mask bit, then light, blind,
	 * button, heater, other group, repeater, switchable and finally isHanFun sensors. The trigger
	 * icon is only the starting value; any matching branch below assigns over it. For a template
	 * with apply mask 2052, the scenario icon wins over the heater icon because it is tested
	 * first.
	 */
	public int getImageId() {
		int icon = R.drawable.ic_tab_smart_home;

		if (this.isTrigger()) {
			icon = R.drawable.ic_action_trigger;
		}

		if (this.isScenario()) {
			icon = R.drawable.ic_action_scenario;
		} else if (this.isTemplate()) {
			if (this.hasApplyMask(APPLY_MASK_BITMASK_HEATER)) {
				icon = R.drawable.ic_action_smarthome_template_heater;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_SOCKET_OR_LIGHT) && this.hasTemplateFunction(FUNCTION_BITMASK_LIGHT)) {
				icon = R.drawable.ic_action_bulp_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_BLIND)) {
				icon = R.drawable.ic_action_blind_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_WIFI)) {
				icon = R.drawable.ic_action_wifi_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_WIFI_GUEST)) {
				icon = R.drawable.ic_action_wifi_guest_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_MAIL)) {
				icon = R.drawable.ic_action_mail_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_MAILBOX)) {
				icon = R.drawable.ic_action_mailbox_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_CALL)) {
				icon = R.drawable.ic_action_call_template;
			} else if (this.hasApplyMask(APPLY_MASK_BITMASK_HTTP_REQUEST)) {
				icon = R.drawable.ic_action_http_request_template;
			} else {
				icon = R.drawable.ic_action_smarthome_template_switch;
			}
		} else if (this.isLight()) {
			icon = this.isGroup() ? R.drawable.ic_action_bulp_group : R.drawable.ic_action_bulp;
		} else if (this.isBlind()) {
			icon = this.isGroup() ? R.drawable.ic_action_blind_group : R.drawable.ic_action_blind;
		} else if (this.isButton()) {
			icon = R.drawable.ic_action_button;
		} else if (this.isHeatingController()) {
			icon = this.isGroup() ? R.drawable.ic_menu_heater_group_large : R.drawable.ic_menu_heater_large;
		} else if (this.isGroup()) {
			icon = R.drawable.ic_action_smart_home_group;
		} else if (this.isRepeater()) {
			icon = R.drawable.ic_action_repeater;
		} else if (this.isSwitchable()) {
			icon = R.drawable.ic_tab_smart_home;
		} else if (this.isHanFun()) {
			icon = R.drawable.ic_action_smart_home_ule;

			// Door and window sensors show open or closed by alert state; an unknown alert state
			// keeps the generic icon.
			if (this.isUnitType(UNIT_TYPES_OPEN_CLOSE_DETECTOR)) {
				if (this.getAlertState() == SmartHomeEntry.ALERT_STATE_NO_ALERT) {
					icon = R.drawable.ic_action_door_closed;
				} else if (this.getAlertState() == SmartHomeEntry.ALERT_STATE_ALERT) {
					icon = R.drawable.ic_action_door_open;
				}
			} else if (this.getUnitType() == SmartHomeEntry.UNIT_TYPE_SMOKE_DETECTOR) {
				icon = R.drawable.ic_action_smoke_detector;
			}
		}

		return icon;
	}

	/**
	 * Checks one configured event against the change from oldEntry to this entry and returns a
	 * notification, or null when nothing happened. Threshold events fire only when the value
	 * crosses the threshold between the two snapshots, so a value that stays past it does not
	 * notify again. oldEntry is dereferenced without a null check for most keys, so callers must
	 * pass a previous snapshot.
	 */
	public EventNote eventArrived(Context context, Event event, SmartHomeEntry oldEntry) {
		int message = 0;
		String ticker = null;
		// The notification time defaults to now; only button presses replace it with the press
		// time.
		long when = System.currentTimeMillis();

		switch (event.getKey()) {
		case "smarthome_event_battery_low":
			// supportsBatteryLow keeps a device with no batterylow tag from being reported.
			if (this.supportsBatteryLow() && this.isBatteryLow() && !oldEntry.isBatteryLow()) {
				message = R.string.smartHomeEventBatteryLow;
			}
			break;
		case "smarthome_event_battery_below":
			// A battery value of -1 means unknown and is skipped. With threshold 20, old 25 and
			// new 15 fire, but old 15 and new 10 do not.
			if ((getBattery()) >= 0 && (getBattery() < event.getValueInt()) && (oldEntry.getBattery() >= event.getValueInt())) {
				ticker = context.getString(R.string.smartHomeEventBatteryBelow, getBattery());
			}
			break;
		case "smarthome_event_present":
			// Templates and groups are excluded from presence changes.
			if (!this.isTemplate() && !this.isGroup() && this.isPresent() && !oldEntry.isPresent()) {
				message = R.string.smartHomeEventPresentShort;
			}
			break;
		case "smarthome_event_offline":
			if (!this.isTemplate() && !this.isGroup() && !this.isPresent() && oldEntry.isPresent()) {
				message = R.string.smartHomeEventOfflineShort;
			}
			break;
		case "smarthome_event_power_exceeded":
			// Power is divided by 1000 before it is compared with the float threshold, so power
			// 25500 compares as 25.5; groups are excluded.
			if (this.hasPowerMeter() && !this.isGroup() && (this.getPower() / 1000f) > event.getValueFloat() && (oldEntry.getPower() / 1000f) <= event.getValueFloat()) {
				ticker = context.getString(R.string.smartHomeEventPowerShort, (this.getPower() / 1000f));
			}
			break;
		case "smarthome_event_power_below":
			if (this.hasPowerMeter() && !this.isGroup() && (this.getPower() / 1000f) < event.getValueFloat() && (oldEntry.getPower() / 1000f) >= event.getValueFloat()) {
				ticker = context.getString(R.string.smartHomeEventPowerShort, (this.getPower() / 1000f));
			}
			break;
		case "smarthome_event_energy_exceeded":
			if (this.hasPowerMeter() && !this.isGroup() && (this.getEnergy() / 1000f) > event.getValueFloat() && (oldEntry.getEnergy() / 1000f) <= event.getValueFloat()) {
				ticker = context.getString(R.string.smartHomeEventEnergyExceededShort, (this.getEnergy() / 1000f));
			}
			break;
		case "smarthome_event_temperature_exceeded":
			// Temperatures are in tenths, so 215 compares as 21.5. Both snapshots must hold a real
			// reading, or a change from UNKNOWN_TEMPERATURE (1000, read as 100.0) would look like
			// a crossing.
			if (this.hasTemperatureSensor() && (this.getTemperature() != SmartHomeEntry.UNKNOWN_TEMPERATURE) && (oldEntry.getTemperature() != SmartHomeEntry.UNKNOWN_TEMPERATURE) && (this.getTemperature() / 10f) > event.getValueFloat()
					&& (oldEntry.getTemperature() / 10f) <= event.getValueFloat()) {
				ticker = context.getString(R.string.smartHomeEventTemperatureShort, (this.getTemperature() / 10f));
			}
			break;
		case "smarthome_event_temperature_below":
			if (this.hasTemperatureSensor() && (this.getTemperature() != SmartHomeEntry.UNKNOWN_TEMPERATURE) && (oldEntry.getTemperature() != SmartHomeEntry.UNKNOWN_TEMPERATURE) && (this.getTemperature() / 10f) < event.getValueFloat()
					&& (oldEntry.getTemperature() / 10f) >= event.getValueFloat()) {
				ticker = context.getString(R.string.smartHomeEventTemperatureShort, (this.getTemperature() / 10f));
			}
			break;
		case "smarthome_event_huminity_exceeded":
			// A humidity of -1 means the tag is missing, so both snapshots must carry one before
			// thresholds are compared.
			if (this.hasHumiditySensor() && (this.getHumidity() >= 0) && (oldEntry.getHumidity() >= 0) && (this.getHumidity() > event.getValueInt()) && (oldEntry.getHumidity() <= event.getValueInt())) {
				ticker = context.getString(R.string.smartHomeEventHuminityShort, this.getHumidity());
			}
			break;
		case "smarthome_event_huminity_below":
			if (this.hasHumiditySensor() && (this.getHumidity() >= 0) && (oldEntry.getHumidity() >= 0) && (this.getHumidity() < event.getValueInt()) && (oldEntry.getHumidity() >= event.getValueInt())) {
				ticker = context.getString(R.string.smartHomeEventHuminityShort, this.getHumidity());
			}
			break;
		case "smarthome_event_alert":
			// Only a change from ALERT_STATE_NO_ALERT to ALERT_STATE_ALERT counts, not a change
			// from unknown.
			if (this.getAlertState() == ALERT_STATE_ALERT && oldEntry.getAlertState() == ALERT_STATE_NO_ALERT) {
				message = R.string.smartHomeEventAlert;
			}
			break;
		case "smarthome_event_window_open":
			if (this.getWindowOpenActive() == WINDOW_OPEN && oldEntry.getWindowOpenActive() == WINDOW_CLOSED) {
				message = R.string.smartHomeEventWindowOpen;
			}
			break;
		case "smarthome_event_button_pressed":
			if (this.isButton() && (this.getLastPressedTimestamp() > oldEntry.getLastPressedTimestamp())) {
				message = R.string.smartHomeEventButtonPressed;
				// Press timestamps are in seconds; the long product gives milliseconds for the
				// notification time.
				when = this.getLastPressedTimestamp() * 1000;
			}
			break;
		case "smarthome_event_toggled":
			// Switched on fires from any previous state other than on, including unknown, while
			// switched off needs a previous on, so a first reading of off never notifies.
			if (this.isSwitchable() && !this.isTemplate() && ((getState() == STATE_SWITCHED_ON && oldEntry.getState() != STATE_SWITCHED_ON) || (getState() == STATE_SWITCHED_OFF && oldEntry.getState() == STATE_SWITCHED_ON))) {
				message = getState() == STATE_SWITCHED_ON ? R.string.smartHomeEventSwitchedOn : R.string.smartHomeEventSwitchedOff;
			}
			break;
		case "smarthome_event_switched_on":
			if (this.isSwitchable() && !this.isTemplate() && getState() == STATE_SWITCHED_ON && oldEntry.getState() != STATE_SWITCHED_ON) {
				message = R.string.smartHomeEventSwitchedOn;
			}
			break;
		case "smarthome_event_switched_off":
			if (this.isSwitchable() && !this.isTemplate() && getState() == STATE_SWITCHED_OFF && oldEntry.getState() == STATE_SWITCHED_ON) {
				message = R.string.smartHomeEventSwitchedOff;
			}
			break;
		case "smarthome_event_color":
			// Hue/saturation mode compares colors built without the level, so brightness changes
			// alone do not notify; color temperature mode compares the temperatures. Any other
			// mode, including -1, never notifies.
			if (this.getCurrentMode() == MODE_HUE_SATURATION) {
				if (this.getColor(false) != oldEntry.getColor(false)) {
					ticker = ColorSelectDialog.getColorName(context, this.getHue());
				}
			} else if (this.getCurrentMode() == MODE_COLOR_TEMPERATURE) {
				if (this.getColorTemperature() != oldEntry.getColorTemperature()) {
					ticker = context.getString(R.string.smartHomeEventColorTemperatureShort, getColorTemperature());
				}
			}
			break;
		case "smarthome_event_level":
			// The change test uses the raw level, but the text shows levelpercentage. Blinds treat
			// 0 as open and 100 as closed, the same as getDisplaySummary.
			if (this.isLevelSupported() && (this.getLevel() >= 0) && (oldEntry.getLevel() >= 0) && (this.getLevel() != oldEntry.getLevel())) {
				int brightness = this.getLevelPercentage();

				if (this.isLight()) {
					ticker = context.getString(R.string.smartHomeEventBrightnessShort, brightness);
				} else if (this.isBlind()) {
					if (brightness == 0) {
						ticker = context.getString(R.string.blindOpen);
					} else if (brightness == 100) {
						ticker = context.getString(R.string.blindClosed);
					} else {
						ticker = context.getString(R.string.blindPartlyClosed, brightness);
					}
				} else {
					ticker = context.getString(R.string.smartHomeEventBrightnessLevelShort, brightness);
				}
			}
			break;
		case "smarthome_event_error":
			// Reports an error only when it appears, going from zero or unknown (-1) to a positive
			// code.
			if ((this.getErrorCode() > 0) && (oldEntry.getErrorCode() <= 0)) {
				ticker = context.getString(R.string.smartHomeEventErrorShort, getErrorCode(), getErrorString(context));
			}
			break;
		default:
			break;
		}

		// Events that set a fixed message resource turn it into the ticker here; events that
		// formatted a ticker leave message at 0.
		if (message > 0) {
			ticker = context.getString(message);
		}

		if (Tools.isNotEmpty(ticker)) {
			EventNote eventNote = new EventNote(this, ticker).setTime(when);

			// The statistics action is attached only when hasStatistics holds, with box id,
			// display name and ain as extras.
			if (this.hasStatistics(context)) {
				Intent statisticsIntent = new Intent(context, SmartHomeStatistics.class);
				statisticsIntent.putExtra("boxid", this.getBoxId());
				statisticsIntent.putExtra("name", this.getDisplayName());
				statisticsIntent.putExtra("ain", this.getAin());

				// The request code boxId * 600000 + id keeps the pending intents of different
				// entries apart; for example, box 2 and id 17 give 1200017. FLAG_UPDATE_CURRENT
				// refreshes the extras of an existing intent with the same code.
				PendingIntent statisticsPendingIntent = PendingIntent.getActivity(context, this.getBoxId() * 600000 + (int) this.getId(), statisticsIntent, Tools.pendingIntentFlag() + PendingIntent.FLAG_UPDATE_CURRENT);

				eventNote.setAction(new NotificationCompat.Action(R.drawable.ic_action_statistics_light, context.getString(R.string.statistics), statisticsPendingIntent));
			}

			return eventNote;
		}

		return null;
	}

	/**
	 * Same as getName, so templates show their template name.
	 */
	public String getDisplayName() {
		return this.getName();
	}

	/**
	 * Collects type-specific lines first, then alert, lock, battery and boost lines, and joins
	 * them with line breaks. Returns null when no line applies.
	 */
	public String getDisplaySummary(Context context) {
		List<String> items = new ArrayList<String>();

		// Member names are listed except for buttons, whose memberNames hold button names rather
		// than group members.
		if (this.getMemberNames() != null && !this.getMemberNames().isEmpty()) {
			if (!this.isButton()) {
				items.add(Tools.implode(this.getMemberNames(), ", "));
			}
		}

		if (this.isLight()) {
			// Modes 1 and 4 are MODE_HUE_SATURATION and MODE_COLOR_TEMPERATURE; a hue with no
			// color name is left out.
			if (this.getCurrentMode() == 1) {
				String colorName = ColorSelectDialog.getColorName(context, getHue());

				if (Tools.isNotEmpty(colorName)) {
					items.add(context.getString(R.string.colorNameAndLevel, colorName, this.getLevelPercentage()));
				}
			} else if (this.getCurrentMode() == 4) {
				items.add(context.getString(R.string.colorTemperatureAndLevel, this.getColorTemperature(), this.getLevelPercentage()));
			} else if (this.isLevelSupported()) {
				items.add(context.getString(R.string.lightLevel, this.getLevelPercentage()));
			}
		} else if (this.isBlind()) {
			int brightness = this.getLevelPercentage();
			if (brightness == 0) {
				items.add(context.getString(R.string.blindOpen));
			} else if (brightness == 100) {
				items.add(context.getString(R.string.blindClosed));
			} else {
				items.add(context.getString(R.string.blindPartlyClosed, brightness));
			}
		} else if (this.isHeatingController()) {
			// Current HKR temperature and target temperature
			int currentTemperature = (int) (this.getTemperature() * 2 / 10f);

			// The tenths value was converted to half-degree steps: 215 gives 430 / 10 = 43, which
			// decodeTemperature turns into 21.5. A result of 0 falls back to tIst.
			if (currentTemperature == 0) {
				currentTemperature = this.gettIst();
			}

			int targetTemperature = this.gettSoll();

			// Groups and entries without a current value show only the target. decodeTemperature
			// clamps targets at or below 16 to 8 and those at or above 56 to 28.
			if (currentTemperature > 0 && targetTemperature > 0 && !this.isGroup()) {
				float currentTemperatureValue = decodeTemperature(currentTemperature, false);
				float targetTemperatureValue = decodeTemperature(targetTemperature, true);

				if (targetTemperatureValue == TEMPERATURE_ON) {
					items.add(context.getString(R.string.smarthomeSummaryCurrentTargetTemperatureOn, currentTemperatureValue));
				} else if (targetTemperatureValue == TEMPERATURE_OFF) {
					items.add(context.getString(R.string.smarthomesummaryCurrentTargetTemperatureOff, currentTemperatureValue));
				} else {
					items.add(context.getString(R.string.smarthomeSummaryCurrentTargetTemperature, currentTemperatureValue, targetTemperatureValue));
				}
			} else if (targetTemperature > 0) {
				float targetTemperatureValue = decodeTemperature(targetTemperature, true);

				if (targetTemperatureValue == TEMPERATURE_ON) {
					items.add(context.getString(R.string.smarthomeSummaryTargetTemperatureOn));
				} else if (targetTemperatureValue == TEMPERATURE_OFF) {
					items.add(context.getString(R.string.smarthomeSummaryTargetTemperatureOff));
				} else {
					items.add(context.getString(R.string.smarthomeSummaryTargetTemperature, targetTemperatureValue));
				}
			}

			// Next temperature change (if any)
			long nextChangeTime = this.getNextChangeTime();

			// nextChangeTime is in seconds, so it is multiplied by 1000 for DateUtils.
			if (nextChangeTime > 0) {
				String nextChange = DateUtils.formatDateTime(context, nextChangeTime * 1000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NUMERIC_DATE);

				float newTemperatureValue = decodeTemperature(this.getNextChangeTemperature(), true);

				if (newTemperatureValue == TEMPERATURE_ON) {
					items.add(context.getString(R.string.nextTemperatureChangeOn, nextChange));
				} else if (newTemperatureValue == TEMPERATURE_OFF) {
					items.add(context.getString(R.string.nextTemperatureChangeOff, nextChange));
				} else {
					items.add(context.getString(R.string.nextTemperatureChange, nextChange, newTemperatureValue));
				}
			}

			// Window open active
			if (this.getWindowOpenActive() == 1) {
				items.add(context.getString(R.string.windowOpenActive));
			}

			// Errors
			String error = this.getErrorString(context);

			if (Tools.isNotEmpty(error)) {
				items.add(error);
			}
		} else if (this.isHanFun()) {
			// The open/close check comes before the generic detector check because door and window
			// types are in both arrays.
			if (this.isUnitType(UNIT_TYPES_OPEN_CLOSE_DETECTOR) && this.getAlertState() == SmartHomeEntry.ALERT_STATE_NO_ALERT) {
				items.add(context.getString(R.string.doorClosed));
			} else if (this.isUnitType(UNIT_TYPES_OPEN_CLOSE_DETECTOR) && this.getAlertState() == SmartHomeEntry.ALERT_STATE_ALERT) {
				items.add(context.getString(R.string.doorOpen));
			} else if (this.isUnitType(UNIT_TYPES_DETECTOR) && this.getAlertState() == SmartHomeEntry.ALERT_STATE_NO_ALERT) {
				items.add(context.getString(R.string.noAlert));
			} else if (this.isUnitType(UNIT_TYPES_DETECTOR) && this.getAlertState() == SmartHomeEntry.ALERT_STATE_ALERT) {
				items.add(context.getString(R.string.alertDetected));
			} else if (this.getUnitType() == UNIT_TYPE_SIMPLE_BUTTON && this.getAlertState() == SmartHomeEntry.ALERT_STATE_NO_ALERT) {
				items.add(context.getString(R.string.buttonReleased));
			} else if (this.getUnitType() == UNIT_TYPE_SIMPLE_BUTTON && this.getAlertState() == SmartHomeEntry.ALERT_STATE_ALERT) {
				items.add(context.getString(R.string.buttonPressed));
			}
		} else if (!this.isGroup() || this.isButton()) {
			// Power is shown with two decimals and energy with three, both after dividing by 1000;
			// an unknown temperature is shown as a question mark.
			String powerText = new DecimalFormat("#0.00").format(this.getPower() / 1000f);
			String energyText = new DecimalFormat("#0.000").format(this.getEnergy() / 1000f);
			String temperatureText = "?";

			if (this.getTemperature() != SmartHomeEntry.UNKNOWN_TEMPERATURE) {
				temperatureText = new DecimalFormat("#0.0").format(this.getTemperature() / 10f);
			}

			if (this.hasPowerMeter() && this.hasTemperatureSensor()) {
				items.add(context.getString(R.string.smartHomeSummaryEnergyTemperature, powerText, energyText, temperatureText));
			} else if (this.hasPowerMeter()) {
				items.add(context.getString(R.string.smartHomeSummaryEnergy, powerText, energyText));
			} else if (this.hasTemperatureSensor()) {
				items.add(context.getString(R.string.smartHomeSummaryTemperature, temperatureText));
			} else if (this.isTemplate()) {
				List<String> applyMaskTranslations = this.getTemplateApplyMaskTranslations(context);

				if (applyMaskTranslations != null && !applyMaskTranslations.isEmpty()) {
					items.add(Tools.implode(applyMaskTranslations, " \u2022 "));
				}
			}

			if (this.hasHumiditySensor()) {
				items.add(context.getString(R.string.smartHomeSummaryHumidity, this.getHumidity()));
			}
		}

		// The alert time is added for every type; it gets the last-alert label only while
		// alerting, otherwise the bare time is shown.
		if (this.getLastAlertTime() != null) {
			String lastAlert = DateUtils.formatDateTime(context, this.getLastAlertTime().getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NUMERIC_DATE);

			if (this.getAlertState() == SmartHomeEntry.ALERT_STATE_ALERT) {
				items.add(context.getString(R.string.lastAlert, lastAlert));
			} else {
				items.add(lastAlert);
			}
		} else if (this.getAlertState() == SmartHomeEntry.ALERT_STATE_ALERT) {
			items.add(context.getString(R.string.alert));
		}

		if (this.getLock() == 1) {
			items.add(context.getString(R.string.switchLock));
		}

		if (this.getDeviceLock() == 1) {
			items.add(context.getString(R.string.switchDeviceLock));
		}

		// Heating groups skip the battery lines; a known percentage wins over the low flag.
		if (!this.isHeatingGroup()) {
			if (this.getBattery() >= 0) {
				items.add(context.getString(R.string.batteryPower, this.getBattery()));
			} else if (this.isBatteryLow()) {
				items.add(context.getString(R.string.lowBattery));
			}
		}

		if (this.isBoostActive()) {
			long endTime = this.getBoostEndTime();

			// The end time is in seconds and is multiplied by 1000 for the Calendar; without one,
			// only the boost label is added.
			if (endTime > 0) {
				Calendar endCal = Calendar.getInstance();
				endCal.setTimeInMillis(endTime * 1000);
				items.add(context.getString(R.string.boostEndTime, DateFormat.format("kk:mm", endCal.getTime()).toString()));
			} else {
				items.add(context.getString(R.string.boostTemperature));
			}
		}

		return items.isEmpty() ? null : Tools.implode(items, "\n");
	}

	/**
	 * Writes the whole object, including the xml text, with Java serialization. Any failure is
	 * logged and gives null instead of an exception.
	 */
	public byte[] toSerialize() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this);
			out.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			Log.w("SmartHomeEntry.serialize", e);
		}

		return null;
	}

	/**
	 * Reads back bytes written by toSerialize. Any failure, including a wrong class in the stream,
	 * is logged and gives null.
	 */
	public static SmartHomeEntry fromSerialize(byte[] bytes) {
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
			ObjectInputStream objectStream = new ObjectInputStream(byteStream);
			return (SmartHomeEntry) objectStream.readObject();
		} catch (Exception e) {
			Log.w("SmartHomeEntry.fromSerialize", e);
		}

		return null;
	}

	/**
	 * Turns a half-degree code into degrees: 44 gives 22.0, and 253 and 254 pass through
	 * unchanged. For targets, codes of 16 or less give 8 and codes of 56 or more give 28.
	 * Non-target values are only halved, so 10 gives 5.0.
	 */
	public float decodeTemperature(int temperature, boolean isTarget) {
		if (temperature == TEMPERATURE_ON || temperature == TEMPERATURE_OFF) {
			return temperature;
		} else if (temperature <= 16 && isTarget) {
			return 8;
		} else if (temperature >= 56 && isTarget) {
			return 28;
		} else {
			return temperature / 2f;
		}
	}

	public boolean isTemperatureOff(int temperature) {
		return (temperature == TEMPERATURE_OFF);
	}

	public boolean isTemperatureOn(int temperature) {
		return temperature == TEMPERATURE_ON;
	}
}
