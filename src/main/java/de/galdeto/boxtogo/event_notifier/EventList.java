/*
 * Keeps events in a plain ArrayList and adds lookups by key that scan in order.
 */
package de.galdeto.boxtogo.event_notifier;

import java.util.ArrayList;
import java.util.List;

public class EventList extends ArrayList<Event> {

    public EventList(List<Event> events) {
        super();

        this.addAll(events);
    }


    public EventList() {
        super();
    }


    /**
     * Find entry in List by key
     * @param key
     * @return entry or null if not found
     */
    public Event findByKey(String key) {
        // Linear scan; with duplicate keys the earliest event wins, and a missing key gives null.
        for (Event event : this) {
            if (event.getKey().equals(key)) {
                return event;
            }
        }

        return null;
    }


    public boolean getBooleanValue(String key) {
        Event event = findByKey(key);

        // A missing key reads as false, the same as a stored false.
        return (event != null) ? event.getValueBoolean() : false;
    }


    public boolean containsKey(String key) {
        return (findByKey(key) != null);
    }
}
