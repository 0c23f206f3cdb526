/*
 * Holds named values, including nested groups, in insertion order, with getters that cast each
 * value to the type asked for; getGroup(int) reads the key formed from NO_NAME_PREFIX and the
 * number.
 */
package de.galdeto.boxtogo.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class FritzBoxDataGroup extends LinkedHashMap< String, Object >
{
  public static final String NO_NAME_PREFIX = "ITEM_";
  private static final long serialVersionUID = -2956126228626015269L;

  /*
   * Returns the value at the given position in insertion order, or null if out of range.
   */
  public Object get( int index )
  {
    int i = 0;
    for ( Map.Entry< String, Object > entry : this.entrySet() )
    {
      // Walks entries in insertion order, so index 2 returns the third value; negative or too
      // large indexes return null.
      if ( i++ == index )
      {
        return entry.getValue();
      }
    }
    return null;
  }

  /*******************************************************************************************************************
   * public Methoden
   */

  public String getString( String name )
  {
    return (String) this.get( name );
  }

  public FritzBoxDataGroup getGroup( String name )
  {
    return (FritzBoxDataGroup) this.get( name );
  }

  public FritzBoxDataGroup getGroup( int index )
  {
    // For index 3 the key read is ITEM_3.
    return (FritzBoxDataGroup) this.get( NO_NAME_PREFIX + index );
  }

  public boolean getBoolean( String name, boolean defaultValue )
  {
    // Only a missing or null value gives the default; a value of another type throws
    // ClassCastException.
    return this.get( name ) != null ? (Boolean) this.get( name ) : defaultValue;
  }

  public int getInt( String name, int defaultValue )
  {
    // A Long or String stored here is not converted, so the cast fails.
    return this.get( name ) != null ? (Integer) this.get( name ) : defaultValue;
  }

  public float getFloat( String name, float defaultValue )
  {
    return this.get( name ) != null ? (Float) this.get( name ) : defaultValue;
  }
}
