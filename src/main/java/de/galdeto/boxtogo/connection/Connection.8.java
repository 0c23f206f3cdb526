package de.galdeto.boxtogo.connection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import de.galdeto.boxtogo.child_protection.ChildProtectionAccessProfile;
import de.galdeto.boxtogo.child_protection.TimePeriod;
import de.galdeto.boxtogo.exceptions.ConnectionException;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallEntry;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Connection implements Parcelable {
	private final String title;
	private String baseUrl;
	private String password;
	private String remoteUsername;
	private String remotePassword;
	private int port;
	private boolean assist;
	private int boxId;
	private String lastSid;
	private Context context;

	public String editChildProtectionProfile(ChildProtectionAccessProfile profile, int mode) throws Exception {
		Log.d("Connection.editChildProtectionProfile: profile = " + profile + ", mode = " + mode);
		HashMap<String, String> post = new HashMap<String, String>();

		// Mode 3 deletes the profile by its id; every other mode goes through the edit form below.
		if (mode == 3) {
			post.put("delete", profile.getProfileId());
			post.put("oldpage", "/internet/kids_profilelist.lua");

			// From 06.50 requests go through /data.lua; older firmware expects the post on the
			// page itself.
			if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
				return postWithSidToString("/data.lua", post, "UTF-8");
			}
			else {
				return postWithSidToString("/internet/kids_profilelist.lua", post, "UTF-8");
			}
		}
		else {
			post.put("page", "kids_profileedit");
			// Only mode 2 sends the existing profile id; any other mode sends an empty edit id.
			post.put("edit", mode == 2 ? profile.getProfileId() : "");

			if (profile.isNameEditable()) {
				post.put("name", profile.getName());
			}

			if (profile.getTimeLimit() != -1) {
				// Time limit 0 maps to "unlimited" and 2 to "limited"; any other value except -1
				// maps to "never". -1 omits the field.
				post.put("time", profile.getTimeLimit() == 0 ? "unlimited" : (profile.getTimeLimit() == 2 ? "limited" : "never"));

				// Time periods are sent only for the "limited" setting.
				if (profile.getTimeLimit() == 2 && profile.getPeriods() != null && !profile.getPeriods().isEmpty()) {
					int i = 0;

					for (final TimePeriod period : profile.getPeriods()) {
						// Each period becomes two numbered items: a start entry with flag 1 and an
						// end entry with flag 0. The day is a single bit, 2^dayOfWeek. For
						// example, 08:30 on day 2 gives "0830;1;4". Items are numbered 0,1 for the
						// first period, then 2,3 and so on.
						post.put("timer_item_" + i, String.format("%02d%02d;%d;%d", period.getHour1(), period.getMin1(), 1, (int) Math.pow(2.0d, period.getDayOfWeek1())));
						post.put("timer_item_" + (i + 1), String.format("%02d%02d;%d;%d", period.getHour2(), period.getMin2(), 0, (int) Math.pow(2.0d, period.getDayOfWeek2())));
						i += 2;
					}
				}
			}

			if (profile.getBudget() != -1) {
				// Budget 0 maps to "unlimited" and every other value to "limited". Per-day budgets
				// below are sent only when the budget is 1.
				post.put("budget", profile.getBudget() == 0 ? "unlimited" : "limited");

				if (profile.getBudget() == 1 && profile.getBudgetDays() != null && !profile.getBudgetDays().isEmpty()) {
					for (final TimePeriod period : profile.getBudgetDays()) {
						final String[] days = new String[] {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
						String day = "";

						// A day index outside 0..6 leaves the day empty, so that period is
						// skipped.
						if (period.getDayOfWeek1() >= 0 && period.getDayOfWeek1() <= 6) {
							day = days[period.getDayOfWeek1()];
						}

						if (Tools.isNotEmpty(day)) {
							post.put("hours_" + day, String.valueOf(period.getHour1()));
							post.put("minutes_" + day, String.valueOf(period.getMin1()));
						}
					}
				}

				if (profile.isShareBudget()) {
					post.put("share_budget", "on");
				}
			}

			if (profile.isDisallowGuest()) {
				post.put("disallow_guest", "on");
			}

			if (profile.isParental()) {
				post.put("parental", "on");
			}

			// Filter type and the bpjm flag are sent only with parental control on.
			if (profile.isParental()) {
				if (profile.getFilter() != -1) {
					post.put("filtertype", profile.getFilter() == 0 ? "white" : "black");
				}

				if (profile.isBpjm()) {
					post.put("bpjm", "on");
				}
			}

			// The field is always sent, empty when no apps are chosen.
			if (profile.getNetAppKeys() != null && !profile.getNetAppKeys().isEmpty()) {
				post.put("netappschosen", Tools.implode(profile.getNetAppKeys(), ","));
			}
			else {
				post.put("netappschosen", "");
			}

			post.put("apply", "");//$NON-NLS-1$

			if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
				return postWithSidToString("/data.lua", post, "UTF-8");
			}
			else {
				return postWithSidToString("/internet/kids_profileedit.lua", post, "UTF-8");
			}
		}
	}

	public String loadChildProtectionList(int type) throws Exception {
		Log.d("Connection.loadChildProtectionList: type = " + type);

		if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
			final HashMap<String, String> post = new HashMap<String, String>();
			// Type 4 is the whitelist and 5 the blacklist; any other type selects the blocked-IP
			// list.
			final String page = type == 4 ? "kids_whitelist" : (type == 5 ? "kids_blacklist" : "kids_blockedip_list");
			final String listType = type == 4 ? "white" : (type == 5 ? "black" : "");
			final String oldPage = type == 4 || type == 5 ? "/internet/kids_urllist.lua" : "/internet/kids_blockedip_list.lua";
			post.put("page", page);
			post.put("lp", page);
			post.put("listtype", listType);
			post.put("oldpage", oldPage);
			return postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			String url = type == 4 || type == 5 ? "/internet/kids_urllist.lua" : "/internet/kids_blockedip_list.lua";
			String query = type == 4 ? "listtype=white" : (type == 5 ? "listtype=black" : "");
			return getWithSidToString(url, query);
		}
	}

	public void saveChildProtectionList(int type, String[] values) throws Exception {
		Log.d("Connection.saveChildProtectionList: type = " + type + ", values = " + Tools.arrayToString(values));
		final HashMap<String, String> post = new HashMap<String, String>();
		post.put("page", type == 4 ? "kids_whitelist" : (type == 5 ? "kids_blacklist" : "kids_blockedip_list"));

		// For type 6, values must be non-null and each must contain the list separator. The part
		// before it names the field and the part after it is the flag.
		if (type == 6) {
			if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
				for (final String value : values) {
					// From 06.98 the flag is posted as is.
					post.put("blip" + value.split(Constants.LIST_SEPARATOR)[0], value.split(Constants.LIST_SEPARATOR)[1]);
				}
			}
			else {
				for (final String value : values) {
					// Older firmware only takes checked entries: flag "1" is posted as "on" and
					// the rest are left out.
					if (value.split(Constants.LIST_SEPARATOR)[1].equals("1")) {
						post.put("blip" + value.split(Constants.LIST_SEPARATOR)[0], "on");
					}
				}
			}
		}
		else {
			// Any type other than 4 or 6 is saved as the blacklist.
			post.put("listtype", type == 4 ? "white" : "black");
			post.put("urllist", values == null || values.length == 0 ? "" : Tools.implode(values, "\r\n"));
		}

		String oldPage = type == 4 || type == 5 ? "/internet/kids_urllist.lua" : "/internet/kids_blockedip_list.lua";
		post.put("oldpage", oldPage);
		post.put("apply", "");//$NON-NLS-1$

		if (BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			postWithSidToString(oldPage, post, "UTF-8");
		}
	}

	public String loadWakeUpCall(long id) throws Exception {
		Log.d("Connection.loadWakeUpCall: id = " + id);
		final HashMap<String, String> post = new HashMap<String, String>();

		if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
			// An id of 0 or less requests the plain "alarm" page, without a number.
			post.put("page", "alarm" + (id > 0 ? id : ""));
			return postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			post.put("getpage", "../html/de/menus/menu2.html");
			post.put("var:pagename", "wecker");
			post.put("var:menu", "fon");
			post.put("var:weckernr", String.valueOf(id));
			return postWithSidToString("/cgi-bin/webcm", post);
		}
	}

	public void saveWakeUpCall(WakeUpCallEntry wakeUpCallEntry) throws Exception {
		Log.d("Connection.saveWakeUpCall: entry = " + wakeUpCallEntry);
		final HashMap<String, String> post = new HashMap<String, String>();

		// Version checks run newest first, because an older threshold also matches newer firmware.
		// Reordering them would send the wrong form.
		if (BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
			post.put("active", wakeUpCallEntry.isActive() ? "1" : "0");
			post.put("hour", String.format(Locale.US, "%02d", wakeUpCallEntry.getHour()));
			post.put("minutes", String.format(Locale.US, "%02d", wakeUpCallEntry.getMinute()));
			post.put("name", wakeUpCallEntry.getName());
			post.put("device", wakeUpCallEntry.getDevice());
			// Repeat 2 maps to "per_day", 1 to "daily" and anything else to "only_once".
			post.put("optionRepeat", wakeUpCallEntry.getRepeat() == 2 ? "per_day" : (wakeUpCallEntry.getRepeat() == 1 ? "daily" : "only_once"));

			if (wakeUpCallEntry.getRepeat() == 2) {
				// Weekdays must hold at least 7 entries, index 0 being Monday.
				post.put("mon", wakeUpCallEntry.getWeekdays()[0] ? "1" : "0");
				post.put("tue", wakeUpCallEntry.getWeekdays()[1] ? "1" : "0");
				post.put("wed", wakeUpCallEntry.getWeekdays()[2] ? "1" : "0");
				post.put("thu", wakeUpCallEntry.getWeekdays()[3] ? "1" : "0");
				post.put("fri", wakeUpCallEntry.getWeekdays()[4] ? "1" : "0");
				post.put("sat", wakeUpCallEntry.getWeekdays()[5] ? "1" : "0");
				post.put("sun", wakeUpCallEntry.getWeekdays()[6] ? "1" : "0");
			}

			post.put("apply", "");
			post.put("page", "alarm" + (wakeUpCallEntry.getId() > 0 ? String.valueOf(wakeUpCallEntry.getId()) : ""));

			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "06.83")) {
			// This firmware sets "active" only when on; an inactive entry omits the field.
			if (wakeUpCallEntry.isActive()) {
				post.put("active", "on");
			}

			post.put("hour", String.format(Locale.US, "%02d", wakeUpCallEntry.getHour()));
			post.put("minutes", String.format(Locale.US, "%02d", wakeUpCallEntry.getMinute()));
			post.put("device", wakeUpCallEntry.getDevice());
			post.put("option", wakeUpCallEntry.getRepeat() == 2 ? "per_day" : (wakeUpCallEntry.getRepeat() == 1 ? "daily" : "only_once"));
			post.put("name", wakeUpCallEntry.getName());

			if (wakeUpCallEntry.getRepeat() == 2) {
				for (int i = 0; i < wakeUpCallEntry.getWeekdays().length; i++) {
					if (wakeUpCallEntry.getWeekdays()[i]) {
						// Index 0 is Monday through 6 Sunday. A weekday array longer than 7 would
						// run past this table.
						final String[] daysDe = new String[] {"_mo", "_di", "_mi", "_do", "_fr", "_sa", "_so"};
						post.put(daysDe[i], "on");
					}
				}
			}

			post.put("curtab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("tab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("oldpage", "/fon_devices/alarm" + (wakeUpCallEntry.getId() > 0 ? String.valueOf(wakeUpCallEntry.getId()) : "") + ".lua");
			post.put("apply", "");
			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "05.50")) {
			post.put("active", wakeUpCallEntry.isActive() ? "on" : "");
			post.put("hour", String.format(Locale.US, "%02d", wakeUpCallEntry.getHour()));
			post.put("minutes", String.format(Locale.US, "%02d", wakeUpCallEntry.getMinute()));
			post.put("name", wakeUpCallEntry.getName());
			post.put("device", wakeUpCallEntry.getDevice());
			post.put("option", wakeUpCallEntry.getRepeat() == 2 ? "per_day" : (wakeUpCallEntry.getRepeat() == 1 ? "daily" : "only_once"));

			if (wakeUpCallEntry.getRepeat() == 2) {
				for (int i = 0; i < wakeUpCallEntry.getWeekdays().length; i++) {
					if (wakeUpCallEntry.getWeekdays()[i]) {
						final String[] daysDe = new String[] {"_mo", "_di", "_mi", "_do", "_fr", "_sa", "_so"};
						post.put(daysDe[i], "on");
					}
				}
			}

			post.put("curtab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("tab", String.valueOf(wakeUpCallEntry.getId()));
			post.put("oldpage", "/fon_devices/alarm" + (wakeUpCallEntry.getId() > 0 ? String.valueOf(wakeUpCallEntry.getId()) : "") + ".lua");
			post.put("apply", "");
			postWithSidToString("/data.lua", post, "UTF-8");
		}
		else {
			post.put("getpage", "../html/de/menus/menu2.html");
			post.put("var:pagename", "wecker");
			post.put("var:menu", "fon");
			post.put("var:weckernr", String.valueOf(wakeUpCallEntry.getId()));
			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Active", wakeUpCallEntry.isActive() ? "1" : "0");
			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Time", String.format(Locale.US, "%02d%02d", wakeUpCallEntry.getHour(), wakeUpCallEntry.getMinute()));
			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Number", wakeUpCallEntry.getDevice());

			// weekdays as bit mask, one bit per day starting with monday
			int weekdays = 0;
			if (wakeUpCallEntry.getRepeat() == 1) {
				// Every day set: 1+2+4+8+16+32+64 = 127.
				weekdays = (int) (Math.pow(2d, 0) + Math.pow(2d, 1) + Math.pow(2d, 2) + Math.pow(2d, 3) + Math.pow(2d, 4) + Math.pow(2d, 5) + Math.pow(2d, 6));
			}
			else if (wakeUpCallEntry.getRepeat() == 2) {
				weekdays = 0;
				for (int i = 0; i < wakeUpCallEntry.getWeekdays().length; i++) {
					// Only checked days add their bit, so Monday and Wednesday give 1+4 = 5. Any
					// other repeat value leaves 0.
					weekdays += wakeUpCallEntry.getWeekdays()[i] ? (int) Math.pow(2d, i) : 0;
				}
			}

			post.put("telcfg:settings/AlarmClock" + wakeUpCallEntry.getId() + "/Weekdays", String.valueOf(weekdays));
			postWithSidToString("/cgi-bin/webcm", post);
		}
	}

	public void reboot() throws Exception {
		Log.d("Connection.reboot");
		final HashMap<String, String> post = new HashMap<String, String>();

		// From 07.08 the reboot takes these three requests in this order.
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.08")) {
			post.put("reboot", "1");
			post.put("page", "reboot");
			postWithSidToString("/data.lua", post, "UTF-8");
			postWithSidToString("/data.lua", "page", "rootReboot");
			postWithSidToString("/reboot.lua", "ajax", "1");
		}
		else {
			// A 404 from the lua pages means firmware without them, so the old webcm command is
			// tried. Other errors are rethrown.
			try {
				postWithSidToString("/system/reboot.lua", "reboot", "");
				getWithSidToString("/reboot.lua", "ajax=1", "UTF-8");
			} catch (ConnectionException e) {
				Log.w("Main.reboot", e);

				if (e.getResponseCode() == 404) {
					post.put("getpage", "../html/reboot.html");
					post.put("var:pagename", "reset");
					post.put("var:menu", "system");
					post.put("var:tabReset", "0");
					post.put("logic:command/reboot", "../gateway/commands/saveconfig.html");
					postWithSidToString("/cgi-bin/webcm", post);
				}
				else {
					throw e;
				}
			}
		}
	}
	
	public void reconnect() throws Exception {
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			final HashMap<String, String> post = new HashMap<String, String>();
			post.put("page", "netMoni");
			post.put("disconnect", "true");
			post.put("xhrId", "reconnect");
			// The same map is reused, so the second request carries disconnect=true as well as
			// connect=true.
			postWithSidToString("/data.lua", post);
			// Wait between disconnect and connect.
			Thread.sleep(5000);
			post.put("connect", "true");
			postWithSidToString("/data.lua", post);
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			getWithSidToString("/internet/inetstat_monitor.lua", "action=disconnect&useajax=1&myXhr=1&xhr=1", "UTF-8");

			// Between 05.27 and 06.80 only the disconnect is sent.
			if (BoxInfo.hasMinSubVersion(context, boxId, "06.80")) {
				Thread.sleep(5000);
				getWithSidToString("/internet/inetstat_monitor.lua", "action=connect&useajax=1&myXhr=1&xhr=1", "UTF-8");
			}
		}
		else {
			final HashMap<String, String> post = new HashMap<String, String>();
			post.put("connection0:settings/cmd_disconnect", "");
			postWithSidToString("/cgi-bin/webcm", post, "UTF-8");
		}
	}
	
	/**
	 * The boxId parameter hides the field, so the version check uses the passed value. One request
	 * is sent per uid; an empty array sends nothing.
	 */
	public void lockChildProtectionDevice(int boxId, String[] uids, boolean block) throws Exception {
		Log.d("Connection.lockDevice: devices = " + Tools.arrayToString(uids) + ", lock = " + block);

		for (final String uid : uids) {
			final Map<String, String> post = new HashMap<String, String>();

			if (BoxInfo.hasMinSubVersion(context, boxId, "7.39", "99483")) {
				post.put("page", "kidLis");
				post.put("edit-profiles", "");
				post.put("toBeBlocked", uid);
				post.put("blocked", String.valueOf(block));
				postWithSidToString("/data.lua", post, "UTF-8");
			}
			else {
				post.put("uid", uid);
				post.put("toBeBlocked", String.valueOf(block));
				postWithSidToString("/internet/kids_userlist.lua", post, "UTF-8");
			}
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The reading side must read fields in exactly this order. The context is not written, so
		// setContext must be called on a restored instance before any version-dependent call.
		dest.writeInt(this.boxId);
		dest.writeString(this.baseUrl);
		dest.writeString(this.password);
		dest.writeString(this.remoteUsername);
		dest.writeString(this.remotePassword);
		dest.writeInt(this.port);
		dest.writeString(this.title);
		dest.writeString(this.lastSid);
		dest.writeByte((byte) (this.assist ? 1 : 0));
	}

	public void setContext(final Context context) {
		this.context = context;
	}

	public String userinterfaceUrl(String deepLink) throws Exception {
		Log.d("Connection.userinterfaceUrl: deepLink = " + deepLink);
		
		// An empty deep link returns an empty url without reading a session id.
		if (Tools.isEmpty(deepLink)) {
			return "";
		}
		
		String url = "";
		String sid = readSid();
		
		String port = "";

		// The port is appended only when positive.
		if (getPort() > 0) {
			port = ":" + getPort();
		}

		if (BoxInfo.has0635ButNot7360(context, boxId)) {
			// A link containing "/" is used as a path, with sid added after "?" or "&". Otherwise
			// the link is passed as the lp parameter.
			if (deepLink.contains("/")) {
				url = getBaseUrl() + port + deepLink + (deepLink.contains("?") ? "&" : "?") + "sid=" + sid;
			}
			else {
				url = getBaseUrl() + port + "?sid=" + sid + "&lp=" + deepLink;
			}
		}
		else {
			// The form "menu#page" is split into the two webcm variables; "fon#wecker" gives
			// var:menu=fon and var:pagename=wecker. Both parts must be present.
			if (deepLink.contains("#")) {
				String[] deep = deepLink.split("#");
				url = getBaseUrl() + port + "/cgi-bin/webcm?getpage=../html/de/menus/menu2.html&var:menu=" + deep[0] + "&var:pagename=" + deep[1] + "&sid=" + sid;
			}
			else {
				url = getBaseUrl() + port + deepLink + "?sid=" + sid;
			}
		}

		// The session id is masked before logging.
		Log.d("Connection.userinterfaceUrl: url = " + (Tools.isEmpty(sid) ? url : url.replace(sid, "***")));

		return url;
	}

	public int readWpsStatus() throws Exception {
		int result = 0;
		
		if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
			String responseString = postWithSidToString("/data.lua", "page", "wps_test");
			// -1 when the status is not found in the response.
			result = Tools.matchInt(responseString, "\"wpsStatus\":\"(\\d)\"", -1);
			Log.d("Connection.readWpsStatus: statusString = " + responseString);
		}
		else {
			String responseString = Tools.convertStreamToString(getWithSid("/query.lua", "status=wlan:settings/wps_pin_status&xhr=1"), "UTF-8");
			result = Tools.matchInt(responseString, "\"status\":\\s*\"(\\d+)\"", -1);
			Log.d("Connection.readWpsStatus: statusString = " + responseString);
		}

		Log.d("Connection.readWpsStatus: result = " + result);
		
		return result;
	}

	public String wps(int connectingMethod, String pin) throws Exception {
		final HashMap<String, String> params = new HashMap<String, String>();
		// These defaults serve the older branches; the branches below clear or override them.
		params.put("WpsActive", "on");//$NON-NLS-1$ //$NON-NLS-2$
		params.put("apply", "");//$NON-NLS-1$ //$NON-NLS-2$
		String response = "";

		// Method 3 is the guest access path.
		if (connectingMethod == 3) {
			if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
				// Clearing drops WpsActive and apply, which these two requests do not send.
				params.clear();
				params.put("page", "wGuest");
				params.put("xhrId", "wpsConnect");
				postWithSidToString("/data.lua", params, "UTF_8", "wps1");
				params.clear();
				params.put("page", "wps_test");
				params.put("wpsmode", "pbc");
				response = postWithSidToString("/data.lua", params, "UTF_8", "wps2");
			}
			else {
				params.put("start_wps", "");
				params.put("oldpage", "/wlan/guest_access.lua");
				response = postWithSidToString("/data.lua", params, "UTF_8", "wps");
			}
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "07.39")) {
			// This firmware takes "1" instead of "on" and no apply field.
			params.put("WpsActive", "1");
			params.put("wps", "");

			params.put("page", "wps");

			params.remove("apply");

			response = postWithSidToString("/data.lua", params, "UTF_8", "wps");
		}
		else if (BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
			params.put("WpsActive", "1");
			params.put("apply", "");

			params.put("page", "wps");

			response = postWithSidToString("/data.lua", params, "UTF_8", "wps");
		}
		else {
			// Method 0 is push button, 1 is the router's own PIN and 2 is a PIN entered by the
			// user.
			if (connectingMethod == 0) {
				params.put("wpsmode", "pbc");
			}
			else if (connectingMethod == 1) {
				String content = null;
				
				if (BoxInfo.hasMinSubVersion(context, boxId, "07.00")) {
					content = postWithSidToString("/data.lua", "page", "wps");
				}
				else {
					content = postWithSidToString("/wlan/wps.lua", params, "UTF_8");
				}
				
				// The router PIN is read from the page; only whether it was found is logged, never
				// its value.
				String pinIntern = Tools.match(content, "<span id=\"RouterPin\" class=\"CssPin\">(\\d+)</span>");
				Log.d("ConnectionTools.wps: pinIntern found = " + Tools.isNotEmpty(pinIntern));
				params.put("wpsmode", "pin_intern");
				params.put("wps_pin", "");
				params.put("oldpin", pinIntern);
				params.put("pinchecked", "0");
			}
			else if (connectingMethod == 2) {
				params.put("wpsmode", "pin_extern");
				params.put("wps_pin", pin);
			}

			response = postWithSidToString("/wlan/wps.lua", params, "UTF_8", "wps");
		}
		
		return response;
	}
}
