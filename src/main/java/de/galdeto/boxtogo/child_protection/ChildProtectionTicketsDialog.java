/*
 * Shows the tickets of a box's first child-protection entry as a single-choice list and lets the
 * user share or copy the checked ticket. The box id comes from the launching intent and the entry
 * from MiscDatabase. The adapter and list view are shared by both button listeners, which read the
 * checked position when clicked. Each button closes the activity once its action has gone out.
 * When no entry is found, the list and buttons are left without an adapter or listeners.
 */
package de.galdeto.boxtogo.child_protection;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.MiscDatabase;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

public class ChildProtectionTicketsDialog extends BoxToGoActivity {
    /**
     * Kept as a field so the anonymous click listeners can reach the activity as a Context.
     */
    private Context context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView so whatever it sets is in place when the
        // window and layout are built.
        Settings.refreshDialogThemeAndLanguage(this.context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.child_protection_tickets);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        setTitle(R.string.tickets);

        Intent intent = getIntent();
        // A missing extra yields box id 0.
        int boxId = intent.getIntExtra("boxid", 0);

        // Only the first entry of the result is used below.
        ChildProtectionArray arr = MiscDatabase.getInstance().queryChildProtection(this.context.getContentResolver(), boxId, 0);
        if ((arr != null) && (! arr.isEmpty())) {
            ChildProtectionEntry entry = arr.get(0);
            Log.d("ChildProtectionTicketsDialog.onCreate: entry = " + entry);
            final ListView listView = (ListView) findViewById(R.id.listView);
            final ArrayAdapter adapter = new ArrayAdapter<>(this.context, android.R.layout.simple_list_item_single_choice, Tools.stringListToArray(entry.getTickets()));
            listView.setAdapter(adapter);
            // Preselects the first ticket so a click on either button, without touching the list,
            // still finds a checked position.
            listView.setItemChecked(0, true);

            Button buttonShare = (Button) findViewById(R.id.buttonShare);
            buttonShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns early for an entry without tickets, where there is nothing to read
                    // at the checked position.
                    if (adapter.isEmpty()) {
                        return;
                    }
                    String ticket = (String) adapter.getItem(listView.getCheckedItemPosition());
                    Log.d("ChildProtectionTicketsDialog.onCreate.onClick.share: ticket = " + ticket);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.ticket));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, ticket);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    // Finishes right after handing off to the chooser, so the dialog is gone
                    // whether or not the user completes the share.
                    finish();
                }
            });


            Button buttonCopy = (Button) findViewById(R.id.buttonCopy);
            buttonCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (adapter.isEmpty()) {
                        return;
                    }
                    String ticket = (String) adapter.getItem(listView.getCheckedItemPosition());
                    Log.d("ChildProtectionTicketsDialog.onCreate.onClick.copy: ticket = " + ticket);
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // If the clipboard service is unavailable, nothing is copied, no toast appears
                    // and the dialog stays open.
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(context.getString(R.string.tickets), ticket);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(context, R.string.tickedCopied, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });

        }
    }
}
