/*
 * Screen for the contact details layout: onCreate applies the stored theme and language before
 * super.onCreate, so they take effect on creation, then sets the layout and makes its toolbar the
 * action bar.
 */
package de.galdeto.boxtogo.phonebook;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;

public class PhonebookDetailsActivity extends BoxToGoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Settings.refreshThemeAndLanguage(this);
        super.onCreate(savedInstanceState);
        Log.d("PhonebookDetailsActivity.onCreate");
        setContentView(R.layout.phonebook_details_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

}
