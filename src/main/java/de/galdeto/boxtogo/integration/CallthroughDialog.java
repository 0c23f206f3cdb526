/*
 * Lets the user pick a contact and places a call-through to that contact's number. On create it
 * sets the title and shows the anonymous checkbox. On a pick it builds a calls-list entry from the
 * contact's name, number and the checkbox state, and passes it to CallsList.dialogDial in
 * call-through mode for the inherited boxId.
 */
package de.galdeto.boxtogo.integration;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.utils.Tools;

public class CallthroughDialog extends ContactDialog {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.callthroughTitle);
		// Made visible because onContactChoose reads this checkbox to set the entry's anonymous
		// flag.
		findViewById(R.id.checkBoxAnonymous).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onContactChoose(Contact c) {
		// A null contact or one without a phone number is ignored, so nothing is dialled.
		if ((c != null) && (Tools.isNotEmpty(c.getPhonenumber()))) {
			CallsListEntry entry = new CallsListEntry();
			entry.setName(c.getName());
			entry.setPhonenumber(c.getPhonenumber());
			entry.setAnonymous(((CheckBox) findViewById(R.id.checkBoxAnonymous)).isChecked());
			CallsList.dialogDial(this, boxId, entry, IntegrationHelper.DIAL_MODE_CALLTHROUGH, true);
		}
	}

	@Override
	public String getRecentsKey() {
		return "contactDialogRecents";
	}
}
