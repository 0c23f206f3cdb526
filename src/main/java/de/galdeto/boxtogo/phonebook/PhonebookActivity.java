/*
 * Shows the phone book screen by inflating phonebook_activity and installing its toolbar as the
 * action bar.
 */
package de.galdeto.boxtogo.phonebook;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

public class PhonebookActivity extends BoxToGoActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so its changes apply before the base class sets up the
        // activity.
        Settings.refreshThemeAndLanguage(this);

        super.onCreate(savedInstanceState);

        Log.d("PhonebookActivity.onCreate");

        setContentView(R.layout.phonebook_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
}
