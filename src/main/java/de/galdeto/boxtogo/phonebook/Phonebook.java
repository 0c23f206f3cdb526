/*
 * Shows a box's phonebook contacts, or those of all boxes, as a list fed by a content-provider
 * query that groups number rows into one row per contact, filtered by per-phonebook preferences
 * and the search text, and sorted by a stored choice. The static refresh methods fetch the list of
 * phonebooks from the box, then download each phonebook's XML, parse it into a PhonebookArray and
 * hand it to PhonebookDatabase, and finally broadcast that the refresh animation should stop. The
 * instance refresh only starts ConnectionService with the action "phonebook". Item clicks and the
 * floating button open PhonebookDetailsActivity, and handleDetailsResult reacts to its result.
 * Further static helpers load cached contact photos from the app directory or download and scale
 * them from the box.
 */
package de.galdeto.boxtogo.phonebook;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Phonebook extends BoxToGoListFragment implements OnScrollListener {
	/**
	 * Broadcast action for this list; getUpdateReceiverAction returns it, and the static refresh
	 * sends it with action "stopRefreshAnimation" when it finishes.
	 */
	public static final String INTENT_UPDATE = "de.galdeto.boxtogo.Phonebook.UPDATE";
	/**
	 * Preference key prefix followed by a phonebook id, for example "filterphonebook_1"; a stored
	 * false hides that phonebook in onCreateLoader, and a missing key counts as shown in
	 * dialogFilter.
	 */
	public static final String PREF_PREFIX_FILTER = "filterphonebook_";
	/**
	 * Type strings stored with each number; replaceNumberType turns them into display text, and
	 * TYPE_MOBILE is also the type of the empty placeholder number that parse adds.
	 */
	public static final String TYPE_NAME = "name";
	public static final String TYPE_HOME = "home";
	public static final String TYPE_WORK = "work";
	public static final String TYPE_FAX = "fax_work";
	public static final String TYPE_MOBILE = "mobile";
	public static final String TYPE_EMAIL = "email";
	/**
	 * Without the full version, the static refresh only loads phonebooks whose id is at most this
	 * value.
	 */
	public static final int MAX_PHONEBOOKS = 8;
	/**
	 * Target edge length in pixels used to pick the sample size when downloading photos.
	 */
	public static final int PHOTO_SIZE = 48;	// Phonebook Photos
	/**
	 * Values of the "phonebookSorting" preference read in onCreateLoader and written by
	 * dialogSort.
	 */
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_FIRST_NAME = 1;
	public static final int SORT_BY_LAST_NAME = 2;
	/**
	 * Values of the "mode" intent extra passed to and returned from PhonebookDetailsActivity;
	 * MODE_UNDEFINED is the fallback when a result has no mode.
	 */
	public static final int MODE_UNDEFINED = -1;
	public static final int MODE_VIEW = 0;
	public static final int MODE_EDIT = 1;
	public static final int MODE_DELETE = 2;
	public static final int MODE_ADD = 3;
	
	private BoxToGo application;
	/**
	 * Set from the launching intent; when either is non-empty the list works as a picker, so a
	 * clicked contact opens in MODE_ADD and the details result is passed back to the caller.
	 */
	private String name;
	private String phonenumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (BoxToGo)context.getApplication();
		context.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
		// The mode extra is only read for the log line below; later behavior depends on name and
		// phonenumber alone.
		int m = getActivity().getIntent().getIntExtra("mode", Phonebook.MODE_VIEW);
		name = getActivity().getIntent().getStringExtra("name");
		phonenumber = getActivity().getIntent().getStringExtra("phonenumber");
		
		Log.d("Phonebook.OnCreate: boxId = " + boxId + ", mode = " + m + ", name = " + name + ", phonenumber = " + phonenumber);
		
		// Automatic stopping is turned off; the static refresh ends the animation with a
		// stopRefreshAnimation broadcast on INTENT_UPDATE.
		setAutoStopRefreshing(false);
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
	
		if (!Tools.isFull()) {
			getFloatingActionButton().setImageResource(R.drawable.ic_fab_add_pro);
		}
		setFloatingActionButtonAvailable(true);
		getFloatingActionButton().setContentDescription(getString(R.string.add));
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d("Phonebook.onActivityCreated");
	
        // The fragment registers itself as scroll listener so that onScrollStateChanged can tell
        // the adapter when scrolling starts and stops.
        getListView().setFastScrollAlwaysVisible(true);
        getListView().setOnScrollListener(this);
        
        getPhonebookAdapter().refresh();
        // Called by the adapter when it wants to look up a number in the device contacts. The
        // permission is recorded as granted in a preference; a stored false means the user already
        // denied it, and then no dialog is shown. Otherwise the explanation dialog is posted after
        // 5000 ms.
        getPhonebookAdapter().addOnContactLookupListener(phonenumber -> {
			Log.d("Phonebook.onActivityCreated.onLookup: phonenumber = " + phonenumber);
			
			boolean permissionReadContacts = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			Log.d("Phonebook.onActivityCreated.onLookup: permissionReadContacts = " + permissionReadContacts);
			
			// True only when the preference exists and holds false, so a user who was never asked
			// still gets the dialog.
			boolean permissionDenied = Settings.preferenceExists(context, "readContactsPermission") && !Settings.getBoolPreference(context, "readContactsPermission");
			Log.d("Phonebook.onActivityCreated.onLookup: permissionDenied = " + permissionDenied);
			
			if (permissionReadContacts) {
				Settings.setPreference(context, "readContactsPermission", true);
			} else if (!permissionDenied) {
				final Handler handler = new Handler();
				handler.postDelayed(this::dialogPermissions, 5000);
			}
			return true;
		});
	}
	
	/**
	 * Non-cancelable dialog that explains the contacts permission. Agreeing starts the system
	 * request and stores its outcome. On a grant, the contact cache is cleared and the list
	 * redrawn so rows pick up contact data. Denying stores false, which onActivityCreated then
	 * honors.
	 */
	private void dialogPermissions() {
		Log.d("Phonebook.dialogPermissions");
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.contactsPermissionTitle);
		
		View v = LayoutInflater.from(context).inflate(R.layout.contacts_permission_hint, null);
		b.setView(v);
		
		b.setCancelable(false);
		b.setPositiveButton(R.string.iAgree, (dialog, which) -> permissionResultHelper.launch(Manifest.permission.READ_CONTACTS, isGranted -> {
			Settings.setPreference(context, "readContactsPermission", isGranted);
			if (isGranted) {
				application.clearContactCache();
				getAdapter().notifyDataSetChanged();
			}
		}));
		b.setNegativeButton(R.string.deny, (dialog, which) -> Settings.setPreference(context, "readContactsPermission", false));
		b.show();
	}
	
	@Override
	public ToolbarCursorAdapter createAdapter() {
		// The adapter starts without a cursor; the loader built in onCreateLoader supplies it.
		return new PhonebookAdapter(context, null);
	}
	
	private PhonebookAdapter getPhonebookAdapter() {
		return (PhonebookAdapter) getAdapter();
	}
	
	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The box id is read again here rather than taken from the field, so a reload after a box
		// switch queries the current box; -1 selects all boxes.
		int boxId = BoxChoose.getBoxId(application);
		
		String searchConstraint = getSearchConstraint();
		String cleanedSearchConstraint = Tools.cleanPhonenumber(searchConstraint);
		Log.d("Phonebook.onCreateLoader: boxId = " + boxId + ", searchConstraint = " + searchConstraint + ", cleanedSearchConstraint = " + cleanedSearchConstraint);
		
		String filter = "";
		boolean filterMissing = false;
		// Reads the per-box preference file directly: box 0 uses the file name without a suffix,
		// box 3 uses the file name ending in 3.
		SharedPreferences s = context.getSharedPreferences("de.boxtogo.boxtogo_preferences" + (boxId == 0 ? "" : boxId), Activity.MODE_MULTI_PROCESS);
		// Collects an exclusion clause for each phonebook switched off. With
		// filterphonebook_0=true and filterphonebook_1=false the filter becomes "phonebookid!=1
		// AND ".
		for (Map.Entry<String,?> entry : s.getAll().entrySet()) {
			if (entry.getKey().startsWith(PREF_PREFIX_FILTER)) {
				if (!(Boolean)entry.getValue()) {
					filter += "phonebookid!=" + entry.getKey().split("_")[1] + " AND ";
				}
				filterMissing = true;
			}
		}
		// If filter preferences exist but none is false, a clause that matches every row keeps the
		// filter non-empty.
		if (filterMissing && filter.isEmpty()) {
			filter += "phonebookid!=-1 AND ";
		}
		
		String whereSearch = "1=1";
		String having = "";
		// A search that looks like a phone number is compared with the joined digits of all
		// numbers of a contact through HAVING; any other search is matched against realname,
		// ignoring case. Double quotes are doubled for the SQL string literal.
		if (Tools.isNotEmpty(searchConstraint)) {
			if (Tools.isPhonenumber(searchConstraint) && Tools.isNotEmpty(cleanedSearchConstraint)) {
				// The leading ")" closes the GROUP BY group opened below, and the HAVING clause's
				// own parenthesis stays open.
				having = ") HAVING (nakednumbers LIKE \"%" + cleanedSearchConstraint.replace("\"", "\"\"") + "%\"";
			} else {
				// double quotes are escaped for the SQL string literal
				whereSearch = "UPPER(realname) LIKE UPPER(\"%" + searchConstraint.replace("\"", "\"\"") + "%\")";
			}
		}
		String whereBoxId = boxId == -1 ? "1=1" : "boxid=" + boxId;
		
		String selection;
		if (!filter.isEmpty()) {
			// substring drops the trailing "AND " of the filter, leaving "(phonebookid!=1 ) AND
			// ...". The closing ")" after the box clause and the open "(" of GROUP BY only balance
			// once the selection is enclosed in one outer pair of parentheses.
			selection = "(" + filter.substring(0, filter.length() - 4) + ") AND " + whereSearch + " AND " + whereBoxId + ")"
					+ " GROUP BY (CAST(phonebookid AS TEXT) || \",\" || CAST(uniqueid AS TEXT) || \",\" || CAST(boxid AS TEXT)" + having;
		} else {
			selection = whereSearch + " AND " + whereBoxId + ")"
					+ " GROUP BY (CAST(phonebookid AS TEXT) || \",\" || CAST(uniqueid AS TEXT) || \",\" || CAST(boxid AS TEXT)" + having;
		}
		Log.d("Phonebook.onCreateLoader: selection = " + selection);
		
		// Sorting by first or last name joins the upper-cased name parts with realname, so
		// contacts without split names still sort by their full name; LOCALIZED collation sorts by
		// the device locale.
		String sortColumn;
		int sort = Settings.getPreference(context, boxId, "phonebookSorting", Phonebook.SORT_BY_NAME);
		if (sort == Phonebook.SORT_BY_FIRST_NAME) {
			sortColumn = "UPPER(firstname) || UPPER(realname) || UPPER(lastname) || UPPER(realname) COLLATE LOCALIZED";
		} else if (sort == Phonebook.SORT_BY_NAME) {
			sortColumn = "UPPER(realname) COLLATE LOCALIZED";
		} else {
			sortColumn = "UPPER(lastname) || UPPER(realname) || UPPER(firstname) || UPPER(realname) COLLATE LOCALIZED";
		}
		
		Log.d("Phonebook.onCreateLoader: sortColumn = " + sortColumn);
		String[] projection = {
				BaseColumns._ID,
				"boxid",
				"phonebookid",
				"phonebookorderedid",
				"phonebookname",
				"realname",
				"firstname",
				"lastname",
				"email",
				"imageurl",
				"GROUP_CONCAT(number) AS numbers",
				"GROUP_CONCAT(nakednumber) AS nakednumbers",
				"GROUP_CONCAT(type) AS types",
				"SUM(quickdial) AS quickdial",
				"SUM(prio) AS prio",
				"GROUP_CONCAT(vanity, \"\") AS vanity",
				"featuresDoorsphone",
				"modtime",
				"uniqueid",
				sortColumn + " AS SORT_COLUMN"};
				
		// The sort expression is selected as SORT_COLUMN and used as the sort order by name.
		return new CursorLoader(context, PhonebookEntry.PhonebookColumns.CONTENT_URI, projection, selection, null, "SORT_COLUMN");
	}
	
	/**
	 * Turns one phonebook XML document into contacts. Every number inside "telephony" becomes a
	 * PhonebookEntry with the raw number, a naked number keeping only digits, "+", "*" and "#",
	 * and a number extended by country and area code. Parse errors are logged, and the contacts
	 * read so far are returned.
	 */
	public static PhonebookArray parse(Context context, String xml, int boxId, int phonebookId, int phonebookOrderedId) {
		Log.d("Phonebook.parse: boxId = " + boxId + ", phonebookId = " + phonebookId);
		String countryCode = Settings.getPreference(context, boxId, "countrycode", "");
		String areaCode = Settings.getPreference(context, boxId, "areacode", "");
		
		PhonebookArray result = new PhonebookArray();
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off when the parser supports
			// it; if it does not, the failure is only logged and parsing goes on.
			try {
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				Log.w("Phonebook.parse", pce);
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));
			doc.getDocumentElement().normalize();
			
			// The first "phonebook" element's name attribute is used when it is present and not
			// empty, otherwise the fixed default.
			String phonebookName = "Telefonbuch";
			NodeList nodeList = doc.getElementsByTagName("phonebook");
			if (nodeList != null && nodeList.getLength() > 0) {
				Element e = (Element)nodeList.item(0);
				phonebookName = e.getAttribute("name");
				if (phonebookName == null || phonebookName.isEmpty()) {
					phonebookName = "Telefonbuch";
				}
			}
				
			nodeList = doc.getElementsByTagName("contact");
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					
					PhonebookContact phonebookContact = new PhonebookContact();
					
					// numbers
					Element parent = (Element)node;
					Node telephonyNums = Tools.getFirstElementByTag(parent, "telephony");
					if (telephonyNums != null) {
						Element e = (Element)telephonyNums;
						NodeList elementsNum = e.getElementsByTagName("number");
						if (elementsNum != null) {
							for (int j = 0; j < elementsNum.getLength(); j++) {
								Node numnode = elementsNum.item(j);
								Element ee = (Element)numnode;
								// Number elements without text are skipped; "type", "vanity",
								// "prio", "quickdial" and "id" come from attributes, and
								// non-numeric values leave the entry's defaults alone.
								if (numnode != null && numnode.getFirstChild() != null) {
									String number = numnode.getFirstChild().getNodeValue();
									if (Tools.isNotEmpty(number)) {
										PhonebookEntry phonebookEntry = new PhonebookEntry();
										phonebookContact.add(phonebookEntry);
										
										String type = ee.getAttribute("type");
										String vanity = ee.getAttribute("vanity");
										String prio = ee.getAttribute("prio");
										String quickdial = ee.getAttribute("quickdial");
										String id = ee.getAttribute("id");
										
										phonebookEntry.setNumber(number);
										if (Tools.isNotEmpty(number)) {
											// For example "+49 (30) 123-45" becomes "+493012345".
											String containsOnlyNumbers = number.replaceAll("[^0-9+*#]", "");
											phonebookEntry.setNakedNumber(containsOnlyNumbers);
											phonebookEntry.setExtendedNumber(CallsListEntry.getExtendedPhonenumber(containsOnlyNumbers, countryCode, areaCode));
										}
										phonebookEntry.setType(type);
										phonebookEntry.setVanity(vanity);
										if (Tools.isNumeric(prio)) {
											phonebookEntry.setPrio(Integer.parseInt(prio));
										}
										if (Tools.isNumeric(id)) {
											phonebookEntry.setNumberId(Integer.parseInt(id));
										}
										if (Tools.isNumeric(quickdial)) {
											phonebookEntry.setQuickDial(Integer.parseInt(quickdial));
										}
									}
								}
							}
						}
					}
					
					// A contact without numbers gets one empty mobile entry, so it still yields a
					// row and stays in the list.
					if (phonebookContact.isEmpty()) {
						PhonebookEntry phonebookEntry = new PhonebookEntry();
						phonebookEntry.setNumber("");
						phonebookEntry.setNakedNumber("");
						phonebookEntry.setType(TYPE_MOBILE);
						phonebookContact.add(phonebookEntry);
					}
					
					phonebookContact.setPhonebookId(phonebookId);
					phonebookContact.setPhonebookOrderedId(phonebookOrderedId);
					phonebookContact.setPhonebookName(phonebookName);
					// The contact's position in the document, starting at 0, serves as its ordered
					// id and, below, as the fallback unique id.
					phonebookContact.setOrderedId(i);
					phonebookContact.setBoxId(boxId);
					
					// category
					String category = Tools.getTextContentByTag(parent, "category");
					if (Tools.isNumeric(category)) {
						phonebookContact.setCategory(Integer.parseInt(category));
					}
					
					Node person = Tools.getFirstElementByTag(parent, "person");
					Element personElement = (Element)person;
					String realName = Tools.getTextContentByTag(personElement, "realName");
					Log.d("Phonebook.parse: realName = \"" + realName + "\" => \"" + Tools.replaceUmlaut(realName) + "\"");
					phonebookContact.setRealName(Tools.replaceUmlaut(realName));
					// Only realName is read, so the first and last name are derived from it, after
					// replaceUmlaut.
					phonebookContact.setFirstAndLastName(Tools.replaceUmlaut(realName));
					String imageUrl = Tools.getTextContentByTag(personElement, "imageURL");
					phonebookContact.setImageUrl(imageUrl);
					
					Node services = Tools.getFirstElementByTag(parent, "services");
					if (services != null) {
						Element e = (Element)services;
						NodeList elementsEmail = e.getElementsByTagName("email");
						if (elementsEmail != null) {
							for (int j = 0; j < elementsEmail.getLength(); j++) {
								Node emails = elementsEmail.item(j);
								if (emails.getFirstChild() != null) {
									String email = emails.getFirstChild().getNodeValue();
									// Each email element overwrites the previous one, so the last
									// non-empty one is kept.
									phonebookContact.setEmail(email);
								}
							}
						}
					}
					
					String modTime = Tools.getTextContentByTag(parent, "mod_time");
					if (Tools.isNumeric(modTime)) {
						Calendar cal = Calendar.getInstance();
						// mod_time is in seconds; multiplying by 1000 gives milliseconds, for
						// example 1000 becomes 1000000 ms. Without a numeric value, the current
						// time is used.
						cal.setTimeInMillis(Long.parseLong(modTime) * 1000);
						phonebookContact.setModTime(cal);
					} else {
						phonebookContact.setModTime(new GregorianCalendar());
					}
					
					String uniqueId = Tools.getTextContentByTag(parent, "uniqueid");
					if (Tools.isNumeric(uniqueId)) {
						phonebookContact.setUniqueId(Long.parseLong(uniqueId));
					} else {
						phonebookContact.setUniqueId(i);
					}
										
					Log.d("Phonebook.parse: phonebookContact = " + phonebookContact);
					
					// Contacts whose real name starts with "~" are dropped from the result.
					if (!phonebookContact.isEmpty() && !phonebookContact.getRealName().startsWith("~")) {	// skip items starting with ~
						result.add(phonebookContact);
					}
				}
			}
		} catch (Exception e) {
			Log.w("Phonebook.parse", e);
		}
		
		Log.d("Phonebook.parse: result.size = " + result.size());
		
		return result;
	}
	
	/**
	 * Maps a stored type to display text: name and email get their own strings, others are looked
	 * up in the phoneTypeEntryValues array and shown with the matching phoneTypeEntries entry. An
	 * empty or null type gives "".
	 */
	public static String replaceNumberType(Context context, String type) {
		if (Tools.isNotEmpty(type)) {
			if (type.equals(TYPE_NAME)) {
				return context.getString(R.string.name);
			} else if (type.equals(TYPE_EMAIL)) {
				return context.getString(R.string.emailAddress);
			} else {
				return Tools.resArrayEntry(context, R.array.phoneTypeEntries, R.array.phoneTypeEntryValues, type);
			}
		} else {
			return "";
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Clicks are ignored while the refresh animation runs, since the cursor may be replaced
		// during the sync.
		if (!isRefreshAnimationActive()) {	// no clicks during sync
			getCursor().moveToPosition(position);
			
			int boxId = getCursor().getInt(getCursor().getColumnIndex("boxid"));
			int phonebookId = getCursor().getInt(getCursor().getColumnIndex("phonebookid"));
			int phonebookOrderedId = getCursor().getInt(getCursor().getColumnIndex("phonebookorderedid"));
			String phonebookName = getCursor().getString(getCursor().getColumnIndex("phonebookname"));
			long uniqueId = getCursor().getLong(getCursor().getColumnIndex("uniqueid"));
			Log.d("Phonebook.onListItemClick: boxId = " + boxId + ", phonebookId = " + phonebookId + ", phonebookOrderedId = " + phonebookOrderedId + ", phonebookName = " + phonebookName + ", uniqueId = " + uniqueId);
			
			Intent intent = new Intent(getActivity(), PhonebookDetailsActivity.class);
			intent.putExtra("boxid", boxId);
			intent.putExtra("phonebookId", phonebookId);
			intent.putExtra("phonebookOrderedId", phonebookOrderedId);
			intent.putExtra("phonebookName", phonebookName);
			intent.putExtra("id", uniqueId);
			
			// In picker mode the caller's name and number are passed on, and the details screen
			// opens in MODE_ADD so they can be added to the clicked contact.
			if (Tools.isNotEmpty(name) || Tools.isNotEmpty(phonenumber)) {
				intent.putExtra("name", name);
				intent.putExtra("phonenumber", phonenumber);
				intent.putExtra("mode", Phonebook.MODE_ADD);
			} else {
				intent.putExtra("mode", Phonebook.MODE_VIEW);
			}
			
			activityResultHelper.launch(intent, this::handleDetailsResult);
		}
	}
	
	@Override
	public boolean onFloatingActionButtonClicked(int boxId) {
		// Does nothing unless the box is set up. Adding is limited to the full version, and the
		// base class must return true before the details screen opens. The method returns true in
		// every case.
		if (Connection.isSetupedOrMessage(context, boxId)) {
			if (Tools.isFull()) {
				if (super.onFloatingActionButtonClicked(boxId)) {
					Intent intent = new Intent(getActivity(), PhonebookDetailsActivity.class);
					intent.putExtra("boxid", boxId);
					intent.putExtra("mode", Phonebook.MODE_ADD);
					intent.putExtra("name", name);
					intent.putExtra("phonenumber", phonenumber);
					activityResultHelper.launch(intent, this::handleDetailsResult);
				}
			} else {
				Main.dialogOnlyPro(context, R.string.add);
			}
		}
		
		return true;
	}
	
	/**
	 * Only RESULT_OK with data counts. Deleting, adding or editing starts a refresh of the box
	 * named in the result, falling back to the current box. In picker mode the result is handed to
	 * the calling activity, which then finishes.
	 */
	private void handleDetailsResult(ActivityResult result) {
		if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
			int boxId = result.getData().getIntExtra("boxid", this.boxId);
			int mode = result.getData().getIntExtra("mode", MODE_UNDEFINED);
			Log.d("Phonebook.handleDetailsResult: boxId = " + boxId + ", mode = " + mode + ", phonebookId = " + result.getData().getIntExtra("phonebookId", 0));
			if (mode == MODE_DELETE || mode == MODE_ADD || mode == MODE_EDIT) {
				refresh(boxId);
			}
			
			if (Tools.isNotEmpty(name) || Tools.isNotEmpty(phonenumber)) {
				getActivity().setResult(Activity.RESULT_OK, result.getData());
				getActivity().finish();
			}
		}
	}
	
	@NonNull
	public static SortedMap<Integer, String> parsePhonebookIds(Context context, String xml) {
		Log.d("Phonebook.parsePhonebookIds");
		SortedMap<Integer, String> result = new TreeMap<>();
		
		if (xml == null || xml.isEmpty()) {
			return result;
		}
		
		Pattern p1 = Pattern.compile("gPhoneBooks.books\\[[0-9]+\\] = \\{\nId: \"([0-9]+)\",\nName: \"(.*?)\"");
		Matcher m1 = p1.matcher(xml);
		while (m1.find()) {
			if (m1.groupCount() == 2) {
				Log.d("Phonebook.parsePhonebookIds.1: id = " + m1.group(1) + ", Name = " + m1.group(2));
				result.put(Integer.parseInt(m1.group(1)), m1.group(2));
			}
		}
		
		if (result.isEmpty()) {
			Pattern p2 = Pattern.compile("gPhoneBooks.books\\[([0-9])\\] = \\{\nId: \"([0-9]+)\",");
			Matcher m2 = p2.matcher(xml);
			while (m2.find()) {
				if (m2.groupCount() == 2) {
					Log.d("Phonebook.parsePhonebookIds.2: id = " + m2.group(2));
					result.put(Integer.parseInt(m2.group(2)), context.getString(R.string.phonebook));
				}
			}
		}
		
		if (result.isEmpty()) {
			Pattern p3 = Pattern.compile("<label for=\"uiBookid:([0-9]+)\">(.*?)\n*</label>");
			Matcher m3 = p3.matcher(xml);
			while (m3.find()) {
				if (m3.groupCount() == 2) {
					Log.d("Phonebook.parsePhonebookIds.3: id = " + m3.group(1) + ", label = " + m3.group(2));
					result.put(Integer.parseInt(m3.group(1)), m3.group(2));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Loads one phonebook and replaces its rows in the database. For boxes with sub version 05.27
	 * or newer and phonebook ids above 7, a sync request is posted before reading.
	 */
	public static void refresh(Context context, Connection connection, int boxId, int phonebookId, int phonebookOrderedId, String phonebookName) throws Exception {
		Log.d("Phonebook.refresh: boxId = " + boxId + ", phonebookId = " + phonebookId + ", phonebookOrderedId = " + phonebookOrderedId + ", phonebookName = " + phonebookName);
		if (BoxInfo.hasMinSubVersion(context, boxId, "05.27") && phonebookId > 7) {
			Map<String,String> params = new HashMap<>();
			params.put("sync_fonbook", String.valueOf(phonebookId));
			params.put("search_word", "");
			connection.postWithSidToString("/fon_num/fonbook_list.lua", params);
		}
		
		String xml = Tools.convertStreamToString(context, connection.readPhonebook(phonebookId, phonebookName), "UTF-8");
		// A U+FFFD replacement character in the text means the bytes were not valid UTF-8, so the
		// phonebook is downloaded again and decoded as ISO-8859-1.
		if (Tools.isNotEmpty(xml) && xml.contains("\uFFFD")) {
			Log.d("Phonebook.refresh: wrong charSet, switch to ISO-8859-1");
			xml = Tools.convertStreamToString(context, connection.readPhonebook(phonebookId, phonebookName), "ISO-8859-1");
		}
		// With the "logs" preference on, the raw XML is saved per box as phonebook<id>.xml.
		if (Settings.getPreference(context, "logs", false)) {
			Tools.writeStringToSD(context, boxId, "phonebook" + phonebookId + ".xml", xml);
		}
		PhonebookArray phonebookArray = parse(context, xml, boxId, phonebookId, phonebookOrderedId);
		
		PhonebookDatabase.getInstance().update(context.getContentResolver(), phonebookArray, boxId, phonebookId);
	} 
	
	/**
	 * Refreshes every phonebook of a box. It reads the list page (the Lua page on sub version
	 * 05.27 or newer, the older page otherwise), refreshes each phonebook in ascending id order,
	 * and stores two maps: phonebookids (id to name) and phonebookorderedids (position to name).
	 * It then passes the id map to the database delete, stores the refresh time and broadcasts the
	 * end of the refresh animation to this list and to CallLock.
	 */
	public static void refresh(Context context, Connection connection, int boxId, int phonebookId) throws Exception {
		Log.d("Phonebook.refresh: boxId = " + boxId + ", phonebookId = " + phonebookId);
		
		InputStream phonebooksRaw;
		if (BoxInfo.hasMinSubVersion(context, boxId, "05.27")) {
			phonebooksRaw = connection.getWithSid("/fon_num/fonbook_select.lua", "");
		} else {
			phonebooksRaw = connection.readPage("fonbuch", "fon");
		}
		String phonebooksHtml = Tools.convertStreamToString(context, phonebooksRaw, "UTF-8");
		
		if (Settings.getPreference(context, "logs", false)) {
			Tools.writeStringToSD(context, boxId, "phonebooklist.html", phonebooksHtml);
		}
		
		SortedMap<Integer, String> phonebookIds = parsePhonebookIds(context, phonebooksHtml);
		SortedMap<Integer, String> phonebookOrderedIds = new TreeMap<>();
		
		// If no phonebook can be found on the page, id 0 with the generic name is assumed.
		if (phonebookIds.isEmpty()) {
			phonebookIds.put(0, context.getString(R.string.phonebook));
		}
		Log.d("Phonebook.refresh: phonebookIds = " + phonebookIds);
 		
		// orderedId only counts refreshed phonebooks. Without the full version, ids {0, 1, 9} give
		// ordered ids 0 and 1, and id 9 is skipped because it exceeds MAX_PHONEBOOKS.
		int orderedId = 0;
		for (Map.Entry<Integer,String> entry : phonebookIds.entrySet()) {
			if (Tools.isFull() || entry.getKey() <= MAX_PHONEBOOKS) {
				String phonebookName = entry.getValue();
				refresh(context, connection, boxId, entry.getKey(), orderedId, phonebookName);
				phonebookOrderedIds.put(orderedId++, phonebookName);
			}
		}
		Log.d("Phonebook.refresh: phonebookOrderedIds = " + phonebookOrderedIds);
		
		// The stored id map is what dialogFilter offers as filter choices.
		SettingsDatabase.getInstance().putIntegerStringMap(context.getContentResolver(), boxId, "phonebookids", phonebookIds);
		SettingsDatabase.getInstance().putIntegerStringMap(context.getContentResolver(), boxId, "phonebookorderedids", phonebookOrderedIds);
		
		Log.d("Phonebook.refresh: phonebookIds = " + SettingsDatabase.getInstance().getIntegerStringMap(context.getContentResolver(), boxId, "phonebookids", null));
		Log.d("Phonebook.refresh: phonebookOrderedIds = " + SettingsDatabase.getInstance().getIntegerStringMap(context.getContentResolver(), boxId, "phonebookorderedids", null));
		
		Log.d("Phonebook.refresh: deleted = " + PhonebookDatabase.getInstance().delete(context.getContentResolver(), boxId, phonebookIds));
		
		SettingsDatabase.getInstance().put(context.getContentResolver(), boxId, "lastrefreshphonebook", GregorianCalendar.getInstance().getTimeInMillis());
		
		context.sendBroadcast(new Intent(Phonebook.INTENT_UPDATE).putExtra("action", "stopRefreshAnimation"));
		context.sendBroadcast(new Intent("de.galdeto.boxtogo.CallLock.UPDATE").putExtra("action", "stopRefreshAnimation"));
	}
	
	/**
	 * Starts a Service
	 */
	@Override
	public void refresh(int boxId) {
		Log.d("Phonebook.refresh: boxId = " + boxId);
		
		startRefreshAnimation();
		
		// The actual download runs in ConnectionService; "manual" marks it as started by the user.
		Intent i = new Intent(context, ConnectionService.class);
		i.putExtra("action", "phonebook");
		i.putExtra("boxid", boxId);
		i.putExtra("manual", true);
		Main.startService(context, i);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The filter menu is hidden when all boxes are shown (box id -1).
		Tools.setMenuItemVisibility(menu, R.id.menuFilter, BoxChoose.getBoxId(context) != -1);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		Log.d("Phonebook.onCreateOptionsMenu");
		 
		inflater.inflate(R.menu.phonebook, menu);
		
		// Without the full version the filter item stays visible but is disabled, and
		// onOptionsItemSelected also ignores it.
		if (!Tools.isFull()) {
			Tools.disableActionBarMenuItem(context, menu.findItem(R.id.menuFilter));
		}
		// Search is offered only when the current cursor has rows.
		menu.findItem(R.id.menuSearch).setVisible(getCursor() != null && getCursor().getCount() > 0);
		getSearchView().setQueryHint(getString(R.string.searchNameOrPhonenumber));
	}
	
    /**
     * Offers one checkbox per stored phonebook, checked unless its filter preference is false.
     * listKeys and list both come from the same sorted map, so position "which" maps back to the
     * right phonebook id. Each toggle is saved at once and the cursor reloaded, so onCreateLoader
     * applies the new filter.
     */
    private void dialogFilter() {
        int boxId = BoxChoose.getBoxId(context);
        SortedMap<Integer,String> phonebookIds = SettingsDatabase.getInstance().getIntegerStringMap(context.getContentResolver(), boxId, "phonebookids", null);
        if (phonebookIds != null && !phonebookIds.isEmpty()) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			Log.d("Phonebook.dialogFilter: phonebookIds = " + phonebookIds);
			String[] list = phonebookIds.values().toArray(new String[0]);
			List<Integer> listKeys = new ArrayList<>(phonebookIds.keySet());
			boolean[] selected = new boolean[phonebookIds.size()];
			int i = 0;
			for (Map.Entry<Integer, String> entry : phonebookIds.entrySet()) {
				selected[i] = Settings.getPreference(context, boxId, PREF_PREFIX_FILTER + entry.getKey(), true);
				i++;
			}
			b.setMultiChoiceItems(list, selected, (dialog, which, isChecked) -> {
				Settings.setPreference(context, boxId, PREF_PREFIX_FILTER + listKeys.get(which), isChecked);
				refreshCursor();
				getAdapter().refresh();
			});
			b.setTitle(R.string.filter);
			b.show();
		}
    }
    
	/**
	 * Stores the chosen list position directly as "phonebookSorting", which onCreateLoader
	 * compares with the SORT_BY_ constants, then reloads the cursor and closes the dialog.
	 */
	private void dialogSort() {
		Log.d("Phonebook.dialogSort");
		
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		int select = Settings.getPreference(context, boxId, "phonebookSorting", Phonebook.SORT_BY_NAME);
		b.setSingleChoiceItems(R.array.phonebookSortEntries, select, (dialog, which) -> {
			Settings.setPreference(context, boxId, "phonebookSorting", which);
			refreshCursor();
			getAdapter().refresh();
			dialog.dismiss();
		});
		b.setTitle(R.string.sort);
		b.show();
	}
	
	@Override
    public void onResume() {
        super.onResume();
		// A scroll that was still in progress when the fragment was left could leave the scrolling
		// flag set; it is cleared on return.
		getPhonebookAdapter().setScrolling(false);
    }

	@Override
	public void onDestroyView() {
		// The adapter and its lookup thread are made anew with the next view.
		getPhonebookAdapter().quit();
		super.onDestroyView();
	}
      
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuFilter && Tools.isFull()) {
			dialogFilter();
			return true;
		} else if (id == R.id.menuSort) {
			dialogSort();
			return true;
		} else if (id == R.id.menuRefreshPhotos) {
			refreshPhotos();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Clears the contact cache and deletes every file in the photo directory, then redraws the
	 * list and refreshes the current box, or each box when all are shown. Like item clicks, it
	 * does nothing during a running sync.
	 */
	private void refreshPhotos() {
		if (!isRefreshAnimationActive()) {	// no clicks during sync
			application.clearContactCache();
			
			File externalStorage = Tools.appDirectory(context);
			File fileDirectory = new File(externalStorage, context.getString(R.string.directoryPhotos));
			File[] files = fileDirectory.listFiles();
			if (files != null) {
				for (File file : files) {
					new File(fileDirectory, file.getName()).delete();
				}
			}
			getAdapter().notifyDataSetChanged();
			
			if (boxId == -1) {
				for (int boxId : BoxChoose.getBoxIdSet(context)) {
					refresh(boxId);
				}
			} else {
				refresh(boxId);
			}
		}
	}
	
	@Override
	public String getTitle() {
		return getString(R.string.phonebook);
	}
	
	@Override
	protected String getUpdateReceiverAction() {
		return INTENT_UPDATE;
	}
	
	@Override
	public String getTab() {
		return "phonebook";
	}

	@Override
	public List<String> getPrintData(Cursor cursor) {
		List<String> result = super.getPrintData(cursor);
		String realname = cursor.getString(cursor.getColumnIndex("realname"));
		String types = cursor.getString(cursor.getColumnIndex("types"));
		String numbers = cursor.getString(cursor.getColumnIndex("numbers"));
		String email = cursor.getString(cursor.getColumnIndex("email"));
		
		String[] tarray = types.split(",");
		String[] narray = numbers.split(",");

		String phonenumbers = "";
		result.add(realname);
		if (tarray.length > 0 && narray.length > 0) {
			for (int i = 0; i < tarray.length; i++) {
				if (Tools.isNotEmpty(tarray[i])) {
					String type = replaceNumberType(context, tarray[i]);
					phonenumbers += (Tools.isNotEmpty(type) ? type + ": " + narray[i] : narray[i]) + "<br>";
				}
			}
		}
		result.add(phonenumbers);
		result.add(!Tools.isNotEmpty(email) ? "" : email);

		return result;
	}
	
	@Override
	protected String getOpeningTag(int format) {
		// Format 1 is the XML export and needs the enclosing phonebook elements; other formats
		// need no wrapper.
		return (format == 1 ? "<phonebooks>" + "<phonebook>" : "");
	}

	@Override
	protected String getClosingTag(int format) {
		return (format == 1 ? "</phonebook></phonebooks>" : "");
	}
	
	@Override
	protected Map<Integer, String> getExportFormat() {
		// Format 3 (vCard) is added to the export formats of the base class.
		Map<Integer, String> map = super.getExportFormat();
		map.put(3, getString(R.string.exportFormatVcf));
		return map;
	}
	
	@Override
	protected String getExportFilename(int boxId, int format) {
		return getString(format == 1 ? R.string.exportFilenameXml : R.string.exportFilenameVcf, boxId);
	}
	
	@Override
	public String getExportData(Cursor cursor, int format) {
		Log.d("cursor = " + DatabaseUtils.dumpCursorToString(cursor));
		StringBuilder s = new StringBuilder();
		
		String realname = cursor.getString(cursor.getColumnIndex("realname"));
		String firstname = cursor.getString(cursor.getColumnIndex("firstname"));
		String lastname = cursor.getString(cursor.getColumnIndex("lastname"));
		String numbers = cursor.getString(cursor.getColumnIndex("numbers"));
		String types = cursor.getString(cursor.getColumnIndex("types"));
		String email = cursor.getString(cursor.getColumnIndex("email"));
		
		if (format == 1) {
			s.append("\t<contact>\n");
			s.append("\t\t<person>\n");
			s.append("\t\t\t<realName>");
			s.append(Tools.escapeXMLString(realname));
			s.append("</realName>\n");
			s.append("\t\t</person>\n");

			if (Tools.isNotEmpty(numbers) && Tools.isNotEmpty(types)) {
				String[] narray = numbers.split(",");
				String[] tarray = types.split(",");

				s.append("\t\t<telephony nid=\"");
				// nid holds the count of all numbers, including any whose type is empty and which
				// are not written.
				s.append(narray.length);
				s.append("\">\n");
				for (int i = 0; i < tarray.length; i++) {
					if (Tools.isNotEmpty(tarray[i])) {
						s.append("\t\t\t<number id=\"");
						s.append(i);
						s.append("\" type=\"");
						s.append(tarray[i]);
						s.append("\"");
						// quickdial and prio are sums and vanity is a concatenation over the
						// contact's rows, so they are written only once, on the first number.
						if (i == 0) {
							int quickdial = cursor.getInt(cursor.getColumnIndex("quickdial"));
							if (quickdial > 0) {
								s.append(" quickdial=\"");
								s.append(quickdial);
								s.append("\"");
							}
							int prio = cursor.getInt(cursor.getColumnIndex("prio"));
							if (prio > 0) {
								s.append(" prio=\"");
								s.append(prio);
								s.append("\"");
							}
							String vanity = cursor.getString(cursor.getColumnIndex("vanity"));
							if (Tools.isNotEmpty(vanity)) {
								s.append(" vanity=\"");
								s.append(vanity);
								s.append("\"");
							}
						}
						s.append(">");
						s.append(narray[i]);
						s.append("</number>\n");
					}
				}
				s.append("\t\t</telephony>\n");
			}

			if (Tools.isNotEmpty(email)) {
				s.append("\t\t<services>\n");
				s.append("\t\t\t<email>");
				s.append(Tools.escapeXMLString(email));
				s.append("</email>\n");
				s.append("\t\t</services>\n");
			}

			String doorsphone = cursor.getString(cursor.getColumnIndex("featuresDoorsphone"));
			if (Tools.isNotEmpty(doorsphone)) {
				s.append("\t\t<features doorphone=\"");
				s.append(doorsphone);
				s.append("\"/>\n");
			}
			
			s.append("\t</contact>\n");
		} else if (format == 3) {
			s.append("BEGIN:VCARD\r\n");
			s.append("VERSION:3.0\r\n");
			// N and a FN of the form "first last" are written only when both name parts exist;
			// otherwise FN falls back to realname.
			if (Tools.isNotEmpty(firstname) && Tools.isNotEmpty(lastname)) {
				s.append("FN:");
				s.append(firstname);
				s.append(" ");
				s.append(lastname);
				s.append("\r\n");
				s.append("N:");
				s.append(lastname);
				s.append(";");
				s.append(firstname);
				s.append("\r\n");
			} else {
				s.append("FN:");
				s.append(realname);
				s.append("\r\n");
			}
			
			if (Tools.isNotEmpty(numbers) && Tools.isNotEmpty(types)) {
				String[] narray = numbers.split(",");
				String[] tarray = types.split(",");
				for (int i = 0; i < tarray.length; i++) {
					if (Tools.isNotEmpty(tarray[i])) {
						s.append("TEL;TYPE=");
						// A "label:" prefix is stripped from the type, so "label:Office" becomes
						// TYPE=Office.
						s.append(tarray[i].replace("label:", ""));
						s.append(":");
						s.append(narray[i]);
						s.append("\r\n");
					}
				}
			}
			if (Tools.isNotEmpty(email)) {
				s.append("EMAIL;TYPE=PREF,INTERNET:");
				s.append(email);
				s.append("\r\n");
			}
			s.append("END:VCARD\r\n\r\n");
		}
		
		return s.toString();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("Mailbox.onConfigurationChanged");
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// While the list is touched or flung the adapter's scrolling flag is set; when the list
		// comes to rest the flag is cleared and the list redrawn, so rows bound during scrolling
		// are bound again with the flag cleared.
		if (scrollState == SCROLL_STATE_IDLE) {
			getPhonebookAdapter().setScrolling(false);
			getPhonebookAdapter().notifyDataSetChanged();
		} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
			getPhonebookAdapter().setScrolling(true);
		}
	}
	
	/**
	 * Looks for a cached photo named "<id>_<boxId>.jpg" in the photo directory, for example
	 * "12_2.jpg". For box id -1 every known box is tried and the first existing file is decoded,
	 * in set order. Returns null for an empty id or when no file exists.
	 */
	public static Bitmap loadPhotoFromSdCard(Context context, int boxId, String id) {
		Bitmap photo = null;
		if (!Tools.isEmpty(id)) {
			File externalStorage = Tools.appDirectory(context);
			File fileDirectory = new File(externalStorage, context.getString(R.string.directoryPhotos));
			Log.d("loadPhotoFromSdCard.lookup: fileDirectory = " + fileDirectory);
			Set<Integer> boxIds = new HashSet<>();
			if (boxId == -1) {
				boxIds.addAll(BoxChoose.getBoxIdSet(context));
			} else {
				boxIds.add(boxId);
			}
			for (int b : boxIds) {
				File fileMp4 = new File(fileDirectory, id + "_" + b + ".jpg");
				if (fileMp4.exists()) {
					Log.d("loadPhotoFromSdCard.lookup.load: boxId = " + b + ", fileJpg = " + fileMp4);
					
					photo = BitmapFactory.decodeFile(fileMp4.toString());
					break;
				}
			}
		}
		return photo;
	}
	
	/**
	 * Tries the given box first and then all boxes, so a photo cached under another box id is
	 * still found.
	 */
	public static Bitmap loadPhotoFromSdCardPref(Context context, int boxId, String id) {
		Bitmap photo = loadPhotoFromSdCard(context, boxId, id);
		if (photo == null) {
			photo = loadPhotoFromSdCard(context, -1, id);
		}
		return photo;
	}
	
	public static Bitmap downloadPhotoFromFritzBox(Context context, int boxId, String imageUrl, File fileJpg, long modTime) {
		String file = Tools.match(imageUrl, "file:\\/\\/(.*?)$");
		Log.d("Phonebook.downloadPhotoFromFritzBox: boxId = " + boxId + ", imageUrl = " + imageUrl + ", url = " + file + ", file = " + fileJpg);
		Bitmap photo = null;
		
		if (Tools.isNotEmpty(file)) {
			try {
				Connection connection = Connection.connectionHelper(context, boxId, "photo");
				InputStream is = connection.getWithSid("/lua/photo.lua", "photo=" + file);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first download only reads the image size; the stream is then closed and the
				// image fetched again for real decoding.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				is.close();
				
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				int inSampleSize = 1;
				// Halves while both halves stay at least PHOTO_SIZE. For 400x300: 200x150 gives 2,
				// 100x75 gives 4; 50x37 fails, so the image is decoded at 1/4, about 100x75.
				while ((imageWidth / 2 >= PHOTO_SIZE) && (imageHeight / 2 >= PHOTO_SIZE)) {
					imageWidth /= 2;
					imageHeight /= 2;
					inSampleSize *= 2;
				}
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = inSampleSize;
				InputStream is2 = connection.getWithSid("/lua/photo.lua", "photo=" + file);
				photo = BitmapFactory.decodeStream(is2, null, options2);
				is2.close();
				
				fileJpg.createNewFile();
				ByteArrayOutputStream outstr = new ByteArrayOutputStream();
				Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
				// The scaled bitmap is re-encoded at JPEG quality 100 and written in one piece to
				// the cache file.
				photo.compress(compressFormat, 100, outstr);
				try (OutputStream fos = new FileOutputStream(fileJpg)) {
					fos.write(outstr.toByteArray());
				}
				fileJpg.setLastModified(modTime);
			} catch (Exception e) {
				Log.w("Phonebook.downloadPhotoFromFritzBox", e);
			}
		}
		return photo;
	}
}
