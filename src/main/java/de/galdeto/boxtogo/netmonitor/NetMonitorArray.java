/*
 * Builds a list of network monitor entries for one box from a fetched page, which may be HTML with
 * embedded script data or a JSON document, and compares two such lists to raise event notes. The
 * constructor runs several parsers in turn on the same input: the script value array, two status
 * table layouts, the JSON data object and the statistics table. Each parser appends to this list
 * and passes one running id along, so entries get consecutive ids in the order they were found.
 * Lookup methods then scan the list by type or name and pull numbers, addresses and times back out
 * of the entries' text. eventArrived uses those lookups to compare this list with another one
 * against each event's threshold.
 */
package de.galdeto.boxtogo.netmonitor;

import android.content.Context;
import android.text.format.DateFormat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list itself is the parse result, kept in the order the parsers add entries. Lookups scan it
 * from the front, so an earlier entry of a type shadows later ones. The annotation silences the
 * missing serialVersionUID warning that comes with extending the serializable ArrayList.
 */
@SuppressWarnings("serial")
public class NetMonitorArray extends ArrayList<NetMonitorEntry> {

    /**
     * Box the entries belong to. It is copied into every entry the parsers create and into each
     * event note, so it is set before any parser runs.
     */
    private int boxId;

    /**
     * Parses html with each source parser in sequence; a source that is absent yields an empty
     * match and adds nothing. The outer catch only logs, so an exception in one stage skips the
     * later stages but keeps the entries already added. The context supplies localized names and
     * summary lines for the JSON stage.
     */
    public NetMonitorArray(Context context, int boxId, String html) {
        this.boxId = boxId;

        // Ids start at boxId times 100 and rise by one per added entry across all stages; for box
        // 3 the first entry gets 300 and the next 301. The long literal keeps the multiplication
        // in long arithmetic.
        long id = boxId * 100L;

        try {
            // Captures everything between the brackets of the convertNqosValues([ ... ]); script
            // call, across line breaks. The capture is parsed below as a single JSON object, so if
            // the brackets hold anything else the JSONObject constructor throws and the outer
            // catch ends the whole parse.
            String text = Tools.match(html, "(?s)convertNqosValues\\s*\\(\\s*\\[\\s*(.*?)\\s*\\]\\s*\\);");

            if (Tools.isNotEmpty(text)) {
                // Turns any quoted string of exactly twenty comma-separated numeric tokens
                // (digits, dots, e and +) into a bare JSON array, so a quoted "1,2,…,20" becomes
                // [1,2,…,20]. parseSyncGroups then sees a JSONArray and stores it. Strings with
                // another token count stay strings, and parseSyncGroups does not store strings.
                text = text.replaceAll("\"((?:[0-9\\.e\\+]+,){19}[0-9\\.e\\+]+)\"", "\\[$1\\]");
                Log.d("NetMonitorArray.Constructor: convertNqosValues = " + text);

                // The returned id already counts the up to two entries parseSyncGroups added, so
                // later stages continue the sequence without gaps or repeats.
                id = parseSyncGroups(new JSONObject(text), id);
            }

            // First status table layout, the inner HTML of the table with id tInternetMonitor.
            // Each row becomes one entry whose first cell gives the name, the second the LED state
            // and the third the text value.
            text = Tools.match(html, "(?s)<table id=\"tInternetMonitor\".*?>(.*?)</table>");

            if (Tools.isNotEmpty(text)) {
                // Zeile
                Matcher matcherTr = Pattern.compile("<tr(.*?)</tr>", Pattern.DOTALL).matcher(text);

                // One entry per row; cells beyond the third still advance the column counter but
                // set nothing.
                while (matcherTr.find() && matcherTr.groupCount() == 1) {
                    String match = matcherTr.group(1);
                    Log.d("NetMonitorArray.Constructor: tr = " + match);

                    int column = 0;
                    NetMonitorEntry entry = new NetMonitorEntry();
                    entry.setBoxId(boxId);
                    // Status rows in both layouts get category 2, the same category the JSON
                    // connection, address and service entries use.
                    entry.setCategory(2);

                    // Spalten
                    Matcher matcherTd = Pattern.compile("(<td.*?</td>)", Pattern.DOTALL).matcher(match);

                    while (matcherTd.find() && matcherTd.groupCount() == 1) {
                        match = matcherTd.group(1);
                        Log.d("NetMonitorArray.Constructor: td = " + match);

                        // Line breaks become newlines before the tags are stripped, so multi-line
                        // cells keep their lines in the string value. &amp; is decoded by hand in
                        // this layout.
                        String value = match.replace("<br>", "\n");
                        value = value.replace("&amp;", "&");
                        value = Tools.removeTagsAndNbsp(value);
                        Log.d("NetMonitorArray.Constructor: value = " + value);

                        if (column == 0) {
                            value = value.trim();
                            entry.setName(value);

                            // Type is chosen by plain substring tests on the lower-cased name, and
                            // the first hit wins, so the order decides overlaps. "DynDNS" contains
                            // both "dyn" and "dns" and gets 32 because "dyn" is tested first;
                            // "Internet, IPv4" gets 30. Short keys such as "ata" or "lte" also hit
                            // inside longer words. A name with no key leaves the type unset.
                            if (value.toLowerCase(Locale.ENGLISH).contains("vpn"))
                                entry.setType(34);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("dsl"))
                                entry.setType(14);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("dyn"))
                                entry.setType(32);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("dns"))
                                entry.setType(31);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("internet"))
                                entry.setType(30);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("myfritz"))
                                entry.setType(33);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("portfreigabe"))
                                entry.setType(37);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("dienste"))
                                entry.setType(36);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("kabel"))
                                entry.setType(16);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("lte"))
                                entry.setType(15);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("wan"))
                                entry.setType(17);
                            else
                            if (value.toLowerCase(Locale.ENGLISH).contains("ata"))
                                entry.setType(18);
                            else
                                if (value.toLowerCase(Locale.ENGLISH).contains("fiber"))
                                    entry.setType(19);
                        }
                        else
                        if (column == 1) {
                            // The LED state is read from the raw cell markup, because the class
                            // names are gone from the stripped value: led_green gives 2, led_gray
                            // 1 and anything else 0.
                            entry.setState(match.contains("led_green") ? 2 : match.contains("led_gray") ? 1 : 0);
                        }
                        else
                        if (column == 2) {
                            // Only cells whose text holds no document.write call set the string
                            // value. A cell holding such a call leaves the entry's string value
                            // unset.
                            String scripts = Tools.match(value, "(document.write)");

                            if (scripts == null) {
                                value = value.trim();
                                // Closes up a space before commas, so "a , b" becomes "a, b".
                                value = value.replace(" , ", ", ");
                                entry.setStringValue(value);
                            }
                        }

                        column++;
                    }

                    Log.d("NetMonitorArray.Constructor: entry = " + entry);

                    // Rows without a name are dropped and consume no id. This includes header
                    // rows, since the cell pattern only matches td cells.
                    if (Tools.isNotEmpty(entry.getName())) {
                        entry.setId(id++);
                        add(entry);
                    }
                }
            }

            // Second status layout: the div uiInternetMonitor holding one or more tbody blocks,
            // each parsed row by row like the first table. The lazy match stops at the first
            // closing div, so only markup before it is seen.
            text = Tools.match(html, "(?s)<div id=\"uiInternetMonitor\">(.*?)</div>");
            Log.d("NetMonitorArray.Constructor.neu: uiInternetMonitor = " + text);

            if (Tools.isNotEmpty(text)) {
                Matcher matcherTbody = Pattern.compile("<tbody>(.*?)</tbody>", Pattern.DOTALL).matcher(text);

                while (matcherTbody.find() && matcherTbody.groupCount() == 1) {
                    String text2 = matcherTbody.group(1);

                    // Zeile
                    Matcher matcherTr = Pattern.compile("<tr(.*?)</tr>", Pattern.DOTALL).matcher(text2);

                    while (matcherTr.find() && matcherTr.groupCount() == 1) {
                        String match = matcherTr.group(1);
                        Log.d("NetMonitorArray.Constructor.neu: tr = " + match);

                        int column = 0;
                        NetMonitorEntry entry = new NetMonitorEntry();
                        entry.setBoxId(boxId);
                        entry.setCategory(2);

                        // Spalten
                        Matcher matcherTd = Pattern.compile("(<td.*?</td>)", Pattern.DOTALL).matcher(match);

                        while (matcherTd.find() && matcherTd.groupCount() == 1) {
                            match = matcherTd.group(1);
                            // Tags, non-breaking spaces and &amp; are handled in one helper call
                            // here, instead of the separate replacements the first layout makes.
                            String value = Tools.removeTagsAndNbspAndAmp(match);
                            Log.d("NetMonitorArray.Constructor.neu: value = " + value);

                            if (column == 0) {
                                value = value.trim();
                                entry.setName(value);

                                // This chain uses the same first-hit substring ordering as the
                                // first layout, except that "lte" is tested before "kabel", so a
                                // name holding both gets 15 here.
                                if (value.toLowerCase(Locale.ENGLISH).contains("vpn"))
                                    entry.setType(34);
                                else
                                    if (value.toLowerCase(Locale.ENGLISH).contains("dsl"))
                                        entry.setType(14);
                                    else
                                        if (value.toLowerCase(Locale.ENGLISH).contains("dyn"))
                                            entry.setType(32);
                                        else
                                            if (value.toLowerCase(Locale.ENGLISH).contains("dns"))
                                                entry.setType(31);
                                            else
                                                if (value.toLowerCase(Locale.ENGLISH).contains("internet"))
                                                    entry.setType(30);
                                                else
                                                    if (value.toLowerCase(Locale.ENGLISH).contains("myfritz"))
                                                        entry.setType(33);
                                                    else
                                                        if (value.toLowerCase(Locale.ENGLISH).contains("portfreigabe"))
                                                            entry.setType(37);
                                                        else
                                                            if (value.toLowerCase(Locale.ENGLISH).contains("dienste"))
                                                                entry.setType(36);
                                                            else
                                                                if (value.toLowerCase(Locale.ENGLISH).contains("lte"))
                                                                    entry.setType(15);
                                                                else
                                                                    if (value.toLowerCase(Locale.ENGLISH).contains("kabel"))
                                                                        entry.setType(16);
                                                                    else
                                                                        if (value.toLowerCase(Locale.ENGLISH).contains("lte"))
                                                                            entry.setType(15);
                                                                        else
                                                                            if (value.toLowerCase(Locale.ENGLISH).contains("wan"))
                                                                                entry.setType(17);
                                                                            else
                                                                                if (value.toLowerCase(Locale.ENGLISH).contains("ata"))
                                                                                    entry.setType(18);
                                                                                else
                                                                                    if (value.toLowerCase(Locale.ENGLISH).contains("fiber"))
                                                                                        entry.setType(19);
                            }
                            else
                            if (column == 1) {
                                // Same LED rule as the first layout, again read from the raw cell
                                // markup rather than the stripped value.
                                entry.setState(match.contains("led_green") ? 2 : match.contains("led_gray") ? 1 : 0);
                            }
                            else
                            if (column == 2) {
                                // As in the first layout, only cells without a document.write call
                                // set the string value.
                                String scripts = Tools.match(value, "(document.write)");

                                if (scripts == null) {
                                    value = value.trim();
                                    value = value.replace(" , ", ", ");
                                    entry.setStringValue(value);
                                }
                            }

                            column++;
                        }

                        Log.d("NetMonitorArray.Constructor.neu: entry = " + entry);

                        // Nameless rows are skipped without spending an id.
                        if (Tools.isNotEmpty(entry.getName())) {
                            entry.setId(id++);
                            add(entry);
                        }
                    }
                }
            }

            // The JSON stage has its own try so that an HTML page, which makes the JSONObject
            // constructor throw, is only logged. The statistics table below still gets parsed. A
            // missing data object also ends up in this catch.
            try {
                JSONObject json = new JSONObject(html);
                JSONObject data = json.getJSONObject("data");

                // Each object in sync_groups is parsed like the script value object and may add a
                // downstream and an upstream entry.
                if (data.has("sync_groups")) {
                    JSONArray sync_groups = data.getJSONArray("sync_groups");

                    for (int i = 0; i < sync_groups.length(); i++) {
                        id = parseSyncGroups(sync_groups.getJSONObject(i), id);
                    }

                }

                if (data.has("connections")) {
                    JSONObject jsonObject = null;
                    // Every switch branch, the default included, assigns type, so no value carries
                    // over from one connection to the next.
                    int type = 0;
                    JSONArray jsonArray = data.getJSONArray("connections");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        jsonObject = jsonArray.getJSONObject(i);

                        // Connections without a type key are skipped entirely, including their
                        // ipv4 and ipv6 blocks.
                        if (jsonObject.has("type")) {
                            String local_type = jsonObject.getString("type");

                            NetMonitorEntry entry = new NetMonitorEntry();
                            entry.setBoxId(boxId);
                            entry.setCategory(2);

                            // Maps the connection type string to an entry type and a localized
                            // name; "mobile_serial" and "lte" share 15. An unknown string leaves
                            // the entry's type and name unset and the connection type 0, but the
                            // entry is still added with its summary text.
                            switch (local_type) {
                                case "dsl":
                                    entry.setType(14);
                                    entry.setName(context.getString(R.string.netMonitorTitleDSL));
                                    type = 14;
                                    break;
                                case "cable":
                                    entry.setType(16);
                                    entry.setName(context.getString(R.string.netMonitorTitleCable));
                                    type = 16;
                                    break;
                                case "mobile_serial":
                                case "lte":
                                    entry.setType(15);
                                    entry.setName(context.getString(R.string.netMonitorTitleLTE));
                                    type = 15;
                                    break;
                                case "wan":
                                    entry.setType(17);
                                    entry.setName(context.getString(R.string.netMonitorTitleWan));
                                    type = 17;
                                    break;
                                case "ata":
                                    entry.setType(18);
                                    entry.setName(context.getString(R.string.netMonitorTitleAta));
                                    type = 18;
                                    break;
                                case "fiber":
                                    entry.setType(19);
                                    entry.setName(context.getString(R.string.netMonitorTitleFiber));
                                    type = 19;
                                    break;
                                case "ipclient":
                                    entry.setType(20);
                                    entry.setName(context.getString(R.string.netMonitorTitleIpClient));
                                    type = 20;
                                    break;
                                default:
                                    type = 0;
                                    break;
                            }

                            // The same type is passed to parseInternet, so the address and DNS
                            // entries of this connection carry a matching connection type.
                            entry.setConnectionType(type);

                            List<String> stringValues = new ArrayList<>();

                            if (jsonObject.has("connected"))
                                stringValues.add(context.getString(jsonObject.getBoolean("connected") ? R.string.connected : R.string.notConnected));

                            // Both rates must be present. Each is divided by 1000 into a float, so
                            // 250000 and 40000 become 250.0 and 40.0 before the format resource
                            // inserts them.
                            if (jsonObject.has("downstream") && jsonObject.has("upstream")) {
                                float down = jsonObject.getInt("downstream") / 1_000.0f;
                                float up = jsonObject.getInt("upstream") / 1_000.0f;
                                stringValues.add(context.getString(R.string.netMonitorSummaryDownUpStream, down, up));
                            }

                            // The provider line is added only when the name is non-empty.
                            if (jsonObject.has("provider") && Tools.isNotEmpty(jsonObject.getString("provider")))
                                stringValues.add(context.getString(R.string.netMonitorSummaryProvider, jsonObject.getString("provider")));

                            // Summary lines are joined with newlines. If none of the keys is
                            // present, the string value is the join of an empty list.
                            entry.setStringValue(Tools.implode(stringValues, "\n"));

                            // The connection entry is added before its address entries, so it gets
                            // the lower id and comes first in the list.
                            entry.setId(id++);
                            add(entry);

                            // parseInternet returns the id after its own additions and catches its
                            // own errors, so a bad ipv4 block does not stop the ipv6 block.
                            if (jsonObject.has("ipv4"))
                                id = parseInternet(context, jsonObject.getJSONObject("ipv4"), id, type, context.getString(R.string.netMonitorTitleIpv4));

                            if (jsonObject.has("ipv6"))
                                id = parseInternet(context, jsonObject.getJSONObject("ipv6"), id, type, context.getString(R.string.netMonitorTitleIpv6));
                        }
                    }
                }

                // The instanceof test guards against an "other" value that is not an object, for
                // which getJSONObject would throw and abandon the rest of the JSON stage. Each
                // service key below adds at most one entry, except vpn and wireguard, which add
                // one per array element.
                if (data.has("other") && data.get("other") instanceof JSONObject) {
                    JSONObject other = data.getJSONObject("other");

                    if (other.has("remote")) {
                        JSONObject remote = other.getJSONObject("remote");

                        NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 36, context.getString(R.string.netMonitorTitleFritzBoxServices));

                        List<String> stringValues = new ArrayList<>();

                        if (remote.has("https") && remote.getBoolean("https"))
                            stringValues.add(context.getString(R.string.netMonitorSummaryHttps));

                        if (remote.has("ftp") && remote.getBoolean("ftp"))
                            stringValues.add(context.getString(R.string.netMonitorSummaryFtp));

                        if (remote.has("ftps") && remote.getBoolean("ftps"))
                            stringValues.add(context.getString(R.string.netMonitorSummaryFtps));

                        // The remote services entry is added only when at least one of https, ftp
                        // or ftps is true. The dyndns and the next service entries are added even
                        // when their text is empty.
                        if (stringValues.size() > 0) {
                            entry.setStringValue(Tools.implode(stringValues, "\n"));

                            entry.setId(id++);
                            add(entry);
                        }
                    }

                    if (other.has("dyndns")) {
                        JSONObject dyndns = other.getJSONObject("dyndns");

                        NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 32, context.getString(R.string.netMonitorTitleDynDns));

                        List<String> stringValues = new ArrayList<>();

                        if (dyndns.has("domain"))
                            stringValues.add(dyndns.getString("domain"));

                        // The domain is the only line, so without a domain key the entry is added
                        // with empty text.
                        entry.setStringValue(Tools.implode(stringValues, "\n"));

                        entry.setId(id++);
                        add(entry);
                    }

                    if (other.has("myfritz")) {
                        JSONObject myfritz = other.getJSONObject("myfritz");

                        NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 33, context.getString(R.string.netMonitorTitleMyFritz));

                        List<String> stringValues = new ArrayList<>();

                        if (myfritz.has("user"))
                            stringValues.add(myfritz.getString("user"));

                        if (myfritz.has("url"))
                            stringValues.add(myfritz.getString("url"));

                        if (myfritz.has("connected"))
                            stringValues.add(context.getString(myfritz.getBoolean("connected") ? R.string.connected : R.string.notConnected));

                        entry.setStringValue(Tools.implode(stringValues, "\n"));

                        entry.setId(id++);
                        add(entry);
                    }

                    if (other.has("vpn")) {
                        JSONArray jsonArray = other.getJSONArray("vpn");

                        // One entry per array element, in array order, each with its own id.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject vpn = jsonArray.getJSONObject(i);

                            NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 34, context.getString(R.string.netMonitorTitleVpn));

                            List<String> stringValues = new ArrayList<>();

                            if (vpn.has("name"))
                                stringValues.add(vpn.getString("name"));

                            if (vpn.has("connected"))
                                stringValues.add(context.getString(vpn.getBoolean("connected") ? R.string.connected : R.string.notConnected));

                            entry.setStringValue(Tools.implode(stringValues, "\n"));

                            entry.setId(id++);
                            add(entry);
                        }
                    }

                    if (other.has("wireguard")) {
                        JSONArray jsonArray = other.getJSONArray("wireguard");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject wireguard = jsonArray.getJSONObject(i);

                            // Same shape as the vpn loop, with entry type 35 and its own title.
                            NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 35, context.getString(R.string.netMonitorTitleWireGuard));

                            List<String> stringValues = new ArrayList<>();

                            if (wireguard.has("name"))
                                stringValues.add(wireguard.getString("name"));

                            if (wireguard.has("connected"))
                                stringValues.add(context.getString(wireguard.getBoolean("connected") ? R.string.connected : R.string.notConnected));

                            entry.setStringValue(Tools.implode(stringValues, "\n"));

                            entry.setId(id++);
                            add(entry);
                        }
                    }

                    if (other.has("port_releases")) {
                        JSONObject port_releases = other.getJSONObject("port_releases");

                        NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 37, context.getString(R.string.netMonitorTitlePortRelease));

                        // The port release entry needs both the ports object and its count;
                        // otherwise it is built but never added and spends no id.
                        if (port_releases.has("ports")) {
                            JSONObject ports = port_releases.getJSONObject("ports");

                            if (ports.has("count")) {
                                entry.setStringValue(context.getString(R.string.netMonitorSummaryPortRelease, ports.getInt("count")));

                                entry.setId(id++);
                                add(entry);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Only logs; entries added before the failure stay in the list, and parsing
                // continues with the statistics table.
                Log.w("NetMonitorArray.Constructor.0739", e);
            }

            // Statistics table: each row yields one entry with category 3 and type 38 whose values
            // list holds five integers. getStatisticsValue reads them back by row and column.
            text = Tools.match(html, "(?s)<table id=\"tStat\".*?>(.*?)</table>");

            if (Tools.isNotEmpty(text)) {
                String strTemp = text;

                // Some pages close a row and start the next cell without an opening tr. Inserting
                // one before every c1 cell gives each such row an opening tag that the row pattern
                // can pair with the closing tr.
                if (strTemp.contains("</tr><td class=\"c1\">")) {
                    strTemp = strTemp.replace("<td class=\"c1\">", "<tr><td class=\"c1\">");
                }

                // Zeile
                Matcher matcherTr = Pattern.compile("<tr(.*?)</tr>", Pattern.DOTALL).matcher(strTemp);

                while (matcherTr.find() && matcherTr.groupCount() == 1) {
                    String match = matcherTr.group(1);
                    Log.d("NetMonitorArray.Constructor: tr = " + match);

                    // The row's element id, after the ui prefix, names this row's record in the
                    // script data used as a fallback below.
                    String ui = Tools.match(match, "id\\s*=\\s*\"ui(.*?)\"");
                    Log.d("NetMonitorArray.Constructor: ui = " + ui);

                    // row counts the cells of this table row: cell 0 is the name, cell 1 a time
                    // and cells 2 and up are numbers.
                    int row = 0;

                    // Spalten
                    Matcher matcherTd = Pattern.compile("(<t[hd].*?</t[hd]>)", Pattern.DOTALL).matcher(match);

                    NetMonitorEntry entry = new NetMonitorEntry();
                    entry.setBoxId(boxId);
                    entry.setCategory(3);
                    entry.setType(38);

                    List<Integer> values = new ArrayList<>();

                    while (matcherTd.find() && matcherTd.groupCount() == 1) {
                        match = matcherTd.group(1);
                        String value = Tools.removeTagsAndNbspAndAmp(match);
                        Log.d("NetMonitorArray.Constructor: value = " + value);

                        if (row == 0) {
                            value = value.trim();
                            entry.setName(value);
                        }
                        else
                        if (row == 1) {
                            value = value.trim();

                            // A time such as "12:05" becomes 12 * 60 + 5 = 725 minutes, and
                            // non-numeric parts give 0. A cell without a colon adds nothing, which
                            // leaves the row short of five values.
                            String[] strings = value.split(":");

                            if (strings.length > 1) {
                                if (Tools.isNumeric(strings[0]) && Tools.isNumeric(strings[1])) {
                                    int minutes = Integer.parseInt(strings[0]) * 60;
                                    minutes += Integer.parseInt(strings[1]);
                                    values.add(minutes);
                                }
                                else {
                                    values.add(0);
                                }
                            }
                        }
                        else {
                            value = value.trim();
                            // The first run of digits in the cell is the value, so text "37 (12)"
                            // gives 37.
                            String number = Tools.match(value, "(\\d+)");

                            if (number != null) {
                                values.add(Integer.parseInt(number));
                            }
                            else {
                                // Daten aus Java-Script
                                try {
                                    // Without digits in the cell, the value comes from the const
                                    // data = {...}; object in the page's script, looked up by the
                                    // row's ui id. The whole page is searched again for each such
                                    // cell.
                                    String dataTemp = Tools.match(html, "const\\s+data\\s*=\\s*(\\{.*?\\});");

                                    JSONObject json = new JSONObject(dataTemp);
                                    Log.d("NetMonitorArray.Constructor: json = " + json);

                                    JSONObject data = json.getJSONObject(ui);

                                    // Each byte counter arrives split into a high and a low 32-bit
                                    // half, which combineBytes joins.
                                    long bytesSentHigh = data.getLong("BytesSentHigh");
                                    long bytesSentLow = data.getLong("BytesSentLow");
                                    long bytesReceivedHigh = data.getLong("BytesReceivedHigh");
                                    long bytesReceivedLow = data.getLong("BytesReceivedLow");

                                    Log.d("NetMonitorArray.Constructor: row = " + row + ", ui = " + ui
                                            + ", sentHigh = " + bytesSentHigh + ", sentLow = " + bytesSentLow
                                            + ", receivedHigh = " + bytesReceivedHigh + ", receivedLow = " + bytesReceivedLow);

                                    // Cell 2 takes sent plus received, cell 3 sent only and cell 4
                                    // received only, each in whole megabytes. A later cell that
                                    // reaches this branch adds nothing.
                                    if (row == 2) {
                                        int megaBytes = (int) (combineBytes(bytesSentHigh, bytesSentLow) + combineBytes(bytesReceivedHigh, bytesReceivedLow));
                                        values.add(megaBytes);
                                    } else
                                    if (row == 3) {
                                        int megaBytes = (int) combineBytes(bytesSentHigh, bytesSentLow);
                                        values.add(megaBytes);
                                    } else
                                    if (row == 4) {
                                        int megaBytes = (int) combineBytes(bytesReceivedHigh, bytesReceivedLow);
                                        values.add(megaBytes);
                                    }

                                } catch (Exception e) {
                                    Log.w("NetMonitorArray.Constructor.statistics", e);
                                    // Any failure adds 0 so the cell still counts toward the five
                                    // values. Failures include no script object, no record for ui,
                                    // or a missing counter field.
                                    values.add(0);
                                }
                            }
                        }

                        row++;
                    }

                    // Rows that have a name but a different number of values are dropped without
                    // using an id, for instance one whose time cell lacked a colon.
                    if (Tools.isNotEmpty(entry.getName()) && values.size() == 5) {
                        entry.setValues(values);
                        entry.setId(id++);
                        add(entry);
                    }

                    Log.d("NetMonitorArray.Constructor: entry = " + entry);
                }
            }

            Log.d("NetMonitorArray.Constructor: this = " + this);

            // The getter results are only logged; calling them has no effect on the list.
            Log.d("NetMonitorArray.Constructor: cableDownload = " + getCableDownload());
            Log.d("NetMonitorArray.Constructor: cableUpload = " + getCableUpload());
            Log.d("NetMonitorArray.Constructor: dslDownload = " + getDslDownload());
            Log.d("NetMonitorArray.Constructor: dslUpload = " + getDslUpload());
            Log.d("NetMonitorArray.Constructor: lteDownload = " + getLteDownload());
            Log.d("NetMonitorArray.Constructor: lteUpload = " + getLteUpload());
            Log.d("NetMonitorArray.Constructor: wanDownload = " + getWanDownload());
            Log.d("NetMonitorArray.Constructor: wanUpload = " + getWanUpload());
            Log.d("NetMonitorArray.Constructor: ataDownload = " + getAtaDownload());
            Log.d("NetMonitorArray.Constructor: ataUpload = " + getAtaUpload());
            Log.d("NetMonitorArray.Constructor: fiberDownload = " + getFiberDownload());
            Log.d("NetMonitorArray.Constructor: fiberUpload = " + getFiberUpload());

            Log.d("NetMonitorArray.Constructor: ipv4Address = " + getIpv4Address());
            Log.d("NetMonitorArray.Constructor: ipv6Address = " + getIpv6Address());

            Log.d("NetMonitorArray.Constructor: ipv4Time = " + getIpv4Time());
            Log.d("NetMonitorArray.Constructor: ipv6Time = " + getIpv6Time());
        }
        catch (Exception e) {
            Log.w("NetMonitorArray.Constructor", e);
        }
    }

    /**
     * Turns one stream value object into up to two entries: a downstream one with category 0 and
     * type 0, and an upstream one with category 1 and type 1. Every key that NetMonitorEntry
     * classifies as a stream key feeds the entry of its category. The returned id counts the
     * entries added, and JSON errors propagate to the caller.
     */
    private long parseSyncGroups(JSONObject syncGroups, long id) throws Exception {
        Log.d("NetMonitorArray.parseSyncGroups: json = " + syncGroups);

        int connectionType = 0;

        NetMonitorEntry entryDownStream = new NetMonitorEntry();
        entryDownStream.setBoxId(boxId);
        entryDownStream.setCategory(0);
        entryDownStream.setType(0);

        NetMonitorEntry entryUpStream = new NetMonitorEntry();
        entryUpStream.setBoxId(boxId);
        entryUpStream.setCategory(1);
        entryUpStream.setType(1);

        // Connection type is set only when the object names its sync group; an unknown name or no
        // name leaves 0.
        if (syncGroups.has("name")) {
            String name = syncGroups.getString("name");
            switch (name) {
                case "sync_dsl":
                    connectionType = 14;
                    break;
                case "sync_cable":
                    connectionType = 16;
                    break;
                case "sync_lte":
                    connectionType = 15;
                    break;
                case "sync_wan":
                    connectionType = 17;
                    break;
                case "sync_ata":
                    connectionType = 18;
                    break;
                case "sync_fiber":
                    connectionType = 19;
                    break;
            }

            entryDownStream.setConnectionType(connectionType);
            entryUpStream.setConnectionType(connectionType);
        }

        Iterator<String> keys = syncGroups.keys();
        String key;

        while (keys.hasNext()) {
            key = keys.next();
            Object object = syncGroups.get(key);
            Log.d("NetMonitorArray.parseSyncGroups: key = " + key + ", value = " + object);

            // getStreamType gives -1 for keys that are not stream values and getStreamCategory
            // gives -1 for types without a direction; both cases are skipped.
            int type = NetMonitorEntry.getStreamType(key);

            if (type != -1) {
                int category = NetMonitorEntry.getStreamCategory(type);

                if (category != -1) {
                    NetMonitorEntry entry = category == 0 ? entryDownStream : entryUpStream;

                    // The entry is added, and spends an id, the first time contains does not find
                    // it. So it sits in the list at the first key of its category, and an object
                    // with no upstream keys adds no upstream entry.
                    if (!contains(entry)) {
                        entry.setId(id++);
                        add(entry);
                    }

                    // Only Integer, Double and JSONArray values are stored; strings, booleans and
                    // other types are only logged. Several scalar keys of one category write into
                    // the same entry, so the last one in key order wins.
                    if (object instanceof Integer) {
                        entry.setIntValue((Integer) object);
                    }

                    if (object instanceof Double) {
                        // Double values are truncated toward zero, so 12.9 is stored as 12.
                        entry.setLongValue(Double.valueOf(syncGroups.getDouble(key)).longValue());
                    }
                    else
                    if (object instanceof JSONArray) {
                        // Arrays accumulate: the string value holds a JSON object of all array
                        // keys seen so far for this entry, so keys a and b give
                        // {"a":[...],"b":[...]}. A repeated key replaces the earlier array.
                        JSONObject jsonObject = Tools.isEmpty(entry.getStringValue()) ? new JSONObject() : new JSONObject(entry.getStringValue());
                        jsonObject.put(key, object);

                        entry.setStringValue(jsonObject.toString());
                    }
                }
            }
        }

        Log.d("NetMonitorArray.parseSyncGroups: entryDownStream = " + entryDownStream);
        Log.d("NetMonitorArray.parseSyncGroups: entryUpStream = " + entryUpStream);

        return id;
    }

    /**
     * Adds one type-30 address entry for an ipv4 or ipv6 block and, when the block lists DNS
     * servers, one type-31 entry with a line per server. Both entries carry the given connection
     * type. Errors are caught and logged, and the returned id counts every entry added before the
     * failure.
     */
    private long parseInternet(Context context, JSONObject ipJson, long id, int type, String name) {
        try {
            NetMonitorEntry entry = new NetMonitorEntry(boxId, 2, 30, name);
            entry.setConnectionType(type);

            List<String> stringValues = new ArrayList<>();

            if (ipJson.has("connected"))
                stringValues.add(context.getString(ipJson.getBoolean("connected") ? R.string.connected : R.string.notConnected));

            if (ipJson.has("ip"))
                stringValues.add(context.getString(R.string.netMonitorSummaryIpAddress, ipJson.getString("ip")));

            if (ipJson.has("since")) {
                // since is in seconds and is multiplied by 1000 for the millisecond formatter. The
                // dd.MM.yyyy, HH:mm layout is what getIpTime later finds and parses back.
                CharSequence dateTimeStr = DateFormat.format("dd.MM.yyyy, HH:mm", ipJson.getLong("since") * 1_000);
                stringValues.add(context.getString(R.string.netMonitorSummaryConnectedSince, dateTimeStr));
            }

            if (ipJson.has("dslite") && ipJson.getBoolean("dslite"))
                stringValues.add(context.getString(R.string.netMonitorSummaryDsLite));

            if (ipJson.has("prefix"))
                stringValues.add(context.getString(R.string.netMonitorSummaryPrefix, ipJson.getString("prefix")));

            entry.setStringValue(Tools.implode(stringValues, "\n"));

            entry.setId(id++);
            add(entry);

            // Without a dns array only the address entry is added.
            if (!ipJson.has("dns"))
                return id;

            JSONArray dns_server = ipJson.getJSONArray("dns");

            entry = new NetMonitorEntry(boxId, 2, 31, context.getString(R.string.netMonitorTitleDns));
            entry.setConnectionType(type);

            stringValues = new ArrayList<>();

            for (int i = 0; i < dns_server.length(); i++) {
                JSONObject dns = dns_server.getJSONObject(i);

                // Each server line starts with its ip, or is empty without one, and appends
                // comma-separated notes. The purpose text is added for purpose "standard", and the
                // encryption text for dot true and for type "dot", each checked on its own.
                String result = "";

                if (dns.has("ip"))
                    result += dns.getString("ip");

                if (dns.has("purpose") && "standard".equals(dns.getString("purpose")))
                    result += ", " + context.getString(R.string.netMonitorSummaryDnsPurpose);

                if (dns.has("dot") && dns.getBoolean("dot"))
                    result += ", " + context.getString(R.string.netMonitorSummaryDotEncrypred);

                if (dns.has("type") && "dot".equals(dns.getString("type")))
                    result += ", " + context.getString(R.string.netMonitorSummaryDotEncrypred);

                stringValues.add(result);
            }

            entry.setStringValue(Tools.implode(stringValues, "\n"));

            entry.setId(id++);
            add(entry);

        }
        catch (Exception e) {
            Log.w("NetMonitorArray.parseInternet", e);
        }
        return id;
    }

    /**
     * Empty list with no parsing, used by getStatisticsValue to collect the statistics rows.
     */
    public NetMonitorArray() {
    }

    /**
     * Joins a high and a low 32-bit counter into bytes and converts to whole decimal megabytes,
     * rounding down. High 1 and low 705032704 give 4294967296 + 705032704 = 5000000000 bytes,
     * returned as 5000. The low half is added as given, so it must be a non-negative value.
     */
    private long combineBytes(long high, long low) {
        long totalBytes = (high * (1L << 32)) + low;
        return totalBytes / 1_000_000L;
    }

    /**
     * Returns the first entry of the given type in list order, or null when no entry has that
     * type.
     */
    public NetMonitorEntry find(int type) {
        for (NetMonitorEntry entry : this) {
            if (entry.getType() == type)
                return entry;
        }

        return null;
    }

    /**
     * Looks only at the first type-30 entry whose name contains "Internet, IPv4" and returns the
     * match for the first dotted quad in its text. It does not try later entries when that text
     * holds no address.
     */
    public String getIpv4Address() {
        for (NetMonitorEntry entry : this) {
            if (entry.getType() == 30 && entry.getName().contains("Internet, IPv4"))
                return Tools.match(entry.getStringValue(), "(\\d+\\.\\d+\\.\\d+\\.\\d+)");
        }

        return null;
    }

    public long getIpv4Time() {
        return getIpTime("Internet, IPv4");
    }

    public long getIpv6Time() {
        return getIpTime("Internet, IPv6");
    }

    /**
     * Finds the first type-30 entry whose name contains the given text and whose string holds a
     * parseable d.M.y, HH:mm stamp. Returns that stamp as epoch milliseconds in the default time
     * zone. A missing or unparseable stamp makes the parse throw, which is swallowed, and the scan
     * goes on; -1 means no entry gave a time.
     */
    public long getIpTime(String name) {
        for (NetMonitorEntry entry : this) {
            if (entry.getType() == 30 && entry.getName().contains(name)) {
                String time = Tools.match(entry.getStringValue(), "(\\d+\\.\\d+\\.\\d+, \\d+:\\d+)");
                SimpleDateFormat sdf = new SimpleDateFormat("d.M.y, HH:mm", Locale.US);

                try {
                    Date dateForTimestamp = sdf.parse(time);
                    return dateForTimestamp.getTime();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }

        return -1;
    }
    /**
     * Returns the text after "Adresse: " or "address: " up to the first newline, comma or pipe,
     * taken from the first type-30 entry whose name contains "Internet, IPv6". Later entries are
     * not tried.
     */
    public String getIpv6Address() {
        for (NetMonitorEntry entry : this) {
            if (entry.getType() == 30 && entry.getName().contains("Internet, IPv6")) {
                String value = Tools.match(entry.getStringValue(), "(?:Adresse|address): (.*?)[\\n|,]+");
                return value;
            }
        }

        return null;
    }

    /**
     * Scans entries of the given type in order and returns the first rate that parses as a
     * decimal, taken between the down arrow and " Mbit/s" ahead of the up arrow. A decimal comma
     * becomes a point, so "↓ 100,5 Mbit/s ↑ 40 Mbit/s" gives 100.5. Returns -1 when no entry
     * yields a number.
     */
    public float getDownload(int type) {
        for (NetMonitorEntry entry : this) {
            if (entry.getType() == type) {
                String value = Tools.match(entry.getStringValue(), "↓ (.*?) Mbit\\/s\\s*↑");

                if (Tools.isNotEmpty(value)) {
                    value = value.replace(",", ".");

                    if (Tools.isDecimal(value))
                        return Float.parseFloat(value);
                }

            }
        }

        return -1.0f;
    }

    /**
     * The six wrappers pass the entry types the connections switch assigns to dsl (14), cable
     * (16), lte (15), wan (17), ata (18) and fiber (19).
     */
    public float getDslDownload() {
        return getDownload(14);
    }

    public float getCableDownload() {
        return getDownload(16);
    }

    public float getLteDownload() {
        return getDownload(15);
    }

    public float getWanDownload() {
        return getDownload(17);
    }

    public float getAtaDownload() {
        return getDownload(18);
    }

    public float getFiberDownload() {
        return getDownload(19);
    }

    /**
     * Same scan as getDownload, but takes the number after the up arrow, so "↓ 100,5 Mbit/s ↑ 40
     * Mbit/s" gives 40.0. Returns -1 when no entry yields a number.
     */
    public float getUpload(int type) {
        for (NetMonitorEntry entry : this) {
            if (entry.getType() == type) {
                String value = Tools.match(entry.getStringValue(), "↓.*?Mbit/s\\s*↑ (.*?) Mbit/s");

                if (Tools.isNotEmpty(value)) {
                    value = value.replace(",", ".");

                    if (Tools.isDecimal(value))
                        return Float.parseFloat(value);
                }

            }
        }

        return -1.0f;
    }

    /**
     * Upload wrappers use the same type numbers as the download wrappers above.
     */
    public float getDslUpload() {
        return getUpload(14);
    }

    public float getCableUpload() {
        return getUpload(16);
    }

    public float getLteUpload() {
        return getUpload(15);
    }

    public float getWanUpload() {
        return getUpload(17);
    }

    public float getAtaUpload() {
        return getUpload(18);
    }

    public float getFiberUpload() {
        return getUpload(19);
    }

    /**
     * Collects the statistics entries (category 3, type 38) in list order, picks the row-th one
     * and returns its column-th value. Column 0 is the minutes from the time cell and columns 1 to
     * 4 come from the later cells. Returns -1 when the row or column does not exist.
     */
    public int getStatisticsValue(int row, int column) {
        NetMonitorArray array = new NetMonitorArray();

        for (NetMonitorEntry entry : this) {
            if (entry.getCategory() == 3 && entry.getType() == 38) {
                array.add(entry);
            }
        }

        if (array.size() > row) {
            NetMonitorEntry entry = array.get(row);

            if (entry != null && entry.getValues() != null && entry.getValues().size() > column) {
                return (Integer) entry.getValues().get(column);
            }
        }

        return -1;
    }

    /**
     * Builds one event note for each configured event whose condition holds between this list and
     * netMonitorArray. Address events fire when this list's address is present and differs from
     * the other list's. Threshold events fire when this list's value crosses the event's integer
     * amount and the other list's value does not. Events with other keys or unmet conditions add
     * nothing.
     */
    public EventNoteList eventArrived(Context context, EventList eventList, NetMonitorArray netMonitorArray) {
        float localDSLDownload;
        float localDSLUpload;
        float openDSLDownload;
        float openDSLUpload;
        float localCableDownload;
        float localCableUpload;
        float openCableDownload;
        float openCableUpload;
        int onlineTimeDaysState;
        int onlineTimeDaysRemote;
        int onlineTimeWeeks;
        int onlineTimeMonths;
        int onlineVolumeDaysState;
        int onlineVolumeDaysRemote;
        int onlineVolumeWeeks;
        int onlineVolumeMonths;

        EventNoteList eventNoteList = new EventNoteList();

        for (Event event : eventList) {
            String strValue = null;
            int titleId = 0;
            int iconId = R.drawable.ic_tab_net_monitor;
            int amount;
            // The note time defaults to now; the address events replace it with the connection
            // time parsed from the entry.
            long currentTime = System.currentTimeMillis();

            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_IPV4_ADDRESS)) {
                String localIPv4Address = getIpv4Address();
                String openBoxIPv4Address = netMonitorArray.getIpv4Address();

                // The other list's address may be null; equals then returns false, so the note
                // fires and its text reads "new (old)", or "new (null)" when there is no old
                // address.
                if (Tools.isNotEmpty(localIPv4Address) && !localIPv4Address.equals(openBoxIPv4Address)) {
                    strValue = localIPv4Address + " (" + openBoxIPv4Address + ")";
                    titleId = R.string.netMonitorEventIpShort;

                    // getIpv4Time gives -1 without a readable stamp, which falls back to the
                    // current time below.
                    currentTime = getIpv4Time();

                    if (currentTime <= 0L)
                        currentTime = System.currentTimeMillis();

                    iconId = R.drawable.ic_menu_userinterface;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_IPV6_ADDRESS)) {
                String localIPv6Address = getIpv6Address();
                String openBoxIPv6Address = netMonitorArray.getIpv6Address();

                if (Tools.isNotEmpty(localIPv6Address) && !localIPv6Address.equals(openBoxIPv6Address)) {
                    strValue = localIPv6Address + " (" + openBoxIPv6Address + ")";
                    titleId = R.string.netMonitorEventIpShort;

                    currentTime = getIpv6Time();

                    if (currentTime <= 0L)
                        currentTime = System.currentTimeMillis();

                    iconId = R.drawable.ic_menu_userinterface;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_EXCEEDED)) {
                localDSLDownload = getDslDownload();
                openDSLDownload = netMonitorArray.getDslDownload();
                amount = event.getValueInt();

                // Fires only on a rising crossing: with amount 50, this list at 100 and the other
                // at 40 a note is made, while both at 100 give none. The > 0 test excludes the -1
                // no-value result. The other list's -1 counts as below any positive amount.
                if (localDSLDownload > 0 && localDSLDownload >= amount && openDSLDownload < amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localDSLDownload);
                    titleId = R.string.netMonitorEventDslDownloadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_DSL_DOWNLOAD_BELOW)) {
                localDSLDownload = getDslDownload();
                openDSLDownload = netMonitorArray.getDslDownload();
                amount = event.getValueInt();

                // Falling crossing: with amount 50, this list at 30 and the other at 60 fires a
                // note. A -1 in this list never fires because of the > 0 test.
                if (localDSLDownload > 0 && localDSLDownload < amount && openDSLDownload >= amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localDSLDownload);
                    titleId = R.string.netMonitorEventDslDownloadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_DSL_UPLOAD_EXCEEDED)) {
                localDSLUpload = getDslUpload();
                openDSLUpload = netMonitorArray.getDslUpload();
                amount = event.getValueInt();

                if (localDSLUpload > 0 && localDSLUpload >= amount && openDSLUpload < amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localDSLUpload);
                    titleId = R.string.netMonitorEventDslUploadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_DSL_UPLOAD_BELOW)) {
                localDSLUpload = getDslUpload();
                openDSLUpload = netMonitorArray.getDslUpload();
                amount = event.getValueInt();

                if (localDSLUpload > 0 && localDSLUpload < amount && openDSLUpload >= amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localDSLUpload);
                    titleId = R.string.netMonitorEventDslUploadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_CABLE_DOWNLOAD_EXCEEDED)) {
                localCableDownload = getCableDownload();
                openCableDownload = netMonitorArray.getCableDownload();
                amount = event.getValueInt();

                // Cable checks use the same rising rule as DSL, on the entries of type 16.
                if (localCableDownload > 0 && localCableDownload >= amount && openCableDownload < amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localCableDownload);
                    titleId = R.string.netMonitorEventCableDownloadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_CABLE_DOWNLOAD_BELOW)) {
                localCableDownload = getCableDownload();
                openCableDownload = netMonitorArray.getCableDownload();
                amount = event.getValueInt();

                // Falling rule for cable download, mirroring the DSL case.
                if (localCableDownload > 0 && localCableDownload < amount && openCableDownload >= amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localCableDownload);
                    titleId = R.string.netMonitorEventCableDownloadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_CABLE_UPLOAD_EXCEEDED)) {
                localCableUpload = getCableUpload();
                openCableUpload = netMonitorArray.getCableUpload();
                amount = event.getValueInt();

                if (localCableUpload > 0 && localCableUpload >= amount && openCableUpload < amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localCableUpload);
                    titleId = R.string.netMonitorEventCableUploadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_CABLE_UPLOAD_BELOW)) {
                localCableUpload = getCableUpload();
                openCableUpload = netMonitorArray.getCableUpload();
                amount = event.getValueInt();

                if (localCableUpload > 0 && localCableUpload < amount && openCableUpload >= amount) {
                    strValue = context.getString(R.string.megaBitPerSecond, localCableUpload);
                    titleId = R.string.netMonitorEventCableUploadShort;
                    iconId = R.drawable.ic_action_lan;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_TIME_TODAY)) {
                onlineTimeDaysState = getStatisticsValue(0, 0);
                onlineTimeDaysRemote = netMonitorArray.getStatisticsValue(0, 0);

                amount = event.getValueInt();

                // Compares row 0, column 0 of the statistics in both lists, the time cell of the
                // first statistics row. This list must be strictly above amount and the other list
                // at or below it.
                if (onlineTimeDaysState > 0 && onlineTimeDaysState > amount && onlineTimeDaysRemote <= amount) {
                    strValue = context.getString(R.string.onlineTimeHours, onlineTimeDaysState);
                    titleId = R.string.netMonitorEventTimeShort;
                    iconId = R.drawable.ic_action_statistics;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_TIME_WEEK)) {
                // Same test on row 2 of the statistics table.
                onlineTimeWeeks = getStatisticsValue(2, 0);
                onlineTimeMonths = netMonitorArray.getStatisticsValue(2, 0);

                amount = event.getValueInt();

                if (onlineTimeWeeks > 0 && onlineTimeWeeks > amount && onlineTimeMonths <= amount) {
                    strValue = context.getString(R.string.onlineTimeHours, onlineTimeWeeks);
                    titleId = R.string.netMonitorEventTimeShort;
                    iconId = R.drawable.ic_action_statistics;
                }
            }
            else
                if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_TIME_MONTH)) {
                    // Same test on row 3 of the statistics table.
                    onlineTimeDaysState = getStatisticsValue(3, 0);
                    onlineTimeDaysRemote = netMonitorArray.getStatisticsValue(3, 0);

                    amount = event.getValueInt();

                    if (onlineTimeDaysState > 0 && onlineTimeDaysState > amount && onlineTimeDaysRemote <= amount) {
                        strValue = context.getString(R.string.onlineTimeHours, onlineTimeDaysState);
                        titleId = R.string.netMonitorEventTimeShort;
                        iconId = R.drawable.ic_action_statistics;
                    }
                }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_VOLUME_TODAY)) {
                // Volume events read column 1 of the same rows as the time events, the value taken
                // from each row's third cell.
                onlineVolumeDaysState = getStatisticsValue(0, 1);
                onlineVolumeDaysRemote = netMonitorArray.getStatisticsValue(0, 1);

                amount = event.getValueInt();

                if (onlineVolumeDaysState > 0 && onlineVolumeDaysState > amount && onlineVolumeDaysRemote <= amount) {
                    strValue = context.getString(R.string.netMonitorVolumeMb, onlineVolumeDaysState);
                    titleId = R.string.netMonitorEventVolumeShort;
                    iconId = R.drawable.ic_action_statistics;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_VOLUME_WEEK)) {
                onlineVolumeWeeks = getStatisticsValue(2, 1);
                onlineVolumeMonths = netMonitorArray.getStatisticsValue(2, 1);

                amount = event.getValueInt();

                if (onlineVolumeWeeks > 0 && onlineVolumeWeeks > amount && onlineVolumeMonths <= amount) {
                    strValue = context.getString(R.string.netMonitorVolumeMb, onlineVolumeWeeks);
                    titleId = R.string.netMonitorEventVolumeShort;
                    iconId = R.drawable.ic_action_statistics;
                }
            }
            else
            if (event.getKey().equals(NetMonitor.KEY_NET_MONITOR_EVENT_VOLUME_MONTH)) {
                onlineVolumeDaysState = getStatisticsValue(3, 1);
                onlineVolumeDaysRemote = netMonitorArray.getStatisticsValue(3, 1);

                amount = event.getValueInt();

                if (onlineVolumeDaysState > 0 && onlineVolumeDaysState > amount && onlineVolumeDaysRemote <= amount) {
                    strValue = context.getString(R.string.netMonitorVolumeMb, onlineVolumeDaysState);
                    titleId = R.string.netMonitorEventVolumeShort;
                    iconId = R.drawable.ic_action_statistics;
                }
            }

            // A note needs both a title and text; events left with titleId 0 are skipped. The note
            // carries this list's box id.
            if (titleId > 0 && Tools.isNotEmpty(strValue))
                eventNoteList.add(new EventNote(boxId, -1L, context.getString(titleId), strValue, iconId, currentTime));
        }

        return eventNoteList;
    }
}
