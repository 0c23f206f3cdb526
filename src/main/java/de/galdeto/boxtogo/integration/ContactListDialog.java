/*
 * Lets the user edit a list of phone numbers that arrives as the "contacts" string extra and
 * returns it as XML when OK is pressed. onCreate builds a ContactList, optionally puts the number
 * from the "phonenumber" and "name" extras at the top, and shows the list through a
 * ContactAdapter. The add button, a tap on a row and the remove listener change the list
 * afterwards. Every insert or edit goes through the same duplicate rule, and a toast is shown
 * instead when it matches. The adapter field is shared by all these paths and by
 * onConfigurationChanged, which rebinds it to freshly inflated views.
 */
package de.galdeto.boxtogo.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

/**
 * {@link Activity} for editing a list of phonenumbers.
 */
public class ContactListDialog extends BoxToGoActivity implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Comes from the "boxid" extra, which defaults to 0. It is used in the duplicate checks,
	 * forwarded to ContactDialog and returned in the result.
	 */
	protected int boxId;
	private ContactAdapter adapter;
	/**
	 * Re-fetched in onConfigurationChanged because the old view is discarded when the layout is
	 * set again.
	 */
	private CheckBox checkBox;
	/**
	 * Not read here; it is only echoed back in the result intent so the caller knows which
	 * preference to store.
	 */
	private String preferenceKey;
	protected Context context = this;

	/* (non-Javadoc)
	 * @see de.galdeto.boxtogo.main.BoxToGoActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and before any layout is inflated.
		Settings.refreshDialogThemeAndLanguage(context);
		super.onCreate(savedInstanceState);

		boxId = getIntent().getIntExtra("boxid", 0);
		String title = getIntent().getStringExtra("title");
		String message = getIntent().getStringExtra("message");
		String newPhonenumber = getIntent().getStringExtra("phonenumber");
		String newName = getIntent().getStringExtra("name");
		String contacts = getIntent().getStringExtra("contacts");
		boolean checked = getIntent().getBooleanExtra("checked", false);
		String checkBoxTitle = getIntent().getStringExtra("checkBoxTitle");
		preferenceKey = getIntent().getStringExtra("preference");
		if (Tools.isNotEmpty(title)) {
			setTitle(title);
		}
		Log.d("ContactListDialog.onCreate: boxId = " + boxId + ", title = " + title + ", message = " + message + ", phonenumber = " + newPhonenumber + ", name = " + newName + ", contacts = " + contacts + ". preferenceKey = " + preferenceKey);

		setContentView(R.layout.contact_list_dialog);

		if (Tools.isNotEmpty(message)) {
			TextView textViewMessage = findViewById(R.id.textViewMessage);
			textViewMessage.setText(message);
		}
		// Stretches the dialog window to fill the screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// create contacts list
		final ContactList contactList = new ContactList(contacts);
		Log.d("ContactListDialog.contactList = " + contactList);

		if (Tools.isNotEmpty(newPhonenumber)) {
			// Counts as a duplicate only if the context and box aware lookup matches. For numbers
			// containing "*", an exact literal match must also exist, so "0301*" that matches only
			// the box aware check is still added.
			if (contactList.containsPhonenumber(context, boxId, newPhonenumber) && (!newPhonenumber.contains("*") || contactList.containsPhonenumber(newPhonenumber))) {
				Toast.makeText(context, R.string.phonenumberAlreadyExists, Toast.LENGTH_LONG).show();
			} else {
				// Position 0 puts the new number at the top of the list.
				contactList.add(0, new Contact(newName, newPhonenumber));
			}
		}

		adapter = new ContactAdapter(this, boxId, R.layout.contact_dialog_entry, contactList);
		final ListView lv = findViewById(R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);
		// The empty placeholder is toggled by hand after every change to the list.
		findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		// Removes the row from contactList by position, redraws, and updates the empty
		// placeholder.
		adapter.addOnRemoveListener(position -> {
			Log.d("ContactListDialog.onCreate.onRemove: position = " + position);
			contactList.remove(position);
			adapter.notifyDataSetChanged();
			findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
			return true;
		});

		boolean permissionReadContacts = ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
		Log.d("ContactListDialog.onCreate: permissionReadContacts = " + permissionReadContacts);
		// True only when the stored preference exists and is false, meaning the user chose deny
		// earlier.
		boolean permissionDenied = Settings.preferenceExists(context, "readContactsPermission") && !Settings.getBoolPreference(context, "readContactsPermission");
		Log.d("ContactListDialog.onCreate: permissionDenied = " + permissionDenied);
		// Granted: the flag is stored as true. Not granted but never denied: the hint dialog is
		// shown. Stored false: nothing is shown.
		if (permissionReadContacts) {
			Settings.setPreference(context, "readContactsPermission", true);
		} else if (!permissionDenied) {
			dialogPermissions();
		}

		checkBox = findViewById(R.id.checkBox);
		if (Tools.isNotEmpty(checkBoxTitle)) {
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setText(checkBoxTitle);
			checkBox.setChecked(checked);
		} else {
			checkBox.setVisibility(View.GONE);
		}
		findViewById(R.id.buttonAdd).setOnClickListener(this);
		findViewById(R.id.buttonOk).setOnClickListener(this);
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through agree or deny. Both buttons store
	 * the outcome that the check in onCreate reads next time.
	 */
	private void dialogPermissions() {
		Log.d("ContactListDialog.dialogPermissions");
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.contactsPermissionTitle);

		LayoutInflater factory = LayoutInflater.from(context);
		final View view = factory.inflate(R.layout.contacts_permission_hint, null);

		builder.setView(view);
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.iAgree, (dialog, which) -> permissionResultHelper.launch("android.permission.READ_CONTACTS", result -> {
			Settings.setPreference(context, "readContactsPermission", result);
			// After a grant, the application's contact cache is cleared and the rows are redrawn.
			if (result) {
				((BoxToGo) getApplication()).clearContactCache();
				adapter.notifyDataSetChanged();
			}
		}));
		builder.setNegativeButton(R.string.deny, (dialog, which) -> Settings.setPreference(context, "readContactsPermission", false));
		builder.show();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The adapter is told whether the list is moving. When it stops, a full refresh lets rows
		// draw with scrolling off.
		if (scrollState == SCROLL_STATE_IDLE) {
			adapter.setScrolling(false);
			adapter.notifyDataSetChanged();
		} else {
			adapter.setScrolling(true);
		}
	}

	/**
	 * Empty, but required by OnScrollListener.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checkbox state, visibility and text are saved first, because setContentView below
		// replaces the view.
		final boolean checked = checkBox.isChecked();
		final int checkBoxVisibility = checkBox.getVisibility();
		final CharSequence checkBoxText = checkBox.getText();

		// reset on changed configuration, next setContentView
		setContentView(R.layout.contact_list_dialog);

		String message = getIntent().getStringExtra("message");
		if (Tools.isNotEmpty(message)) {
			TextView textViewMessage = findViewById(R.id.textViewMessage);
			textViewMessage.setText(message);
		}
		final ListView lv = findViewById(R.id.list);
		// The same adapter is reattached, so the edited list survives the layout reset. The
		// message is re-read from the intent.
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
		lv.setOnScrollListener(this);
		findViewById(android.R.id.empty).setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
		checkBox = findViewById(R.id.checkBox);
		checkBox.setVisibility(checkBoxVisibility);
		checkBox.setText(checkBoxText);
		checkBox.setChecked(checked);
		findViewById(R.id.buttonAdd).setOnClickListener(this);
		findViewById(R.id.buttonOk).setOnClickListener(this);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.buttonAdd) {

			// Opens ContactDialog for a new entry. The lambda below receives its "phonenumber" and
			// "name" results.
			Intent intent = new Intent(context, ContactDialog.class);
			intent.putExtra("boxid", boxId);
			intent.putExtra("title", context.getString(R.string.add));
			intent.putExtra("icon", R.drawable.ic_action_add);

			activityResultHelper.launch(intent, result -> {
				if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
					final String phonenumber = result.getData().getStringExtra("phonenumber");
					final String name = result.getData().getStringExtra("name");

					Log.d("ContactListDialog.onActivityResult: phonenumber = " + phonenumber + ", name = " + name);
					if (Tools.isNotEmpty(phonenumber)) {
						// Same duplicate rule as in onCreate, applied to the entries currently in
						// the adapter.
						if (adapter.containsPhonenumber(context, boxId, phonenumber) && (!phonenumber.contains("*") || adapter.containsPhonenumber(phonenumber))) {
							Toast.makeText(context, R.string.phonenumberAlreadyExists, Toast.LENGTH_LONG).show();
						} else {
							final Contact contact = new Contact();
							contact.setPhonenumber(phonenumber);
							contact.setName(name);
							// Contacts added through this button are marked deletable.
							contact.setDeleteable(true);
							Log.d("ContactListDialog.onActivityResult: contact = " + contact);
							adapter.insert(contact, 0);
							adapter.notifyDataSetChanged();
							findViewById(android.R.id.empty).setVisibility(!adapter.isEmpty() ? View.GONE : View.VISIBLE);
						}
					}
				}
			});
		} else if (view.getId() == R.id.buttonOk) {
			// The result carries the box id, the list as XML, the unchanged preference key and the
			// checkbox state.
			final Intent intent = new Intent();
			intent.putExtra("boxid", boxId);
			intent.putExtra("contacts", adapter.toXml());
			intent.putExtra("preference", preferenceKey);
			intent.putExtra("checked", checkBox.isChecked());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
		// Only the phone number can be edited here; the name stays as it is.
		final Contact contact = adapter.getItem(position);
		Log.d("ContactListDialog.onItemClick: contact = " + contact);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.edit);

		final EditText input = new EditText(context);
		input.setText(contact.getPhonenumber());
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setMaxLines(1);
		input.setHint(R.string.phonenumber);

		// Select view content
		input.setSelection(contact.getPhonenumber().length());

		FrameLayout container = new android.widget.FrameLayout(context);
		FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The 24 value is converted with Tools.pixelsToDp and used for all four margins of the
		// input.
		int margin = Tools.pixelsToDp(context, 24);
		params.setMargins(margin, margin, margin, margin);
		input.setLayoutParams(params);
		container.addView(input);
		builder.setView(container);

		builder.setPositiveButton(R.string.ok, (dialog, which) -> {
			Tools.hideKeyboard(context, input);

			final String phonenumber = input.getText().toString();
			// Empty input is ignored without a message.
			if (Tools.isNotEmpty(phonenumber)) {
				// A copy without the edited row is used for the check. Otherwise keeping "123"
				// unchanged on row 2 would match itself and be rejected as a duplicate.
				final ContactList contactList = new ContactList();
				for (int i = 0; i < adapter.getCount(); i++) {
					// exclude edited entry
					if (i != position) {
						contactList.add(adapter.getItem(i));
					}
				}

				if (contactList.containsPhonenumber(context, boxId, phonenumber) && (!phonenumber.contains("*") || contactList.containsPhonenumber(phonenumber))) {
					Toast.makeText(context, R.string.phonenumberAlreadyExists, Toast.LENGTH_LONG).show();
				} else {
					// Changes the Contact object in place; notifyDataSetChanged only redraws the
					// rows.
					contact.setPhonenumber(phonenumber);
					adapter.notifyDataSetChanged();
				}
			}
		});

		builder.show();

		// show the keyboard after a short delay, once the dialog is displayed
		new Handler().postDelayed(() -> Tools.showKeyboard(context, input), 100);
	}
}
