/*
 * Restarts the call monitor service for every known box whose "callmonitor" preference is true. An
 * unset preference counts as false, and boxes with it off are left as they are, not stopped.
 */
package de.galdeto.boxtogo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.galdeto.boxtogo.callmonitor.CallMonitor;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

import java.util.Set;

public class CallMonitorRestartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallMonitorRestartReceiver.onReceive");

        Set<Integer> boxIdSet = BoxChoose.getBoxIdSet(context);

        for (int boxId : boxIdSet) {
            boolean callMonitor = Settings.getPreference(context, boxId, "callmonitor", false);

            if (callMonitor) {
                CallMonitor.restartCallMonitorService(context, boxId);
            }
        }
    }
}
