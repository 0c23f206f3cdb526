package de.galdeto.boxtogo.connection;
import android.content.Context;
import android.os.Parcelable;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.diversion.DiversionFonEntry;
import de.galdeto.boxtogo.diversion.DiversionMsnEntry;
import de.galdeto.boxtogo.diversion.DiversionRubEntry;
import de.galdeto.boxtogo.exceptions.TwoFactorException;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.twofactor.TwoFactor;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Connection implements Parcelable {
	private String baseUrl;
	private int port;
    private int boxId;

    private Context context;

    /**
     * Falls back to the older status endpoint when the first request fails for any reason. If that
     * request also fails, its exception propagates.
     */
    public String readBoxInfo() throws Exception {
		Log.d("Connection.readBoxInfo");
		try {
			return getWithSidToString("/jason_boxinfo.xml", "");
		} catch (Exception e) {
			Log.w("Connection.readBoxInfo", e);
			return getWithSidToString("/cgi-bin/system_status", "");
		}
	}

	/**
	 * The sid is appended after any given data, e.g. "a=1" becomes "a=1&sid=…". The query
	 * separator is "&" if url already has a "?". A port of zero or less leaves the port out.
	 */
	public String toURLWithSid(final String url, String data) throws Exception {
        String sid = readSid();

		if(Tools.isEmpty(data)) {
            data = "sid=" + sid;
        } else {
            data = data + "&sid=" + sid;
        }

		final String portString = (port > 0) ? ":" + port : "";
        return baseUrl + portString + url + (url.contains("?") ? "&" : "?") + data;
	}

	public String getWithSidToString(final String url, final String data, final String encoding) throws Exception {
		return getWithSidToString(url, data, encoding, false);
	}

	public String getWithSidToString(final String url, final String data, final String encoding, boolean useInputStream) throws Exception {
        String logname = url;

        // For switch commands, the log file is named after the switchcmd value so separate
        // commands get separate log names.
        if("/webservices/homeautoswitch.lua".equals(url) && Tools.match(data, "switchcmd=(.*?)$") != null) {
            logname = Tools.match(data, "switchcmd=(.*?)$");
        }

        String result = convertToString(getWithSid(url, data, useInputStream), encoding, Tools.makeValidFilename(logname, boxId));

        // Every GET reply is checked for a pending two-factor confirmation, regardless of box
        // support.
        TwoFactor tf = new TwoFactor(result);
        if(tf.isNeeded()) {
            throw new TwoFactorException(tf, context.getString(R.string.twoFactorNeeded));
        }

        return result;
    }

    public String getWithSidToString(final String url, final String data) throws Exception {
        return getWithSidToString(url, data, "ISO-8859-1");
    }

    /**
     * A caller-supplied map is modified in place, and it keeps the added "sid" entry afterwards. A
     * null map is replaced by a new one.
     */
    public InputStream postWithSid(final String url, Map<String, String> postData) throws Exception {
		if(postData == null) {
            postData = new HashMap<String, String>();
        }
		postData.put("sid", readSid());

		final String portString = (port > 0) ? ":" + port : "";

        sendNewState(R.string.stateLoadingData);
		return post(baseUrl + portString + url, postData);
	}

	public String postWithSidToString(final String url, final Map<String, String> postData, final String encoding, final String logname) throws Exception {
		String result = convertToString(postWithSid(url, postData), encoding, Tools.makeValidFilename(logname, boxId));

		// Only boxes with two-factor support are checked here. The GET path always checks.
		if(BoxSupport.hasTwoFactorSupport(context, boxId)) {
            TwoFactor tf = new TwoFactor(result);
            Log.d("Connection.postWithSidToString: twoFactor = " + tf);
            if(tf.isNeeded()) {
                if(tf.factorCount() > 0) {
                    throw new TwoFactorException(tf, context.getString(R.string.twoFactorNeeded));
                }

                // Zwei-Faktor-Bestätigung anstoßen und erneut prüfen, ob Faktoren hinterlegt sind.
                tf = new TwoFactor(postWithSidToString("/twofactor.lua", "tfa_start", ""));
                Log.d("Connection.postWithSidToString: twoFactor = " + tf);
                if(tf.isNeeded() && tf.factorCount() > 0) {
                    throw new TwoFactorException(tf, context.getString(R.string.twoFactorNeeded));
                }
            }
        }

        return result;
    }

    public String postWithSidToString(final String url, final Map<String, String> postData, final String encoding) throws Exception {
        String logname = url;

        // For data.lua, the page parameter names the log file instead of the shared url.
        if("/data.lua".equals(url) && postData != null && postData.containsKey("page")) {
            logname = postData.get("page");
        }

        return postWithSidToString(url, postData, encoding, logname);
    }

    public String postWithSidToString(final String url, final String key, final String value) throws Exception {
		final Map<String, String> postData = new HashMap<String, String>();
		postData.put(key, value);

		// Single-pair posts use UTF-8, while the map-only overload defaults to ISO-8859-1.
		return postWithSidToString(url, postData, "UTF-8");
	}

    public String postWithSidToString(final String url, final String key, final String value, final String logname) throws Exception {
        final Map<String, String> postData = new HashMap<String, String>();
        postData.put(key, value);

        return postWithSidToString(url, postData, "UTF-8", logname);
    }

    public String postWithSidToString(final String url, final Map<String, String> postData) throws Exception {
		return postWithSidToString(url, postData, "ISO-8859-1");
	}

	/**
	 * Für einen Multipart Request
	 */
	public InputStream postMultipartWithSid(final String url, final Map<String, String> postData) throws Exception {
		Log.d("Connection.postMultipartWithSid: file = " + url);

		// LinkedHashMap keeps sid as the first part, then the caller's entries in their iteration
		// order. The caller's map is left untouched. A caller "sid" key replaces the value but
		// keeps the first position.
		final Map<String, String> newPostData = new LinkedHashMap<String, String>();
		newPostData.put("sid", readSid());
		if(postData != null) {
            newPostData.putAll(postData);
        }

		final String portString = (port > 0) ? ":" + port : "";

        // The boundary comes from the current time in milliseconds, so two requests in the same
        // millisecond share it.
        String boundary = "-----" + Calendar.getInstance().getTimeInMillis();

        final StringBuilder body = new StringBuilder(boundary);
		body.append("\r\nContent-Disposition: form-data; ");

		for(String key : newPostData.keySet()) {
			body.append("name=\"" + key + "\"\r\n\r\n");
			body.append(newPostData.get(key));
			body.append("\r\n" + boundary + "\r\n");
		}
		body.append("\r\n\r\n");

		Log.d("Connection.postMultipartWithSid: body = " + body);

        sendNewState(R.string.stateLoadingData);
		return post(getBaseUrl() + portString + url, "multipart/form-data; boundary=" + boundary, body.toString());
	}

	public void clearCallslist() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();

		// Checked from newest to oldest, since each test is a minimum version. Swapping the order
		// would send a newer box the older parameter set.
		if(BoxInfo.hasMinSubVersion(context, boxId, "07.19")) {
            params.put("callstab", "all");
            params.put("clear", "");
            params.put("oldpage", "/fon_num/foncalls_list.lua");
			postWithSidToString("/data.lua", params);
		} else if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
            params.put("usejournal", "on");
            params.put("callstab", "all");
            params.put("clear", "");
            params.put("oldpage", "/fon_num/foncalls_list.lua");
			postWithSidToString("/data.lua", params);
		} else if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
            params.put("clear", "");
			postWithSidToString("/fon_num/foncalls_list.lua", params);
		} else {
            params.put("getpage", "../html/de/menus/menu2.html");
            params.put("var:pagename", "foncalls");
            params.put("var:menu", "fon");
            params.put("telcfg:settings/ClearJournal", "");
			postWithSidToString("/cgi-bin/webcm", params);
		}
	}

    public String setDiversion(DiversionEntry entry) throws Exception {
		Log.d("Connection.setDiversion: entry = " + entry);

        sendNewState(R.string.stateLoadingData);

		String result = null;
		HashMap<String, String> params = new HashMap<String, String>();
		if(BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			HashMap<String, String> paramsOn = new HashMap<String, String>();

            paramsOn.put("apply", "");

			// paramsOn is rebuilt from every stored diversion, not just the edited one. The
			// list-page post below can then resubmit the on/off and time-control state of all
			// rules together. It is only sent when setOff is true.
			DiversionArray entries = MiscDatabase.getInstance().queryDiversion(context.getContentResolver(), boxId);

			// From 06.69 on, active flags are sent as "1" instead of "on".
			boolean aktive68 = false;
			if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
                aktive68 = true;
            }
			for(int i = 0; i < entries.size(); i++) {
				DiversionEntry e = entries.get(i);

				Log.d("Connection.setDiversion.on: entry = " + e);

				if(e instanceof DiversionFonEntry && ((DiversionFonEntry) e).getMode() > 0) {
                    paramsOn.put("port_" + e.getId(), aktive68 ? "1" : "on");
                }
				if(e instanceof DiversionRubEntry && ((DiversionRubEntry) e).isActive()) {
                    paramsOn.put("rub_" + e.getId(), aktive68 ? "1" : "on");
                }
				if(e instanceof DiversionMsnEntry && ((DiversionMsnEntry) e).isActive()) {
                    paramsOn.put("rul_" + e.getId(), aktive68 ? "1" : "on");
                }

				// From 06.98 on, inactive rules are sent explicitly as "0". Older firmware gets no
				// key at all for them.
				if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
					if(e instanceof DiversionFonEntry && ((DiversionFonEntry) e).getMode() == 0) {
                        paramsOn.put("port_" + e.getId(), "0");
                    }
					if(e instanceof DiversionRubEntry && !((DiversionRubEntry) e).isActive()) {
                        paramsOn.put("rub_" + e.getId(), "0");
                    }
					if(e instanceof DiversionMsnEntry && !((DiversionMsnEntry) e).isActive()) {
                        paramsOn.put("rul_" + e.getId(), "0");
                    }
				}

				if(e instanceof DiversionFonEntry && e.isTimeRuled()) {
                    paramsOn.put("ctrl_cbox_port_" + e.getId(), "on");
                }
				if(e instanceof DiversionRubEntry && e.isTimeRuled()) {
                    paramsOn.put("ctrl_cbox_rub_" + e.getId(), "on");
                }
				if(e instanceof DiversionMsnEntry && e.isTimeRuled()) {
                    paramsOn.put("ctrl_cbox_rul_" + e.getId(), "on");
                }
			}

			params.put("apply", "");

            boolean setOff = false;

			if(entry instanceof DiversionFonEntry) {
                DiversionFonEntry e = (DiversionFonEntry) entry;

                params.put("uid", "port_" + e.getId());
                params.put("mode", "call_to_fon");
                params.put("type_diversion", String.valueOf(e.getMode()));
                params.put("num_dest", e.getZiel());
                params.put("destination", "phone");
                params.put("num_out", "tochoose");
                params.put("rul_type", "port");

                if(BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
                    params.put("callsDestination", "num");
                    params.put("listNum", "new_num");
                    params.put("num_to", e.getZiel());
                    params.put("kind_port", e.getModetring());
                    params.put("callsToBeRedirected", "call_to_port");
                    params.put("listTo", "FON1");
                    params.put("connectTo", e.getZiel());
                }
            }

			if(entry instanceof DiversionRubEntry) {
                DiversionRubEntry e = (DiversionRubEntry) entry;

                params.put("uid", "rub_" + e.getId());
                params.put("mode", "call_from");

                // Ziele 600 bis 604 sind Anrufbeantworter
                String ziel = e.getZiel();
				// A target counts as a tam destination only if it has exactly three digits in
				// 600..604. "0600" has length 4 and goes to num_dest. ziel must not be null.
				if(ziel.length() == 3 && Tools.isNumeric(ziel) && Integer.parseInt(ziel) >= 600 && Integer.parseInt(ziel) <= 604) {
                    params.put("destination", "tam");
                    params.put("tam_dest", ziel);
                } else {
                    params.put("destination", "phone");
                    params.put("num_dest", ziel);
                }

                params.put("num_out", e.getOutgoing());
				params.put("caller_id", e.getNr());

				if(!e.isActive()) {
					setOff = true;

					// Matches the 06.98 split above. Older firmware gets the key removed instead
					// of set to "0", so the rule is left out of the list post.
					if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
                        paramsOn.put("rub_" + e.getId(), "0");
                    } else {
                        paramsOn.remove("rub_" + e.getId());
                    }
				}

                params.put("rul_type", "rub");

                if(BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
                    params.put("callsDestination", "num");
                    params.put("listNum", e.getZiel());
                    params.put("ownNumber", e.getOutgoing());
                    params.put("callsToBeRedirected", "anonymous");
                    params.put("connectTo", e.getZiel());
                }
            }

			if(entry instanceof DiversionMsnEntry) {
                DiversionMsnEntry e = (DiversionMsnEntry) entry;

                params.put("uid", "rul_" + e.getId());
                params.put("mode", "call_to");

                String ziel = e.getZiel();
				if(ziel.length() == 3 && Tools.isNumeric(ziel) && Integer.parseInt(ziel) >= 600 && Integer.parseInt(ziel) <= 604) {
                    params.put("destination", "tam");
                    params.put("tam_dest", ziel);
                } else {
                    params.put("destination", "phone");
                    params.put("num_dest", ziel);
                }

                params.put("num_out", e.getOutgoing());
				params.put("caller_id", e.getMsn());
				params.put("type_action", String.valueOf(e.getAction()));
				params.put("type_diversion", String.valueOf(e.getAction()));

				if(!e.isActive()) {
					setOff = true;

					if(BoxInfo.hasMinSubVersion(context, boxId, "06.98")) {
                        paramsOn.put("rul_" + e.getId(), "0");
                    } else {
                        paramsOn.remove("rul_" + e.getId());
                    }
				}

                params.put("rul_type", "rul");

                if(BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
                    params.put("callsDestination", "num");
                    params.put("listNum", "new_num");
                    params.put("num_to", e.getZiel());
                    params.put("ownNumber", e.getOutgoing());
                    params.put("kind_msn", e.getActionString());
                    params.put("callsToBeRedirected", "call_to_num");
                    params.put("listTo", e.getMsn());
                    params.put("connectTo", e.getZiel());
                }
            }

			// Time plans go into paramsOn, so they reach the box only when setOff triggers the
			// list post.
			if(Tools.isNotEmpty(entry.getTimeData())) {
				try {
					JSONArray plan = new JSONObject(entry.getTimeData()).getJSONArray("timerPlan");
					Log.d("Connection.setDiversion: timerPlan = " + plan);

					for(int i = 0; i < plan.length(); i++) {
                        JSONObject fromTime = plan.getJSONObject(i).getJSONObject("start");
                        JSONObject toTime = plan.getJSONObject(i).getJSONObject("end");

                        // Each plan slot becomes two items, start at 2*i and end at 2*i+1, so slot
                        // 1 fills timer_item_2 and timer_item_3. Format is HHMM;flag;dayBit with
                        // flag 1 for start and 0 for end, and the day becomes a single bit. For
                        // example h=7, m=5, d=3 gives "0705;1;8".
                        paramsOn.put("timer_item_" + 2 * i, String.format(Locale.ENGLISH, "%02d%02d;%d;%d", fromTime.getInt("h"), fromTime.getInt("m"), 1, (int)Math.pow(2, fromTime.getInt("d"))));
                        paramsOn.put("timer_item_" + (2 * i + 1), String.format(Locale.ENGLISH, "%02d%02d;%d;%d", toTime.getInt("h"), toTime.getInt("m"), 0, (int)Math.pow(2, toTime.getInt("d"))));
                    }
				} catch(Exception e) {
					Log.w("Connection.setDiversion.timerPlan", e);

					// Kein JSON-Zeitplan: altes Period/Moment-Format auswerten
					Pattern p = Pattern.compile("new Period\\(new Moment\\((\\d+),(\\d+),(\\d+)\\),\\s*new Moment\\((\\d+),(\\d+),(\\d+)\\).*?\\)");
					Matcher m = p.matcher(entry.getTimeData());
					int i = 0;
					while(m.find()) {
	                    int fromDay = Integer.parseInt(m.group(1));
	                    int fromHour = Integer.parseInt(m.group(2));
	                    int fromMin = Integer.parseInt(m.group(3));
	                    int toDay = Integer.parseInt(m.group(4));
	                    int toHour = Integer.parseInt(m.group(5));
	                    int toMin = Integer.parseInt(m.group(6));

	                    paramsOn.put("timer_item_" + i, String.format(Locale.ENGLISH, "%02d%02d;%d;%d", fromHour, fromMin, 1, (int)Math.pow(2, fromDay)));
	                    paramsOn.put("timer_item_" + (i + 1), String.format(Locale.ENGLISH, "%02d%02d;%d;%d", toHour, toMin, 0, (int)Math.pow(2, toDay)));

	                    i += 2;
	                }
				}
			}

			if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
                params.put("page", "rul_edit");
				result = postWithSidToString("/data.lua", params);
			} else {
				result = postWithSidToString("/fon_num/rul_edit.lua", params);
			}

			Log.d("Connection.setDiversion: setOff = " + setOff);

			// The edit post alone does not deactivate a rule, so a second post sends the collected
			// list state. Branches run newest firmware first because hasMinSubVersion is a minimum
			// check.
			if(setOff) {
				if(BoxInfo.hasMinSubVersion(context, boxId, "07.39", "94458")) {
					if(entry.isTimeControl()) {
                        paramsOn.put("uiTimeControlCheck", "on");
                    }

					if(entry instanceof DiversionFonEntry) {
                        paramsOn.put("setRufActive", "port_" + entry.getId());
                    }
					if(entry instanceof DiversionRubEntry) {
                        paramsOn.put("setRufActive", "rub_" + entry.getId());
                    }
					if(entry instanceof DiversionMsnEntry) {
                        paramsOn.put("setRufActive", "rul_" + entry.getId());
                    }
					paramsOn.put("ruf_value", "0");
					paramsOn.put("page", "callRedi");

                    result = postWithSidToString("/data.lua", paramsOn);
				} else if(BoxInfo.hasMinSubVersion(context, boxId, "06.69")) {
					if(entry.isTimeControl()) {
                        paramsOn.put("uiTimeControlCheck", "on");
                    }
					paramsOn.put("oldpage", "/fon_num/rul_list.lua");
					result = postWithSidToString("/data.lua", paramsOn);
				} else {
					result = postWithSidToString("/fon_num/rul_list.lua", paramsOn);
				}
				Log.d("Connection.setDiversion: paramsOn = " + paramsOn);
			}
		} else {
            params.put("var:pagename", "rulall");
            params.put("getpage", "../html/de/menus/menu2.html");
            params.put("var:menu", "fon");

			if(entry instanceof DiversionFonEntry) {
                DiversionFonEntry e = (DiversionFonEntry) entry;

                // The legacy port index is zero-based while entry ids start one higher. Id 1
                // writes Port0.
                params.put(String.format("telcfg:settings/MSN/Port%d/Diversion", e.getId()-1), String.valueOf(e.getMode()));
                params.put(String.format("telcfg:settings/MSN/Port%d/DiversionNumber", e.getId()-1), e.getZiel());
            } else if(entry instanceof DiversionMsnEntry) {
                DiversionMsnEntry e = (DiversionMsnEntry) entry;

                params.put("var:rul", "Diversity" + e.getId());
                params.put("var:mode", "MSN");

                params.put("telcfg:settings/Diversity" + e.getId() + "/Action", String.valueOf(e.getAction()));
                params.put("telcfg:settings/Diversity" + e.getId() + "/Active", e.isActive() ? "1" : "0");
                params.put("telcfg:settings/Diversity" + e.getId() + "/Destination", e.getZiel());
            } else if(entry instanceof DiversionRubEntry) {
                DiversionRubEntry e = (DiversionRubEntry) entry;

                params.put("var:rul", "CallerIDActions1");

                params.put("telcfg:settings/CallerIDActions" + e.getId() + "/Action", String.valueOf(e.getAction()));
                params.put("telcfg:settings/CallerIDActions" + e.getId() + "/Active", e.isActive() ? "1" : "0");
                params.put("telcfg:settings/CallerIDActions" + e.getId() + "/Destination", e.getZiel());
            }

            result = postWithSidToString("/cgi-bin/webcm", params);
		}

        // Written only after the posts returned without throwing, whichever firmware path ran.
        SettingsDatabase.getInstance().put(context.getContentResolver(), entry.getBoxId(), "lastrefreshdiversion", Calendar.getInstance().getTimeInMillis());

		return result;
	}
}
