/*
 * Fills the app's call, diversion, mailbox, phonebook, smart-home, network, child-protection,
 * voice-message and fax objects with fixed sample values. Most methods read the language of the
 * current resource configuration and use German text when its ISO3 code is "deu", English
 * otherwise. Calls-list, net-monitor, child-protection and voice-message objects are passed in and
 * changed in place, with the sample picked by the object's id, type or index. Diversion, mailbox,
 * phonebook, smart-home and fax objects are created here and returned. Many timestamps are offsets
 * from the current clock, so those samples stay close to the time they are built.
 */
package de.galdeto.boxtogo.demo;

import android.content.Context;
import android.content.res.Configuration;

import de.galdeto.boxtogo.callslist.CallsListEntry;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.diversion.DiversionMsnEntry;
import de.galdeto.boxtogo.fax.FaxPage;
import de.galdeto.boxtogo.fax.FaxPageList;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.mailbox.VoiceMessage;
import de.galdeto.boxtogo.netmonitor.NetMonitorEntry;
import de.galdeto.boxtogo.phonebook.PhonebookContact;
import de.galdeto.boxtogo.phonebook.PhonebookEntry;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no fields, so its static methods share no state and can be called in any order; only
 * demoCallsListEntry relies on another method here, millisecondsToCalendar.
 */
public class Demo {

    /**
     * Calendar.getInstance uses the default time zone and locale, so the same millis can show as
     * different wall-clock fields on different devices.
     */
    public static Calendar millisecondsToCalendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Changes the given entry in place and creates nothing. Any field a branch does not set keeps
     * the value the caller already had in it, so a reused entry can still carry older data in
     * those fields.
     */
    public static void demoCallsListEntry(Context context, CallsListEntry entry) {
        // Id 456 takes a separate path that only blanks name and the two number fields; time,
        // duration and type stay as they were.
        if (entry.getId() == 456) {
            entry.setName(null);
            entry.setPhonenumber(null);
            entry.setExtendedPhonenumber(null);
        }
        else {
            Configuration config = context.getResources().getConfiguration();
            // Compares the three-letter ISO 639-2 code, so any German locale variant matches,
            // whatever its country.
            boolean isDeu = config.locale.getISO3Language().equals("deu");

            // Read once, so every offset below is measured from the same instant.
            long time = System.currentTimeMillis();
            // Cleared for every entry outside the id-456 path, before the switch, so no branch can
            // keep an old transcript.
            entry.setVoiceTranscript(null);

            // The cast binds tighter than %, so the id is first cut to int and then reduced.
            // Example: id 25 gives 25 % 11 = 3. Remainder 10 has no case and uses default, and a
            // negative id gives a negative remainder that also lands in default.
            switch ((int) entry.getId() % 11) {
                case 0:
                    entry.setPhonenumber("017955222");
                    entry.setTime(millisecondsToCalendar(time));
                    entry.setDuration(10);
                    entry.setType(2);
                    break;
                case 1:
                    entry.setName("Brigitte Pularski");
                    entry.setPhonenumber("09001234584");
                    // 2,100,000 ms is 35 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 2100000));
                    entry.setDuration(3);
                    entry.setType(1);
                    break;
                case 2:
                    entry.setName("Denise Crospy");
                    entry.setPhonenumber("021157885");
                    // 43,260,000 ms is 12 hours and 1 minute before now.
                    entry.setTime(millisecondsToCalendar(time - 43260000));
                    entry.setDuration(0);
                    entry.setType(2);
                    entry.setComment(isDeu ? "Noch zurückrufen!" : "call back!");
                    break;
                case 3:
                    entry.setName("Beverly Crusha");
                    entry.setPhonenumber("00345588775");
                    // 7,920,000 ms is 2 hours and 12 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 7920000));
                    entry.setDuration(3);
                    // Tools.isFull picks between two samples for the same slot: the first sets
                    // type 6 plus file path, local path, media length and port, the second only
                    // sets type 2.
                    if (Tools.isFull()) {
                        entry.setType(6);
                        entry.setPath("/var/media/ftp/Generic-FlashDisk-01/FRITZ/faxbox/17.01.12_10.56_Telefax.0306261392.pdf");
                        entry.setLocalPath("/storage/emulated/0/Android/data/de.galdeto.boxtogo/fax.pdf");
                        entry.setMediaLength(3);
                        entry.setPort(5);
                    }
                    else {
                        entry.setType(2);
                    }
                    break;
                case 4:
                    if (isDeu) {
                        entry.setName("Anruf von Marie Rot (030-5568877)");
                    }
                    else {
                        entry.setName("Call from Ray Ridlay (030-5568877)");
                    }
                    entry.setPhonenumber("030-5568877");
                    // 180,000 ms is 3 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 180000));
                    entry.setDuration(2);
                    entry.setType(1);
                    entry.setMarked(true);
                    break;
                case 5:
                    // This case sets no duration, so the entry keeps whatever duration it already
                    // had.
                    entry.setName("");
                    entry.setPhonenumber("0228313988");
                    // 14,100,000 ms is 3 hours and 55 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 14100000));
                    entry.setType(2);
                    break;
                case 6:
                    entry.setName("Amidala Queen");
                    entry.setPhonenumber("03303218875");
                    // 89,700,000 ms is 24 hours and 55 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 89700000));
                    entry.setDuration(6);
                    entry.setType(3);
                    break;
                case 7:
                    entry.setName("Natalia Portmen");
                    entry.setPhonenumber("0699103333");
                    // The product is worked out in int arithmetic: 104,400,000 ms, which is 29
                    // hours. It fits in int; the factors only widen to long in the subtraction.
                    entry.setTime(millisecondsToCalendar(time - 1000 * 60 * 60 * 29));
                    entry.setDuration(2);
                    entry.setType(1);
                    break;
                case 8:
                    entry.setName(isDeu ? "Werbeanrufer" : "ad caller");
                    entry.setPhonenumber("0893154891");
                    // 432,720,000 ms is 5 days and 12 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 432720000));
                    entry.setDuration(44);
                    entry.setType(10);
                    break;
                case 9:
                    entry.setName("Leia Organar");
                    entry.setPhonenumber("0895589751");
                    // 521,040,000 ms is 6 days and 44 minutes before now.
                    entry.setTime(millisecondsToCalendar(time - 521040000));
                    entry.setDuration(1);
                    entry.setType(1);
                    break;
                default:
                    entry.setName("Leia Organar");
                    entry.setPhonenumber("0895589751");
                    // The int product 907,200,000 ms (252 hours) still fits in int. A count above
                    // about 596 hours would overflow before the subtraction widens to long.
                    entry.setTime(millisecondsToCalendar(time - 1000 * 60 * 60 * 252));
                    entry.setDuration(1);
                    entry.setType(1);
                    break;
            }
        }
    }

    /**
     * Builds a new DiversionMsnEntry for each call, returned as its DiversionEntry supertype. The
     * id picks the sample, and boxId is passed through as given.
     */
    public static DiversionEntry demoDiversionEntry(Context context, int boxId, int id) {
        Configuration config = context.getResources().getConfiguration();
        String isoLang = config.locale.getISO3Language();

        DiversionMsnEntry divEntry = new DiversionMsnEntry();
        divEntry.setId(id);
        divEntry.setBoxId(boxId);

        // Only ids 0 to 5 match a case. Any other id leaves active, action, outgoing and target at
        // the object's defaults, and the display name below is still built from them.
        switch (id) {
            case 0:
                divEntry.setActive(false);
                // Only cases 0 and 2 set an action; the other cases leave it at the new object's
                // default.
                divEntry.setAction(2);
                divEntry.setOutgoing("0306658874");
                if (isoLang.equals("deu")) {
                    divEntry.setZiel("AB Privat");
                }
                else {
                    divEntry.setZiel("Mailbox home");
                }
                break;
            case 1:
                divEntry.setActive(true);
                if (isoLang.equals("deu")) {
                    // Cases 1 and 4 both make the outgoing side a text label instead of a number.
                    // They differ only in the German target name; the English one is the same.
                    divEntry.setOutgoing("Unbekannt");
                }
                else {
                    divEntry.setOutgoing("unknown caller");
                }
                if (isoLang.equals("deu")) {
                    divEntry.setZiel("AB Werbeanrufer");
                }
                else {
                    divEntry.setZiel("Mailbox SPAM");
                }
                break;
            case 2:
                divEntry.setActive(true);
                divEntry.setOutgoing("030665224");
                divEntry.setZiel("017255862032");
                divEntry.setAction(1);
                break;
            case 3:
                divEntry.setActive(true);
                divEntry.setOutgoing("03066552");
                if (isoLang.equals("deu")) {
                    divEntry.setZiel("030662225");
                }
                else {
                    divEntry.setZiel("030665545");
                }
                break;
            case 4:
                divEntry.setActive(true);
                if (isoLang.equals("deu")) {
                    divEntry.setOutgoing("Unbekannt");
                }
                else {
                    divEntry.setOutgoing("unknown caller");
                }
                if (isoLang.equals("deu")) {
                    divEntry.setZiel("AB Werbung");
                }
                else {
                    divEntry.setZiel("Mailbox SPAM");
                }
                break;
            case 5:
                divEntry.setActive(true);
                divEntry.setOutgoing("03066555");
                divEntry.setZiel("01725522455");
                break;
        }
        // Built after the switch from the values just set, so it always matches them. Example: id
        // 2 gives "030665224 → 017255862032".
        divEntry.setDisplayName(divEntry.getOutgoing() + " → " + divEntry.getZiel());
        return divEntry;
    }

    /**
     * Returns a new mailbox for ids 0 to 3. Any other id yields an entry with only id and boxId
     * set.
     */
    public static MailboxEntry demoMailboxEntry(Context context, int id) {
        Configuration config = context.getResources().getConfiguration();
        String isoLang = config.locale.getISO3Language();

        MailboxEntry mailbox = new MailboxEntry();
        mailbox.setId(id);
        // The box id is fixed at 0, whatever id is asked for.
        mailbox.setBoxId(0);
        switch (id) {
            case 0:
                mailbox.setActive(true);
                // Record length and ring count are set only for id 0; the other mailboxes keep the
                // constructor defaults for them.
                mailbox.setRecordLength(60);
                mailbox.setRingCount(5);
                // Several numbers go in one comma-separated string, with no spaces.
                mailbox.setPhonenumbers("22030516541,5414163412");
                // The mode is chosen from fixed strings used in these samples:
                // "play_announcement", "record_message" and "timeprofile".
                mailbox.setMode2("play_announcement");
                mailbox.setRingSeconds(30);
                if (isoLang.equals("deu")) {
                    mailbox.setName("AB Privat");
                }
                else {
                    mailbox.setName("Mailbox home");
                }
                break;
            case 1:
                mailbox.setActive(false);
                mailbox.setPhonenumbers("4035131351");
                mailbox.setMode2("record_message");
                mailbox.setRingSeconds(25);
                if (isoLang.equals("deu")) {
                    mailbox.setName("AB dienstlich");
                }
                else {
                    mailbox.setName("Mailbox work");
                }
                break;
            case 2:
                mailbox.setActive(true);
                mailbox.setPhonenumbers("56464121");
                mailbox.setMode2("timeprofile");
                mailbox.setRingSeconds(0);
                if (isoLang.equals("deu")) {
                    mailbox.setName("AB Werbeanrufer");
                }
                else {
                    mailbox.setName("Mailbox SPAM");
                }
                break;
            case 3:
                mailbox.setActive(true);
                mailbox.setPhonenumbers("345453435");
                mailbox.setMode2("record_message");
                mailbox.setRingSeconds(10);
                if (isoLang.equals("deu")) {
                    mailbox.setName("AB nachts");
                }
                else {
                    mailbox.setName("Mailbox at night");
                }
                break;
        }
        return mailbox;
    }

    /**
     * Returns a new contact holding one number. Unlike the other builders it does not read the
     * language.
     */
    public static PhonebookContact demoPhonebookEntry(Context context, long id) {
        PhonebookContact contact = new PhonebookContact();
        // Adds a single blank entry first, so the setNumber calls below, which all use index 0,
        // refer to that entry.
        contact.add(new PhonebookEntry());

        // The id is cut to int and then reduced mod 10, so non-negative ids cycle through the ten
        // samples. Example: id 13 gives case 3. A negative id gives a negative remainder, matches
        // no case, and returns the contact with only its blank entry.
        switch ((int) id % 10) {
            case 0:
                contact.setRealName("Deanna Troy");
                contact.setNumber(0, "03021551451");
                break;
            case 1:
                contact.setRealName("Katherine Pularski");
                contact.setNumber(0, "0895541451");
                break;
            case 2:
                contact.setRealName("Tasha Jar");
                contact.setNumber(0, "01805443355");
                break;
            case 3:
                contact.setRealName("Beverly Crusha");
                // Case 3 is the only sample in international + format; the others are written as
                // national numbers.
                contact.setNumber(0, "+43128759332");
                break;
            case 4:
                contact.setRealName("Diana Muldar");
                contact.setNumber(0, "090055477288");
                break;
            case 5:
                contact.setRealName("Denise Crospy");
                contact.setNumber(0, "01756784399");
                break;
            case 6:
                contact.setRealName("Amidala Queen");
                contact.setNumber(0, "01713945988");
                break;
            case 7:
                contact.setRealName("Natalia Portmen");
                contact.setNumber(0, "01604532218");
                break;
            case 8:
                contact.setRealName("Charly Hapa");
                contact.setNumber(0, "02217898118");
                break;
            case 9:
                contact.setRealName("Leia Organar");
                contact.setNumber(0, "76577789");
                break;
        }

        return contact;
    }

    /**
     * Returns a new smart-home entry. index % 8 picks one of eight samples, so index 8 repeats
     * index 0, and a negative index matches no case and returns an entry with none of these fields
     * set.
     */
    public static SmartHomeEntry demoSmartHome(Context context, int index) {
        Configuration config = context.getResources().getConfiguration();
        String isoLang = config.locale.getISO3Language();

        SmartHomeEntry e = new SmartHomeEntry();
        // A one-element member list holding "0". Only case 2 attaches it, so only that sample has
        // members.
        List<String> members = new ArrayList<String>();
        members.add("0");

        switch (index % 8) {
            case 0:
                if (isoLang.equals("deu")) {
                    e.setName("Lampe Büro");
                }
                else {
                    e.setName("Light office");
                }
                // The trailing comment gives the mask in binary. Cases 0 and 1 share it and differ
                // only in name, power, energy and temperature.
                e.setFunctionBitmask(2944); // 101110000000
                e.setPower(49882);
                e.setEnergy(12558);
                e.setTemperature(215);
                e.setPresent(true);
                e.setState(1);
                break;
            case 1:
                if (isoLang.equals("deu")) {
                    e.setName("Lampe Wohnzimmer");
                }
                else {
                    e.setName("Light living room");
                }
                e.setFunctionBitmask(2944); // 101110000000
                // Power is set to 0 here while the energy value is still non-zero, so this sample
                // differs from case 0 only in its readings, not its capabilities.
                e.setPower(0);
                e.setEnergy(35224);
                e.setTemperature(225);
                e.setPresent(true);
                e.setState(1);
                break;
            case 2:
                if (isoLang.equals("deu")) {
                    e.setName("Alle Heizungen");
                }
                else {
                    e.setName("All heatings");
                }
                // Cases 2 to 4 set current and target temperatures through the Ist and Soll
                // setters, not the temperature setter used in cases 0 and 1.
                e.setFunctionBitmask(4160); // 1000001000000
                e.setTemperatureIst(41);
                e.setTemperatureSoll(42);
                e.setPresent(true);
                e.setState(0);
                e.setMembers(members);
                break;
            case 3:
                if (isoLang.equals("deu")) {
                    e.setName("Heizung Küche");
                }
                else {
                    e.setName("Heating kitchen");
                }
                e.setFunctionBitmask(320); // 101000000
                e.setTemperatureIst(41);
                e.setTemperatureSoll(42);
                e.setPresent(true);
                e.setState(0);
                e.setNextChangeTemperature(36);
                // The next change time is in seconds, not ms: now in ms is divided by 1000, then
                // 28,800 s (8 hours) is added.
                e.setNextChangeTime(System.currentTimeMillis() / 1000 + 8 * 60 * 60);
                e.setBattery(80);
                break;
            case 4:
                if (isoLang.equals("deu")) {
                    e.setName("Heizung Bad");
                }
                else {
                    e.setName("Heating bathroom");
                }
                e.setFunctionBitmask(320); // 101000000
                e.setTemperatureIst(43);
                e.setTemperatureSoll(44);
                e.setPresent(true);
                e.setState(0);
                e.setNextChangeTemperature(36);
                e.setNextChangeTime(System.currentTimeMillis() / 1000 + 8 * 60 * 60);
                e.setBattery(70);
                break;
            case 5:
                if (isoLang.equals("deu")) {
                    e.setName("Türkontakt");
                }
                else {
                    e.setName("Door alert");
                }
                // Cases 5 and 6 share the same mask and zero alert state; the unit type (513 or
                // 516) is what separates them.
                e.setFunctionBitmask(8208); // 10000000010000
                e.setPresent(true);
                e.setUnitType(513);
                e.setAlertState(0);
                break;
            case 6:
                if (isoLang.equals("deu")) {
                    e.setName("Rauchmelder");
                }
                else {
                    e.setName("Smoke alert");
                }
                e.setFunctionBitmask(8208); // 10000000010000
                e.setPresent(true);
                e.setUnitType(516);
                e.setAlertState(0);
                break;
            case 7:
                if (isoLang.equals("deu")) {
                    e.setName("Lampe Wohnzimmer");
                }
                else {
                    e.setName("Light living room");
                }
                // This case sets only name, mask and presence, so the other readings stay at the
                // constructor defaults.
                e.setFunctionBitmask(237572); // 111010000000000100
                e.setPresent(true);
                break;
        }
        return e;
    }

    /**
     * Changes the entry in place according to its type. Types not listed below leave the entry
     * unchanged.
     */
    public static void demoNetMonitorEntry(Context context, NetMonitorEntry e) {
        Configuration config = context.getResources().getConfiguration();
        boolean isDeu = config.locale.getISO3Language().equals("deu");
        switch (e.getType()) {
            case 14:
                // Apart from the first word, both strings are the same, including the comma
                // decimal separators in the rates.
                e.setStringValue(isDeu ? "verbunden,  ↓ 102,7 Mbit/s ↑ 10,2 Mbit/s" : "connected,  ↓ 102,7 Mbit/s ↑ 10,2 Mbit/s");
                break;
            case 0:
                // Stored as a JSON object whose arrays each hold twenty samples. The long value is
                // set next to it, so both fields must be read together.
                e.setStringValue("{\"ds_guest_bps_curr\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"ds_bps_curr\":[1900000,1900000,1950000,1900000,1900000,1900000,1900000,1900000,1900000,1900000,1800000,1700000,1600000,1500000,1600000,1700000,1800000,1900000,1900000,1900000],\"ds_mc_bps_curr\":[210000,200000,205000,210000,210000,210000,210000,210000,210000,210000,200000,195000,180000,170000,180000,190000,200000,210000,210000,210000]}");
                e.setLongValue(25000000);
                break;
            case 1:
                // Like case 0, this JSON holds several twenty-sample arrays, here five of them,
                // and is paired with its own long value.
                e.setStringValue("{\"us_realtime_bps_curr\":[1211,1211,184,1180,317,487,211,254,10,21,3857,0,116,3635,84,127,222,158,201,1505],\"guest_us_bps\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"us_background_bps_curr\":[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0],\"us_default_bps_curr\":[210000,200000,205000,210000,210000,210000,210000,210000,210000,210000,200000,195000,180000,170000,180000,190000,200000,210000,210000,210000],\"us_important_bps_curr\":[21000,20000,20500,21000,21000,21000,21000,21000,21000,21000,20000,19500,18000,17000,18000,19000,20000,21000,21000,21000]}");
                e.setLongValue(5000000);
                break;
            case 30:
                e.setStringValue(isDeu ? "verbunden seit 03:25 Uhr, o2 DSL, IP-Adresse: 203.0.113.178" : "connected since 03:25h, o2 DSL, IP address: 203.0.113.178");
                break;
            case 31:
                // Cases 31 and 34 also replace the entry's name; the other cases keep the name the
                // caller set.
                e.setName(isDeu ? "Genutzte DNS-Server" : "DNS servers used");
                e.setStringValue(isDeu ? "203.0.113.11 (aktuell genutzt für Standardanfragen) 203.0.113.12" : "203.0.113.11 (currently used for standard enquiries) 203.0.113.12");
                break;
            case 33:
                e.setStringValue(isDeu ? "https://demo-box.example, Benutzername: demo@mail.example" : "https://demo-box.example, username: demo@mail.example");
                break;
            case 34:
                e.setName(isDeu ? "Fernzugang (VPN)" : "Remote access (VPN)");
                e.setStringValue(isDeu ? "nicht hergestellt" : "not established");
                break;
        }

    }

    /**
     * Changes the entry in place based on its type. Types other than 1 and 3 change nothing, and
     * type 3 only sets the online-time title.
     */
    public static void demoChildProtection(Context context, ChildProtectionEntry e) {
        Configuration config = context.getResources().getConfiguration();
        boolean isDeu = config.locale.getISO3Language().equals("deu");

        int type = e.getType();

        // A new map for each call. Its two keys are exactly the values setProfile can receive
        // below, so the chosen profile key is always one of the map's keys.
        Map<String, String> children_profiles = new HashMap<String, String>();
        children_profiles.put("filtprof4", "Kinder");
        children_profiles.put("filtprof5", "children");


        if (type == 3) {
            e.setOnlineTimeTitle(isDeu ? "begrenzt" : "limited");
        }
        else if (type == 1) {

            // Same cut-to-int then mod as the other methods. Ids with remainder 0 or 1 get full
            // online-time, usage and profile data; remainders 2 and 3 only get a title; negative
            // ids match no case.
            switch ((int) e.getId() % 4) {
                case 0:
                    e.setTitle("Laptop Paul");
                    // The percent is given separately and is not derived from the time text next
                    // to it.
                    e.setOnlineTimePercent(80f);
                    e.setOnlineTimeTitle(isDeu ? "02:56 von 3:30 Stunden" : "02:56 of 03:30 hours");
                    e.setUsage(isDeu ? "eingeschränkt" : "limited");
                    e.setProfile(isDeu ? "filtprof4" : "filtprof5");
                    // Both cases store the same map object, so a change to the profiles of one
                    // entry would show in the other entry set in the same call.
                    e.setProfiles(children_profiles);
                    break;
                case 1:
                    e.setTitle("iPad Emma");
                    e.setOnlineTimePercent(30f);
                    e.setOnlineTimeTitle(isDeu ? "01:01 von 3:30 Stunden" : "01:01 of 03:30 hours");
                    e.setUsage(isDeu ? "eingeschränkt" : "limited");
                    e.setProfile(isDeu ? "filtprof4" : "filtprof5");
                    e.setProfiles(children_profiles);
                    break;
                case 2:
                    e.setTitle("Galaxy A6 Paul");
                    break;
                case 3:
                    e.setTitle("Diskstation");
                    break;
            }
        }
    }

    /**
     * Changes the message in place, choosing one of six samples by index % 6. A negative index
     * matches no case and leaves it unchanged.
     */
    public static void demoVoiceMessage(Context context, VoiceMessage aVoiceMessage) {
        Configuration config = context.getResources().getConfiguration();
        boolean isDeu = config.locale.getISO3Language().equals("deu");

        long time = System.currentTimeMillis();

        switch (aVoiceMessage.getIndex() % 6) {
            case 0:
                aVoiceMessage.setName("Max Mustermann");
                aVoiceMessage.setPhonenumber("017955222");
                aVoiceMessage.setDuration(2);
                // Cases 0, 3 and 5 set the message as new, the others as not new.
                aVoiceMessage.set_new(true);
                // Every case uses the same called number; only caller, duration, state and
                // transcript vary.
                aVoiceMessage.setCalled("03012345");
                aVoiceMessage.setVoiceTranscript("Bitte rufen Sie mich zurück");
                break;
            case 1:
                aVoiceMessage.setName("Heike Kroll");
                aVoiceMessage.setPhonenumber("030254154656");
                aVoiceMessage.setDuration(1);
                aVoiceMessage.set_new(false);
                aVoiceMessage.setCalled("03012345");
                aVoiceMessage.setVoiceTranscript("Ich habe Sie heute nicht erreicht, bitte melden Sie sich noch einmal bei mir.");
                break;
            case 2:
                aVoiceMessage.setName("Karin Hübsch");
                aVoiceMessage.setPhonenumber("0619416541");
                aVoiceMessage.setDuration(2);
                aVoiceMessage.set_new(false);
                aVoiceMessage.setCalled("03012345");
                // Case 2 stores the literal text "*empty*" as its transcript, not an empty or null
                // value.
                aVoiceMessage.setVoiceTranscript("*empty*");
                break;
            case 3:
                aVoiceMessage.setName("Otto Berg");
                aVoiceMessage.setPhonenumber("0221564541");
                aVoiceMessage.setDuration(1);
                aVoiceMessage.set_new(true);
                aVoiceMessage.setCalled("03012345");
                aVoiceMessage.setVoiceTranscript("Hallo, ist da wer?");
                break;
            case 4:
                aVoiceMessage.setName("Ute Weil");
                aVoiceMessage.setPhonenumber("01716351631");
                aVoiceMessage.setDuration(2);
                aVoiceMessage.set_new(false);
                aVoiceMessage.setCalled("03012345");
                aVoiceMessage.setVoiceTranscript("Ich bin zwei Öltanks");
                break;
            case 5:
                aVoiceMessage.setName("Beate Groll");
                aVoiceMessage.setPhonenumber("0330342121");
                aVoiceMessage.setDuration(1);
                aVoiceMessage.set_new(true);
                aVoiceMessage.setCalled("03012345");
                aVoiceMessage.setVoiceTranscript("Nachts ist kälter als draußen");
                break;
        }

    }

    /**
     * Builds a new list of ten fax pages, newest first. Each page gets a fresh FaxPage object, so
     * no page is shared between list slots.
     */
    public static FaxPageList demoFaxPage(Context aContext) {
        FaxPageList faxPages = new FaxPageList();

        FaxPage page = new FaxPage();
        // Dates are in whole seconds, not ms. Each page calls Calendar.getInstance again, so its
        // "now" can be slightly later than the page before.
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000);
        page.setMsn("0221-567890");
        page.setPath("");
        page.setName("Max Mustermann");
        page.setPages(1);
        faxPages.add(page);

        page = new FaxPage();
        // 325,131 s is 3 days, 18 hours, 18 minutes and 51 seconds before now. The later offsets
        // grow, so the pages stay in newest-first order.
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 325131);
        page.setMsn("040-6584654");
        page.setPath("");
        page.setName("Hans Dampf");
        page.setPages(5);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 2422121);
        page.setMsn("030-6546544");
        page.setPath("");
        page.setName("Gudrun Klein");
        page.setPages(3);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 3422121);
        page.setMsn("089-6546544");
        page.setPath("");
        page.setName("Kurt Kromer");
        page.setPages(1);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 4422121);
        page.setMsn("09996565");
        page.setPath("");
        page.setName("Lola Justus");
        page.setPages(2);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 5422121);
        page.setMsn("017581531");
        page.setPath("");
        // This page sets an empty name but still sets a number and path.
        page.setName("");
        page.setPages(2);
        faxPages.add(page);

        // This page sets only date and page count, so number, path and name keep the FaxPage
        // defaults.
        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 6422121);
        page.setPages(2);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 8422121);
        page.setMsn("56475643");
        page.setPath("");
        page.setName("Otto Klein");
        page.setPages(2);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 9422121);
        page.setMsn("1312332");
        page.setPath("");
        page.setName("Thomas Ruth");
        // At ten pages this is the largest page count in the list; the others range from 1 to 5.
        page.setPages(10);
        faxPages.add(page);

        page = new FaxPage();
        page.setDateTime(Calendar.getInstance().getTimeInMillis() / 1000 - 10422121);
        page.setMsn("04536456");
        page.setPath("");
        page.setName("Arndt Roller");
        page.setPages(1);
        faxPages.add(page);

        return faxPages;
    }

}
