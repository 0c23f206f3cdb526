/*
 * Holds the answering-machine entries of one fetch and turns the comparison with a stored earlier
 * list into event notes. difference matches entries only by id. eventArrived uses it in both
 * directions to report added and removed entries. It then pairs each current entry with its stored
 * copy by id and lets MailboxEntry.eventArrived judge per-entry changes. The lookups by name and
 * by id scan the list in order and return the first match, or null.
 */
package de.galdeto.boxtogo.mailbox;

import android.content.Context;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.event_notifier.EventNote;
import de.galdeto.boxtogo.event_notifier.EventNoteList;
import de.galdeto.boxtogo.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MailboxArray extends ArrayList<MailboxEntry> implements Cloneable, Serializable {

    private static final long serialVersionUID = 8092485352719421272L;

    public MailboxArray() {
        super();
    }

    /**
     * Names are compared with equals, so the match is case-sensitive.
     */
    public MailboxEntry get(String name) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getName().equals(name)) {
                return get(i);
            }
        }
        return null;
    }

    public List<String> getNamesList() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            list.add(get(i).getName());
        }
        return list;
    }

    /**
     * The map keeps list order. For duplicate names the last id wins, while the key keeps its
     * first position: A(1), B(2), A(3) gives {A=3, B=2}.
     */
    public LinkedHashMap<String, String> getNameIdMap() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (MailboxEntry mailboxEntry : this) {
            map.put(mailboxEntry.getName(), String.valueOf(mailboxEntry.getId()));
        }
        return map;
    }

    public MailboxEntry findById(long id) {
        for (MailboxEntry mailboxEntry : this) {
            if (mailboxEntry.getId() == id) {
                return mailboxEntry;
            }
        }
        return null;
    }

    /**
     * liefert alle Elemente, die in 'other' sind, aber nicht in diesem enthalten sind.
     */
    public MailboxArray difference(MailboxArray other) {
        // Only ids count, so an entry whose fields changed but whose id stayed is not in the
        // result. If this holds ids {1, 2} and other holds {2, 3}, the result is [3]. A null other
        // gives an empty list.
        MailboxArray mailboxArray = new MailboxArray();
        if (other != null) {
            for (MailboxEntry entry : other) {
                MailboxEntry me = findById(entry.getId());
                if (me == null) {
                    // Eintrag ist nicht in this, also neu
                    mailboxArray.add(entry);
                }
            }
        }

        return mailboxArray;
    }


    public EventNoteList eventArrived(Context context, EventList events, MailboxArray storedMailboxArray) {
        EventNoteList eventNoteList = new EventNoteList();

        // Called on the stored list with this as argument, difference returns the current entries
        // whose ids were not stored before.
        if (events.getBooleanValue("mailbox_event_new")) {
            // Prüfen, ob ein neuer Anrufbeantworter eingerichtet wurde
            for (MailboxEntry entry : storedMailboxArray.difference(this)) {
                eventNoteList.add(new EventNote(entry, context.getString(R.string.mailboxEventNewShort)));
            }
        }

        if (events.getBooleanValue("mailbox_event_removed")) {
            // Prüfen, ob ein Anrufbeantworter entfernt wurde
            for (MailboxEntry entry : difference(storedMailboxArray)) {
                eventNoteList.add(new EventNote(entry, context.getString(R.string.mailboxEventRemovedShort)));
            }
        }

        // Prüfen, ob ein Event für einen bestimmten Anrufbeantworter bzw. alle eingetreten ist
        for (Event event : events) {
            // Only entries that the event has selected by id are checked. An entry with no stored
            // copy is skipped, since there is no old state to compare with. One entry can collect
            // notes from several events.
            for (MailboxEntry entry : this) {
                if (event.isSelected(String.valueOf(entry.getId()))) {
                    MailboxEntry oldEntry = storedMailboxArray.findById(entry.getId());
                    if (oldEntry != null) {
                        EventNote eventNote = entry.eventArrived(context, event, oldEntry);
                        if (eventNote != null) {
                            eventNoteList.add(eventNote);
                            Log.d("MailboxArray.eventArrived: \n\nentry = " + entry + "\n\noldEntry = " + oldEntry);
                        }
                    }
                }
            }
        }

        return eventNoteList;
    }

}
