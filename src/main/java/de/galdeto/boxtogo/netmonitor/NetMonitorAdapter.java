/*
 * Binds rows of a network-monitor cursor to list items, each row read as a NetMonitorEntry.
 * Categories 0 (downstream) and 1 (upstream) are streams: their JSON sample arrays become stacked
 * chart series with a coloured legend, and they yield the current and peak speed for the title.
 * Other categories hide the chart and show a text summary; category 3 is formatted as online time
 * and data volume. The title, an icon picked first by category and then by type, and an optional
 * box name finish the item. boxInfoList, isWidget and currentBoxId are inherited, not declared
 * here.
 */
package de.galdeto.boxtogo.netmonitor;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.Chart;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetMonitorAdapter extends ToolbarCursorAdapter {

    public NetMonitorAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
        Log.d("NetMonitorAdapter.Constructor");
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        NetMonitorEntry entry = new NetMonitorEntry(cursor);
        // The connection count is stored per box, in a column named "connection_count_" plus the
        // entry's box id, and it later decides whether the title gets a link-type prefix.
        int connectionCount = cursor.getInt(cursor.getColumnIndex("connection_count_" + entry.getBoxId()));

        Log.d("NetMonitorAdapter.bindView: entry = " + entry + ", connectionCount = " + connectionCount);

        // In demo mode the entry goes to Demo before any of its values are read, so everything
        // below uses the entry as Demo left it.
        if (Tools.isDemo(context)) {
            Demo.demoNetMonitorEntry(context, entry);
        }

        // ----------

        TextView summary = (TextView) view.findViewById(R.id.summary);
        View chartLayout = view.findViewById(R.id.layoutChart);
        Chart chart = (Chart) view.findViewById(R.id.chart);
        TextView legend = (TextView) view.findViewById(R.id.legend);

        // Both speeds stay 0 for non-stream categories; only the title for categories 0 and 1
        // reads them.
        long currentSpeed = 0;
        long maxSpeed = 0;

        if (entry.isStreamCategory()) {
            chartLayout.setVisibility(View.VISIBLE);
            summary.setVisibility(View.GONE);

            // Category 0 takes the downstream colours and names; any other stream category takes
            // the upstream ones. colors[i] is read for every stream name, so the colour array must
            // be at least as long as the name array.
            int[] colors = context.getResources().getIntArray((entry.getCategory() == 0) ?
                                    R.array.DownStreamColors : R.array.UpStreamColors);
            String[] streams = context.getResources().getStringArray((entry.getCategory() == 0) ?
                                    R.array.downStreams : R.array.upStreams);
            // Each legend piece is a space, a square and a stream name, with only the square
            // coloured. The cast holds because a spanned piece is among the inputs, which makes
            // TextUtils.concat return a SpannedString.
            SpannedString text = new SpannedString("");

            for (int i = 0; i < streams.length; i++) {
                Spannable string = new SpannableString("\u25a0" + streams[i]);
                string.setSpan(new ForegroundColorSpan(colors[i]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = (SpannedString) TextUtils.concat(text, " ", string);
            }

            legend.setText(text);

            if (chart != null) {
                // The long value wins when it is positive; otherwise the int value is used. Either
                // is divided by 8, the same factor the title multiplies speeds by; for example,
                // 16000 gives a chart maximum of 2000.
                if (entry.getLongValue() > 0) {
                    chart.setMaxValue(entry.getLongValue() / 8);
                } else {
                    chart.setMaxValue(entry.getIntValue() / 8);
                }

            }

            List<List<Long>> data = new ArrayList<List<Long>>();
            String values = entry.getStringValue();

            // This flag chooses which key names getStreamName returns. It is true only when info
            // for the entry's box is present and reports at least sub version "06.98".
            boolean hasSubVersion = boxInfoList.get(entry.getBoxId()) != null && boxInfoList.get(entry.getBoxId()).hasMinSubVersion("06.98");

            try {
                JSONObject jsonObj = new JSONObject(values);

                if (entry.getCategory() == 0) {
                    // The internet array is required, and a missing key throws into the catch
                    // below. The priority and non-priority arrays are optional.
                    JSONArray jsonInternet = (JSONArray) jsonObj.get(NetMonitorEntry.getStreamName(4, hasSubVersion));
                    JSONArray jsonPrio = null;
                    if (jsonObj.has(NetMonitorEntry.getStreamName(6, hasSubVersion))) {
                        jsonPrio = (JSONArray) jsonObj.get(NetMonitorEntry.getStreamName(6, hasSubVersion));
                    }
                    JSONArray jsonNonPrio = null;
                    if (jsonObj.has(NetMonitorEntry.getStreamName(5, hasSubVersion))) {
                        jsonNonPrio = (JSONArray) jsonObj.get(NetMonitorEntry.getStreamName(5, hasSubVersion));
                    }

                    List<Long> inetData = new ArrayList<Long>();
                    List<Long> prioData = new ArrayList<Long>();
                    List<Long> nonPrioData = new ArrayList<Long>();

                    // Index 0 counts as the current speed. For example, internet [500,400], prio
                    // [100,50] and nonPrio [200,0] give series [200,350], [100,50] and [200,0], a
                    // current speed of 500 and a peak of 500. The sub-stream arrays must be at
                    // least as long as the internet array, or getLong throws and parsing stops.
                    for (int i = 0; i < jsonInternet.length(); i++) {
                        if (i == 0) {
                            currentSpeed += jsonInternet.getLong(i);
                        }

                        long internet = jsonInternet.getLong(i);
                        long prio = 0;
                        long nonPrio = 0;
                        if (jsonPrio != null) {
                            prio = jsonPrio.getLong(i);
                        }
                        if (jsonNonPrio != null) {
                            nonPrio = jsonNonPrio.getLong(i);
                        }
                        // the internet value contains both sub streams, so they are taken out of it
                        inetData.add(internet - prio - nonPrio);
                        prioData.add(prio);
                        nonPrioData.add(nonPrio);
                        if (internet > maxSpeed) {
                            maxSpeed = internet;
                        }
                    }
                    // Only the sub streams that were present are added, so the chart can get fewer
                    // series than the legend lists.
                    data.add(inetData);
                    if (jsonPrio != null) {
                        data.add(prioData);
                    }
                    if (jsonNonPrio != null) {
                        data.add(nonPrioData);
                    }

                } else {
                    // per-sample sums over all upstream streams, used to find the peak
                    long[] sumStreams = null;
                    // Absent stream keys are skipped. sumStreams is sized by the first array
                    // found, and later arrays add into it index by index.
                    for (int i = 0; i < NetMonitorEntry.TYPES_UP_STREAM.length; i++) {
                        String streamName = NetMonitorEntry.getStreamName(NetMonitorEntry.TYPES_UP_STREAM[i], hasSubVersion);
                        if (jsonObj.has(streamName)) {
                            JSONArray jsonArray = (JSONArray) jsonObj.get(streamName);
                            List<Long> nonPrioValues = new ArrayList<Long>();
                            if (sumStreams == null) {
                                sumStreams = new long[jsonArray.length()];
                            }
                            for (int j = 0; j < jsonArray.length(); j++) {
                                long value = jsonArray.getLong(j);

                                if (j == 0) {
                                    currentSpeed += value;
                                }

                                nonPrioValues.add(value);
                                sumStreams[j] += value;

                                // The peak is taken from running totals across streams. For
                                // example, A [300,100] then B [50,200] give sums [350,300], a peak
                                // of 350 and a current speed of 300+50=350.
                                if (sumStreams[j] > maxSpeed) {
                                    maxSpeed = sumStreams[j];
                                }
                            }
                            data.add(nonPrioValues);
                        }
                    }
                }

            } catch (Exception e) {
                // A parse failure is only logged. The chart still gets the series completed before
                // the failure, possibly none.
                Log.w("NetMonitorAdapter.bindView", e);
            }

            if (chart != null) {
                Log.d("NetMonitorAdapter.bindView: data = " + data);
                Log.d("NetMonitorAdapter.bindView: maxSpeed = " + maxSpeed);
                // With auto-scaling on, the peak plus 10% replaces the scale set above. For
                // example, a peak of 350 gives round(385.0) = 385.
                if (Settings.getPreference(context, "netMonitorScale", false)) {
                    chart.setMaxValue(Math.round(maxSpeed * 1.1f));
                }
                chart.setData(data);
                chart.setColors(Tools.toIntList(colors));
                chart.invalidate();
            }

        } else {
            chartLayout.setVisibility(View.GONE);

            // This is the fallback text for categories other than 2 and 3.
            String text = entry.getIntValue() + " " + entry.getStringValue() + " " + entry.getValues();

            switch (entry.getCategory()) {
                case 2:
                    text = entry.getStringValue();
                    break;
                case 3:
                    // The text is used only with exactly five values: minutes online, total, sent
                    // and received volume, then connections. The first four must be Integers. For
                    // example, 125 minutes is shown as 2 and 5.
                    if (entry.getValues() != null && entry.getValues().size() == 5) {
                        text = context.getString(R.string.onlineTimeStatistics,
                                (((Integer) entry.getValues().get(0)) / 60),
                                (((Integer) entry.getValues().get(0)) % 60)) + "\n";
                        text += context.getString(R.string.dataVolumeTotal, fomatData((Integer) entry.getValues().get(1))) + "\n";
                        text += context.getString(R.string.dataVolumeSent, fomatData((Integer) entry.getValues().get(2))) + "\n";
                        text += context.getString(R.string.dataVolumeReceived, fomatData((Integer) entry.getValues().get(3))) + "\n";
                        text += context.getString(R.string.connections, entry.getValues().get(4));
                    }
                    break;
                default:
            }

            summary.setText(text);
            // An empty summary is hidden rather than left as a blank line.
            summary.setVisibility(Tools.isNotEmpty(text) ? View.VISIBLE : View.GONE);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        // This fallback title stays for any category outside 0 to 3.
        String text = entry.getType() + " " + entry.getCategory();

        Log.d("NetMonitorAdapter.bindView: currentSpeed = " + currentSpeed);

        switch (entry.getCategory()) {
            case 0:
                // Speeds are multiplied by 8 before intToBps, reversing the division applied to
                // the chart scale.
                text = context.getString(R.string.downstream, Tools.intToBps(context, currentSpeed * 8), Tools.intToBps(context, maxSpeed * 8));
                break;
            case 1:
                text = context.getString(R.string.upstream, Tools.intToBps(context, currentSpeed * 8), Tools.intToBps(context, maxSpeed * 8));
                break;
            case 2:
            case 3:
                text = entry.getName();
                break;
        }

        String connectionPrefix = "";
        // The prefix is added only when the box has more than one connection and the entry is not
        // itself one of the link types 14 to 20. An unknown connection type leaves the prefix
        // empty.
        if (connectionCount > 1 && entry.getType() != 14 && entry.getType() != 16 &&
                entry.getType() != 15 && entry.getType() != 17 && entry.getType() != 18 &&
                entry.getType() != 20 && entry.getType() != 19) {
            if (entry.getConnectionType() == 14) {
                connectionPrefix = context.getString(R.string.netMonitorTitleDSL) + ": ";
            } else if (entry.getConnectionType() == 16) {
                connectionPrefix = context.getString(R.string.netMonitorTitleCable) + ": ";
            } else if (entry.getConnectionType() == 15) {
                connectionPrefix = context.getString(R.string.netMonitorTitleLTE) + ": ";
            } else if (entry.getConnectionType() == 17) {
                connectionPrefix = context.getString(R.string.netMonitorTitleWan) + ": ";
            } else if (entry.getConnectionType() == 18) {
                connectionPrefix = context.getString(R.string.netMonitorTitleAta) + ": ";
            } else if (entry.getConnectionType() == 19) {
                connectionPrefix = context.getString(R.string.netMonitorTitleFiber) + ": ";
            } else if (entry.getConnectionType() == 20) {
                connectionPrefix = context.getString(R.string.netMonitorTitleIpClient) + ": ";
            }
        }

        title.setText(connectionPrefix + text);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        int imageResource = R.drawable.ic_tab_net_monitor;

        // Categories 3, 0 and 1 take precedence over any type. Types 14 to 20 all share the LAN
        // icon, and unmatched types keep the net monitor icon.
        if (entry.getCategory() == 3) {
            imageResource = R.drawable.ic_action_statistics;
        } else if (entry.getCategory() == 0) {
            imageResource = R.drawable.ic_action_download;
        } else if (entry.getCategory() == 1) {
            imageResource = R.drawable.ic_action_upload;
        } else if (entry.getType() == 34 || entry.getType() == 35) {
            imageResource = R.drawable.ic_menu_vpn;
        } else if (entry.getType() == 14) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 15) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 16) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 17) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 18) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 19) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 20) {
            imageResource = R.drawable.ic_action_lan;
        } else if (entry.getType() == 31) {
            imageResource = R.drawable.ic_action_server;
        } else if (entry.getType() == 32) {
            imageResource = R.drawable.ic_action_dyndns;
        } else if (entry.getType() == 30) {
            imageResource = R.drawable.ic_menu_userinterface;
        } else if (entry.getType() == 33) {
            imageResource = R.drawable.ic_action_myfritz;
        } else if (entry.getType() == 37) {
            imageResource = R.drawable.ic_action_share_port;
        } else if (entry.getType() == 36) {
            imageResource = R.drawable.ic_action_https;
        }

        // The chosen id passes through Settings.drawableResId before it is set.
        image.setImageResource(Settings.drawableResId(context, imageResource));

        TextView boxName = (TextView) view.findViewById(R.id.boxName);
        // A widget checks its own currentBoxId and the app checks the chosen box. An id of -1
        // makes the box name visible, so rows from different boxes can be told apart.
        if ((isWidget ? currentBoxId : BoxChoose.getBoxId(context)) == -1) {
            boxName.setVisibility(View.VISIBLE);
            boxName.setText(BoxChoose.getBoxName(context, entry.getBoxId()));
        } else {
            boxName.setVisibility(View.GONE);
        }
    }

    /**
     * The input is read as megabytes, going by the unit labels, and the thresholds are strict.
     * 1024 gives "1,024 MB", 1536 gives "1.5 GB", and 2097152 gives "2.0 TB".
     */
    private String fomatData(int data) {
        if (data > 1024 * 1024) {
            return formatGiga((float)data / (1024f * 1024f)) + " TB";
        } else if (data > 1024) {
            return formatGiga((float)data / 1024f) + " GB";
        } else {
            return formatMegaGiga(data) + " MB";
        }
    }

    private String formatMegaGiga(int value) {
        // Whole numbers with grouping, for example 1234567 gives "1,234,567". The separators
        // follow the default locale.
        DecimalFormat formatter = new DecimalFormat("#,###,##0");
        return formatter.format(value);
    }

    private String formatGiga(float value) {
        // The same grouping, with exactly one decimal place.
        DecimalFormat formatter = new DecimalFormat("#,###,##0.0");
        return formatter.format(value);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The view is inflated without attaching it to the parent and is bound at once, so a newly
        // made view is already filled.
        View view = LayoutInflater.from(context).inflate(R.layout.net_monitor_entry, parent, false);
        // binding will do the rest
        bindView(view, context, cursor);
        return view;
    }
}
