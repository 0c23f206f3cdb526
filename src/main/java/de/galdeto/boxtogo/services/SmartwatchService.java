/*
 * Holds the smartwatch constants and a service shell: a deactivation marker string, connection
 * status codes 0 to 10, and onBind returning null. The class itself does not use these constants,
 * and no other lifecycle callbacks are overridden.
 */
package de.galdeto.boxtogo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

/**
 * to connect to a Smartwatch
 ******************************************************************************
 */
public class SmartwatchService extends Service {
  /**
   * Marker string for a deactivated smartwatch mode.
   */
  public final static String MODE_DEACTIVATED  = "*deactivated*";

  /**
   * Status codes run from 0 to 10 with no gaps; 0 means connected and each other value names a
   * distinct failure or state.
   */
  public final static int STATUS_CONNECTED                      = 0;
  public final static int STATUS_NO_DEVICES_FOUND               = 1;
  public final static int STATUS_APP_NOT_INSTALLED              = 2;
  public final static int STATUS_CHECK_INSTALLED_FAILURE        = 3;
  public final static int STATUS_RECEIVER_FAILURE               = 4;
  public final static int STATUS_SEND_ERROR                     = 5;
  public final static int STATUS_SEND_FAILURE                   = 6;
  public final static int STATUS_CHECK_RUNNING_FAILURE          = 7;
  public final static int STATUS_DISCONNECTED                   = 8;
  public final static int STATUS_CONNECTION_FAILS               = 9;
  public final static int STATUS_UNBOUND                        = 10;

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind to this service.
    return null;
  }

}
