/*
 * Lets the user block or unblock the number of one call-list entry on a box, as a call lock entry
 * on the box, as an entry in the box's blocking phonebook, or in a locally stored call monitor
 * blacklist. onCreate reads the call from the launching intent, loads per-box preferences and
 * decides which blocking mode is offered, while the back and next buttons trim trailing digits so
 * that a number range can be blocked. lock and unlock run box requests on background threads,
 * which report back only through the handler as message, errormessage or data bundle entries. The
 * handler shows the result, opens follow-up dialogs and hides the progress bar, while the
 * broadcast receiver lets other components start or stop that bar while the activity is resumed.
 */
package de.galdeto.boxtogo.callslist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.contact.ContactList;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.exceptions.BoxToGoException;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CallLock extends BoxToGoActivity {
    
    /**
     * Action of the broadcast this activity listens for between onResume and onPause; its "action"
     * extra selects startRefreshAnimation or stopRefreshAnimation.
     */
    public final static String INTENT_UPDATE = "de.galdeto.boxtogo.CallLock.UPDATE";
    
    /**
     * Self reference used inside anonymous classes and lambdas, where this would name the inner
     * object instead of the activity.
     */
    private CallLock context;
    
    RadioButton radioButtonCallLock;
    RadioButton radioButtonPhonebook;
    
    CheckBox checkBoxCallMonitor;
    
    /**
     * Count of trailing digits cut from the number, with 0 meaning the full number; the displayed
     * text, the lock requests and the blacklist lookups all use it.
     */
    private int mask = 0;
    
    /**
     * Box whose preferences and connection every read and write in this class uses; taken from the
     * call entry.
     */
    private int boxId;
    private String name;
    private String phonenumber;
    String countryCode;
    String areaCode;
    /**
     * Number expanded with the box's country and area code, compared against stored call locks
     * that are expanded the same way.
     */
    private String extendedPhonenumber;
    
    private BroadcastReceiver updateReceiver;

    
    /**
     * Drops the last mask characters and appends sign only when something was dropped. Example:
     * "0301234567" with mask 2 and sign "*" gives "03012345*", with sign "" it gives "03012345",
     * and with mask 0 the number comes back unchanged.
     */
    private String getMaskedPhonenumber(String number, String sign) {
        return number.subSequence(0, number.length() - mask) + (mask > 0 ? sign : "");
    }
    
    /**
     * Parses the blacklist preference text into a ContactList and tries the short number first,
     * then the expanded number only if that finds nothing, both masked with "*" so a stored range
     * matches. Returns null when neither matches.
     */
    private Contact getCallMonitorBlacklistContact() {
        Contact contact = null;
        String phonebook = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
        ContactList contactList = new ContactList(phonebook);
        Log.d("CallLock.getCallMonitorBlacklistContact: contactListCallMonitor = " + contactList);
        contact = contactList.get(getMaskedPhonenumber(phonenumber, "*"), countryCode, areaCode);
        if (contact == null) {
            contact = contactList.get(getMaskedPhonenumber(extendedPhonenumber, "*"), countryCode, areaCode);
        }
        Log.d("CallLock.getCallMonitorBlacklistContact: result = " + contact);
        return contact;
    }
    
    /**
     * Returns null, not an empty list, while no blocking phonebook id greater than 0 has been
     * stored, so callers check for both. The fast flag is passed through unchanged to the database
     * read.
     */
    private List<PhonebookEntry> getPhonebookEntries(String phonenumber, boolean fast) {
        List<PhonebookEntry> result = null;
        int id = Settings.getPreference(context, boxId, "blockingPhonebookId", -1);
        if (id > 0) {
            result = PhonebookDatabase.getInstance().readAll(context.getContentResolver(), boxId, phonenumber, id, countryCode, areaCode, fast);
        }
        Log.d("CallLock.getPhonebookEntry: result  = " + result);
        return result;
    }
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("CallLock.onCreate");
        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        Settings.refreshThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.call_lock);
        setTitle(R.string.callLock);
        
        // Created here but registered only in onResume, so animation broadcasts sent while the
        // activity is paused are not received.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                Log.d("CallLock.onCreate.onReceive: action = " + action);
                if ("startRefreshAnimation".equals(action)) {
                    startProgressBar();
                }
                if ("stopRefreshAnimation".equals(action)) {
                    stopProgressBar();
                }
            }
        };
        
        Intent i = getIntent();
        // The launching intent must carry a CallsListEntry under "call"; without it call is null
        // and the next line throws.
        CallsListEntry call = i.getParcelableExtra("call");
        boxId = call.getBoxId();
        name = call.getName();
        phonenumber = call.getPhonenumber();
        countryCode = Settings.getPreference(context, boxId, "countrycode", "");
        areaCode = Settings.getPreference(context, boxId, "areacode", "");
        // Needs countryCode and areaCode, so the two preference reads above must stay before it.
        extendedPhonenumber = call.getExtendedPhonenumber(countryCode, areaCode);
        Log.d("CallLock.onCreate: boxId = " + boxId + ", name = " + name + ", phonenumber = " + phonenumber + ", extendedPhonenumber = " + extendedPhonenumber);

        final TextView textViewPhonenumber = (TextView)findViewById(R.id.textViewPhonenumber); 
        textViewPhonenumber.setText(phonenumber);

        radioButtonCallLock = (RadioButton)findViewById(R.id.radioButtonCallLock);
        Tools.makeBoldTitle(radioButtonCallLock);
        radioButtonCallLock.setChecked(true);
        
        radioButtonPhonebook = (RadioButton)findViewById(R.id.radioButtonPhonebook);
        Tools.makeBoldTitle(radioButtonPhonebook);
        // Fast lookup with the unmasked number, used here only to preselect the phonebook mode.
        List<PhonebookEntry> list = getPhonebookEntries(phonenumber, true);
        // For call type 10 the phonebook option is preselected only if the number is already in
        // the blocking phonebook; for other types the choice last saved by lock is restored. When
        // neither applies, the call-lock button checked above stays selected.
        if (call.getType() == 10) {
            radioButtonPhonebook.setChecked(list != null && !list.isEmpty());
        } else if (Settings.getBoolPreference(context, boxId, "callLockRadioPhonebook")) {
            radioButtonPhonebook.setChecked(true);
        }
        
        // The version checks run after the preselection and override it: below sub-version 06.50
        // only call lock is offered, from 07.24 on only the phonebook.
        if (!BoxInfo.hasMinSubVersion(context, boxId, "06.50")) {
            radioButtonPhonebook.setVisibility(RadioButton.GONE);
            radioButtonCallLock.setChecked(true);
        }
        
        if (BoxInfo.hasMinSubVersion(context, boxId, "07.24")) {
            radioButtonCallLock.setVisibility(RadioButton.GONE);
            radioButtonPhonebook.setChecked(true);
        }
        
        final TextView textViewPhonenumberCaption = (TextView)findViewById(R.id.textViewPhonenumberCaption); 
        
        ImageButton imageButtonBack = (ImageButton)findViewById(R.id.imageButtonBack); 
        // Each press masks one more trailing digit, but only while more than two digits would
        // remain. Example: a 10-digit number stops at mask 8. The caption switches to the range
        // text even when the mask did not grow.
        imageButtonBack.setOnClickListener(view -> {
            if (phonenumber.length() - mask > 2) {
                mask++;
                textViewPhonenumber.setText(getMaskedPhonenumber(phonenumber, "*"));
            }
            textViewPhonenumberCaption.setText(R.string.numberRange);
        });

        ImageButton imageButtonNext = (ImageButton)findViewById(R.id.imageButtonNext); 
        // Reveals one digit per press down to mask 0, where the caption returns to the plain phone
        // number text.
        imageButtonNext.setOnClickListener(view -> {
            if (mask > 0) {
                mask--;
                textViewPhonenumber.setText(getMaskedPhonenumber(phonenumber, "*"));
            }
            if (mask == 0) {
                textViewPhonenumberCaption.setText(R.string.phonenumber);
            }
        });

        final CheckBox checkBoxFilter = (CheckBox)findViewById(R.id.checkBoxFilter);
        Tools.makeBoldTitle(checkBoxFilter);
        // The checkbox shows the inverse of the stored "filter9" flag, which defaults to true, and
        // each click stores the negated checked state.
        checkBoxFilter.setChecked(!Settings.getPreference(context, boxId, "filter9", true));
        checkBoxFilter.setOnClickListener(view -> Settings.setPreference(context, boxId, "filter9", !checkBoxFilter.isChecked()));
        
		final CheckBox checkBoxNotification = (CheckBox)findViewById(R.id.checkBoxNotification);
		Tools.makeBoldTitle(checkBoxNotification);
		// Parsed once here; the click handler edits this same list and writes it back whole as a
		// comma-joined string.
		final List<Integer> lock = Tools.explodeInt(Settings.getPreference(context, boxId, "notificationcalltypes"), ",");
		// Checked means call type 10 is absent from the stored list.
		checkBoxNotification.setChecked(!lock.contains(10));
		checkBoxNotification.setOnClickListener(view -> {
            if (checkBoxNotification.isChecked()) {
                // Integer.valueOf makes this remove the value 10 rather than the element at index
                // 10.
                lock.remove(Integer.valueOf(10));
            } else {
                lock.add(10);
            }
            Settings.setPreference(context, boxId, "notificationcalltypes", Tools.implode(lock, ","));
        });
        
		checkBoxCallMonitor = (CheckBox)findViewById(R.id.checkBoxCallMonitor);
        Tools.makeBoldTitle(checkBoxCallMonitor);
        // Checked when the stored "callmonitorcalllock" flag is false; each click stores the
        // inverse, in the same pattern as the filter checkbox.
        checkBoxCallMonitor.setChecked(!Settings.getBoolPreference(context, boxId, "callmonitorcalllock"));
        checkBoxCallMonitor.setOnClickListener(view -> Settings.setPreference(context, boxId, "callmonitorcalllock", !checkBoxCallMonitor.isChecked()));
        
        Button buttonLock = (Button)findViewById(R.id.buttonLock); 
        buttonLock.setOnClickListener(view -> lock());
        
        Button buttonUnlock = (Button)findViewById(R.id.buttonUnlock);
        // Shown unless the launcher passes showUnlockButton as false.
        buttonUnlock.setVisibility(i.getBooleanExtra("showUnlockButton", true) ? View.VISIBLE : View.GONE);
        buttonUnlock.setOnClickListener(view -> unlock());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registered as not exported, so only broadcasts from this app reach the receiver; paired
        // with the unregister in onPause.
        ContextCompat.registerReceiver(context, updateReceiver, new IntentFilter(INTENT_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (updateReceiver != null) {
            context.unregisterReceiver(updateReceiver);
        }
    }
    
    /**
     * Offers the matching call lock entries as a single-choice list and removes the one picked on
     * a background thread; the result returns through the handler, which finishes the activity on
     * success.
     */
    private void dialogUnlock(HashMap<Integer, String> data) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unlock);
        // Both arrays come from the same unmodified HashMap, whose key and value views iterate in
        // the same order, so keys[which] is the id of the entry shown at values[which].
        final Integer[] keys = data.keySet().toArray(new Integer[]{});
        final String[] values = data.values().toArray(new String[]{});
        
        builder.setSingleChoiceItems(values, -1, (dialog, which) -> {
            dialog.dismiss();
            
            startProgressBar();
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Connection con = Connection.connectionHelper(context, boxId, R.string.callLock);
                        con.removeCallLock(keys[which]);
                        Tools.sendMessage(handler, "message", context.getString(R.string.removeCallLockOk));
                    } catch (Exception e) {
                        Log.w("CallLock.dialogUnlock", e);
                        Tools.sendMessage(handler, e);
                    }
                }
            };
            thread.start();
        });
        
        builder.show();
    }
    
    private void startProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // FLAG_NOT_TOUCHABLE makes the window ignore touches while work runs; stopProgressBar
        // clears it, so a path that starts the bar needs a matching stop.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    
    private void stopProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    
    /**
     * Receives the results of the worker threads; the no-argument Handler constructor binds it to
     * the looper of the thread creating the activity, so the dialogs and view calls below run
     * there and not on a worker.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String message = msg.getData().getString("message");
            String errorMessage = msg.getData().getString("errormessage");
            @SuppressWarnings("unchecked")
            HashMap<Integer, String> data = (HashMap<Integer, String>) msg.getData().getSerializable("data");
            Log.d("CallLock.handler: message = " + message + ", errorMessage = " + errorMessage + ", data = " + data);
            // A success message ends the activity with RESULT_OK after the toast.
            if (Tools.isNotEmpty(message)) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            }
            if (Tools.isNotEmpty(errorMessage)) {
                // The not-found text produced by unlockPhonebook is recognized by string
                // comparison and answered with an offer to refresh the phonebook instead of an
                // error dialog.
                if (errorMessage.equals(getString(R.string.phonebookEntryNotFound))) {
                    dialogRefreshPhonebook(R.string.unlock, R.string.phonebookEntryNotFound);
                } else {
                    Tools.dialogError(context, "CallLock", R.string.callLock, errorMessage);
                }
            }
            // Several matching call locks arrive as data and lead to a choice dialog.
            if (data != null && !data.isEmpty()) {
                dialogUnlock(data);
            }
            // Runs for every message, so the bar stops even when no bundle key was set.
            stopProgressBar();
        }
    };
    
    /**
     * Saves the radio choice first so the next onCreate can restore it, then runs the selected
     * mode. Box requests run on worker threads and end in a handler message, while the blacklist
     * update at the end runs right away on the calling thread without waiting for them.
     */
    private void lock() {
        Settings.setPreference(context, boxId, "callLockRadioCallLock", radioButtonCallLock.isChecked());
        Settings.setPreference(context, boxId, "callLockRadioPhonebook", radioButtonPhonebook.isChecked());

        if (radioButtonCallLock.isChecked()) {
            startProgressBar();
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Connection con = Connection.connectionHelper(context, boxId, R.string.callLock);
                        Map<Integer, String> callLocks = con.readCallLocks();
                        Log.d("CallLock.lock: callLocks = " + callLocks);
                        // The box is treated as full at 32 call lock entries; the limit is also
                        // passed into the error text.
                        if (callLocks.size() >= 32) {
                            throw new BoxToGoException("Connection.addCallLock.callLockMaxEntries", getString(R.string.callLockMaxEntries, 32));
                        }
                        // Both sides are compared in expanded form, with the mask applied but no
                        // "*", so an existing lock equal to the chosen number or range stops the
                        // add.
                        for (Entry<Integer, String> entry : callLocks.entrySet()) {
                            String extendedCallLock = CallsListEntry.getExtendedPhonenumber(entry.getValue(), countryCode, areaCode);
                            if (getMaskedPhonenumber(extendedPhonenumber, "").equals(extendedCallLock)) {
                                throw new BoxToGoException("Connection.addCallLock.callLockMaxEntries", getString(R.string.alreadyCallLocked));
                            }
                        }
                        // The short number is sent masked without a sign, so a masked number
                        // becomes a prefix entry. Example: "0301234567" with mask 2 is sent as
                        // "03012345".
                        con.addCallLock(name, getMaskedPhonenumber(phonenumber, ""));
                        Tools.sendMessage(handler, "message", context.getString(R.string.callLockOk));
                    } catch (Exception e) {
                        Log.w("CallLock.lock", e);
                        Tools.sendMessage(handler, e);
                    }
                }
            };
            thread.start();
        }
        
        if (radioButtonPhonebook.isChecked()) {
            // Full, not fast, lookup with the "*"-masked number; any hit means the number or range
            // is already in the blocking phonebook, and the user is offered a refresh instead.
            List<PhonebookEntry> list = getPhonebookEntries(getMaskedPhonenumber(phonenumber, "*"), false);
            if (list != null && !list.isEmpty()) {
                dialogRefreshPhonebook(R.string.lock, R.string.alreadyCallLockPhonebook);
            } else {
                startProgressBar();
                final Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Connection con = Connection.connectionHelper(context, boxId, R.string.callLock);
                            
                            // Gets or creates the box's blocking phonebook; a negative id means
                            // none could be obtained.
                            int id = con.getBlockingPhonebookIdOrCreate();
                            if (id < 0) {
                                throw new BoxToGoException("CallsList.lock.receivingPhonebook", context.getString(R.string.errorReceivingBlockingPhonebook));
                            }
                            
                            int orderId = con.getPhonebookOrderedIdFromId(id);
                            // Stored so that getPhonebookEntries can later search this phonebook.
                            Settings.setPreference(context, boxId, "blockingPhonebookId", id);
                            
                            PhonebookContact phonebookContact = new PhonebookContact();
                            phonebookContact.setBoxId(boxId);
                            // One empty entry is added first so that setNumber and setType can
                            // address index 0.
                            phonebookContact.add(new PhonebookEntry());
                            phonebookContact.setNumber(0, getMaskedPhonenumber(phonenumber, "*"));
                            // Falls back to the masked number when the call has no name.
                            phonebookContact.setRealName(Tools.isNotEmpty(name) ? name : getMaskedPhonenumber(phonenumber, "*"));
                            phonebookContact.setType(0, "work");
                            phonebookContact.setPhonebookId(id);
                            phonebookContact.setPhonebookOrderedId(orderId);
                            con.setPhonebookEntry(boxId, 3, phonebookContact, null);
                            
                            Tools.sendMessage(handler, "message", context.getString(R.string.callLockPhonebookOk));
                            
                            // Asks ConnectionService to reload the phonebook so that local lookups
                            // see the new entry; it builds the same intent as refreshPhonebook.
                            Intent broadcastIntent = new Intent(context, ConnectionService.class);
                            broadcastIntent.putExtra("action", "phonebook");
                            broadcastIntent.putExtra("boxid", boxId);
                            broadcastIntent.putExtra("manual", true);
                            Main.startService(context, broadcastIntent);
                            
                        } catch (Exception e) {
                            Log.w("CallLock.lock.phonebook", e);
                            Tools.sendMessage(handler, e);
                        }
                    }
                };
                thread.start();
            }
        }
        
        // The blacklist is extended only in call-lock mode with the checkbox checked, and only
        // when no matching contact exists, so repeated locks add no duplicates.
        if (checkBoxCallMonitor.isChecked() && radioButtonCallLock.isChecked()) {
            Contact contact = getCallMonitorBlacklistContact();
            if (contact == null) {
                String phonebook = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
                ContactList contactList = new ContactList(phonebook);
                // Stored with the "*"-masked number, the form getCallMonitorBlacklistContact
                // searches for.
                contactList.add(new Contact(name, getMaskedPhonenumber(phonenumber, "*")));
                Settings.setPreference(context, boxId, "callmonitorblacklist", contactList.toXml());
            }
        }
    }
    
    /**
     * Starts ConnectionService with the "phonebook" action for this box and manual set to true,
     * without waiting for any result.
     */
    private void refreshPhonebook() {
        Log.d("CallLOck.refreshPhonebook");
        Intent broadcastIntent = new Intent(context, ConnectionService.class);
        broadcastIntent.putExtra("action", "phonebook");
        broadcastIntent.putExtra("boxid", boxId);
        broadcastIntent.putExtra("manual", true);
        Main.startService(context, broadcastIntent);
    }
    
    /**
     * Sends a single-entry contact to the box on a worker thread; on success the handler finishes
     * the activity and a phonebook reload is started.
     */
    private void unlockPhonebook(final PhonebookEntry phonebookEntry) {
        startProgressBar();
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    Connection con = Connection.connectionHelper(context, boxId, R.string.callLock);
                    PhonebookContact contact = new PhonebookContact();
                    contact.add(phonebookEntry);
                    con.setPhonebookEntry(boxId, 2, contact, null);
                    Tools.sendMessage(handler, "message", context.getString(R.string.removeCallLockPhonebookOk));
                    refreshPhonebook();
                } catch (Exception e) {
                    Log.w("CallLock.unlockPhonebook", e);
                    // An exception whose message contains "Internal Server Error" is reported as
                    // phonebookEntryNotFound, which the handler answers with the refresh dialog
                    // instead of a plain error.
                    if (e.getMessage() != null && e.getMessage().contains("Internal Server Error")) {
                        Tools.sendMessage(handler, "errormessage", getString(R.string.phonebookEntryNotFound));
                    } else {
                        Tools.sendMessage(handler, e);
                    }
                }
            }
        };
        thread.start();
    }
    
    /**
     * Only the refresh button is wired; it shows the progress bar and starts the reload, and the
     * bar hides again when a later stopRefreshAnimation broadcast or handler message arrives.
     */
    private void dialogRefreshPhonebook(int title, int message) {
    	Log.d("CallLock.dialogRefreshPhonebook");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.refresh, (dialog, id) -> {
            startProgressBar();
            refreshPhonebook();
        });
        builder.show();
    }
    
    /**
     * Removes the number in the selected mode and, whatever that mode is, also drops a matching
     * call monitor blacklist contact.
     */
    private void unlock() {
        if (radioButtonCallLock.isChecked()) {
            startProgressBar();
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Connection con = Connection.connectionHelper(context, boxId, R.string.callLock);
                        Map<Integer, String> callLocks = con.readCallLocks();
                        Log.d("CallLock.unlock: callLocks = " + callLocks);
                        int found = -1;
                        for (Iterator<Entry<Integer, String>> iterator = callLocks.entrySet().iterator(); iterator.hasNext();) {
                            Entry<Integer, String> entry = iterator.next();
                            String extendedCallLock = CallsListEntry.getExtendedPhonenumber(entry.getValue(), countryCode, areaCode);
                            // Keeps only locks whose expanded value is a prefix of the masked
                            // expanded number, so a range lock also matches; for example a lock
                            // "030123" matches "0301234567". Other entries are removed through the
                            // iterator while iterating.
                            if (getMaskedPhonenumber(extendedPhonenumber, "").startsWith(extendedCallLock)) {
                                // Ends as the key of the last match, which is used only when
                                // exactly one match is left.
                                found = entry.getKey();
                            } else {
                                iterator.remove();
                            }
                        }
                        Log.d("CallLock.unlock: callLocks = " + callLocks);
                        
                        if (callLocks.isEmpty()) {
                            throw new BoxToGoException("CallsList.removeCallLock.callLockNotFound", context.getString(R.string.callLockNotFound));
                        } if (callLocks.size() > 1) {
                            // Several matches are copied into a HashMap so they fit the handler's
                            // data cast, and the user picks one in dialogUnlock.
                            Tools.sendMessage(handler, "data", new HashMap<>(callLocks));
                        } else {
                            con.removeCallLock(found);
                            Tools.sendMessage(handler, "message", context.getString(R.string.removeCallLockOk));
                        }
                    } catch (Exception e) {
                        Log.w("CallLock.unlock", e);
                        Tools.sendMessage(handler, e);
                    }
                }
            };
            thread.start();
        }
        
        if (radioButtonPhonebook.isChecked()) {
            // Fast lookup with the unmasked number; unlike lock, the current mask is not applied
            // here.
            List<PhonebookEntry> phonebookEntries = getPhonebookEntries(phonenumber, true);
            Log.d("CallLock.unlock: phonebookEntries = " + phonebookEntries);
            if (phonebookEntries != null && !phonebookEntries.isEmpty()) {
                
                // With several matching entries the user picks by number; the dialog index equals
                // the list index because the numbers are added in list order.
                if (phonebookEntries.size() > 1) {
                    List<String> numbers = new ArrayList<>();
                    for (PhonebookEntry entry : phonebookEntries) {
                        numbers.add(entry.getNumber());
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.unlock);
                    builder.setSingleChoiceItems(Tools.stringListToArray(numbers), -1, (dialog, which) -> {
                        dialog.dismiss();
                        unlockPhonebook(phonebookEntries.get(which));
                    });
                    builder.show();
                } else {
                    unlockPhonebook(phonebookEntries.get(0));
                }
                
                
            } else {
                dialogRefreshPhonebook(R.string.unlock, R.string.phonebookEntryNotFound);
            }
        }
        
        // The blacklist contact is looked up a second time for the removal, using the same masked
        // numbers and the same stored list.
        if (getCallMonitorBlacklistContact() != null) {
            String phonebook = Settings.getPreference(context, boxId, "callmonitorblacklist", "");
            ContactList contactList = new ContactList(phonebook);
            contactList.remove(getCallMonitorBlacklistContact());
            Settings.setPreference(context, boxId, "callmonitorblacklist", contactList.toXml());
        }
    }
}
