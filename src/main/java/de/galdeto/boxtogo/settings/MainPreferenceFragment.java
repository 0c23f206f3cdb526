/*
 * Shows the top-level settings list and passes the chosen header and box id on to the screen that
 * opens next. The XML chosen depends on whether the full or free variant is running. Every entry
 * gets this fragment as its click listener, which fills the preference's extras before the default
 * navigation continues. A long click opens web help for the entry. onResume resets the toolbar
 * subtitle to the long-click hint and sets the title.
 */
package de.galdeto.boxtogo.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.preference.Preference;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

/**
 *
 * Preferences fragment to list all top settings.
 *
 */
public class MainPreferenceFragment extends BoxToGoPreferenceFragment implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        // Every top-level entry gets this click listener, so extras are always filled before
        // navigation. Reserving icon space keeps entries aligned whether or not they have an icon.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i ++) {
            getPreferenceScreen().getPreference(i).setOnPreferenceClickListener(this);
            getPreferenceScreen().getPreference(i).setIconSpaceReserved(true);
        }
    }

    @Override
    protected int getPreferencesResId() {
            return (Tools.isFull() ? R.xml.preference_headers : R.xml.preference_headers_free);
    }

    @Override
    protected int getTitle() {
        return R.string.settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The common settings header always targets box 0; every other header targets the
        // currently selected box.
        preference.getExtras().putInt("boxid", (preference.getKey().equals("header_common") ? 0 : boxId));
        preference.getExtras().putString("header", preference.getKey());
        // Returning false lets the preference library go on with its default handling, which opens
        // the entry's fragment with the extras just set.
        return false;
    }

    @Override
    public boolean onLongClick(View v, Preference preference) {
        // The preference key selects the help topic that is shown.
        Settings.dialogWebHelp(context, preference.getTitle().toString(), preference.getKey(), "content");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuHelp) {
            Settings.dialogHelp(context);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MainPreferenceFragment.onResume");
        // Update toolbar text to long click hint.
        BoxToGoActivity activity = (BoxToGoActivity)getActivity();
        // Assumes the host activity is a BoxToGoActivity, because the subtitle is set through its
        // support action bar.
        activity.getSupportActionBar().setSubtitle(R.string.helpLongClick);
        // Update toolbar title.
        ((BoxToGoActivity) getActivity()).setTitle(getTitle());
    }

}
