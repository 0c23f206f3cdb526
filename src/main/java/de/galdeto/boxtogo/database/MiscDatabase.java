/*
 * Maps the app's per-box data objects onto one shared content-provider table at
 * MiscColumns.CONTENT_URI, where the "type" column tells record kinds apart and generic columns
 * such as string1, int1 or boolean1 mean something different for each kind. Writers turn an entry
 * into ContentValues and then replace a box's whole set (delete, then insert), update one row in
 * place, or update and fall back to an insert. Readers build a selection from boxid and type, walk
 * the cursor and rebuild each row, often through the entry class's own Cursor constructor. In the
 * query methods that test for it, a boxId of -1 drops the box condition so that rows of every box
 * come back. Many methods catch and log exceptions and return an empty list, null, false or -1
 * instead of throwing.
 */
package de.galdeto.boxtogo.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.child_protection.ChildProtection;
import de.galdeto.boxtogo.child_protection.ChildProtectionArray;
import de.galdeto.boxtogo.child_protection.ChildProtectionEntry;
import de.galdeto.boxtogo.database.MiscContentProvider.MiscColumns;
import de.galdeto.boxtogo.diversion.DiversionArray;
import de.galdeto.boxtogo.diversion.DiversionEntry;
import de.galdeto.boxtogo.diversion.DiversionFonEntry;
import de.galdeto.boxtogo.diversion.DiversionMsnEntry;
import de.galdeto.boxtogo.diversion.DiversionRubEntry;
import de.galdeto.boxtogo.event_notifier.Event;
import de.galdeto.boxtogo.event_notifier.EventList;
import de.galdeto.boxtogo.mailbox.MailboxArray;
import de.galdeto.boxtogo.mailbox.MailboxEntry;
import de.galdeto.boxtogo.netmonitor.NetMonitorArray;
import de.galdeto.boxtogo.netmonitor.NetMonitorEntry;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.smarthome.SmartHomeArray;
import de.galdeto.boxtogo.smarthome.SmartHomeEntry;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallEntry;
import de.galdeto.boxtogo.wake_up_call.WakeUpCallList;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanArray;
import de.galdeto.boxtogo.wakeonlan.WakeOnLanEntry;
import de.galdeto.boxtogo.widget.WidgetEntry;
import de.galdeto.boxtogo.widget.WidgetList;
import de.galdeto.boxtogo.wlan.WlanGuestState;
import de.galdeto.boxtogo.wlan.WlanState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stateless apart from the constants and the shared instance, so each call works only on its
 * arguments and the provider behind the ContentResolver it is given.
 */
public class MiscDatabase
{
  /**
   * Created eagerly when the class loads, so getInstance needs no locking and always returns this
   * same object.
   */
  private static final MiscDatabase instance = new MiscDatabase();
  
  /**
   * Codes stored in the type column. Every query, update and delete here filters on one of them,
   * so changing a value would leave rows already written under the old code unreachable.
   */
  public static final int             TYPE_DIVERSION       = 0;
  public static final int             TYPE_MAILBOX         = 1;
  public static final int             TYPE_WLAN_24         = 2;
  public static final int             TYPE_WLAN_GUEST      = 3;
  public static final int             TYPE_WAKEONLAN       = 4;
  public static final int             TYPE_CALLTHROUGH     = 5;
  public static final int             TYPE_RECONNECT       = 6;
  public static final int             TYPE_REBOOT          = 7;
  public static final int             TYPE_USERINTERFACE   = 8;
  public static final int             TYPE_SETTINGS        = 9;
  public static final int             TYPE_WLAN_5          = 10;
  public static final int             TYPE_CALLSLIST       = 11;
  public static final int             TYPE_SEND_FAX        = 12;
  public static final int             TYPE_SMART_HOME      = 13;
  public static final int             TYPE_DIAL_HELPER     = 14;
  public static final int             TYPE_WPS             = 15;
  public static final int             TYPE_REMOTE_CONTROL  = 16;
  /**
   * Has the same value as TYPE_REMOTE_CONTROL. The widget methods below all filter on
   * TYPE_REMOTE_CONTROL.
   */
  public static final int             TYPE_WIDGET          = 16;
  public static final int             TYPE_SHORTCUT        = 17;
  public static final int             TYPE_WLAN            = 18;
  public static final int             TYPE_SMART_HOME_LIST = 19;
  public static final int             TYPE_QR_CODE         = 20;
  public static final int             TYPE_NET_MONITOR     = 21;
  public static final int             TYPE_CHILD_PROTECTION = 22;
  public static final int             TYPE_CHILD_PROTECT_LIST = 23;
  public static final int             TYPE_CHILD_PROTECTION_DEVICE = 24;
  public static final int             TYPE_CHILD_PROTECTION_ACCESS_PROFILE = 25;
  public static final int             TYPE_CHILD_PROTECTION_TICKETS = 26;
  public static final int             TYPE_CHILD_PROTECTION_ALLOWED_WEBSITES = 27;
  public static final int             TYPE_CHILD_PROTECTION_BLOCKED_WEBSITES = 28;
  public static final int             TYPE_CHILD_PROTECTION_ALLOWED_IP_ADDRESSES = 29;
  public static final int             TYPE_WAKE_UP_CALL    = 30;
  public static final int             TYPE_EVENT           = 31;
  
  /**
   * Private so that instances come only through getInstance.
   */
  private MiscDatabase()
  {
  }
  
  public static MiscDatabase getInstance()
  {
    return instance;
  }
  
  /**
   * Replaces every diversion row of box id with the rows of list: it deletes the box's rows, then
   * inserts one row per entry, and diversionFromCursor reverses the mapping. It returns true only
   * when list is non-null and no call throws. An exception part-way leaves the delete and any
   * inserts already done, because nothing here wraps them in a transaction. A null list changes
   * nothing and returns false.
   */
  public boolean updateDiversion(final ContentResolver contentResolver, final int id, final DiversionArray list)
  {
    Log.d("MiscDatabase.updateDiversion");
    
    if (list != null)
    {
      try
      {
        // Runs before the inserts so that entries no longer in list are removed instead of
        // lingering beside the new rows.
        contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=?", new String[] { "" + id, "" + TYPE_DIVERSION });
        
        for (int i = 0; i < list.size(); i++)
        {
          final DiversionEntry diversionEntry = list.get(i);
          
          final ContentValues contentValues = new ContentValues();
          contentValues.put("boxid", id);
          contentValues.put("type", TYPE_DIVERSION);
          // The row keeps the entry's own id, so diversionFromCursor can hand the same id back
          // when the row is read.
          contentValues.put("_id", diversionEntry.getId());
          contentValues.put("string2", diversionEntry.getOutgoing());
          contentValues.put("string1", diversionEntry.getZiel());
          contentValues.put("string4", diversionEntry.getDisplayName());
          contentValues.put("string5", diversionEntry.getDisplayFrom());
          contentValues.put("string6", diversionEntry.getDisplayOver());
          contentValues.put("string7", diversionEntry.getDisplayTo());
          contentValues.put("boolean2", diversionEntry.isTimeRuled());
          contentValues.put("string8", diversionEntry.getTimeData());
          contentValues.put("boolean3", diversionEntry.isTimeControl());
          
          // int1 records which subclass was stored (0, 1 or 2) and is the switch key in
          // diversionFromCursor. An entry of any other subclass gets no int1, so reading it back
          // matches no case and yields null.
          if (diversionEntry instanceof DiversionFonEntry)
          {
            final DiversionFonEntry diversionFon = (DiversionFonEntry) diversionEntry;
            contentValues.put("int1", 0);
            contentValues.put("int2", diversionFon.getMode());
          }
          else if (diversionEntry instanceof DiversionMsnEntry)
          {
            final DiversionMsnEntry diversionMsn = (DiversionMsnEntry) diversionEntry;
            contentValues.put("int1", 1);
            contentValues.put("string3", diversionMsn.getMsn());
            contentValues.put("int2", diversionMsn.getAction());
            contentValues.put("boolean1", diversionMsn.isActive());
          }
          else if (diversionEntry instanceof DiversionRubEntry)
          {
            final DiversionRubEntry diversionRub = (DiversionRubEntry) diversionEntry;
            contentValues.put("int1", 2);
            contentValues.put("string3", diversionRub.getNr());
            contentValues.put("int2", diversionRub.getAction());
            contentValues.put("boolean1", diversionRub.isActive());
          }
          
          contentResolver.insert(MiscColumns.CONTENT_URI, contentValues);
        }
        
        return true;
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateDiversion", e);
      }
    }
    
    return false;
  }
  
  /**
   * Rebuilds one diversion from the row the cursor is currently on; the caller must already have
   * moved it there. int1 chooses the subclass, and the columns shared by all three are read the
   * same way in each case. An int1 outside 0 to 2 returns null, so callers that add the result to
   * a list may get null elements.
   */
  public DiversionEntry diversionFromCursor(final Cursor c)
  {
    final int id = c.getInt(c.getColumnIndex("_id"));
    final int int1 = c.getInt(c.getColumnIndex("int1"));
    
    final int boxId = c.getInt(c.getColumnIndex("boxid"));
    
    switch (int1)
    {
      case 0:
        final DiversionFonEntry fon = new DiversionFonEntry();
        fon.setId(id);
        fon.setBoxId(boxId);
        fon.setZiel(c.getString(c.getColumnIndex("string1")));
        fon.setOutgoing(c.getString(c.getColumnIndex("string2")));
        fon.setDisplayName(c.getString(c.getColumnIndex("string4")));
        fon.setMode(c.getInt(c.getColumnIndex("int2")));
        fon.setDisplayFrom(c.getString(c.getColumnIndex("string5")));
        fon.setDisplayOver(c.getString(c.getColumnIndex("string6")));
        fon.setDisplayTo(c.getString(c.getColumnIndex("string7")));
        // Booleans are stored as integers, and only exactly 1 reads back as true. A 0, a null read
        // as 0, or any other number gives false.
        fon.setTimeRuled(c.getInt(c.getColumnIndex("boolean2")) == 1);
        fon.setTimeData(c.getString(c.getColumnIndex("string8")));
        fon.setTimeControl(c.getInt(c.getColumnIndex("boolean3")) == 1);
        
        return fon;
      case 1:
        final DiversionMsnEntry msn = new DiversionMsnEntry();
        msn.setId(id);
        msn.setBoxId(boxId);
        msn.setZiel(c.getString(c.getColumnIndex("string1")));
        msn.setOutgoing(c.getString(c.getColumnIndex("string2")));
        msn.setDisplayName(c.getString(c.getColumnIndex("string4")));
        msn.setMsn(c.getString(c.getColumnIndex("string3")));
        msn.setAction(c.getInt(c.getColumnIndex("int2")));
        msn.setActive(c.getInt(c.getColumnIndex("boolean1")) == 1);
        msn.setDisplayFrom(c.getString(c.getColumnIndex("string5")));
        msn.setDisplayOver(c.getString(c.getColumnIndex("string6")));
        msn.setDisplayTo(c.getString(c.getColumnIndex("string7")));
        msn.setTimeRuled(c.getInt(c.getColumnIndex("boolean2")) == 1);
        msn.setTimeData(c.getString(c.getColumnIndex("string8")));
        msn.setTimeControl(c.getInt(c.getColumnIndex("boolean3")) == 1);
        
        return msn;
      case 2:
        final DiversionRubEntry rub = new DiversionRubEntry();
        rub.setId(id);
        rub.setBoxId(boxId);
        rub.setZiel(c.getString(c.getColumnIndex("string1")));
        rub.setOutgoing(c.getString(c.getColumnIndex("string2")));
        rub.setDisplayName(c.getString(c.getColumnIndex("string4")));
        rub.setNr(c.getString(c.getColumnIndex("string3")));
        rub.setAction(c.getInt(c.getColumnIndex("int2")));
        rub.setActive(c.getInt(c.getColumnIndex("boolean1")) == 1);
        rub.setDisplayFrom(c.getString(c.getColumnIndex("string5")));
        rub.setDisplayOver(c.getString(c.getColumnIndex("string6")));
        rub.setDisplayTo(c.getString(c.getColumnIndex("string7")));
        rub.setTimeRuled(c.getInt(c.getColumnIndex("boolean2")) == 1);
        rub.setTimeData(c.getString(c.getColumnIndex("string8")));
        rub.setTimeControl(c.getInt(c.getColumnIndex("boolean3")) == 1);
        
        return rub;
    }
    
    return null;
  }
  
  /**
   * Returns the raw cursor ordered by boxid and leaves closing it to the caller. An exception
   * during the query is logged and turns into null, so callers must check for null before
   * iterating.
   */
  public Cursor queryDiversionCursor(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryDiversionCursor boxId = " + boxId);
    
    // Example: boxId 3 gives the selection "boxid=3 AND type=?", while boxId -1 gives just
    // "type=?" and so matches diversion rows of every box.
    String selection = (boxId == -1) ? "" : ("boxid=" + boxId + " AND ");
    try
    {
      return contentResolver.query(MiscColumns.CONTENT_URI, null, selection + "type=?", new String[] { "" + TYPE_DIVERSION }, "boxid");
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryDiversionCursor.Exception: = " + Tools.stackTraceToString(e.getStackTrace()));
      return null;
    }
  }
  
  /**
   * Collects every diversion row of the box, or of all boxes for -1, through diversionFromCursor.
   * With no rows, a null cursor or an exception, the list comes back empty instead of null.
   */
  public DiversionArray queryDiversion(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryDiversion: boxId = " + boxId);
    
    final DiversionArray list = new DiversionArray();
    
    try
    {
      final Cursor c = queryDiversionCursor(contentResolver, boxId);
      
      if (c != null)
      {
        while (c.moveToNext())
        {
          // Rows whose int1 matches no subclass are added as null elements.
          list.add(diversionFromCursor(c));
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryDiversion", e);
    }
    
    return list;
  }
  
  /**
   * Same replace pattern as updateDiversion for the box's mailbox rows, but there is no result: a
   * null array does nothing and failures are only logged.
   */
  public void updateMailbox(final ContentResolver contentResolver, final int boxId, final MailboxArray mailboxArray)
  {
    Log.d("MiscDatabase.updateMailbox boxId = " + boxId);
    
    if (mailboxArray != null)
    {
      try
      {
        contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=?", new String[] { "" + boxId, "" + TYPE_MAILBOX });
        
        for (int i = 0; i < mailboxArray.size(); i++)
        {
          final MailboxEntry mailboxEntry = mailboxArray.get(i);
          
          final ContentValues contentValues = new ContentValues();
          contentValues.put("boxid", boxId);
          contentValues.put("type", TYPE_MAILBOX);
          // The entry's id becomes the row key. MailboxEntry's Cursor constructor reads the same
          // columns back in queryMailbox.
          contentValues.put("_id", mailboxEntry.getId());
          contentValues.put("string1", mailboxEntry.getName());
          contentValues.put("boolean1", mailboxEntry.isActive());
          contentValues.put("int1", mailboxEntry.getMode());
          contentValues.put("int2", mailboxEntry.getRingCount());
          contentValues.put("int3", mailboxEntry.getRecordLength());
          contentValues.put("string2", mailboxEntry.getPin());
          contentValues.put("string6", mailboxEntry.getMode2());
          contentValues.put("int4", mailboxEntry.getRingSeconds());
          contentValues.put("string7", mailboxEntry.getPhonenumbers());
          contentResolver.insert(MiscColumns.CONTENT_URI, contentValues);
        }
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateMailbox", e);
      }
    }
  }
  
  /**
   * Reads all mailbox rows of the box, or of all boxes for -1, ordered by boxid. Exceptions thrown
   * by queryMailboxCursor are caught here, so the caller always gets a list, empty when nothing
   * was read.
   */
  public MailboxArray queryMailbox(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryMailbox boxId = " + boxId);
    
    final MailboxArray array = new MailboxArray();
    
    try
    {
      final Cursor c = queryMailboxCursor(contentResolver, boxId);
      
      if (c != null)
      {
        while (c.moveToNext())
        {
          final MailboxEntry me = new MailboxEntry(c);
          
          Log.d("MiscDatabase.queryMailbox: entry = " + me);
          
          array.add(me);
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryMailbox", e);
    }
    
    return array;
  }
  
  /**
   * Unlike queryDiversionCursor this has no try block, so a failing query throws to the caller.
   * The caller must close the returned cursor.
   */
  public Cursor queryMailboxCursor(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryMailboxCursor");
    String selection = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    return contentResolver.query(MiscColumns.CONTENT_URI, null, selection + "type=?", new String[] { "" + TYPE_MAILBOX }, "boxid");
  }

  /**
   * Single mapping shared by the bulk replace, the single-row update and insertWakeOnLan, so all
   * three write the same columns. The boxid comes from the entry itself, not from any method
   * argument.
   */
  private ContentValues fillWakeOnLan(final WakeOnLanEntry entry)
  {
    final ContentValues contentValues = new ContentValues();
    contentValues.put("boxid", entry.getBoxId());
    contentValues.put("type", TYPE_WAKEONLAN);
    contentValues.put("_id", entry.getId());
    contentValues.put("string4", entry.getUid());
    contentValues.put("string1", entry.getName());
    contentValues.put("string2", entry.getIp());
    contentValues.put("int3", entry.getIpInt());
    contentValues.put("string3", entry.getMac());
    contentValues.put("boolean1", entry.isActive());
    contentValues.put("boolean3", entry.isOnline());
    contentValues.put("boolean2", entry.isWlan());
    contentValues.put("int1", entry.getDeleteable());
    contentValues.put("boolean4", entry.isGuest());
    contentValues.put("string5", entry.getPort());
    contentValues.put("string6", entry.getProperties());
    contentValues.put("string7", entry.getParent());
    contentValues.put("string8", entry.getUrl());
    contentValues.put("int2", entry.getSpeed());
    contentValues.put("int4", entry.isLocked());
    
    return contentValues;
  }
  
  /**
   * Replaces the box's wake-on-LAN rows and returns true when list and provider calls succeed;
   * null or a failure gives false. Each inserted row takes its boxid from its entry, not from the
   * boxId argument, so an entry of another box lands under that box.
   */
  public boolean updateWakeOnLan(final ContentResolver contentResolver, final int boxId, final WakeOnLanArray array)
  {
    Log.d("MiscDatabase.updateWakeOnLan boxId = " + boxId);
    
    if (array != null)
    {
      try
      {
        // Only rows with a non-negative _id are deleted, so rows of this box with a negative _id
        // survive the replace.
        contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=? AND _id>=0", new String[] { "" + boxId, "" + TYPE_WAKEONLAN });
        
        for (int i = 0; i < array.size(); i++)
        {
          final WakeOnLanEntry wakeOnLan = array.get(i);
          
          contentResolver.insert(MiscColumns.CONTENT_URI, fillWakeOnLan(wakeOnLan));
        }
        
        return true;
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateWakeOnLan", e);
      }
    }
    
    return false;
  }
  
  /**
   * Overwrites the one row matched by the entry's boxid and id and returns the provider's
   * changed-row count. No matching row gives 0 and no insert happens; a null entry or an exception
   * gives -1.
   */
  public int updateWakeOnLan(final ContentResolver contentResolver, final WakeOnLanEntry entry)
  {
    Log.d("MiscDatabase.updateWakeOnLan entry = " + entry);
    
    if (entry != null)
    {
      try
      {
        return contentResolver.update(MiscColumns.CONTENT_URI, fillWakeOnLan(entry), "boxid=? AND type=? AND _id=?", new String[] { "" + entry.getBoxId(), "" + TYPE_WAKEONLAN,
            "" + entry.getId() });
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateWakeOnLan", e);
      }
    }
    
    return -1;
  }

  /**
   * Builds the part of the selection that each false flag contributes. Every fragment ends in "
   * AND " so the caller can append "type=?" directly, and a null filter yields "". A false flag
   * keeps only the opposite group: filter[0] false adds "boolean1=0", dropping rows with
   * boolean1=1. If filter[0] and filter[1] are both false no row can match. The array must have at
   * least nine elements, since indexes 0 to 8 are read.
   */
  public String getWakeOnLanFilterSelection(final Context context, final int boxId, final boolean[] filter)
  {
    String filterSelection = "";
  
    if (filter != null)
    {
      if (!filter[0])
      {
        filterSelection += " boolean1=0 AND ";  
      }
      
      if (!filter[1])
      {
        filterSelection += " boolean1=1 AND ";  
      }
      
      if (!filter[2])
      {
        filterSelection += " boolean3=0 AND ";  
      }
      
      if (!filter[3])
      {
        filterSelection += " boolean3=1 AND ";  
      }
      
      if (!filter[4])
      {
        filterSelection += " boolean2=1 AND ";  
      }
      
      if (!filter[5])
      {
        filterSelection += " boolean2=0 AND ";  
      }
      
      // A false filter[6] drops rows whose string5 equals "VPN" while keeping rows where string5
      // is null, which a plain "!=" would also drop.
      if (!filter[6])
      {
        filterSelection += " (string5 IS NULL OR string5!=\"VPN\") AND ";  
      }
      
      // Checked before filter[7], but the order of fragments does not matter because they are all
      // joined with AND.
      if (!filter[8])
      {
        filterSelection += " boolean4!=1 AND ";  
      }
      
      // A false filter[7] hides the entries listed under the "hiddencomputer" setting, matched
      // against string3, the column that fillWakeOnLan fills from getMac. For boxId -1 the lists
      // of all configured boxes are merged, because the query then spans every box.
      if (!filter[7])
      {
        List<String> hiddenComputerList = new ArrayList<String>();
        
        if (boxId == -1)
        {
          for (int id : BoxChoose.getBoxIdSet(context))
          {
            List<String> list = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), id, "hiddencomputer", null);
            
            if (list != null && !list.isEmpty())
            {
              hiddenComputerList.addAll(list);
            }
          }
        }
        else
        {
          hiddenComputerList = SettingsDatabase.getInstance().getStringList(context.getContentResolver(), boxId, "hiddencomputer", null);
        }
        
        Log.d("MiscDatabase.getWakeOnLanFilterSelection: hiddenComputerList = " + hiddenComputerList);

        // With no hidden entries no condition is added, because an empty NOT IN list would not be
        // a useful filter.
        if (hiddenComputerList != null && !hiddenComputerList.isEmpty())
        {
          String hiddenComputer = Tools.implode(hiddenComputerList, ",", "\"");

          Log.d("MiscDatabase.getWakeOnLanFilterSelection: hiddenComputerList = " + hiddenComputerList);
          Log.d("MiscDatabase.getWakeOnLanFilterSelection: hiddenComputer = " + hiddenComputer);
          // Rows with a null or empty string3 are always kept, so the hidden list can only remove
          // rows that carry a value in that column.
          filterSelection += " (string3 IS NULL OR LENGTH(string3)=0 OR string3 NOT IN (" + hiddenComputer + ")) AND ";  
        }
      }
    }
  
    Log.d("MiscDatabase.getWakeOnLanFilterSelection: filterSelection = " + filterSelection);
    
    return filterSelection;
  }
  
  /**
   * Combines the box condition, the filter fragments and the type into one selection, ordered by
   * boxid and then string1 (the entry name in fillWakeOnLan). There is no try block, so query
   * failures reach the caller, which must also close the cursor.
   */
  public Cursor queryWakeOnLanCursor(Context context, final ContentResolver contentResolver, final int boxId, boolean[] filter)
  {
    Log.d("MiscDatabase.queryWakeOnLanCursor: filter = " + Tools.arrayToString(filter));

    String boxSelection = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    String filterSelection = getWakeOnLanFilterSelection(context, boxId, filter);

    Log.d("MiscDatabase.queryWakeOnLanCursor: boxIdSelection = " + boxSelection);
    Log.d("MiscDatabase.queryWakeOnLanCursor: filterSelection = " + filterSelection);

    return contentResolver.query(MiscColumns.CONTENT_URI, null, boxSelection + filterSelection + "type=?", new String[] { String.valueOf(TYPE_WAKEONLAN) }, "boxid, string1");
  }
  
  /**
   * Filtered list of wake-on-LAN rows for the box, or for all boxes with -1. Failures are logged
   * and leave the list empty or partly filled.
   */
  public WakeOnLanArray queryWakeOnLan(final Context context, final int boxId, boolean[] filter)
  {
    Log.d("MiscDatabase.queryWakeOnLan: boxId = " + boxId);
    
    WakeOnLanArray array = new WakeOnLanArray();
    
    try
    {
      final Cursor c = queryWakeOnLanCursor(context, context.getContentResolver(), boxId, filter);

      if (c != null)
      {
        while (c.moveToNext())
        {
          final WakeOnLanEntry we = new WakeOnLanEntry(c);
          
          Log.d("MiscDatabase.queryWakeOnLan: entry = " + we);
          
          array.add(we);
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryWakeOnLan", e);
    }
    
    return array;
  }

  /**
   * Looks up rows by id within one box. Here boxId is always bound as a value, so -1 matches only
   * rows actually stored with boxid -1 rather than every box. The ids are joined into the IN list
   * inside the SQL text, not bound as arguments.
   */
  public WakeOnLanArray queryWakeOnLan(final ContentResolver contentResolver, final int boxId, List<Long> ids)
  {
    Log.d("MiscDatabase.queryWakeOnLan: boxId = " + boxId + ", ids = " + ids);
    
    WakeOnLanArray array = new WakeOnLanArray();
    
    try
    {
      final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null,
          "boxid=? AND type=? AND _id IN (" + Tools.implode(ids, ",") + ")", new String[] { String.valueOf(boxId), String.valueOf(TYPE_WAKEONLAN) }, null);

      if (c != null)
      {
        while (c.moveToNext())
        {
          final WakeOnLanEntry we = new WakeOnLanEntry(c);
          
          Log.d("MiscDatabase.queryWakeOnLan: entry = " + we);
          
          array.add(we);
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryWakeOnLan", e);
    }
    
    return array;
  }
  
  /**
   * Single-id form of the list lookup: it returns the first match or null when the row is absent
   * or the lookup failed.
   */
  public WakeOnLanEntry queryWakeOnLan(final Context context, final int boxId, long id)
  {
    List<Long> ids = new ArrayList<Long>();
    ids.add(id);
    WakeOnLanArray list = queryWakeOnLan(context.getContentResolver(), boxId, ids);
    
    return list.isEmpty() ? null : list.get(0);
  }
  
  /**
   * Removes exactly the row keyed by the entry's boxid, type and id. A null entry throws inside
   * the try and is only logged.
   */
  public void deleteWakeOnLan(final ContentResolver contentResolver, final WakeOnLanEntry entry)
  {
    Log.d("MiscDatabase.deleteWakeOnLan: entry = " + entry);
    
    try
    {
      contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=? AND _id=?", new String[] { "" + entry.getBoxId(), "" + TYPE_WAKEONLAN, "" + entry.getId() });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.deleteWakeOnLan", e);
    }
  }
  
  /**
   * Returns 1 whenever insert does not throw; the Uri the provider returns is not checked, so a
   * provider that declines the insert still reports 1.
   */
  public int insertWakeOnLan(final ContentResolver contentResolver, final WakeOnLanEntry entry)
  {
    Log.d("MiscDatabase.insertWakeOnLan: entry = " + entry);
    
    try
    {
      contentResolver.insert(MiscColumns.CONTENT_URI, fillWakeOnLan(entry));
      
      return 1;
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.insertWakeOnLan", e);
    }
    
    return -1;
  }
  
  /**
   * Keeps one TYPE_WLAN_24 row per box holding both bands: int1 and int2 are the 2.4 and 5 band
   * states, string1 and string2 their SSIDs. The old row is deleted first, so at most one remains.
   * Returns false for null or on failure.
   */
  public boolean updateWlan(final ContentResolver contentResolver, final int id, final WlanState wlanState)
  {
    Log.d("MiscDatabase.updateWlan: wlanState = " + wlanState);
    
    if (wlanState != null)
    {
      try
      {
        contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=?", new String[] { "" + id, "" + TYPE_WLAN_24 });
        
        final ContentValues contentValues = new ContentValues();
        contentValues.put("boxid", id);
        contentValues.put("type", TYPE_WLAN_24);
        contentValues.put("int1", wlanState.getState24());
        contentValues.put("int2", wlanState.getState5());
        contentValues.put("string1", wlanState.getSsid24());
        contentValues.put("string2", wlanState.getSsid5());
        contentValues.put("string4", wlanState.getMac24());
        contentValues.put("string5", wlanState.getMac5());
        contentValues.put("boolean1", wlanState.isHiddenSSID());
        contentValues.put("boolean2", wlanState.isStickAndSurf());
        contentValues.put("boolean3", wlanState.isIsolate());
        contentValues.put("boolean4", wlanState.isMacFilter());
        contentValues.put("boolean5", wlanState.isExpertMode());
        contentValues.put("string3", wlanState.getWpaKey());
        contentValues.put("int3", wlanState.getWlanSecurity());
        contentValues.put("boolean6", wlanState.isDifferentSsids());
        contentValues.put("boolean7", wlanState.isFritzAppFonSupport());
        
        contentResolver.insert(MiscColumns.CONTENT_URI, contentValues);
        
        return true;
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateWlan", e);
      }
    }
    
    return false;
  }
  
  /**
   * Rebuilds the box's WLAN state from its first TYPE_WLAN_24 row, reading the columns updateWlan
   * writes. It returns null when there is no row, the cursor is null or something throws. boxId is
   * bound literally, so -1 does not mean all boxes here.
   */
  public WlanState queryWLan(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryWLan boxId = " + boxId);
    
    WlanState wlanState = null;
    
    try
    {
      final Cursor cursor = contentResolver.query(MiscColumns.CONTENT_URI, null, "boxid=? AND type=?", new String[] { "" + boxId, "" + TYPE_WLAN_24 }, null);
      
      if (cursor != null)
      {
        if (cursor.moveToNext())
        {
          final int state24 = cursor.getInt(cursor.getColumnIndex("int1"));
          final int state5 = cursor.getInt(cursor.getColumnIndex("int2"));
          final String ssid24 = cursor.getString(cursor.getColumnIndex("string1"));
          final String ssid5 = cursor.getString(cursor.getColumnIndex("string2"));
          final String mac24 = cursor.getString(cursor.getColumnIndex("string4"));
          final String mac5 = cursor.getString(cursor.getColumnIndex("string5"));
          final boolean hiddenSSID = cursor.getInt(cursor.getColumnIndex("boolean1")) == 1;
          final boolean stickAndSurf = cursor.getInt(cursor.getColumnIndex("boolean2")) == 1;
          final boolean isolate = cursor.getInt(cursor.getColumnIndex("boolean3")) == 1;
          final boolean macFilter = cursor.getInt(cursor.getColumnIndex("boolean4")) == 1;
          final boolean expertMode = cursor.getInt(cursor.getColumnIndex("boolean5")) == 1;
          final String wpaKey = cursor.getString(cursor.getColumnIndex("string3"));
          final int wlanSecurity = cursor.getInt(cursor.getColumnIndex("int3"));
          final boolean differentSsids = cursor.getInt(cursor.getColumnIndex("boolean6")) == 1;
          final boolean fritzAppFonSupport = cursor.getInt(cursor.getColumnIndex("boolean7")) == 1;
          
          Log.d("MiscDatabase.queryWLan: state24 = " + WlanState.stateToStr(state24) + ", state5 = " + WlanState.stateToStr(state5) + ", ssid24 = " + ssid24
              + ", ssid5 = " + ssid5);
          
          wlanState = new WlanState(boxId, state24, state5, ssid24, ssid5, mac24, mac5, hiddenSSID, stickAndSurf, isolate, macFilter, expertMode, wpaKey, wlanSecurity, differentSsids,
              fritzAppFonSupport);
        }
        cursor.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryWLan", e);
    }
    
    return wlanState;
  }
  
  /**
   * Same single-row replace as updateWlan for the guest access state, stored under
   * TYPE_WLAN_GUEST. int1 to int6, string1 to string7 and boolean1 to boolean15 are all in use,
   * and queryWLanGuest reads back exactly these columns.
   */
  public boolean updateWlanGuest(final ContentResolver contentResolver, final int id, final WlanGuestState wlanGuestState)
  {
    Log.d("MiscDatabase.updateWlanGuest: wlanGuestState = " + wlanGuestState);
    
    if (wlanGuestState != null)
    {
      try
      {
        contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=?", new String[] { "" + id, "" + TYPE_WLAN_GUEST });
        
        final ContentValues contentValues = new ContentValues();
        contentValues.put("boxid", id);
        contentValues.put("type", TYPE_WLAN_GUEST);
        contentValues.put("int1", wlanGuestState.getActivateGuestAccess());
        contentValues.put("int2", wlanGuestState.getDownTimeValue());
        contentValues.put("int3", wlanGuestState.getWlanSecurity());
        contentValues.put("int4", wlanGuestState.getWpaModus());
        contentValues.put("string1", wlanGuestState.getGuestSsid());
        contentValues.put("string2", wlanGuestState.getWpaKey());
        contentValues.put("boolean1", wlanGuestState.isDownTimeActiv());
        contentValues.put("boolean2", wlanGuestState.isDisconnectGuestAccess());
        contentValues.put("boolean3", wlanGuestState.isPushService());
        contentValues.put("boolean4", wlanGuestState.isGroupAccess());
        contentValues.put("boolean5", wlanGuestState.isUserIsolation());
        contentValues.put("boolean6", wlanGuestState.isUntrusted());
        contentValues.put("boolean7", wlanGuestState.isShowLawText());
        contentValues.put("string4", wlanGuestState.getCaptiveText());
        contentValues.put("boolean8", wlanGuestState.isPortalRedirectEnabled());
        contentValues.put("string5", wlanGuestState.getPortalRredirectUrl());
        contentValues.put("int5", wlanGuestState.getMode());
        contentValues.put("boolean9", wlanGuestState.isActiveNexusClient());
        contentValues.put("boolean10", wlanGuestState.isAutoUpdate());
        contentValues.put("string6", wlanGuestState.getBoxType());
        contentValues.put("string7", wlanGuestState.getDefaultSsid());
        contentValues.put("boolean11", wlanGuestState.isHideRepAutoUpdate());
        contentValues.put("boolean12", wlanGuestState.isIpClient());
        contentValues.put("boolean13", wlanGuestState.isMaster());
        contentValues.put("boolean14", wlanGuestState.islPImg());
        contentValues.put("boolean15", wlanGuestState.isShowGuest());
        contentValues.put("int6", wlanGuestState.getOweEnabled());
        
        contentResolver.insert(MiscColumns.CONTENT_URI, contentValues);
        
        return true;
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateWlanGuest", e);
      }
    }
    
    return false;
  }
  
  /**
   * Reads the single guest row of the box back into a WlanGuestState, or returns null when there
   * is none or reading fails.
   */
  public WlanGuestState queryWLanGuest(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryWLanGuest boxId = " + boxId);
    
    WlanGuestState wlanState = null;
    
    try
    {
      final Cursor cursor = contentResolver.query(MiscColumns.CONTENT_URI, null, "boxid=? AND type=?", new String[] { "" + boxId, "" + TYPE_WLAN_GUEST }, null);
      
      if (cursor != null)
      {
        if (cursor.moveToNext())
        {
          final int activateGuestAccess = cursor.getInt(cursor.getColumnIndex("int1"));
          final int downTimeValue = cursor.getInt(cursor.getColumnIndex("int2"));
          final int wlanSecurity = cursor.getInt(cursor.getColumnIndex("int3"));
          final int wpaModus = cursor.getInt(cursor.getColumnIndex("int4"));
          final String guestSsid = cursor.getString(cursor.getColumnIndex("string1"));
          final String wpaKey = cursor.getString(cursor.getColumnIndex("string2"));
          final boolean downTimeActiv = cursor.getInt(cursor.getColumnIndex("boolean1")) == 1;
          final boolean disconnectGuestAccess = cursor.getInt(cursor.getColumnIndex("boolean2")) == 1;
          final boolean pushService = cursor.getInt(cursor.getColumnIndex("boolean3")) == 1;
          final boolean groupAccess = cursor.getInt(cursor.getColumnIndex("boolean4")) == 1;
          final boolean userIsolation = cursor.getInt(cursor.getColumnIndex("boolean5")) == 1;
          final boolean untrusted = cursor.getInt(cursor.getColumnIndex("boolean6")) == 1;
          final boolean showLawText = cursor.getInt(cursor.getColumnIndex("boolean7")) == 1;
          final String captiveText = cursor.getString(cursor.getColumnIndex("string4"));
          final boolean portalRedirectEnabled = cursor.getInt(cursor.getColumnIndex("boolean8")) == 1;
          final String portalRedirectUrl = cursor.getString(cursor.getColumnIndex("string5"));
          final int mode = cursor.getInt(cursor.getColumnIndex("int5"));
          final boolean activeNexusClient = cursor.getInt(cursor.getColumnIndex("boolean9")) == 1;
          final boolean autoUpdate = cursor.getInt(cursor.getColumnIndex("boolean10")) == 1;
          final String boxType = cursor.getString(cursor.getColumnIndex("string6"));
          final String defaultSsid = cursor.getString(cursor.getColumnIndex("string7"));
          final boolean hideRepAutoUpdate = cursor.getInt(cursor.getColumnIndex("boolean11")) == 1;
          final boolean ipClient = cursor.getInt(cursor.getColumnIndex("boolean12")) == 1;
          final boolean master = cursor.getInt(cursor.getColumnIndex("boolean13")) == 1;
          final boolean lPImg = cursor.getInt(cursor.getColumnIndex("boolean14")) == 1;
          final boolean showGuest = cursor.getInt(cursor.getColumnIndex("boolean15")) == 1;
          final int oweEnabled = cursor.getInt(cursor.getColumnIndex("int6"));
          
          // The constructor takes only the box, access mode and SSID; every other field is applied
          // by the setters below. A new column written by updateWlanGuest therefore needs both a
          // read above and a setter call here.
          wlanState = new WlanGuestState(boxId, activateGuestAccess, guestSsid);
          wlanState.setDownTimeActiv(downTimeActiv);
          wlanState.setDownTimeValue(downTimeValue);
          wlanState.setDisconnectGuestAccess(disconnectGuestAccess);
          wlanState.setWlanSecurity(wlanSecurity);
          wlanState.setWpaKey(wpaKey);
          wlanState.setWpaModus(wpaModus);
          wlanState.setPushService(pushService);
          wlanState.setGroupAccess(groupAccess);
          wlanState.setUserIsolation(userIsolation);
          wlanState.setUntrusted(untrusted);
          wlanState.setShowLawText(showLawText);
          wlanState.setCaptiveText(captiveText);
          wlanState.setPortalRedirectEnabled(portalRedirectEnabled);
          wlanState.setPortalRredirectUrl(portalRedirectUrl);
          wlanState.setMode(mode);
          wlanState.setActiveNexusClient(activeNexusClient);
          wlanState.setAutoUpdate(autoUpdate);
          wlanState.setBoxType(boxType);
          wlanState.setDefaultSsid(defaultSsid);
          wlanState.setHideRepAutoUpdate(hideRepAutoUpdate);
          wlanState.setIpClient(ipClient);
          wlanState.setMaster(master);
          wlanState.setLPImg(lPImg);
          wlanState.setShowGuest(showGuest);
          wlanState.setOweEnabled(oweEnabled);
          
          Log.d("MiscDatabase.queryWLanGuest: state = " + wlanState);
          
        }
        cursor.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryWLan", e);
    }
    
    return wlanState;
  }
  
  /**
   * Column mapping for smart-home rows. Members, member names and last-pressed timestamps are
   * joined with commas into string3, string6 and string7. string8 holds the last results, which
   * the bulk update leaves out so that stored values survive a refresh.
   */
  private ContentValues fillSmartHome(final SmartHomeEntry smartHome)
  {
    final ContentValues contentValues = new ContentValues();
    contentValues.put("boxid", smartHome.getBoxId());
    contentValues.put("type", MiscDatabase.TYPE_SMART_HOME);
    contentValues.put("_id", smartHome.getId());
    contentValues.put("string4", smartHome.getProductName());
    contentValues.put("string1", smartHome.getAin());
    contentValues.put("string2", smartHome.getName());
    contentValues.put("int1", smartHome.getState());
    contentValues.put("boolean1", smartHome.isPresent());
    contentValues.put("int2", smartHome.getPower());
    contentValues.put("int3", smartHome.getEnergy());
    contentValues.put("int4", smartHome.getTemperature());
    contentValues.put("string3", Tools.implode(smartHome.getMembers(), ","));
    contentValues.put("string6", Tools.implode(smartHome.getMemberNames(), ","));
    contentValues.put("int5", smartHome.getFunctionBitmask());
    contentValues.put("int6", smartHome.gettIst());
    contentValues.put("int7", smartHome.gettSoll());
    contentValues.put("int8", smartHome.gettAbsenk());
    contentValues.put("int9", smartHome.gettKomfort());
    contentValues.put("int15", smartHome.getOffset());
    contentValues.put("int10", smartHome.getNextChangeTime());
    contentValues.put("int11", smartHome.getNextChangeTemperature());
    contentValues.put("boolean2", smartHome.isBatteryLow());
    contentValues.put("int12", smartHome.getBattery());
    contentValues.put("int13", smartHome.getAlertState());
    contentValues.put("int14", smartHome.getUnitType());
    contentValues.put("string5", smartHome.getXml());
    contentValues.put("int16", smartHome.getErrorCode());
    contentValues.put("int17", smartHome.getLock());
    contentValues.put("int18", smartHome.getDeviceLock());
    contentValues.put("string7", Tools.implode(smartHome.getLastPressedTimestamps(), ","));
    contentValues.put("int19", smartHome.getWindowOpenActive());
    contentValues.put("int20", smartHome.getOrder());
    contentValues.put("string8", smartHome.getLastResults());
    
    return contentValues;
  }
  
  /**
   * The filter keeps rows whose function bitmask in int5 has no bit outside filter, because "int5
   * & filter = int5" holds only then. Example with filter 6: int5 2 gives 2 & 6 = 2 and is kept,
   * int5 3 gives 2, not 3, and is dropped. A row with int5 0 always passes. A filter of 0 or less
   * adds no condition. The sort order comes from the box's saved preference.
   */
  public Cursor querySmartHomeCursor(final Context context, final int boxId, final int filter)
  {
    Log.d("MiscDatabase.querySmartHomeCursor: boxId = " + boxId + ", filter = " + filter);
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    String sectionFilter = (filter > 0) ? ("int5 & " + filter + "=" + "int5 AND ") : "";
    
    return context.getContentResolver().query(MiscColumns.CONTENT_URI, null, sectionBoxId + sectionFilter + "type=?", new String[] { String.valueOf(TYPE_SMART_HOME) }, smartHomeSortingOrder(context, boxId));
  }

  public Cursor querySmartHomeCursor(final Context context, final int boxId)
  {
    // The always-set bits are ORed in, so they can never exclude a row whatever the stored
    // "smartHomeFilter" preference holds.
    int filter = SmartHomeEntry.FUNCTION_BITMASK_ALWAYS_SET | Settings.getIntPreference(context, boxId, "smartHomeFilter");
    
    return querySmartHomeCursor(context, boxId, filter);
  }
  
  /**
   * Builds entries from the filtered cursor. There is no try block, so query or parse failures
   * reach the caller.
   */
  public SmartHomeArray querySmartHome(final Context context, final int boxId, final int filter)
  {
    Log.d("MiscDatabase.querySmarthome: boxId " + boxId + ", filter = " + filter);
    
    final SmartHomeArray array = new SmartHomeArray();
    
    final Cursor c = querySmartHomeCursor(context, boxId, filter);
    
    if (c != null)
    {
      while (c.moveToNext())
      {
        array.add(new SmartHomeEntry(c));
      }
      
      c.close();
    }
    
    return array;
  }
  
  /**
   * Uses the filter default from resources, not the saved "smartHomeFilter" preference that the
   * two-argument cursor method reads.
   */
  public SmartHomeArray querySmartHome(final Context context, final int boxId)
  {
    int filter = context.getResources().getInteger(R.integer.defaultSmartHomeFilter);
    
    return querySmartHome(context, boxId, filter);
  }
  
  /**
   * Returns the first row with this id, restricted to the box unless boxId is -1, or null when no
   * row matches.
   */
  public SmartHomeEntry querySmartHome(final Context context, final int boxId, final long id)
  {
    Log.d("MiscDatabase.querySmarthome: boxId = " + boxId + ", id = " + id);
    
    String selection = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    final Cursor c = context.getContentResolver().query(MiscColumns.CONTENT_URI, null, selection + "type=? AND _id=?", new String[] { String.valueOf(TYPE_SMART_HOME), String.valueOf(id) }, null);
    
    SmartHomeEntry smartHomeEntry = null;
    
    if (c != null)
    {
      if (c.getCount() > 0 && c.moveToFirst())
      {
        smartHomeEntry = new SmartHomeEntry(c);
      }
      
      c.close();
    }
    
    return smartHomeEntry;
  }

  /**
   * Turns the stored "smartHomeSorting" preference into an ORDER BY clause. string2 is the entry
   * name, sorted with localized collation as the main or secondary key, string1 is the AIN, int5
   * the function bitmask and int20 the stored order. The value 2 and any unknown value fall back
   * to ordering by _id.
   */
  public String smartHomeSortingOrder(final Context context, final int boxId)
  {
    
    String sorting = null;
    int order = Settings.getIntPreference(context, boxId, "smartHomeSorting");
    
    switch (order)
    {
      case 0:
        sorting = "_id ASC, string2 COLLATE LOCALIZED ASC";
        break;
      case 1:
        sorting = "_id DESC, string2 COLLATE LOCALIZED ASC";
        break;
      case 3:
        sorting = "string2 COLLATE LOCALIZED ASC";
        break;
      case 4:
        sorting = "string2 COLLATE LOCALIZED DESC";
        break;
      case 5:
        sorting = "string1 ASC, string2 COLLATE LOCALIZED ASC";
        break;
      case 6:
        sorting = "string1 DESC, string2 COLLATE LOCALIZED ASC";
        break;
      case 7:
        sorting = "int5 ASC, string2 COLLATE LOCALIZED ASC";
        break;
      case 8:
        sorting = "int5 DESC, string2 COLLATE LOCALIZED ASC";
        break;
      case 9:
        sorting = "int20";
        break;
      default:
        sorting = "_id";
        break;
    }
    
    return sorting;
  }
  
  /**
   * Convenience form with nothing preserved; the update or insert result is discarded.
   */
  public void updateSmartHome(final ContentResolver contentResolver, final SmartHomeEntry smartHome)
  {
    updateSmartHome(contentResolver, smartHome, null);
  }
  
  /**
   * Upsert of one smart-home row: try an update keyed by boxid, type and id, and insert only if no
   * row was changed. Returns 1 for update, 2 for insert, and -1 for a null entry, an exception or
   * an insert whose Uri is null. Keys in preserveKeys are removed from the values, so an update
   * leaves those columns as stored, and an insert leaves them without a value.
   */
  public int updateSmartHome(final ContentResolver contentResolver, final SmartHomeEntry smartHome, final List<String> preserveKeys)
  {
    Log.d("MiscDatabase.updateSmartHome: entry = " + smartHome);
    
    if (smartHome != null)
    {
      try
      {
        final ContentValues contentValues = fillSmartHome(smartHome);
        
        if (preserveKeys != null)
        {
          for (String key : preserveKeys)
          {
            contentValues.remove(key);
          }
        }
        
        // updateing...
        if (contentResolver.update(MiscColumns.CONTENT_URI, contentValues, "boxid=? AND type=? AND _id=?", new String[] { String.valueOf(smartHome.getBoxId()), String.valueOf(TYPE_SMART_HOME),
            String.valueOf(smartHome.getId()) }) != 0)
        {
          return 1;
        }
        // inserting...
        else if (contentResolver.insert(MiscColumns.CONTENT_URI, contentValues) != null)
        {
          return 2;
        }
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateSmartHome", e);
      }
    }
    
    return -1;
  }
  
  /**
   * Makes the stored rows of boxId match array: each entry is upserted with string8 preserved,
   * then rows of the box whose id is not in the array are deleted. The upserts use each entry's
   * own boxId while the delete uses the argument, so the two should agree. The counters only feed
   * the log line.
   */
  public void updateSmartHome(final ContentResolver contentResolver, final int boxId, final SmartHomeArray array)
  {
    Log.d("MiscDatabase.updateSmartHome: boxId = " + boxId + ", array = " + array);
    
    if (array != null)
    {
      try
      {
        int updated = 0;
        int inserted = 0;
        int none = 0;
        
        List<String> preserveKeys = new ArrayList<String>();
        preserveKeys.add("string8"); // lastResults
        
        for (SmartHomeEntry smartHome : array)
        {
          int ret = updateSmartHome(contentResolver, smartHome, preserveKeys);
          
          if (ret == 1)
          {
            updated++;
          }
          
          if (ret == 2)
          {
            inserted++;
          }
          
          if (ret == -1)
          {
            none++;
          }
        }
        
        // Example: ids 5 and 7 give " AND _id NOT IN (5,7)". An empty array adds nothing, so every
        // smart-home row of the box is deleted.
        String idSelection = array.isEmpty() ? "" : (" AND _id NOT IN (" + Tools.implode(array.getIdList(), ",") + ")");
        
        int deleted = contentResolver.delete(MiscColumns.CONTENT_URI, "boxid=? AND type=?" + idSelection, new String[] { String.valueOf(boxId), String.valueOf(TYPE_SMART_HOME) });
        
        Log.d("MiscDatabase.updateSmartHome: updated = " + updated + ", inserted = " + inserted + ", none = " + none + ", deleted = " + deleted);
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateSmartHome", e);
      }
    }
  }
  
  /**
   * Deletes every smart-home row of the box and returns the deleted count, or -1 if the provider
   * threw.
   */
  public int clearSmartHome(final ContentResolver contentResolver, final int boxId)
  {
    int result = -1;
    
    Log.d("MiscDatabase.clearSmartHome: boxId = " + boxId);
    
    try
    {
      result = contentResolver.delete(MiscColumns.CONTENT_URI, "type=? AND boxid=?", new String[] { String.valueOf(TYPE_SMART_HOME), String.valueOf(boxId) });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.clearSmartHome", e);
    }
    
    return result;
  }

  /**
   * Builds the projection for queryNetMonitorCursor: the first element adds "*", and each element
   * adds one count column per configured box. The array length comes from BoxChoose.getCount while
   * the loop walks getBoxIdSet and skips -1.
   */
  public String[] netMonitorProjection(final Context context)
  {
    String[] projection = new String[BoxChoose.getCount(context)];
    
    int i = 0;
    
    for (Integer boxId : BoxChoose.getBoxIdSet(context))
    {
      if (boxId == -1)
      {
        continue;
      }
      
      // One scalar subquery per configured box, each counting that box's monitor rows whose int1
      // is one of the listed codes. Only the first element carries "*," so the cursor also holds
      // all table columns. For boxes 1 and 2 this yields "*,(SELECT ... boxid=1 ...) AS
      // connection_count_1" and "(SELECT ... boxid=2 ...) AS connection_count_2".
      projection[i] = ((i==0) ? "*," : "") + "(SELECT COUNT(*) FROM " + MiscContentProvider.TABLE_NAME + " " +
                      "WHERE boxid=" + boxId + " " +
                      "AND int1 IN (14,16,15,17,18,20,19) " +
                      "AND type=" + TYPE_NET_MONITOR + ") AS connection_count_" + boxId;
      // i counts only the elements filled, so skipping -1 does not leave a gap before the next
      // box's subquery.
      i++;
    }
    
    return projection;
  }

  /**
   * Queries net-monitor rows with the per-box count columns added. The optional code filter comes
   * from the "netMonitorFilter" map, keyed by int1 value. Rows are ordered by int2, then int1,
   * then _id.
   */
  public Cursor queryNetMonitorCursor(final Context context, final int boxId)
  {
    Log.d("MiscDatabase.queryNetMonitor: boxId = " + boxId);
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    SortedMap<Integer, Boolean> filterMap = SettingsDatabase.getInstance().getIntegerBooleanMap(context.getContentResolver(), boxId, "netMonitorFilter", new TreeMap<Integer, Boolean>());
    
    List<String> sectionList = new ArrayList<String>();
    String sectionFilter="";
    
    if (filterMap != null && !filterMap.isEmpty())
    {
      for(Map.Entry<Integer, Boolean> entry : filterMap.entrySet())
      {
        // Only codes mapped to true take part. Example: {14: true, 16: false, 20: true} yields "
        // AND (int1=14 OR int1=20)". With no true entry no condition is added and all codes are
        // shown.
        if (entry.getValue())
        {
          sectionList.add("int1=" + entry.getKey());
        }
      }
    }
    
    if (!sectionList.isEmpty())
    {
      sectionFilter = " AND (" + Tools.implode(sectionList, " OR ") + ")";
    }
    
    return context.getContentResolver().query(MiscColumns.CONTENT_URI, netMonitorProjection(context), sectionBoxId + "type=?" + sectionFilter, new String[] { String.valueOf(TYPE_NET_MONITOR) }, "int2,int1,_id");
  }
  
  /**
   * Plain list of net-monitor rows with the full default column set and no defined order; it has
   * no try block, so failures reach the caller.
   */
  public NetMonitorArray queryNetMonitor(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryNetMonitor: boxId = " + boxId);
    
    final NetMonitorArray array = new NetMonitorArray();
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, sectionBoxId + "type=?", new String[] { String.valueOf(TYPE_NET_MONITOR)}, null);
    
    if (c != null)
    {
      while (c.moveToNext())
      {
        array.add(new NetMonitorEntry(c));
      }
      
      c.close();
    }
    
    return array;
  }
  
  /**
   * One net-monitor row by id, restricted to the box unless boxId is -1, or null when none
   * matches.
   */
  public NetMonitorEntry queryNetMonitor(final ContentResolver contentResolver, final int boxId, final long id)
  {
    Log.d("MiscDatabase.queryNetMonitor: id = " + id);
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, sectionBoxId + "type=? AND _id=?", new String[] { String.valueOf(TYPE_NET_MONITOR), String.valueOf(id) }, null);
    
    NetMonitorEntry netMonitorEntry = null;
    
    if (c != null)
    {
      if (c.getCount() > 0 && c.moveToFirst())
      {
        netMonitorEntry = new NetMonitorEntry(c);
      }
      
      c.close();
    }
    
    return netMonitorEntry;
  }

  /**
   * Syncs the net-monitor rows of boxId with array in three steps: purge rows of boxes no longer
   * configured, upsert each entry, then drop this box's rows in the id range beyond the array's
   * length. A null or empty array removes every row of the box instead.
   */
  public void updateNetMonitor(final Context context, final int boxId, final NetMonitorArray array)
  {
    Log.d("MiscDatabase.updateNetMonitor: array = " + array);
    
    List<Integer> boxIdList = new ArrayList<Integer>(BoxChoose.getBoxIdSet(context));
    // Runs before and independently of the array check, so rows of removed boxes disappear even
    // when array is empty. It is outside the try block, so a failure here throws to the caller.
    context.getContentResolver().delete(MiscColumns.CONTENT_URI, "boxid NOT IN (" + Tools.implode(boxIdList, ",") + ") AND type=?", new String[] { String.valueOf(TYPE_NET_MONITOR) });
    
    if (array != null && !array.isEmpty())
    {
      try
      {
        for (NetMonitorEntry entry : array)
        {
          // Existence check by id within boxId; it decides between insert and update because the
          // entry writes its own values through toContentValues.
          Cursor c = context.getContentResolver().query(MiscColumns.CONTENT_URI, new String[] { "_id" }, "boxid=? AND type=? AND _id=?", new String[] { String.valueOf(boxId), String.valueOf(TYPE_NET_MONITOR), String.valueOf(entry.getId()) }, null);
          
          if (c != null)
          {
            if (c.getCount() == 0)
            {
              context.getContentResolver().insert(MiscColumns.CONTENT_URI, entry.toContentValues());
            }
            else
            {
              context.getContentResolver().update(MiscColumns.CONTENT_URI, entry.toContentValues(), "boxid=? AND type=? AND _id=?", new String[] { String.valueOf(boxId), String.valueOf(TYPE_NET_MONITOR), String.valueOf(entry.getId()) });
            }
            
            c.close();
          }
        }
        
        // Ids of this box are treated as the block from boxId*100 up to below (boxId+1)*100.
        // Example: box 2 with 5 entries deletes ids 205 to 299, keeping 200 to 204. Rows of the
        // box with ids outside that block are not touched by this delete.
        int deleteFrom = boxId * 100 + array.size();
        int deleteUntil = (boxId + 1) * 100;
        
        Log.d("MiscDatabase.updateNetMonitor: delete from >=" + deleteFrom + ", until <" + deleteUntil);
        
        // delete
        int deleted = context.getContentResolver().delete(MiscColumns.CONTENT_URI, "boxid=? AND type=? AND _id>=? AND _id<?", new String[] { String.valueOf(boxId), String.valueOf(TYPE_NET_MONITOR), String.valueOf(deleteFrom), String.valueOf(deleteUntil) });
        
        Log.d("MiscDatabase.updateNetMonitor: deleted = " + deleted);
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateNetMonitor", e);
      }
    }
    else
    {
      context.getContentResolver().delete(MiscColumns.CONTENT_URI, "boxid=? AND type=?", new String[] { String.valueOf(boxId), String.valueOf(TYPE_NET_MONITOR) });
    }
  }
  
  /**
   * Inverse of the mapping in updateWidget: int1 is the widget id, int2 its type, string1 the
   * action id, string4 the action name and int7 the click count, so both methods must change
   * together.
   */
  private WidgetEntry widgetFromCursor(final Cursor c)
  {
    final int widgetId = c.getInt(c.getColumnIndex("int1"));
    final int widgetType = c.getInt(c.getColumnIndex("int2"));
    final int widgetBoxId = c.getInt(c.getColumnIndex("boxid"));
    final String actionArg = c.getString(c.getColumnIndex("string1"));
    final String actionName = c.getString(c.getColumnIndex("string4"));
    final String description = c.getString(c.getColumnIndex("string2"));
    final int extraInt = c.getInt(c.getColumnIndex("int3"));
    final String extraString = c.getString(c.getColumnIndex("string3"));
    final boolean inProgress = c.getInt(c.getColumnIndex("boolean1")) == 1;
    final int progressStart = c.getInt(c.getColumnIndex("int4"));
    final int switchTo = c.getInt(c.getColumnIndex("int5"));
    final int refreshCount = c.getInt(c.getColumnIndex("int6"));
    final int clicks = c.getInt(c.getColumnIndex("int7"));
    final int value = c.getInt(c.getColumnIndex("int8"));
    
    return new WidgetEntry(description, widgetId, widgetType, widgetBoxId, actionArg, actionName, extraInt, extraString, inProgress, progressStart, switchTo, refreshCount, clicks, value);
  }
  
  /**
   * First widget row whose int1 equals widgetId, or null when there is none or the query fails.
   */
  public WidgetEntry queryWidget(final ContentResolver contentResolver, final int widgetId)
  {
    WidgetEntry widget = null;
    
    try
    {
      final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, "type=? AND int1=?", new String[] { "" + TYPE_REMOTE_CONTROL, "" + widgetId }, null);
      
      if (c != null)
      {
        if (c.moveToNext())
        {
          widget = widgetFromCursor(c);
        }
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryWidget", e);
    }
    
    return widget;
  }
  
  /**
   * Every widget row, with no box filter and no defined order; an exception leaves whatever was
   * read before it.
   */
  public WidgetList queryWidget(final ContentResolver contentResolver)
  {
    WidgetList widgetList = new WidgetList();
    
    try
    {
      final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, "type=?", new String[] { "" + TYPE_REMOTE_CONTROL }, null);
      
      if (c != null)
      {
        while (c.moveToNext())
        {
          WidgetEntry widget = widgetFromCursor(c);
          
          widgetList.add(widget);
        }
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryWidget", e);
    }
    
    return widgetList;
  }
  
  /**
   * Widget ids of the given type, or of every type when widgetType is -1. It returns null when no
   * widget rows exist at all, but an empty array when some exist and none has that type, so
   * callers must handle both.
   */
  public int[] widgetIds(final ContentResolver contentResolver, int widgetType)
  {
    WidgetList widgetList = queryWidget(contentResolver);
    
    if (!widgetList.isEmpty())
    {
      List<Integer> list = new ArrayList<Integer>();
      
      for (int i = 0; i < widgetList.size(); i++)
      {
        WidgetEntry entry = widgetList.get(i);
        
        int type = entry.getType();
        
        if (widgetType == -1 || type == widgetType)
        {
          list.add(entry.getWidgetId());
        }
      }
      
      return Tools.toIntArray(list);
    }
    
    return null;
  }
  
  /**
   * Updates the rows where int2 equals widgetType and boxid equals widgetId, with string1 set to
   * the settings key at the same position that widgetActionValue holds in the entry-values array.
   * The widgetId argument is matched against the boxid column. A value not found gives index -1,
   * the array access throws, and the exception is only logged, so nothing changes.
   */
  public void updateSettingsWidget(final Context context, final ContentResolver contentResolver, final int widgetId, final int widgetType, final int widgetActionValue, final ContentValues contentValues)
  {
    Log.d("MiscDatabase.updateWidget: values = " + contentValues);
    
    try
    {
      String[] keys = context.getResources().getStringArray(R.array.widgetSettingsEntries);
      int index = Arrays.asList(context.getResources().getStringArray(R.array.widgetSettingsEntryValues)).indexOf(String.valueOf(widgetActionValue));
      
      contentResolver.update(MiscColumns.CONTENT_URI, contentValues, "type=? AND int2=? AND boxid=? AND string1=?",
          new String[] { String.valueOf(TYPE_REMOTE_CONTROL), String.valueOf(widgetType), String.valueOf(widgetId), keys[index] });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.updateWidget", e);
    }
  }
  
  /**
   * Replaces the row of this widget id by delete then insert, so at most one row per widget id
   * remains. A null widget throws inside the try and returns false.
   */
  public boolean updateWidget(final ContentResolver contentResolver, final WidgetEntry widget)
  {
    Log.d("MiscDatabase.updateWidget: entry = " + widget);
    
    try
    {
      // delete widget
      deleteWidget(contentResolver, widget.getWidgetId());
      
      ContentValues contentValues = new ContentValues();
      contentValues.put("type", TYPE_REMOTE_CONTROL);
      contentValues.put("int1", widget.getWidgetId());
      contentValues.put("int2", widget.getType());
      contentValues.put("boxid", widget.getBoxId());
      contentValues.put("string1", widget.getActionId());
      contentValues.put("string4", widget.getActionName());
      contentValues.put("string2", widget.getDescription());
      contentValues.put("int3", widget.getExtraInt());
      contentValues.put("string3", widget.getExtraString());
      contentValues.put("boolean1", widget.isInProgress());
      contentValues.put("int4", widget.getProgressStart());
      contentValues.put("int5", widget.getSwitchTo());
      contentValues.put("int6", widget.getRefreshCount());
      contentValues.put("int7", widget.getClicks());
      contentValues.put("int8", widget.getValue());
      contentResolver.insert(MiscColumns.CONTENT_URI, contentValues);
      
      return true;
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.updateWidget", e);
    }
    
    return false;
  }
  
  /**
   * Sets int5 (the switch-to value read back by widgetFromCursor) to -1 on every widget row whose
   * id in int1 is below the given bound, and leaves rows at or above it unchanged.
   */
  public void upgradeWidgets(final ContentResolver contentResolver)
  {
    Log.d("MiscDatabase.upgradeWidgets");
    
    try
    {
      ContentValues contentValues = new ContentValues();
      contentValues.put("int5", -1);
      contentResolver.update(MiscColumns.CONTENT_URI, contentValues, "type=? AND int1<?", new String[] { "" + TYPE_REMOTE_CONTROL, String.valueOf(1073741823) });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.upgradeWidgets", e);
    }
  }
  
  /**
   * Returns the number of rows removed, 0 when the id is unknown, or -1 if the provider threw.
   */
  public int deleteWidget(final ContentResolver contentResolver, final int widgetId)
  {
    Log.d("MiscDatabase.deleteWidget: widgetId = " + widgetId);
    
    int result = -1;
    
    try
    {
      result = contentResolver.delete(MiscColumns.CONTENT_URI, "type=? AND int1=?", new String[] { "" + TYPE_REMOTE_CONTROL, "" + widgetId });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.deleteWidget", e);
    }
    
    return result;
  }
  
  /**
   * Only rows that are currently in progress (boolean1=1) are touched. Passing false clears every
   * in-progress flag, while passing true changes no value but still returns how many rows are in
   * progress.
   */
  public int setWidgetProgresses(final ContentResolver contentResolver, boolean inProgress)
  {
    int result = -1;
    
    Log.d("MiscDatabase.setWidgetProgresses: inProgress = " + inProgress);
    
    try
    {
      ContentValues contentValues = new ContentValues();
      contentValues.put("boolean1", inProgress);
      
      result = contentResolver.update(MiscColumns.CONTENT_URI, contentValues, "type=? AND boolean1=1", new String[] { "" + TYPE_REMOTE_CONTROL });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.setWidgetProgresses", e);
      return -1;
    }
    
    Log.d("MiscDatabase.setWidgetProgresses: result = " + result);
    
    return result;
  }
  
  /**
   * Zeroes the click counter in int7 on every widget row and returns the number of rows updated,
   * or -1 on failure.
   */
  public int resetWidgetClicks(final ContentResolver contentResolver)
  {
    int result = -1;
    
    Log.d("MiscDatabase.resetWidgetClicks");
    
    try
    {
      ContentValues contentValues = new ContentValues();
      contentValues.put("int7", 0);
      
      result = contentResolver.update(MiscColumns.CONTENT_URI, contentValues, "type=?", new String[] { "" + TYPE_REMOTE_CONTROL });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.resetWidgetClicks", e);
      return -1;
    }
    
    Log.d("MiscDatabase.resetWidgetClicks: result = " + result);
    
    return result;
  }
  
  /**
   * Stores an absolute click count for one widget; it returns 0 when no row has that id, so the
   * counter is not created here.
   */
  public int setWidgetClicks(final ContentResolver contentResolver, final int widgetId, int clicks)
  {
    int result = -1;
    
    Log.d("MiscDatabase.setWidgetClicks: widgetId = " + widgetId + ", clicks + " + clicks);
    
    try
    {
      ContentValues contentValues = new ContentValues();
      contentValues.put("int7", clicks);
      
      result = contentResolver.update(MiscColumns.CONTENT_URI, contentValues, "type=? AND int1=?", new String[] { "" + TYPE_REMOTE_CONTROL, "" + widgetId });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.setWidgetClicks", e);
      return -1;
    }
    
    Log.d("MiscDatabase.setWidgetClicks: result = " + result);
    
    return result;
  }
  
  /**
   * Returns 0 both for a widget with no clicks and for an unknown widget id.
   */
  public int getWidgetClicks(final ContentResolver contentResolver, final int widgetId)
  {
    WidgetEntry widgetEntry = queryWidget(contentResolver, widgetId);
    
    if (widgetEntry != null)
    {
      return widgetEntry.getClicks();
    }
    
    return 0;
  }
  
  /**
   * Returns one more than the largest stored widget id that is at least startId, or startId itself
   * when none qualifies. Example: startId 1000 with stored ids 1000 and 1004 gives 1005. Gaps such
   * as 1001 are not reused, and ids below startId never affect the result.
   */
  public int nextFreeWidgetId(final ContentResolver contentResolver, int startId)
  {
    int nextId = startId;
    
    Log.d("MiscDatabase.nextFreeWidgetId: minId = " + nextId);
    
    try
    {
      String[] projection = { "MAX(int1) AS maxid" };
      
      final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, projection, "type=? AND int1>=?", new String[] { "" + TYPE_REMOTE_CONTROL, "" + startId }, null);
      
      if (c != null)
      {
        if (c.moveToFirst())
        {
          int maxId = c.getInt(c.getColumnIndex("maxid"));
          
          // This check keeps startId whenever the value read is below startId, such as when no row
          // meets int1>=startId.
          if (maxId >= startId)
          {
            nextId = maxId + 1;
          }
        }
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.nextFreeWidgetId", e);
    }
    
    return nextId;
  }


  /**
   * Replaces the child-protection rows of boxId and in the same delete removes rows of boxes that
   * are no longer configured, then inserts each entry with its own boxid. Example: boxes {1, 2}
   * and boxId 1 give "(boxid=1 OR boxid NOT IN (1,2)) AND type=?". A null list changes nothing.
   */
  public void updateChildProtection(final Context context, final int boxId, final ChildProtectionArray list)
  {
    Log.d("MiscDatabase.updateChildProtection: boxId = " + boxId + ", array = " + list);
    
    if (list != null)
    {
      try
      {
        // deleting all of this box and of unknown boxes
        context.getContentResolver().delete(MiscColumns.CONTENT_URI, "(boxid=" + boxId + " OR boxid NOT IN (" + Tools.implode(new ArrayList<Integer>(BoxChoose.getBoxIdSet(context)), ",") + ")) AND type=?", new String[] { String.valueOf(TYPE_CHILD_PROTECTION)});
        
        for (int i = 0; i < list.size(); i++)
        {
          context.getContentResolver().insert(MiscColumns.CONTENT_URI, fillChildProtection(list.get(i)));
        }
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateChildProtection", e);
      }
    }
  }

  /**
   * Column mapping for child-protection rows. int1 holds the entry's own sub-type, which
   * queryChildProtectionCursor filters on; it is separate from the table's type column.
   */
  private ContentValues fillChildProtection(final ChildProtectionEntry childProtection)
  {
    final ContentValues contentValues = new ContentValues();
    contentValues.put("_id", childProtection.getId());
    contentValues.put("boxid", childProtection.getBoxId());
    contentValues.put("type", MiscDatabase.TYPE_CHILD_PROTECTION);
    contentValues.put("string1", childProtection.getDeviceOrProfileId());
    contentValues.put("string11", childProtection.getMac());
    contentValues.put("int1", childProtection.getType());
    contentValues.put("string2", childProtection.getTitle());
    contentValues.put("string3", childProtection.getUsage());
    contentValues.put("real1", childProtection.getOnlineTimePercent());
    contentValues.put("string4", childProtection.getOnlineTimeTitle());
    contentValues.put("string5", childProtection.getProfile());
    
    List<String> list = new ArrayList<String>();
    
    if (childProtection.getProfiles() != null)
    {
      for (Map.Entry<String,String> profile : childProtection.getProfiles().entrySet())
      {
        list.add(profile.getKey());
        list.add(profile.getValue());
      }
    }
    
    // The profiles map is flattened into alternating key and value, then joined with "<sep>".
    // Example: {a=x, b=y} becomes "a<sep>x<sep>b<sep>y", so a reader pairs the elements in order.
    contentValues.put("string6", Tools.implode(list, "<sep>"));
    contentValues.put("string7", childProtection.getSharedBudget());
    contentValues.put("string8", childProtection.getFilter());
    contentValues.put("string9", childProtection.getLockedApplications());
    contentValues.put("string10", Tools.implode(childProtection.getTickets(), ","));
    contentValues.put("boolean1", childProtection.isDeleteable());
    contentValues.put("boolean2", childProtection.isLocked());
    
    return contentValues;
  }

  /**
   * type is the entry sub-type stored in int1, and -1 drops that condition. The values are written
   * into the SQL text instead of bound, so the selection arguments are null.
   */
  public Cursor queryChildProtectionCursor(final ContentResolver contentResolver, final int boxId, final int type)
  {
    String regionSelection = ((boxId == -1) ? "" : ("boxid=" + boxId + " AND "));
    String typeSelection = ((type != -1) ? (" AND int1=" + type) : "");
    
    return contentResolver.query(MiscColumns.CONTENT_URI, null, regionSelection + "type=" + TYPE_CHILD_PROTECTION + typeSelection, null, null);
  }

  public Cursor queryChildProtection(final Context context, final int boxId)
  {
    // Selection and sort order both come from ChildProtection helpers, which also receive boxId;
    // no selection arguments are passed, so the selection must be self-contained.
    return context.getContentResolver().query(MiscColumns.CONTENT_URI, null, ChildProtection.getSeleletion(context, boxId, null), null, ChildProtection.getSorting(context, boxId));
  }
  
  /**
   * Child-protection list for the box and sub-type; failures are logged and leave the list empty
   * or partly filled.
   */
  public ChildProtectionArray queryChildProtection(final ContentResolver contentResolver, final int boxId, final int type)
  {
    ChildProtectionArray list = new ChildProtectionArray();
    
    try
    {
      final Cursor c = queryChildProtectionCursor(contentResolver, boxId, type);
      
      if (c != null)
      {
        while (c.moveToNext())
        {
          ChildProtectionEntry childProtection = new ChildProtectionEntry(c);
          list.add(childProtection);
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryChildProtection", e);
    }
    
    return list;
  }
  
  /**
   * Single-id form of the id-list lookup; it returns null when nothing matches.
   */
  public ChildProtectionEntry queryChildProtection(final ContentResolver contentResolver, final int boxId, final long id)
  {
    Log.d("MiscDatabase.queryChildProtection: boxId = " + boxId + ", id = " + id);
    
    List<Long> ids = new ArrayList<Long>();
    ids.add(id);
    ChildProtectionArray list = queryChildProtection(contentResolver, boxId, ids);
    
    return (list == null || list.isEmpty()) ? null : list.get(0);
  }

  /**
   * Looks up rows by id within the box, or across all boxes for -1, with the ids joined into the
   * IN list. There is no try block, so query failures reach the caller.
   */
  public ChildProtectionArray queryChildProtection(final ContentResolver contentResolver, final int boxId, final List<Long> ids)
  {
    Log.d("MiscDatabase.queryChildProtection: boxId = " + boxId + ", ids = " + ids);
    
    ChildProtectionArray list = new ChildProtectionArray();
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, sectionBoxId + "type=? AND _id IN (" + Tools.implode(ids, ",") + ")", new String[] { String.valueOf(TYPE_CHILD_PROTECTION) }, null);
    
    if (c != null)
    {
      while (c.moveToNext())
      {
        list.add(new ChildProtectionEntry(c));
      }
      
      c.close();
    }
    
    return list;
  }

  /**
   * Finds the first row whose string1 (the device or profile id) equals profileId; the value is
   * bound as an argument, not written into the SQL text.
   */
  public ChildProtectionEntry queryChildProtection(final ContentResolver contentResolver, final int boxId, final String profileId)
  {
    Log.d("MiscDatabase.queryChildProtection: boxId = " + boxId + ", deviceOrProfileId = " + profileId);
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, sectionBoxId + "type=? AND string1=?", new String[] { String.valueOf(TYPE_CHILD_PROTECTION), profileId }, null);
    
    ChildProtectionEntry childProtection = null;
    
    if (c != null)
    {
      if (c.getCount() > 0 && c.moveToFirst())
      {
        childProtection = new ChildProtectionEntry(c);
      }
      
      c.close();
    }
    
    return childProtection;
  }
  
  /**
   * Wake-up call rows of the box, or of all boxes for -1, ordered by _id. There is no try block,
   * so failures reach the caller.
   */
  public WakeUpCallList queryWakeUpCalls(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryWakeUpCalls: boxId = " + boxId);
    
    WakeUpCallList list = new WakeUpCallList();
    
    String sectionBoxId = (boxId == -1) ? "" : "boxid=" + boxId + " AND ";
    
    final Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, sectionBoxId + "type=?", new String[] { String.valueOf(TYPE_WAKE_UP_CALL) }, "_id");
    
    if (c != null)
    {
      while (c.moveToNext())
      {
        WakeUpCallEntry wakeUpCallEntry = new WakeUpCallEntry(c);
        list.add(wakeUpCallEntry);
      }
      
      c.close();
    }
    
    return list;
  }

  /**
   * Replaces the single row keyed by the call's boxid and id with toContentValues of the call. If
   * the insert fails after the delete, the row is gone; a null call does nothing.
   */
  public void updateWakeUpCall(final Context context, final WakeUpCallEntry wakeUpCall)
  {
    Log.d("MiscDatabase.updateWakeUpCalls: entry = " + wakeUpCall);
    
    if (wakeUpCall != null)
    {
      try
      {
        // deleting...
        context.getContentResolver().delete(MiscColumns.CONTENT_URI, "boxid=? AND type=? AND _id=?", new String[] { String.valueOf(wakeUpCall.getBoxId()), String.valueOf(TYPE_WAKE_UP_CALL), String.valueOf(wakeUpCall.getId()) });
        // inserting...
        context.getContentResolver().insert(MiscColumns.CONTENT_URI, wakeUpCall.toContentValues());
      }
      catch (Exception e)
      {
        Log.w("MiscDatabase.updateWakeUpCalls", e);
      }
    }
  }

  /**
   * Gives the event the next free id within its box, inserts it and reads the stored row back. The
   * new id is the largest existing event _id of that box plus one, so the first event of a box
   * gets 1. It returns null when anything throws or when the read-back finds no row.
   */
  public Event addEvent(final ContentResolver contentResolver, final Event event)
  {
    Log.d("MiscDatabase.addEvent: entry = " + event);
    
    Event result = null;
    
    try
    {
      Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, new String[] { "_id" }, "type=? AND boxid=?", new String[] { String.valueOf(TYPE_EVENT), String.valueOf(event.getBoxId()) }, null);
    
      long maxId = 0;
      
      if (c != null)
      {
        while (c.moveToNext())
        {
          // Column 0 is _id because the projection asks for that column only.
          long lonId = c.getLong(0);

          if (lonId > maxId)
          {
            maxId = lonId;
          }
        }
        
        c.close();
      }
      
      // Example: existing ids 1, 2 and 5 give newId 6; freed ids such as 3 and 4 are not reused.
      long newId = maxId + 1;
      
      Log.d("MiscDatabase.addEvent: newId = " + newId);
      
      ContentValues contentValues = event.toContentValues();
      // Overrides whatever id toContentValues put in, so the stored key always matches the value
      // read back below.
      contentValues.put("_id", newId);
      contentResolver.insert(MiscColumns.CONTENT_URI, contentValues);
      
      result = queryEvent(contentResolver, event.getBoxId(), newId);
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.addEvent", e);
    }
    
    return result;
  }

  /**
   * The event with this box and id, or null when it is missing or the query fails; boxId is bound
   * literally, so -1 matches only rows stored with boxid -1.
   */
  public Event queryEvent(final ContentResolver contentResolver, final int boxId, final long id)
  {
    Log.d("MiscDatabase.queryEvent: boxId = " + boxId + ", id = " + id);
    
    Event result = null;
    
    try
    {
      Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, "type=? AND boxid=? AND _id=?", new String[] { String.valueOf(TYPE_EVENT), String.valueOf(boxId), String.valueOf(id) }, null);
      
      if (c != null)
      {
        if (c.moveToFirst())
        {
          result = new Event(c);
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryEvent", e);
    }
    
    return result;
  }

  /**
   * Returns the number of rows removed, 0 for an unknown id, or -1 on failure.
   */
  public int removeEvent(final ContentResolver contentResolver, final int boxId, final long id)
  {
    Log.d("MiscDatabase.removeEvent: boxId = " + boxId + ", id = " + id);
    
    int result = -1;
    
    try
    {
      result = contentResolver.delete(MiscColumns.CONTENT_URI, "type=? AND boxid=? AND _id=?", new String[] { String.valueOf(TYPE_EVENT), String.valueOf(boxId), String.valueOf(id) });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.removeEvent", e);
    }
    
    return result;
  }
  
  /**
   * All events of one box with no defined order; it returns an empty list when there are none or
   * reading fails.
   */
  public EventList queryEvents(final ContentResolver contentResolver, final int boxId)
  {
    Log.d("MiscDatabase.queryEvents: boxId = " + boxId);
    
    EventList result = new EventList();
    
    try
    {
      Cursor c = contentResolver.query(MiscColumns.CONTENT_URI, null, "type=? AND boxid=?", new String[] { String.valueOf(TYPE_EVENT), String.valueOf(boxId) }, null);
      
      if (c != null)
      {
        while (c.moveToNext())
        {
          Event event = new Event(c);
          result.add(event);
        }
        
        c.close();
      }
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.queryEvent", e);
    }
    
    return result;
  }
  
  /**
   * Overwrites the event's row and returns the changed-row count. A missing row gives 0 and no
   * insert; a provider error gives -1.
   */
  public int updateEvent(final ContentResolver contentResolver, final Event event)
  {
    Log.d("MiscDatabase.updateEvent: event = " + event);
    
    int result = -1;
    
    try
    {
      result = contentResolver.update(MiscColumns.CONTENT_URI, event.toContentValues(), "type=? AND boxid=? AND _id=?", new String[] { String.valueOf(TYPE_EVENT), String.valueOf(event.getBoxId()), String.valueOf(event.getId()) });
    }
    catch (Exception e)
    {
      Log.w("MiscDatabase.updateEvent", e);
    }
    
    return result;
  }
}
