/*
 * Variant of the dialog that places the call passed in its intent once the login succeeds, instead
 * of returning a result. The activity closes when CallsList.dialHelper signals its handler.
 */
package de.galdeto.boxtogo.twofactor;

import android.os.Handler;
import android.os.Message;

import de.galdeto.boxtogo.callslist.CallsList;
import de.galdeto.boxtogo.callslist.CallsListEntry;

public class TwoFactorDialogDialHelper extends TwoFactorDialog {
    @Override
    protected void success() {
        // Call details are read from the same intent that started the dialog; the box id defaults
        // to Integer.MAX_VALUE here.
        int boxId = getIntent().getIntExtra("boxid", Integer.MAX_VALUE);
        CallsListEntry callsListEntry = getIntent().getParcelableExtra("call");
        String port = getIntent().getStringExtra("port");
        String device = getIntent().getStringExtra("device");

        if (callsListEntry != null) {
            CallsList.dialHelper(this, boxId, callsListEntry, port, device, new Handler(getMainLooper()) {
                public void handleMessage(Message msg) {
                    finish();
                }
            });
        }
    }
}
