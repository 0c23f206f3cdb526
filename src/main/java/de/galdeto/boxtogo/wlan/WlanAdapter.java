/*
 * Builds each row of the WLAN list from a WlanEntry, choosing icon, title, summary and switch
 * state by the entry's type. The 2.4 GHz, 5 GHz, hidden-SSID and MAC-filter rows read the
 * WlanState carried by the entry. The guest row reads the entry's WlanGuestState and also queries
 * MiscDatabase for the box's main WLAN state to decide whether its switch may be used. Action rows
 * such as reconnect, reboot, WPS and QR code hide the switch and show fixed text. After the type
 * switch, a box name is added when the list covers several boxes.
 */
package de.galdeto.boxtogo.wlan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

import java.util.List;

public class WlanAdapter extends ArrayAdapter<WlanEntry> {

	/**
	 * Kept so that each getView call can inflate layouts and look up strings and drawables.
	 */
	private Context context;
    
    public WlanAdapter(Context context, int textViewResourceId, List<WlanEntry> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
    }
    
	/**
	 * The checkbox view is cast to SwitchCompat here, so the list_check_entry layout must use that
	 * widget under R.id.checkbox.
	 */
	private void setChecked(View v, boolean checked) {
		((SwitchCompat)v).setChecked(checked);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and bound from scratch, so no state carries over
		// from an earlier row.
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_check_entry, parent, false);

		ImageView image = view.findViewById(R.id.image);
	    TextView title = view.findViewById(R.id.title);
	    TextView summary = view.findViewById(R.id.summary);
	    TextView boxName = view.findViewById(R.id.boxName);
	    View checkbox = view.findViewById(R.id.checkbox);

	    image.setVisibility(View.VISIBLE);

	    // Switch and parent start enabled, and each type case below disables what does not apply
	    // to it.
	    parent.setEnabled(true);

	    checkbox.setEnabled(true);

	    // The entry's own WlanState and WlanGuestState may be null, and every branch below checks
	    // for that before reading them.
	    WlanEntry entry = getItem(position);
	    WlanState wlanState = entry.getWlanState();
	    WlanGuestState wlanGuestState = entry.getWlanGuestState();
	    Log.d("WlanAdapter.getView: entry = " + entry);

	    switch (entry.getType()) {
	    case WlanEntry.TYPE_WLAN_24:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_wlan));
		    title.setText(R.string.wlanTitle24);
		    if (wlanState != null) {
		    	// A band state of 0 disables the switch and shows the generic summary; 1 shows the
		    	// switch on and any other value shows it off, with the SSID as summary.
		    	if (wlanState.getState24() == 0) {
				    checkbox.setEnabled(false);
				    summary.setText(R.string.wlanSummary);
		    	}
		    	else {
				    setChecked(checkbox, wlanState.getState24() == 1);
				    summary.setText(context.getResources().getString(R.string.ssid, wlanState.getSsid24()));
				    // Lets a long SSID wrap over up to four lines instead of being cut to one.
				    summary.setMaxLines(4);
		    	}
		    }
		    else {
			    checkbox.setEnabled(false);
			    summary.setText(R.string.wlanSummary);
		    }
	    	break;

	    case WlanEntry.TYPE_WLAN_5:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_wlan));
		    title.setText(R.string.wlanTitle5);
		    if (wlanState != null) {
		    	// Same rules as the 2.4 GHz row, but applied to the 5 GHz state and SSID.
		    	if (wlanState.getState5() == 0) {
				    checkbox.setEnabled(false);
				    summary.setText(R.string.wlanSummary);
		    	}
		    	else {
				    setChecked(checkbox, wlanState.getState5() == 1);
				    summary.setText(context.getString(R.string.ssid, wlanState.getSsid5()));
				    summary.setMaxLines(4);
		    	}
		    }
		    else {
			    checkbox.setEnabled(false);
			    summary.setText(R.string.wlanSummary);
		    }
	    	break;

	    case WlanEntry.TYPE_WLAN_GUEST:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_wlan_guest));
		    title.setText(R.string.wlanGuestTitle);
		    // The guest row does not use the entry's WlanState; it loads the box's current WLAN
		    // state so that guest access is only offered while a main band is on.
		    WlanState wlanStateGuest = MiscDatabase.getInstance().queryWLan(context.getContentResolver(), entry.getBoxId());
		    // If neither band reports 1, or no state is stored, the switch is disabled; the guest
		    // SSID is still shown when guest state is known, otherwise the layout's default
		    // summary stays.
		    if (wlanStateGuest == null || (wlanStateGuest.getState24() != 1 && wlanStateGuest.getState5() != 1)) {
			    checkbox.setEnabled(false);
		    	if (wlanGuestState != null) {
				    summary.setText(context.getString(R.string.ssid, wlanGuestState.getGuestSsid()));
		    	}
		    }
		    else if (wlanGuestState != null) {
		    	// Guest access 0 disables the switch, 2 shows it off, 1 shows it on; any other
		    	// value leaves the switch in its layout default and the summary unchanged.
		    	switch (wlanGuestState.getActivateGuestAccess()) {
		    	case 0:
				    checkbox.setEnabled(false);
				    summary.setText(R.string.wlanGuestSummary);
		    		break;
		    	case 2:
				    setChecked(checkbox, false);
				    summary.setText(context.getResources().getString(R.string.ssid, wlanGuestState.getGuestSsid()));
		    		break;
		    	case 1:
				    setChecked(checkbox, true);
				    summary.setText(context.getString(R.string.ssid, wlanGuestState.getGuestSsid()));
		    		break;
		    	}
		    }
	    	else {
			    checkbox.setEnabled(false);
			    summary.setText(R.string.wlanGuestSummary);
	    	}
	    	break;

	    case WlanEntry.TYPE_RECONNECT:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_reconnect));
		    title.setText(R.string.reconnectTitle);
		    summary.setText(R.string.hintMovedWlanMenuItem);
			checkbox.setVisibility(View.GONE);
	    	break;

	    case WlanEntry.TYPE_REBOOT:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_reboot));
		    title.setText(R.string.rebootTitle);
		    summary.setText(R.string.hintMovedWlanMenuItem);
			checkbox.setVisibility(View.GONE);
	    	break;

	    case WlanEntry.TYPE_USER_INTERFACE:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_userinterface));
		    title.setText(R.string.userinterfaceTitle);
		    summary.setText(R.string.hintMovedWlanMenuItem);
			checkbox.setVisibility(View.GONE);
	    	break;

	    case WlanEntry.TYPE_SEND_FAX:
	    	break;

	    case WlanEntry.TYPE_WPS:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_wps));
		    title.setText(R.string.wpsTitle);
		    summary.setText(R.string.wpsSummary);
			checkbox.setVisibility(View.GONE);
	    	break;

	    case WlanEntry.TYPE_QR_CODE:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_qr_code));
		    title.setText(R.string.qrCodeTitle);
		    summary.setText(R.string.qrCodeSummary);
			checkbox.setVisibility(View.GONE);
	    	break;

	    case WlanEntry.TYPE_HIDDEN_SSID:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_unhide));
		    title.setText(R.string.hiddenSsidTitle);
		    summary.setText(R.string.hiddenSsidSummary);
		    // Only the 2.4 GHz state decides here; with the 2.4 GHz state at 0 the whole row, text
		    // included, is greyed and the switch forced off even if the 5 GHz band is on.
		    if (wlanState != null && wlanState.getState24() != 0) {
			    title.setEnabled(true);
			    summary.setEnabled(true);
			    checkbox.setEnabled(true);
			    setChecked(checkbox, wlanState.isHiddenSSID());
		    }
		    else {
			    title.setEnabled(false);
			    summary.setEnabled(false);
			    checkbox.setEnabled(false);
			    setChecked(checkbox, false);
		    }
		    break;

	    case WlanEntry.TYPE_MAC_FILTER:
	    	image.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_filter));
		    title.setText(R.string.macFilterTitle);
		    summary.setText(R.string.macFilterSummary);
		    // Unlike the hidden-SSID row, any known WlanState enables this row, whatever the band
		    // states are.
		    if (wlanState != null) {
			    title.setEnabled(true);
			    summary.setEnabled(true);
			    checkbox.setEnabled(true);
			    setChecked(checkbox, wlanState.isMacFilter());
		    }
		    else {
			    title.setEnabled(false);
			    summary.setEnabled(false);
			    checkbox.setEnabled(false);
			    setChecked(checkbox, false);
		    }
		    break;

	    }
	    
	    // -1 means all boxes are shown, so each entry names its box
	    if (BoxChoose.getBoxId(context) == -1) {
		    boxName.setVisibility(View.VISIBLE);
		    boxName.setText(BoxChoose.getBoxName(context, entry.getBoxId()));
	    } else {
		    // With one box selected the name would repeat on every row, so it is hidden.
		    boxName.setVisibility(View.GONE);
		}
		
		return view;
	}
}
