/*
 * Shows, edits, adds or deletes one contact of a box phonebook as a list fragment whose rows are
 * the name, the phone and fax numbers and the email. onActivityCreated reads the contact from
 * PhonebookDatabase and builds the rows through updateView, and the options menu and row actions
 * then work on the adapter rows. The Done item copies the edited rows back into phonebookContact.
 * It then calls set, which sends the change on a background thread and finishes the activity with
 * a result on success. The mode field (0 details, 1 edit, 3 add, 2 delete in set) decides the
 * title, the menu items and whether the floating button can add rows.
 */
package de.galdeto.boxtogo.phonebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.connection.Connection;
import de.galdeto.boxtogo.contact.Contact;
import de.galdeto.boxtogo.database.PhonebookDatabase;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.fax.SendFax;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.main.BoxToGoListFragment;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.views.ListItemToolbarAnimation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

public class PhonebookDetails extends BoxToGoListFragment implements PhonebookDetailsAdapter.OnActionClickListener {

    /**
     * Box the contact belongs to; Integer.MAX_VALUE when the intent carries no "boxid" extra.
     */
    private int boxId;
    /**
     * Name passed by the caller; updateView uses it as the name row title only when the contact
     * has no real name.
     */
    private String name;
    /**
     * Number passed by the caller; it is shown as an extra mobile row when an existing contact
     * lacks it, and it is returned unchanged in the result intent.
     */
    private String phonenumber;
    /**
     * Screen mode taken from the intent: 0 shows details, 1 edits, 3 adds; edit() switches it from
     * 0 to 1.
     */
    private int mode;
    
    /**
     * Contact the screen shows; the Done handler writes the edited rows into it before passing it
     * to set.
     */
    private PhonebookContact phonebookContact;
    /**
     * State of the contact as read when the screen opened; set receives it next to the edited
     * contact, and its emptiness decides whether Done sends mode 3 or 1.
     */
    private PhonebookContact oldPhonebookContact;
    
    /**
     * Row adapter with the fixed layout name row at 0, number rows after it and the email row
     * last; much index arithmetic below relies on that order.
     */
    private PhonebookDetailsAdapter adapter;

    /**
     * Reads the intent extras, loads the contact and sets the mode-dependent state. In add mode,
     * dialogAdd may replace phonebookContact before updateView builds the rows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new PhonebookDetailsAdapter(context, R.layout.phonebook_details_entry, new ArrayList<>());
        setListAdapter(adapter);
        // Lets the edit fields inside the rows take focus instead of the list itself.
        getListView().setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        adapter.addOnActionClickListener(this);
        swipeRefreshLayout.setEnabled(false);
        if (getActivity().getIntent() != null) {
            boxId = getActivity().getIntent().getIntExtra("boxid", Integer.MAX_VALUE);
            int phonebookId = getActivity().getIntent().getIntExtra("phonebookId", -1);
            int phonebookOrderedId = getActivity().getIntent().getIntExtra("phonebookOrderedId", -1);
            String phonebookName = getActivity().getIntent().getStringExtra("phonebookName");
            name = getActivity().getIntent().getStringExtra("name");
            phonenumber = getActivity().getIntent().getStringExtra("phonenumber");
            long uniqueId = getActivity().getIntent().getLongExtra("id", -1);
            mode = getActivity().getIntent().getIntExtra("mode", 0);
            adapter.setMode(mode);
            Log.d("PhonebookDetails.onActivityCreated: boxId = " + boxId + ", phonebookId = " + phonebookId
                    + ", phonebookOrderedId = " + phonebookOrderedId + ", phonebookName = " + phonebookName
                    + ", uniqueId = " + uniqueId + ", name = " + name + ", phonenumber = " + phonenumber
                    + ", mode = " + mode);
            // The contact is read twice: oldPhonebookContact stays as the baseline for set, and
            // phonebookContact is the one that the Done handler changes.
            oldPhonebookContact = PhonebookDatabase.getInstance().read(getActivity().getContentResolver(), boxId, phonebookId, uniqueId);
            phonebookContact = PhonebookDatabase.getInstance().read(getActivity().getContentResolver(), boxId, phonebookId, uniqueId);
            Log.d("PhonebookDetails.onActivityCreated: oldPhonebookContact = " + oldPhonebookContact);
            Log.d("PhonebookDetails.onActivityCreated: phonebookContact = " + phonebookContact);
            // Add mode with no stored contact builds a new one through dialogAdd; detail mode
            // instead opens row 1, the first number, with its toolbar expanded.
            if (mode == 3 && phonebookContact.isEmpty()) {
                dialogAdd(boxId, name, phonenumber);
            } else {
                if (mode == 0) {
                    adapter.setSelectedPosition(1);
                    adapter.setExpanded(true);
                }
            }
            getActivity().setTitle(
                    mode == 1 ? R.string.edit :
                    mode == 0 ? R.string.details :
                    mode == 3 ? R.string.add : 0
            );
            // The floating button adds number rows, so it is offered only while adding or editing.
            setFloatingActionButtonAvailable(mode == 3 || mode == 1);
            updateView();
        }
    }

    /**
     * Rebuilds all rows from phonebookContact: the name row, the caller's number when the contact
     * exists but lacks it, one row per entry, and the email row last. The email row is added even
     * when the email is empty, so the adapter always has at least two rows whenever the contact is
     * not null.
     */
    @Override
    protected void updateView() {
        Log.d("PhonebookDetails.updateView: phonebookContact = " + phonebookContact);
        adapter.clear();
        if (phonebookContact != null) {
            String realName = phonebookContact.getRealName();
            Log.d("PhonebookDetails.updateView: name = " + name + ", realName = " + realName);
            PhonebookDetailsEntry pde = new PhonebookDetailsEntry();
            pde.setBoxId(phonebookContact.getBoxId());
            // Falls back from the stored real name to the caller's name, and to null when both are
            // empty.
            pde.setTitle(Tools.isNotEmpty(realName) ? realName : Tools.isNotEmpty(name) ? name : null);
            pde.setType("name");
            adapter.add(pde);

            // A brand-new contact from dialogAdd already holds the number as its own entry, which
            // is why the extra row needs a non-empty contact that does not contain the number.
            if (Tools.isNotEmpty(phonenumber) && !phonebookContact.isEmpty() && !phonebookContact.containsNumber(phonenumber)) {
                Log.d("PhonebookDetails.updateView: phonenumber = " + phonenumber);
                PhonebookDetailsEntry pdeNet = new PhonebookDetailsEntry();
                pdeNet.setBoxId(phonebookContact.getBoxId());
                pdeNet.setTitle(phonenumber);
                pdeNet.setType("mobile");
                adapter.add(pdeNet);
            }

            for (PhonebookEntry phonebookEntry : phonebookContact) {
                Log.d("PhonebookDetails.updateView: phonebookEntry = " + phonebookEntry);
                PhonebookDetailsEntry pdeNet = new PhonebookDetailsEntry();
                pdeNet.setBoxId(phonebookEntry.getBoxId());
                pdeNet.setTitle(phonebookEntry.getNumber());
                pdeNet.setType(phonebookEntry.getType());
                adapter.add(pdeNet);
            }

            PhonebookDetailsEntry pdeEmail = new PhonebookDetailsEntry();
            pdeEmail.setBoxId(phonebookContact.getBoxId());
            pdeEmail.setTitle(phonebookContact.getEmail());
            pdeEmail.setType("email");
            adapter.add(pdeEmail);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(phonebookContact.getPhonebookName());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("PhonebookDetails.onCreateOptionsMenu");
        inflater.inflate(R.menu.phonebook_details, menu);
    }

    /**
     * Full-version items show only in detail mode, except Done, which shows in edit mode and
     * always in add mode, so adding works without the full version; the "Pro" items stand in for
     * edit and remove when not full.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d("PhonebookDetails.onPrepareOptionsMenu: mode = " + mode);
        menu.findItem(R.id.menuEdit).setVisible(Tools.isFull() && mode == 0);
        menu.findItem(R.id.menuDone).setVisible((Tools.isFull() && mode == 1) || mode == 3);
        menu.findItem(R.id.menuRemove).setVisible(Tools.isFull() && mode == 0);
        menu.findItem(R.id.menuPrint).setVisible(Tools.isFull() && mode == 0);
        menu.findItem(R.id.menuExport).setVisible(Tools.isFull() && mode == 0);
        menu.findItem(R.id.menuContact).setVisible(Tools.isFull() && mode == 0);
        menu.findItem(R.id.menuShare).setVisible(Tools.isFull() && mode == 0);
        menu.findItem(R.id.menuEditPro).setVisible(!Tools.isFull());
        menu.findItem(R.id.menuRemovePro).setVisible(!Tools.isFull());
    }

    /**
     * Switches detail view to edit mode. The edit cursor goes to the selected row, or to row 1
     * when nothing is selected (-1). The selection is then cleared so no toolbar stays open while
     * editing.
     */
    private void edit() {
        mode = 1;
        adapter.setMode(mode);
        adapter.setExpanded(false);
        adapter.setEditPosition(adapter.getSelectedPosition() >= 0 ? adapter.getSelectedPosition() : 1);
        adapter.setSelectedPosition(-1);
        adapter.notifyDataSetChanged();
        setFloatingActionButtonAvailable(true);
        getActivity().invalidateOptionsMenu();
        getActivity().setTitle(R.string.edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("PhonebookDetails.onOptionsItemSelected: item = " + item + ", title = " + item.getTitle());
        if (item.getItemId() == R.id.menuEdit) {
            edit();
            return true;
        } else if (item.getItemId() == R.id.menuEditPro) {
            Main.dialogOnlyPro(context, item.getTitle());
            return true;
        } else if (item.getItemId() == R.id.menuContact) {
            addContact();
            return true;
        } else if (item.getItemId() == R.id.menuShare) {
            share();
            return true;
        } else if (item.getItemId() == R.id.menuPrint) {
            print();
            return true;
        } else if (item.getItemId() == R.id.menuExport) {
            export();
            return true;
        } else if (item.getItemId() == R.id.menuRemove) {
            dialogRemove();
            return true;
        } else if (item.getItemId() == R.id.menuRemovePro) {
            Main.dialogOnlyPro(context, item.getTitle());
            return true;
        } else if (item.getItemId() == R.id.menuDone) {
            // Done: the name is row 0 and the email is the last row, as updateView and
            // onFloatingActionButtonClicked keep them.
            String name = adapter.getItem(0).getTitle();
            String email = adapter.getItem(adapter.getCount() - 1).getTitle();
            String numbers = "";
            // Concatenates all phone and fax titles only to test whether at least one number is
            // filled in; for example "" and "0301234" give "0301234", which passes.
            for (int i = adapter.getCount() - 1; i > 0; i--) {
                PhonebookDetailsEntry pdeCheck = adapter.getItem(i);
                if (pdeCheck.isTypePhoneOrFax()) {
                    numbers += Tools.unNull(pdeCheck.getTitle());
                }
            }
            Log.d("PhonebookDetails.onOptionsItemSelected: name = " + name);
            Log.d("PhonebookDetails.onOptionsItemSelected: email = " + email);
            Log.d("PhonebookDetails.onOptionsItemSelected: numbers = " + numbers);
            // Validation stops at the first problem in the order name, email, numbers, and moves
            // the edit cursor to the row that needs fixing instead of saving.
            if (Tools.isEmpty(name)) {
                getListView().smoothScrollToPosition(0);
                adapter.setEditPosition(0);
            } else if (Tools.isNotEmpty(email) && !Tools.isValidEmailAddress(email)) {
                getListView().smoothScrollToPosition(adapter.getCount() - 1);
                adapter.setEditPosition(adapter.getCount() - 1);
            } else if (Tools.isEmpty(numbers)) {
                getListView().smoothScrollToPosition(1);
                adapter.setEditPosition(1);
            } else {
                setFloatingActionButtonAvailable(false);
                // Hides the soft keyboard of the focused edit field before the save starts.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Empty number rows are dropped. The loop runs from the end so that removing a row
                // does not shift the rows still to be checked, and it stops before row 0, the
                // name.
                for (int i = adapter.getCount() - 1; i > 0; i--) {
                    PhonebookDetailsEntry pdeCheck = adapter.getItem(i);
                    Log.d("PhonebookDetails.onOptionsItemSelected.phonebookDetailsEntry.OLD (" + i + "): " + pdeCheck);
                    if (pdeCheck.isTypePhoneOrFax() && Tools.isEmpty(pdeCheck.getTitle())) {
                        adapter.remove(pdeCheck);
                    }
                }
                for (int i = adapter.getCount() - 1; i > 0; i--) {
                    Log.d("PhonebookDetails.onOptionsItemSelected.phonebookDetailsEntry.NEW (" + i + "): " + adapter.getItem(i));
                }
                // Trims the contact to the number of number rows left (row count minus the name
                // and email rows). For example, 5 rows leave 3 numbers, so a contact with 4
                // entries loses its last one.
                while (phonebookContact.size() > adapter.getCount() - 2) {
                    phonebookContact.remove(phonebookContact.size() - 1);
                }
                Log.d("PhonebookDetails.onOptionsItemSelected.OLD: phonebookContact = " + phonebookContact);
                // Copies the rows back by position: row i maps to contact entry i - 1, which is
                // overwritten while it exists and appended otherwise. After the trim this covers
                // every entry.
                for (int i = 0; i < adapter.getCount(); i++) {
                    PhonebookDetailsEntry pde = adapter.getItem(i);
                    String number = pde.getTitle();
                    String type = pde.getType();
                    if (type.equals("name")) {
                        phonebookContact.setRealName(number);
                        phonebookContact.setFirstAndLastName(number);
                    } else if (type.equals("email")) {
                        phonebookContact.setEmail(number);
                    } else {
                        if (i <= phonebookContact.size()) {
                            phonebookContact.setNumber(i - 1, number);
                            phonebookContact.setType(i - 1, type);
                        } else {
                            PhonebookEntry pe = new PhonebookEntry();
                            pe.setNumber(number);
                            pe.setType(type);
                            phonebookContact.add(pe);
                        }
                    }
                }
                Log.d("PhonebookDetails.onOptionsItemSelected.NEW: phonebookContact = " + phonebookContact);
                set(phonebookContact, oldPhonebookContact.isEmpty() ? 3 : 1, oldPhonebookContact);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shares the contact as a vCard file through the system chooser. The first thumbnail found in
     * the contact cache for any of its numbers is embedded as the photo.
     */
    private void share() {
        // Numbers are extended with the box's country code (default "+49") and area code (default
        // empty) so they match the keys of the contact cache.
        String countryCode = Settings.getPreference(context, phonebookContact.getBoxId(), "countrycode", "+49");
        String areaCode = Settings.getPreference(context, phonebookContact.getBoxId(), "areacode", "");
        BoxToGo boxToGo = (BoxToGo) context.getApplication();
        Bitmap bitmap = null;
        for (PhonebookEntry phonebookEntry : phonebookContact) {
            String extendedPhonenumber = CallsListEntry.getExtendedPhonenumber(phonebookEntry.getNakedNumber(), countryCode, areaCode);
            Contact contact = boxToGo.lookupContactCachePref(phonebookContact.getBoxId(), extendedPhonenumber);
            if (contact != null && contact.getThumbnail() != null && bitmap == null) {
                bitmap = contact.getThumbnail();
            }
        }
        String vcfString = phonebookContact.toVcfString(bitmap);
        Log.d("PhonebookDetails.share: vcf = " + vcfString);

        try {
            // Every character other than letters, digits, dot and dash becomes "_", so the real
            // name "Büro 1" gives the file name "B_ro_1.vcf".
            String vcfFilename = (phonebookContact.getRealName() + ".vcf").replaceAll("[^a-zA-Z0-9.-]", "_");
            File vcfFile = Tools.writeStringToSD(context, vcfFilename, vcfString, false);
            final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, vcfFile);
            Log.d("PhonebookDetails.share: file = " + vcfFile + ", uri = " + uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/x-vcard");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final Intent chooser = Intent.createChooser(intent, getString(R.string.share));
            // Read and write access to the file URI is granted to each package the query returns,
            // on top of the read flag on the intent.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(chooser);
        } catch (Exception e) {
            Log.w("PhonebookDetails.share", e);
            Tools.dialogInfo(context, R.string.share, e.getMessage());
        }

    }

    /**
     * Asks for confirmation and then calls set with mode 2 for the current contact; "no" only
     * closes the dialog.
     */
    private void dialogRemove() {
        Log.d("PhonebookDetails.dialogRemove");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(phonebookContact.getRealName());
        alertDialog.setMessage(R.string.phonebookentrydelete);
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                set(phonebookContact, 2, oldPhonebookContact);
            }
        });
        alertDialog.setNegativeButton(R.string.no, null);
        alertDialog.show();
    }

    /**
     * Creates a new contact for add mode with one mobile entry that holds the given name and
     * number, then picks the phonebook it goes into. When either settings map is null or empty,
     * nothing happens and the empty contact from the database stays.
     */
    private void dialogAdd(int boxId, String name, String phonenumber) {
        SortedMap<Integer, String> phonebookIds = SettingsDatabase.getInstance().getIntegerStringMap(context.getContentResolver(), boxId, "phonebookids", null);
        SortedMap<Integer, String> phonebookOrderedIds = SettingsDatabase.getInstance().getIntegerStringMap(context.getContentResolver(), boxId, "phonebookorderedids", null);
        Log.d("Phonebook.dialogAdd: boxId = " + boxId + ", name = " + name + ", phonenumber = "
                + phonenumber + ", phonebookIds = " + phonebookIds + ", phonebookOrderedIds = " + phonebookOrderedIds);
        if (phonebookIds != null && !phonebookIds.isEmpty() && phonebookOrderedIds != null && !phonebookOrderedIds.isEmpty()) {
            Log.d("Phonebook.dialogAdd: phonebookIdsOffline + " + phonebookIds);
            phonebookContact = new PhonebookContact();
            PhonebookEntry pe = new PhonebookEntry();
            pe.setBoxId(boxId);
            pe.setRealName(name);
            pe.setFirstAndLastName(name);
            pe.setType("mobile");
            pe.setNumber(phonenumber);
            phonebookContact.add(pe);
            // Row 0, the name, is opened for editing first.
            adapter.setEditPosition(0);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle(R.string.choosePhonebook);
            // The dialog cannot be dismissed by tapping outside; only a choice or Cancel closes
            // it, and Cancel finishes the activity.
            alertDialog.setCancelable(false);
            // Labels and ids come from the two sorted maps in key order. The choice index is used
            // for both id lists, so the nth key of each map is taken as the same phonebook.
            CharSequence[] phonebookItems = phonebookIds.values().toArray(new CharSequence[0]);
            List<Integer> phonebookIdList = new ArrayList<>(phonebookIds.keySet());
            List<Integer> phonebookOrderedIdList = new ArrayList<>(phonebookOrderedIds.keySet());
              
            // With a single phonebook there is nothing to choose, so it is assigned at once and no
            // dialog is shown.
            if (phonebookItems.length == 1) {
                pe.setPhonebookId(phonebookIdList.get(0));
                pe.setPhonebookOrderedId(phonebookOrderedIdList.get(0));
                pe.setPhonebookName(phonebookItems[0].toString());
                updateView();
            } else {
                // No item is preselected (-1); choosing one dismisses the dialog, stores the
                // phonebook on the entry and rebuilds the rows.
                alertDialog.setSingleChoiceItems(phonebookItems, -1, (dialog, which) -> {
                    dialog.dismiss();
                    Log.d("Phonebook.dialogAdd.onClick: which = " + which + ", phonebookId = " + phonebookIdList.get(which) + ", phonebookOrderedId = " + phonebookOrderedIdList.get(which));
                    pe.setPhonebookId(phonebookIdList.get(which));
                    pe.setPhonebookOrderedId(phonebookOrderedIdList.get(which));
                    pe.setPhonebookName(phonebookItems[which].toString());
                    updateView();
                });
                alertDialog.setNegativeButton(R.string.cancel, (dialog, which) -> getActivity().finish());
                alertDialog.show();
            }
        }
    }

    /**
     * Builds an HTML page with the real name as heading and one table row per number, labelled
     * with its type when Phonebook.replaceNumberType returns one, plus the email when it is set,
     * and passes it to Tools.printHtml.
     */
    public void print() {
        StringBuilder html = new StringBuilder();
        html.append(getString(R.string.printhtmlheader));
        html.append("<h1>"+ phonebookContact.getRealName() + "</h1>");
        html.append("<table>");
        for (PhonebookEntry phonebookEntry : phonebookContact) {
            html.append("<tr><td>");
            String type = Phonebook.replaceNumberType(context, phonebookEntry.getType());
            html.append(Tools.isNotEmpty(type) ? type + ": " + phonebookEntry.getNumber() : phonebookEntry.getNumber());
            html.append("</td></tr>");
        }
        if (Tools.isNotEmpty(phonebookContact.getEmail())) {
            html.append("<tr><td>"+ phonebookContact.getEmail() + "</td></tr>");
        }
        html.append("</table>");
        html.append(getString(R.string.printhtmlfooter));
        Tools.printHtml(context, Tools.appName(context), html.toString());
    }

    /**
     * Writes the contact as XML to a file named from a string resource and the box id, then offers
     * it through the chooser the same way share does.
     */
    public void export() {
        File file = Tools.writeStringToSD(context, boxId, getString(R.string.exportFilenameXml, boxId), phonebookContact.toXmlString());
        final Uri uri = FileProvider.getUriForFile(context, Main.AUTHORITY_FILE, file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Intent chooser = Intent.createChooser(intent, getString(R.string.export));
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(chooser);
        } catch (Exception e) {
            Log.w("CallsList.export", e);
            Tools.dialogInfo(context, R.string.export, e.getMessage());
        }
    }

    /**
     * Opens the system "insert contact" screen pre-filled from the adapter rows, so unsaved edits
     * on screen are used, not phonebookContact.
     */
    private void addContact() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        ArrayList<ContentValues> contactData = new ArrayList<>();
        Bitmap bitmap = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            String number = adapter.getItem(i).getTitle();
            String type = adapter.getItem(i).getType();
            // Rows with a type other than "name" or "email", including a null type, are treated as
            // phone numbers.
            if (Tools.isNotEmpty(type) && type.equals("name")) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, number);
            } else if (Tools.isNotEmpty(type) && type.equals("email")) {
                ContentValues rowEmail = new ContentValues();
                rowEmail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                rowEmail.put(ContactsContract.CommonDataKinds.Email.DATA1, number);
                contactData.add(rowEmail);
            } else {
                // The number is extended with the box's country and area code before it is stored
                // and looked up in the contact cache.
                number = CallsListEntry.getExtendedPhonenumber(
                        number,
                        Settings.getPreference(context, boxId, "countrycode", "+49"),
                        Settings.getPreference(context, boxId, "areacode", "")
                );
                ContentValues rowPhone = new ContentValues();
                rowPhone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                rowPhone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
                // Box types home, work, mobile and fax_work map to the matching Android phone
                // types; any other type becomes TYPE_OTHER.
                rowPhone.put(ContactsContract.CommonDataKinds.Phone.TYPE,
                        Tools.isNotEmpty(type) && type.equals("home") ? ContactsContract.CommonDataKinds.Phone.TYPE_HOME :
                                Tools.isNotEmpty(type) && type.equals("work") ? ContactsContract.CommonDataKinds.Phone.TYPE_WORK :
                                        Tools.isNotEmpty(type) && type.equals("mobile") ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE :
                                                Tools.isNotEmpty(type) && type.equals("fax_work") ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK :
                                                        ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
                contactData.add(rowPhone);
                Contact contact = ((BoxToGo) context.getApplication()).lookupContactCachePref(boxId, number);
                if (bitmap == null && contact != null && contact.getThumbnail() != null) {
                    bitmap = contact.getThumbnail();
                }
            }
        }
        // The first thumbnail found is attached as a photo data row; PNG is lossless, so the
        // quality argument 0 does not reduce the image.
        if (bitmap != null) {
            ContentValues row = new ContentValues();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            row.put(ContactsContract.Data.DATA15, stream.toByteArray());
            row.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/photo");
            contactData.add(row);
        }
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);
        startActivity(intent);
    }

    /**
     * Tapping the empty email row in the full version starts edit mode with that row selected.
     * Tapping any other row with a title animates its action toolbar, and the selection and
     * expanded state change only when the animation ends.
     */
    @Override
    public void onListItemClick(final ListView lv, final View v, final int position, long id) {
        Log.d("PhonebookDetails.onListItemClick: view = " + v + ", position = " + position);
        PhonebookDetailsEntry tag = (PhonebookDetailsEntry) v.getTag();
        String type = tag.getType();
        
        if (Tools.isFull() && Tools.isNotEmpty(type) && type.equals("email") && Tools.isEmpty(tag.getTitle())) {
            adapter.setSelectedPosition(position);
            edit();
        } else {
            final View vToolbar = v.findViewById(R.id.listItemToolbar);
            if (vToolbar != null && Tools.isNotEmpty(tag.getTitle())) {
                // Toolbar sofort korrekt setzen
                adapter.refreshToolbar(v);
                // The previous selection is captured before the animation, because the listener
                // changes it when the animation ends.
                final int oldPosition = adapter.getSelectedPosition();
                final View vSelected = adapter.getSelectedView();
                Animation a = new ListItemToolbarAnimation(vToolbar, 250);
                a.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        adapter.setSelectedPosition(position);
                        // Tapping the open row again collapses it, and any other row opens; for
                        // example, with row 2 expanded, a tap on row 2 gives !true || false =
                        // false.
                        adapter.setExpanded(!adapter.isExpanded() || position != oldPosition);
                        adapter.notifyDataSetInvalidated();
                        // A row at or below the last visible position is scrolled one further so
                        // its opened toolbar is visible.
                        if (position >= getListView().getLastVisiblePosition()) {
                            getListView().smoothScrollToPosition(position + 1);
                        }
                    }
                    public void onAnimationRepeat(Animation animation) {
                    }
                    public void onAnimationStart(Animation animation) {
                    }
                });
                vToolbar.startAnimation(a);

                // Alten View animieren
                if (position != oldPosition && vSelected != null && adapter.isExpanded() && oldPosition >= getListView().getFirstVisiblePosition() && oldPosition <= getListView().getLastVisiblePosition()) {
                    View vToolbarOld = vSelected.findViewById(R.id.listItemToolbar);
                    vToolbarOld.startAnimation(new ListItemToolbarAnimation(vToolbarOld, 250));
                }
            }
        }
    }

    /**
     * Handles the buttons in a row's toolbar. The row's entry is the tag of the button's
     * grandparent view, and its title is the number, name or email the action uses.
     */
    @Override
    public void onActionClick(View v) {
        int id = v.getId();
        View sibling = (View) v.getParent().getParent();
        Log.d("PhonebookDetails.onActionClick: view = " + v);
        PhonebookDetailsEntry tag = (PhonebookDetailsEntry) sibling.getTag();
        String number = tag.getTitle();
        String type = tag.getType();
        if (id == R.id.actionButtonEmail) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL,  new String[] { number, "" });
            startActivity(Intent.createChooser(i, getResources().getString(R.string.sendEmail)));
        } else if (id == R.id.actionButtonFax) {
            Intent sendfax = new Intent(context, SendFax.class);
            sendfax.putExtra("boxid", boxId);
            sendfax.putExtra("faxreceiver", phonebookContact.getRealName());
            sendfax.putExtra("faxnumber", number);
            sendfax.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sendfax);
        } else if (id == R.id.actionButtonCallthrough) {
            // The four dial buttons differ only in the dial mode passed to CallsList.dialogDial.
            CallsListEntry clE = new CallsListEntry();
            clE.setPhonenumber(number);
            CallsList.dialogDial(context, boxId, clE, IntegrationHelper.DIAL_MODE_CALLTHROUGH, false);
        } else if (id == R.id.actionButtonDialhelper) {
            CallsListEntry clE = new CallsListEntry();
            clE.setPhonenumber(number);
            CallsList.dialogDial(context, boxId, clE, IntegrationHelper.DIAL_MODE_DIAL_HELPER, false);
        } else if (id == R.id.actionButtonSkype) {
            CallsListEntry clE = new CallsListEntry();
            clE.setPhonenumber(number);
            CallsList.dialogDial(context, boxId, clE, IntegrationHelper.DIAL_MODE_SKYPE, false);
        } else if (id == R.id.actionButtonCall) {
            CallsListEntry clE = new CallsListEntry();
            clE.setPhonenumber(number);
            CallsList.dialogDial(context, boxId, clE, IntegrationHelper.DIAL_MODE_PHONE, false);
        } else if (id == R.id.actionButtonCopy) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, number);
            clipboard.setPrimaryClip(clip);
            // The toast text follows the copied row's type: name, email, or otherwise a phone
            // number.
            Toast.makeText(context,
                    Tools.isNotEmpty(type) && type.equals("name") ? R.string.nameCopied :
                    Tools.isNotEmpty(type) && type.equals("email") ? R.string.emailCopied :
                            R.string.phonenumberCopied,Toast.LENGTH_LONG).show();
        } else if (id == R.id.imageViewRemove) {
            // Removes the row only from the screen; the contact changes when Done copies the rows
            // back.
            adapter.remove(tag);
        }
    }

    /**
     * Adds an empty mobile row just above the email row while the number rows (row count minus 2)
     * are below the limit: 9 on boxes with at least subversion "05.05", otherwise 3. With 4 rows
     * (name, 2 numbers, email) and limit 3, 2 < 3, so the row goes in at index 3 and becomes the
     * edit row 5 - 2 = 3. It returns true even when the limit stops the insert.
     */
    @Override
    public boolean onFloatingActionButtonClicked(int boxId) {
        int maxPhoneNumbers = BoxInfo.hasMinSubVersion(context, boxId, "05.05") ? 9 : 3;
        if ((adapter.getCount() - 2) < maxPhoneNumbers) {
            PhonebookDetailsEntry emptyEntry = new PhonebookDetailsEntry();
            emptyEntry.setBoxId(boxId);
            emptyEntry.setType("mobile");
            adapter.insert(emptyEntry, adapter.getCount() - 1);
            adapter.setEditPosition(adapter.getCount() - 2);
            getListView().smoothScrollToPosition(adapter.getCount() - 2);
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Sends the change to the box on a new thread and reports the outcome to a main-looper
     * handler. The parameters shadow the fields of the same names.
     */
    private void set(final PhonebookContact phonebookContact, final int mode, final PhonebookContact oldPhonebookContact) {
        Log.d("PhonebookDetails.set: mode = " + mode);
        Log.d("PhonebookDetails.set: phonebookContact = " + phonebookContact);
        Log.d("PhonebookDetails.set: oldPhonebookContact = " + oldPhonebookContact);
        startRefreshAnimation();
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Results that arrive after the activity is gone or finishing are ignored.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    stopRefreshAnimation();
                    // -1 means success: the caller gets boxid, name, phonebook id, the original
                    // number and the mode, and the screen closes.
                    if (msg.what == -1) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("boxid", boxId);
                        returnIntent.putExtra("name", phonebookContact.getRealName());
                        returnIntent.putExtra("phonebookId", phonebookContact.getPhonebookId());
                        returnIntent.putExtra("phonenumber", phonenumber);
                        returnIntent.putExtra("mode", mode);
                        getActivity().setResult(Activity.RESULT_OK, returnIntent);
                        getActivity().finish();
                    } else {
                        // Otherwise the error message and stack trace are read from the message's
                        // data bundle; an error text that contains "Argument Value Invalid" gets
                        // an extra hint.
                        Bundle data = msg.getData();
                        String message = data.getString("errormessage");
                        String stackTrace = data.getString("stacktrace");
                        if (Tools.isNotEmpty(message)) {
                            String m = getString(R.string.phonebookEditError) + "\n\n" + message;

                            if (message.contains("Argument Value Invalid")) {
                                m += "\n\n" + getString(R.string.errorArgumentValueInvalid);
                            }

                            Tools.dialogError(context, "PhonebookDetails.set", R.string.refresh, m, stackTrace);
                        } else {
                            Tools.dialogError(context, "PhonebookDetails.set", R.string.refresh, R.string.phonebookEditError);
                        }
                    }
                }
            }
        };
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // The network call runs off the main thread, and both outcomes reach the
                    // handler as a message: an empty -1 on success, the exception through
                    // Tools.sendMessage on failure.
                    Connection connection = Connection.connectionHelper(context, boxId, R.string.phonebook);
                    connection.setPhonebookEntry(boxId, mode, phonebookContact, oldPhonebookContact);
                    handler.sendEmptyMessage(-1);
                } catch (Exception e) {
                    Log.w("PhonebookDetails.set", e);
                    Tools.sendMessage(handler, e);
                }
            }
        };
        t.start();
    }
    
}
