/*
 * Keeps event notes in a plain ArrayList and can return a copy with repeats removed, judging
 * repeats by EventNote.isSame rather than equals.
 */
package de.galdeto.boxtogo.event_notifier;

import java.util.ArrayList;

public class EventNoteList extends ArrayList<EventNote> {

    public EventNoteList(EventNoteList eventNotes) {
        this.addAll(eventNotes);
    }


    public EventNoteList() {
        super();
    }

    /**
     * Returns a new list holding the first of each group of same notes, in the original order;
     * this list is unchanged. Each note is checked against every kept one, so cost grows with the
     * square of the size.
     */
    public EventNoteList removeDuplicates() {
        EventNoteList result = new EventNoteList();

        for (EventNote note : this) {
            if (result.containsSame(note) == false) {
                result.add(note);
            }
        }

        return result;
    }
    
    public boolean containsSame(EventNote otherNote) {
        for (EventNote note : this) {
            if (note.isSame(otherNote)) {
                return true;
            }
        }
        
        return false;
    }
}
