/*
 * Reuses the ContactDialog screen as a dial helper. It adds a title and shows the anonymous
 * checkbox. When a contact is chosen, its name, number and the checkbox state go into a
 * CallsListEntry, which is passed to CallsList.dialogDial in dial-helper mode.
 */
package de.galdeto.boxtogo.integration;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;

/**
 * Extends {@link ContactDialog} and used as DialHelper action dialog.
 */
public class DialHelperDialog extends ContactDialog {

	/* (non-Javadoc)
	 * @see de.galdeto.boxtogo.integration.ContactDialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.dialHelper);

		// onContactChoose later reads the checked state of this checkbox.
		findViewById(R.id.checkBoxAnonymous).setVisibility(View.VISIBLE);
	}

	/* (non-Javadoc)
	 * @see de.galdeto.boxtogo.integration.ContactDialog#onContactChoose(de.galdeto.boxtogo.contact.Contact)
	 */
	@Override
	protected void onContactChoose(Contact contact) {
		final CallsListEntry callsListEntry = new CallsListEntry();
		callsListEntry.setName(contact.getName());
		callsListEntry.setPhonenumber(contact.getPhonenumber());
		callsListEntry.setAnonymous(((CheckBox) findViewById(R.id.checkBoxAnonymous)).isChecked());
		CallsList.dialogDial(this, boxId, callsListEntry, IntegrationHelper.DIAL_MODE_DIAL_HELPER, true);
	}

	/* (non-Javadoc)
	 * @see de.galdeto.boxtogo.integration.ContactDialog#getRecentsKey()
	 */
	@Override
	public String getRecentsKey() {
		// Fixed key under which this dialog's recent choices are stored.
		return "contactDialogRecents";
	}
}
