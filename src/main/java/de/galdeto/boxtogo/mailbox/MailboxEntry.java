/*
 * Holds one answering-machine setting. The Cursor constructor reads it from a row of a generic
 * table whose columns are named by type and number. It can write itself as an XML fragment or a
 * debug string. There are two groups of fields: mode, ringCount and recordLength, and then mode2,
 * ringSeconds and phonenumbers, which MailboxAdapter shows only for boxes passing
 * BoxInfo.has0635ButNot7360. eventArrived compares the active flag with an older copy of the same
 * entry and yields at most one EventNote.
 */
package de.galdeto.boxtogo.mailbox;

import android.content.Context;
import android.database.Cursor;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.utils.Tools;

import java.util.List;

public class MailboxEntry implements Cloneable {

    /**
     * Row _id. MailboxArray matches entries across lists by this value alone.
     */
    private int id;
    private int boxId;
    private String name;
    private boolean active;
    private int mode;
    private int ringCount;
    private int recordLength;
    private String pin;
    private String numSelection;
    private String nums;
    private boolean emailSend;
    private boolean emailSendDelCall;
    private String emailAddr;
    private boolean usbUsage;
    private boolean useRemote;
    private boolean useTimeCtrl;

    /**
     * Known values of mode2, compared with equals in MailboxAdapter.
     */
    public static String MODE_RECORD_MESSAGE = "record_message";
    public static String MODE_PLAY_ANNOUNCEMENT = "play_announcement";
    public static String MODE_TIME_PROFILE = "timeprofile";

    private String mode2;
    /**
     * 0 == sofort
     */
    private int ringSeconds;
    /**
     * Comma-separated numbers, split by getPhonenumberList.
     */
    private String phonenumbers;

    public MailboxEntry(Cursor cursor) {
        // Every column read here must exist in the cursor, because getColumnIndex returns -1 for
        // an unknown name.
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        boxId = cursor.getInt(cursor.getColumnIndex("boxid"));
        name = cursor.getString(cursor.getColumnIndex("string1"));
        // Booleans are stored as integers, and only 1 reads as true, so 0, 2 or any other value
        // gives false.
        active = cursor.getInt(cursor.getColumnIndex("boolean1")) == 1;
        mode = cursor.getInt(cursor.getColumnIndex("int1"));
        ringCount = cursor.getInt(cursor.getColumnIndex("int2"));
        recordLength = cursor.getInt(cursor.getColumnIndex("int3"));
        pin = cursor.getString(cursor.getColumnIndex("string2"));
        numSelection = cursor.getString(cursor.getColumnIndex("string3"));
        nums = cursor.getString(cursor.getColumnIndex("string4"));
        emailSend = cursor.getInt(cursor.getColumnIndex("boolean2")) == 1;
        emailSendDelCall = cursor.getInt(cursor.getColumnIndex("boolean3")) == 1;
        emailAddr = cursor.getString(cursor.getColumnIndex("string5"));
        usbUsage = cursor.getInt(cursor.getColumnIndex("boolean4")) == 1;
        useRemote = cursor.getInt(cursor.getColumnIndex("boolean5")) == 1;
        useTimeCtrl = cursor.getInt(cursor.getColumnIndex("boolean6")) == 1;

        mode2 = cursor.getString(cursor.getColumnIndex("string6"));
        ringSeconds = cursor.getInt(cursor.getColumnIndex("int4"));
        phonenumbers = cursor.getString(cursor.getColumnIndex("string7"));
    }
    
    /**
     * Leaves ints at 0, booleans false and strings null. toXml then writes the text null for an
     * unset pin, numSelection, mode2 or phonenumbers.
     */
    public MailboxEntry() {

    }

    /**
     * Builds one tab-indented MailboxEntry element with a child per field and writes booleans as 1
     * or 0. Only name and emailAddr go through Tools.escapeXMLString; the other strings are
     * inserted as they are.
     */
    public String toXml() {
        return "\t<MailboxEntry>\n"
                + "\t\t<id>" + id + "</id>\n"
                + "\t\t<boxId>" + boxId + "</boxId>\n"
                + "\t\t<name>" + Tools.escapeXMLString(name) + "</name>\n"
                + "\t\t<active>" + (active ? "1" : "0") + "</active>\n"
                + "\t\t<mode>" + mode + "</mode>\n"
                + "\t\t<ringCount>" + ringCount + "</ringCount>\n"
                + "\t\t<recordLength>" + recordLength + "</recordLength>\n"
                + "\t\t<pin>" + pin + "</pin>\n"
                + "\t\t<numSelection>" + numSelection + "</numSelection>\n"
                + "\t\t<emailSend>" + (emailSend ? "1" : "0") + "</emailSend>\n"
                + "\t\t<emailSendDelCall>" + (emailSendDelCall ? "1" : "0") + "</emailSendDelCall>\n"
                + "\t\t<emailAddr>" + Tools.escapeXMLString(emailAddr) + "</emailAddr>\n"
                + "\t\t<usbUsage>" + (usbUsage ? "1" : "0") + "</usbUsage>\n"
                + "\t\t<useRemote>" + (useRemote ? "1" : "0") + "</useRemote>\n"
                + "\t\t<useTimeCtrl>" + (useTimeCtrl ? "1" : "0") + "</useTimeCtrl>\n"
                + "\t\t<mode2>" + mode2 + "</mode2>\n"
                + "\t\t<ringSeconds>" + ringSeconds + "</ringSeconds>\n"
                + "\t\t<phonenumbers>" + phonenumbers + "</phonenumbers>\n"
                + "\t</MailboxEntry>\n";
    }

    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRingCount() {
        return ringCount;
    }

    public void setRingCount(int ringCount) {
        this.ringCount = ringCount;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getNumSelection() {
        return numSelection;
    }

    public void setNumSelection(String numSelection) {
        this.numSelection = numSelection;
    }

    public String getNums() {
        return nums;
    }

    public void setNums(String nums) {
        this.nums = nums;
    }

    public boolean isEmailSend() {
        return emailSend;
    }

    public void setEmailSend(boolean emailSend) {
        this.emailSend = emailSend;
    }

    public boolean isEmailSendDelCall() {
        return emailSendDelCall;
    }

    public void setEmailSendDelCall(boolean emailSendDelCall) {
        this.emailSendDelCall = emailSendDelCall;
    }

    public String getEmailAddr() {
        return emailAddr;
    }

    public void setEmailAddr(String emailAddr) {
        this.emailAddr = emailAddr;
    }

    public boolean isUsbUsage() {
        return usbUsage;
    }

    public void setUsbUsage(boolean usbUsage) {
        this.usbUsage = usbUsage;
    }

    public boolean isUseRemote() {
        return useRemote;
    }

    public void setUseRemote(boolean useRemote) {
        this.useRemote = useRemote;
    }

    public boolean isUseTimeCtrl() {
        return useTimeCtrl;
    }

    public void setUseTimeCtrl(boolean useTimeCtrl) {
        this.useTimeCtrl = useTimeCtrl;
    }

    public String getMode2() {
        return mode2;
    }

    public void setMode2(String mode2) {
        this.mode2 = mode2;
    }

    public int getRingSeconds() {
        return ringSeconds;
    }

    public void setRingSeconds(int ringSeconds) {
        this.ringSeconds = ringSeconds;
    }

    public String getPhonenumbers() {
        return phonenumbers;
    }

    /**
     * Splits the stored string on commas. MailboxAdapter joins the parts again with ", ".
     */
    public List<String> getPhonenumberList() {
        return Tools.explode(phonenumbers, ",");
    }
    
    public void setPhonenumbers(String phonenumbers) {
        this.phonenumbers = phonenumbers;
    }

    @Override
    public String toString() {
        // Used in the debug log of MailboxArray.eventArrived to print both the new and the old
        // state.
        return "MailboxEntry{" +
                "id=" + id +
                ", boxId=" + boxId +
                ", name='" + name + '\'' +
                ", active=" + active +
                ", mode=" + mode +
                ", ringCount=" + ringCount +
                ", recordLength=" + recordLength +
                ", pin='" + pin + '\'' +
                ", numSelection='" + numSelection + '\'' +
                ", nums='" + nums + '\'' +
                ", emailSend=" + emailSend +
                ", emailSendDelCall=" + emailSendDelCall +
                ", emailAddr='" + emailAddr + '\'' +
                ", usbUsage=" + usbUsage +
                ", useRemote=" + useRemote +
                ", useTimeCtrl=" + useTimeCtrl +
                ", mode2='" + mode2 + '\'' +
                ", ringSeconds=" + ringSeconds +
                ", phonenumbers='" + phonenumbers + '\'' +
                '}';
    }

    /**
     * oldEntry must be non-null for the three handled keys, since each of them reads its active
     * flag. Any other key leaves textResId at 0, and the method returns null.
     */
    public EventNote eventArrived(Context context, Event event, MailboxEntry oldEntry) {
        int textResId = 0;

        switch (event.getKey()) {
            // Reports a change in either direction: old false and new true gives the activated
            // text, and the reverse gives the deactivated text.
            case "mailbox_event_switched":
                if (isActive() != oldEntry.isActive()) {
                    textResId = isActive() ? R.string.mailboxEventActivated: R.string.mailboxEventDeactivated;
                }
                break;
            case "mailbox_event_activated":
                if (isActive() && !oldEntry.isActive()) {
                    textResId = R.string.mailboxEventActivated;
                }
                break;
            case "mailbox_event_deactivated":
                if (!isActive() && oldEntry.isActive()) {
                    textResId = R.string.mailboxEventDeactivated;
                }
                break;
        }

        // 0 marks that nothing changed. Resource ids are positive, so any id set above passes this
        // test.
        if (textResId > 0) {
            return new EventNote(this, context.getString(textResId));
        }
        return null;
    }

}
