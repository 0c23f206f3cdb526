/*
 * Keeps wake-up call entries in order and adds a name list and a lookup by entry id.
 */
package de.galdeto.boxtogo.wake_up_call;

import java.util.ArrayList;
import java.util.List;

public class WakeUpCallList extends ArrayList<WakeUpCallEntry>
{
    public List<String> getNameList()
    {
        List<String> result = new ArrayList<>();
        for ( WakeUpCallEntry wakeUpCallEntry : this )
        {
            result.add( wakeUpCallEntry.getName() );
        }

        return result;
    }


    /**
     * Overrides ArrayList.get: id is an entry id, not a position; the first match wins, and null
     * means none.
     */
    @Override
    public WakeUpCallEntry get( int id )
    {
        for ( WakeUpCallEntry wakeUpCallEntry : this )
        {
            if ( wakeUpCallEntry.getId() == id )
            {
                return wakeUpCallEntry;
            }
        }

        return null;
    }
}
