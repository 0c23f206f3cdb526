/*
 * Lets the user pick a phone number from stored recents, device contacts and the app's phonebook
 * database, or type one, and returns the choice to the caller as the activity result. On create it
 * shows the recents for the box, then starts a background reader that merges device contacts (when
 * permission allows) with phonebook entries, sorts them by name and appends them below a separator
 * row. Typing filters the adapter. Enter, a list tap or the call button runs call(), which
 * resolves selectedContact, moves it to the front of the recents and finishes with name, number
 * and type extras. Recents are read and written only when the intent carries a "recentsKey".
 */
package de.galdeto.boxtogo.integration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.contact.ContactMap;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactDialog extends BoxToGoActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/**
	 * Background loader; readContacts decides whether device contacts are queried in addition to
	 * the phonebook database entries.
	 */
	private final class ContactReader extends AsyncTask<Void, Void, ContactList>
	{
		private final boolean readContacts;

		public ContactReader(final boolean readContacts)
		{
			this.readContacts = readContacts;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute()
		{
			// When recents are already listed, a separator row of type "#SEP#" is added before the
			// loaded contacts so the two groups stay apart; its label says whether device contacts
			// are included.
			if (!adapter.isEmpty())
			{
				adapter.addInitial(new Contact(getString(readContacts ? R.string.contactsAndPhonebook : R.string.phonebook), "", "#SEP#", Settings.drawableResId(context, R.drawable.ic_action_contact)));
			}

			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected ContactList doInBackground(final Void... nothing)
		{
			// Device contacts are put first and phonebook entries second into one ContactMap, so
			// both sources end up in a single collection.
			ContactMap contacts = new ContactMap();
			if (readContacts)
			{
				contacts.putAll(readContacts());
			}
			contacts.putAll(PhonebookDatabase.getInstance().toContactList(context, phonebookTypeFilter, true));

			ArrayList<Contact> sortedList = new ArrayList<>(contacts.values());
			// Names compare case-insensitively with ä, ö and ü folded to their base vowel and ß to
			// s, so "Müller" sorts as "muller", ahead of "Mylius" because 'u' comes before 'y'.
			Collections.sort(sortedList, (object1, object2) -> {
				String s1 = object1.getName().toLowerCase();
				String s2 = object2.getName().toLowerCase();

				s1 = s1.replace("ä", "a").replace("ö", "o").replace("ü", "u").replace("ß", "s");
				s2 = s2.replace("ä", "a").replace("ö", "o").replace("ü", "u").replace("ß", "s");

				return s1.compareTo(s2);
			});

			return new ContactList(sortedList);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(final ContactList filteredList)
		{
			// Runs on the UI thread: hides the progress bar, appends the sorted contacts after the
			// recents, rebuilds the adapter's index and then the alphabetic side bar.
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			adapter.addAllInitial(filteredList);
			adapter.updateIndex();

			updateAlphabeticIndex();
		}
	}

	protected Context context = ContactDialog.this;
	/**
	 * Read from the intent extra "boxid" (0 when absent); scopes the recents stored in
	 * SettingsDatabase.
	 */
	protected int boxId;
	private ListView listView;
	private EditText editTextPhonenumber;
	private ContactAdapter adapter;
	/**
	 * Contact that the next call() returns. List taps set it; separator taps and any key press
	 * other than Enter clear it, so edited text takes precedence over an earlier tap.
	 */
	private Contact selectedContact;
	/**
	 * Passed unchanged to the phonebook database query.
	 */
	private String[] phonebookTypeFilter;
	/**
	 * Restricts device contacts to these phone types; null or empty accepts all types.
	 */
	private int[] contactTypeFilter;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Theme and language are applied before super.onCreate so the layout inflates with them.
		Settings.refreshThemeAndLanguage(context);
		super.onCreate(savedInstanceState);

		boxId = getIntent().getIntExtra("boxid", 0);
		String title = getIntent().getStringExtra("title");
		if (Tools.isNotEmpty(title))
		{
			setTitle(title);
		}
		int icon = getIntent().getIntExtra("icon", R.drawable.ic_action_call);
		phonebookTypeFilter = getIntent().getStringArrayExtra("phonebookFilter");
		contactTypeFilter = getIntent().getIntArrayExtra("contactFilter");

		Log.d("ContactDialog.onCreate: boxId = " + boxId + ", title = " + title + ", icon = " + icon + ", recentKey = " + getRecentsKey() + ", phonebookTypeFilter = " + Tools.arrayToString(phonebookTypeFilter)
				+ ", contactTypeFilter = " + Tools.arrayToString(contactTypeFilter));

		setContentView(R.layout.contact_dialog);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		editTextPhonenumber = findViewById(R.id.editTextPhonenumber);
		String phonenumber = getIntent().getStringExtra("phonenumber");
		editTextPhonenumber.setText(phonenumber);

		ContactList recents = getRecents(boxId);
		Log.d("ContactDialog.onCreate:recents = " + recents);
		// The "recents" header row is inserted only when there is at least one recent contact.
		if (!recents.isEmpty())
		{
			recents.add(0, new Contact(getString(R.string.recents), "", "#SEP#", Settings.drawableResId(context, R.drawable.ic_action_history)));
		}

		adapter = new ContactAdapter(this, boxId, R.layout.contact_dialog_entry, recents);
		adapter.setShowDeleteButtons(false);

		listView = findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFastScrollAlwaysVisible(true);
		// The scroll listener keeps the adapter's scrolling flag in step with the list state.
		listView.setOnScrollListener(this);

		Drawable imgCancel = ContextCompat.getDrawable(context, R.drawable.ic_action_cancel);
		imgCancel.setBounds(0, 0, Tools.dpToPixels(context, 70), 0);
		editTextPhonenumber.setCompoundDrawables(null, null, imgCancel, null);
		final ImageButton imageButtonCall = findViewById(R.id.imageButtonCall);
		imageButtonCall.setImageResource(Settings.drawableResId(context, icon));
		// Call and clear buttons start visible only when a number was passed in; the text watcher
		// updates them afterwards.
		imageButtonCall.setVisibility(Tools.isNotEmpty(phonenumber) ? View.VISIBLE : View.GONE);
		imageButtonCall.setOnClickListener(v -> call());

		final ImageButton imageButtonClear = findViewById(R.id.imageButtonClear);
		imageButtonClear.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_cancel));
		imageButtonClear.setVisibility(Tools.isNotEmpty(phonenumber) ? View.VISIBLE : View.GONE);

		imageButtonClear.setOnClickListener(v -> editTextPhonenumber.setText(null));

		// Returning false lets the EditText still handle every key normally after this listener
		// has run.
		editTextPhonenumber.setOnKeyListener((v, keyCode, event) -> {
			Log.d("ContactDialog.onCreate.onKey");
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					call();
				}
				else
				{
					selectedContact = null;
				}
			}

			return false;
		});

		editTextPhonenumber.addTextChangedListener(new TextWatcher()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
				final String text = s.toString();
				// Filtering runs asynchronously, so the visibility checks below are posted 100 ms
				// later to give the filter time to publish its results before adapter.isEmpty() is
				// read.
				adapter.getFilter().filter(text);
				imageButtonClear.setVisibility(!text.isEmpty() ? View.VISIBLE : View.GONE);
				Log.d("ContactDialog.onCreate.onTextChanged: text = " + text + ", adapter.isEmpty = " + adapter.isEmpty());


				new Handler().postDelayed(() -> {
					// With no matches, "abc" shows the empty view and hides the call button, while
					// a text that Tools.isPhonenumber accepts hides the empty view and keeps the
					// call button visible.
					findViewById(R.id.emptyView).setVisibility(adapter.isEmpty() && !Tools.isPhonenumber(text) ? View.VISIBLE : View.GONE);
					imageButtonCall.setVisibility(text.isEmpty() || !Tools.isPhonenumber(text) && adapter.isEmpty() ? View.GONE : View.VISIBLE);
				}, 100);
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void afterTextChanged(final Editable s)
			{
			}
		});

		// The stored preference records an earlier answer; when it does not exist yet, the user
		// has never been asked and counts as not having denied.
		boolean permissionDenied = false;
		if (Settings.preferenceExists(context, "readContactsPermission"))
		{
			permissionDenied = !Settings.getBoolPreference(context, "readContactsPermission");
		}
		Log.d("ContactDialog.onCreate: permissionDenied = " + permissionDenied);

		// Granted: record it and read device contacts. Never asked: show the explanation dialog.
		// Denied before: load the phonebook only, without asking again.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
		{
			Settings.setPreference(context, "readContactsPermission", true);
			new ContactReader(true).execute();
		}
		else if (!permissionDenied)
		{
			dialogContactsPermission();
		}
		else
		{
			new ContactReader(false).execute();
		}
	}

	private void dialogContactsPermission()
	{
		Log.d("ContactDialog.dialogContactsPermission");
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.contactsPermissionTitle);
		View view = LayoutInflater.from(context).inflate(R.layout.contacts_permission_hint, null);
		dialogBuilder.setView(view);
		// The dialog cannot be dismissed, so the user must press one of the buttons; each button
		// starts a ContactReader, otherwise the list would show only recents.
		dialogBuilder.setCancelable(false);

		// The system permission request is launched through the base class helper; its answer is
		// stored and decides whether device contacts are read.
		dialogBuilder.setPositiveButton(R.string.iAgree, (dialog, id) -> permissionResultHelper.launch(Manifest.permission.READ_CONTACTS, granted -> {
			Settings.setPreference(context, "readContactsPermission", granted);
			new ContactReader(granted).execute();
		}));

		dialogBuilder.setNegativeButton(R.string.deny, (dialog, id) -> {
			Settings.setPreference(context, "readContactsPermission", false);
			new ContactReader(false).execute();
		});
		dialogBuilder.show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.contact_dialog);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
	{
		// NOP
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState)
	{
		// The adapter is told while the list is scrolling; on idle the flag is cleared and
		// notifyDataSetChanged redraws the visible rows.
		if (scrollState == SCROLL_STATE_IDLE)
		{
			adapter.setScrolling(false);
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter.setScrolling(true);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		selectedContact = (Contact) parent.getItemAtPosition(position);
		Log.d("ContactDialog.onCreate.onItemClick: selectedContact = " + selectedContact);
		// Separator rows cannot be chosen; tapping one resets the selection instead of finishing.
		if (!selectedContact.getType().equals("#SEP#"))
		{
			call();
		}
		else
		{
			selectedContact = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		boolean result = false;
		selectedContact = (Contact) parent.getItemAtPosition(position);
		Log.d("ContactDialog.onCreate.onItemClick: selectedContact = " + selectedContact);
		// Only contacts marked deletable, which getRecents marks on every recent, get the popup.
		// Returning true consumes the long click; false lets it fall through.
		if (selectedContact.isDeleteable())
		{
			androidx.appcompat.widget.PopupMenu popupMenu = new androidx.appcompat.widget.PopupMenu(context, view);
			popupMenu.getMenuInflater().inflate(R.menu.contact_list, popupMenu.getMenu());

			// Any menu item removes the contact both from the shown list and from the stored
			// recents.
			popupMenu.setOnMenuItemClickListener(item -> {
				adapter.removeInitial(selectedContact);
				removeFromRecents(boxId, selectedContact);
				adapter.notifyDataSetChanged();
				return true;
			});

			popupMenu.show();
			result = true;
		}

		return result;
	}

	/**
	 * Get stored recents
	 *
	 * @param boxId box id
	 * @return all recently chosen contacts
	 */
	private ContactList getRecents(final int boxId)
	{
		ContactList contactList = new ContactList();

		// Without a recents key the list stays empty and the database is not queried.
		if (Tools.isNotEmpty(getRecentsKey()))
		{
			List<String> data = SettingsDatabase.getInstance().getStringList(getContentResolver(), boxId, getRecentsKey(), new ArrayList<>());
			if (data != null && !data.isEmpty())
			{
				for (String line : data)
				{
					// Each stored string is a contact serialized by toXml in saveRecents and
					// parsed back here.
					Contact contact = new Contact(line);
					contact.setImageId(Settings.drawableResId(context, R.drawable.ic_empty_contact));
					contact.setDeleteable(true);

					contactList.add(contact);
				}
			}
		}

		return contactList;
	}

	/**
	 * Remove contact from recents
	 *
	 * @param boxId   box id
	 * @param contact contact to remove
	 */
	private void removeFromRecents(final int boxId, final Contact contact)
	{
		final ContactList contactList = getRecents(boxId);
		Log.d("ContactDialog.removeFromRecents: recents = " + contactList);
		Log.d("ContactDialog.removeFromRecents: contact = " + contact);
		// Lookup relies on Contact equality against freshly parsed recents; nothing is saved when
		// the contact is not found.
		final int index = contactList.indexOf(contact);
		Log.d("ContactDialog.removeFromRecents: index = " + index);
		if (index >= 0)
		{
			contactList.remove(index);
			Log.d("ContactDialog.removeFromRecents: recents = " + contactList);
			saveRecents(boxId, contactList);
		}
	}

	/**
	 * Add contact to recents
	 *
	 * @param boxId   box id
	 * @param contact contact to add
	 */
	private void addToRecents(final int boxId, final Contact contact)
	{
		ContactList contactList = getRecents(boxId);

		if (contact != null)
		{
			// Removing before inserting at index 0 moves an existing entry to the front instead of
			// duplicating it. Example: [A,B,C,D,E] choosing C gives [C,A,B,D,E]; choosing a new F
			// gives [F,A,B,C,D,E], which is then trimmed to five.
			contactList.remove(contact);
			contactList.add(0, contact);
		}

		while (contactList.size() > 5)
		{
			contactList.remove(contactList.size() - 1);
		}

		saveRecents(boxId, contactList);
	}

	/**
	 * Saves contact list as recents
	 *
	 * @param boxId       box id
	 * @param contactList recents to be saved
	 */
	private void saveRecents(final int boxId, final ContactList contactList)
	{
		// Like getRecents, this does nothing without a key, so a caller that passes no
		// "recentsKey" keeps no history.
		if (Tools.isNotEmpty(getRecentsKey()))
		{
			List<String> dataArray = new ArrayList<>();
			for (Contact contact : contactList)
			{
				dataArray.add(contact.toXml());
			}

			SettingsDatabase.getInstance().put(getContentResolver(), boxId, getRecentsKey(), dataArray);
		}
	}

	/**
	 * Returns the recents key
	 *
	 * @return recents key
	 */
	public String getRecentsKey()
	{
		// Returns null when the intent has no such extra.
		return getIntent().getStringExtra("recentsKey");
	}

	public ContactMap readContacts()
	{
		Log.d("ContactDialog.readContacts");
		ContactMap contactMap = new ContactMap();
		// Queries the phone data rows with name, number, type and label, keeping only rows with a
		// non-empty number, ordered by display name.
		final Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL},
				ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + ">0 AND LENGTH(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ")>0", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (phones != null)
		{
			while (phones.moveToNext())
			{
				final String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				final String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				final int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

				// Rows with an empty number are skipped; the type filter applies only when it has
				// entries.
				if (Tools.isNotEmpty(number) && (contactTypeFilter == null || contactTypeFilter.length == 0 || Tools.indexOf(type, contactTypeFilter) >= 0))
				{

					final String label = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));

					// Yields the localized name of the phone type, or the row's own label for
					// custom types.
					final CharSequence typeValue = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);

					String countryCode = Settings.getPreference(context, 0, "countrycode", "");
					String areaCode = Settings.getPreference(context, 0, "areacode", "");

					// The number is reduced to digits and '+' (e.g. "030 123-45" becomes
					// "03012345") and then extended with the country and area code from settings.
					// The key combines this extended number with the name, so differently
					// formatted copies of one number for the same name produce the same key.
					final String extendedNumber = CallsListEntry.getExtendedPhonenumber(number.replaceAll("[^0-9+]", ""), countryCode, areaCode);

					Log.d("ContactDialog.readContacts: displayName = " + name + ", number = " + number + ", extendedNumber = " + extendedNumber + ", type = " + type + ", label = " + label +", typeLabel = " + typeValue);
					// The contact keeps the number as entered in the device contacts; the type
					// label becomes its type.
					final Contact contact = new Contact(name, number, typeValue.toString());

					contactMap.put(extendedNumber + "|" + name, contact);
				}
			}

			phones.close();
		}

		return contactMap;
	}

	protected void onContactChoose(Contact contact)
	{
		// A contact built from typed text has a null name and type, so those extras are null as
		// well.
		Intent data = new Intent();
		data.putExtra("name", contact.getName());
		data.putExtra("phonenumber", contact.getPhonenumber());
		data.putExtra("type", contact.getType());

		setResult(Activity.RESULT_OK, data);
		Tools.hideKeyboard(context, editTextPhonenumber);

		finish();
	}

	/**
	 * Updates the alphabetic index shown beside the contact list.
	 */
	private void updateAlphabeticIndex()
	{
		final int count = listView.getCount();
		final int startChildVisible = listView.getFirstVisiblePosition();
		final int lastChildVisible = listView.getLastVisiblePosition();
		// The index is shown only when the list does not fit on screen, that is, when the first
		// visible row is past 0 or the last visible row is before the final one.
		final boolean doShowIndex = startChildVisible > 0 || lastChildVisible < count - 1;
		final LinearLayout list = findViewById(R.id.alphabeticScrollbar);
		if (doShowIndex)
		{
			list.setVisibility(View.VISIBLE);
			list.removeAllViews();
			// A heart entry is prepended to the section letters, and the bar is rebuilt from
			// scratch each time.
			final String[] character = Tools.arrayPrepend(ToolbarCursorAdapter.ALPHABETIC_SECTIONS_ARRAY, "♡");
			for (final String name : character)
			{
				final TextView e = (TextView) LayoutInflater.from(context).inflate(R.layout.alphabetic_index_item, list, false);
				e.setText(name);
				list.addView(e);
			}
		}
		else
		{
			list.setVisibility(View.GONE);
		}
	}

	private void call()
	{
		Log.d("ContactDialog.call: selectedContact = " + selectedContact);
		Tools.hideKeyboard(context, editTextPhonenumber);

		// Resolution order: the tapped contact, then the typed text if it is a phone number, then
		// the first non-separator row of the filtered list. Example: typing part of a name that
		// filters to one contact and pressing Enter chooses that contact.
		if (selectedContact == null)
		{
			String text = editTextPhonenumber.getText().toString();
			if (Tools.isPhonenumber(text))
			{
				selectedContact = new Contact(null, text, null);
			}
			else if (adapter.getFirstNonDevider() != null)
			{
				selectedContact = adapter.getFirstNonDevider();
			}
		}

		Log.d("ContactDialog.call: selectedContact = " + selectedContact);
		// When nothing resolves, such as non-number text with no matches, the dialog stays open
		// and nothing is stored.
		if (selectedContact != null)
		{
			addToRecents(boxId, selectedContact);
			onContactChoose(selectedContact);
		}
	}
}
