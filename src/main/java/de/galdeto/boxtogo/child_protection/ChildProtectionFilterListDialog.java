/*
 * Edits a list of child-protection website entries and submits it to ConnectionService when OK is
 * pressed. onCreate sets the title from the "type" extra for allowed or blocked websites; any
 * other type keeps the default title.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.Intent;
import android.os.Bundle;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.Main;
import de.galdeto.boxtogo.services.ConnectionService;
import de.galdeto.boxtogo.views.EditableListDialogActivity;

public class ChildProtectionFilterListDialog extends EditableListDialogActivity {

    /**
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int type = getIntent().getIntExtra("type", -1);
        if (type == ChildProtectionEntry.TYPE_ALLOWED_WEBSITES) {
            setTitle(R.string.allowedWebsites);
        } else if (type == ChildProtectionEntry.TYPE_BLOCKED_WEBSITES) {
            setTitle(R.string.blockedWebsites);
        }
    }

    @Override
    protected void onOkClick(String[] data) {
        // Copying the launching intent passes all of its extras on to the service, and action and
        // data are added on top of them.
        final Intent it = new Intent(getIntent());
        it.setClass(this, ConnectionService.class);
        it.putExtra("action", "saveChildProtectionList");
        it.putExtra("data", data);

        Main.startService(ChildProtectionFilterListDialog.this, it);

        finish();
    }
}
