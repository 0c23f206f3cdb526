/*
 * Shows a checkable list built from the intent's "data" extra, where each value is an address and
 * a "1" or "0" flag joined by Constants.LIST_SEPARATOR. Pressing OK rebuilds the values from the
 * current check states, sends them to ConnectionService with action saveChildProtectionList, and
 * closes the activity.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.Constants;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ChildProtectionAllowedIpAddressesDialog extends BoxToGoActivity {

	private Context context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.child_protection_allowed_ip_addresses);

		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		getWindow().setLayout(-1, -1);

		final String[] values = getIntent().getStringArrayExtra("data");
		Log.d("ChildProtectionAllowedIpAddressesDialog.onCreate: values = " + Tools.arrayToString(values));

		// With no data only a toast appears; the list and the OK button get no setup.
		if (values == null || values.length <= 0) {
			Toast.makeText(context, R.string.emptyAllowedIpAddresses, Toast.LENGTH_LONG).show();
		} else {
			final ListView listView = (ListView) findViewById(R.id.listView);
			final String[] ipAdresses = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				ipAdresses[i] = values[i].split(Constants.LIST_SEPARATOR)[0];
			}
			listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, ipAdresses));

			for (int i = 0; i < values.length; i++) {
				// Item i is checked when the part after the separator is "1"; a value without any
				// separator would fail at index 1.
				listView.setItemChecked(i, "1".equals(values[i].split(Constants.LIST_SEPARATOR)[1]));
			}

			((Button) findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < ipAdresses.length; i++) {
						if (Tools.match(ipAdresses[i], "(.*?) \\(.*?\\)") != null)
							ipAdresses[i] = Tools.match(ipAdresses[i], "(.*?) \\(");

						ipAdresses[i] += Constants.LIST_SEPARATOR + (listView.isItemChecked(i) ? "1" : "0");
					}

					Log.d("ChildProtectionAllowedIpAddressesDialog.onCreate: values = " + Tools.arrayToString(ipAdresses));

					// Copying the incoming intent keeps all its extras for the service; only
					// class, action and data are set anew.
					final Intent intent = new Intent(getIntent());
					intent.setClass(context, ConnectionService.class);
					intent.putExtra("action", "saveChildProtectionList");
					intent.putExtra("data", ipAdresses);
					Main.startService(context, intent);

					finish();
				}
			});
		}
	}
}
