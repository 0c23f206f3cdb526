/*
 * Fills one row of the answering-machine list from a cursor. newView inflates list_check_entry and
 * binds it at once. bindView builds a MailboxEntry from the cursor, or in demo mode from Demo. The
 * summary takes one of two forms, chosen per box by BoxInfo.has0635ButNot7360: a list of numbers,
 * answer delay and mode, or three labelled lines for mode, ring count and record length. The
 * right-hand area gets this adapter as its click listener and the entry as its tag, so the onClick
 * this class inherits can tell which entry was tapped.
 */
package de.galdeto.boxtogo.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.demo.Demo;
import de.galdeto.boxtogo.main.ToolbarCursorAdapter;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.BoxSupport;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class MailboxAdapter extends ToolbarCursorAdapter {

    public MailboxAdapter(Context context, Cursor cursor) {
        super(context, cursor, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MailboxEntry entry;
        
        // In demo mode the cursor supplies only its position, so row N shows the demo entry for
        // position N and the cursor's columns are never read.
        if (Tools.isDemo(context)) {
            entry = Demo.demoMailboxEntry(context, cursor.getPosition());
        } else {
            entry = new MailboxEntry(cursor);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_mailbox));
        imageView.setVisibility(View.VISIBLE);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(entry.getName());

        TextView summary = (TextView) view.findViewById(R.id.summary);

        // Boxes that pass this check show the mode2, ringSeconds and phonenumbers fields. All
        // other boxes show the numeric mode, ringCount and recordLength fields in the else branch.
        if (BoxInfo.has0635ButNot7360(context, entry.getBoxId())) {
            List<String> lines = new ArrayList<>();
            if (Tools.isNotEmpty(entry.getPhonenumbers())) {
                // The stored numbers are split on commas and joined again with a comma and a
                // space, so "123,456" is shown as "123, 456".
                lines.add(Tools.implode(entry.getPhonenumberList(), ", "));
            }
            int ringSeconds = entry.getRingSeconds();
            // A negative value adds no line. Zero gives the answer-immediately text. Any positive
            // value, for example 20, is put into the ring-seconds text.
            if (ringSeconds >= 0) {
                lines.add(ringSeconds > 0 ? context.getString(R.string.answerRingSeconds, ringSeconds) : context.getString(R.string.answerImmediatly));
            }
            // A mode2 value other than the three MODE_ constants adds no line.
            if (Tools.isNotEmpty(entry.getMode2())) {
                if (MailboxEntry.MODE_PLAY_ANNOUNCEMENT.equals(entry.getMode2())) {
                    lines.add(context.getString(R.string.mailboxPlayAnnouncement));
                } else if (MailboxEntry.MODE_RECORD_MESSAGE.equals(entry.getMode2())) {
                    lines.add(context.getString(R.string.mailboxRecordMessage));
                } else if (MailboxEntry.MODE_TIME_PROFILE.equals(entry.getMode2())) {
                    lines.add(context.getString(R.string.mailboxTimeProfile));
                }
            }
            // Visibility is set in both branches because row views are reused, and a summary shown
            // for an earlier entry would otherwise stay visible. With no lines, GONE removes the
            // empty block from the layout.
            if (!lines.isEmpty()) {
                summary.setText(Tools.implode(lines, "\n"));
                summary.setVisibility(View.VISIBLE);
            } else {
                summary.setVisibility(View.GONE);
            }

        } else {
            summary.setVisibility(View.VISIBLE);
            // Each stored number is turned into a string and looked up through its paired entries
            // and entryvalues arrays to get the label shown to the user.
            String modeName = Tools.resArrayEntry(context, R.array.mailboxmodeentries, R.array.mailboxmodeentryvalues, String.valueOf(entry.getMode()));
            String ringCountName = Tools.resArrayEntry(context, R.array.mailboxringcountentries, R.array.mailboxringcountentryvalues, String.valueOf(entry.getRingCount()));
            String recordLengthName = Tools.resArrayEntry(context, R.array.mailboxrecordlengthentries, R.array.mailboxrecordlengthentryvalues, String.valueOf(entry.getRecordLength()));
            String summaryText = context.getString(R.string.mailboxMode) + ": " + modeName;
            summaryText += "\n" + context.getString(R.string.mailboxRingCount) + ": " + ringCountName;
            summaryText += "\n" + context.getString(R.string.mailboxRecordLength) + ": " + recordLengthName;
            summary.setText(summaryText);
            // Three lines, matching the mode, ring count and record length lines built above.
            summary.setMaxLines(3);
        }

        TextView boxName = (TextView) view.findViewById(R.id.boxName);

        // -1: all boxes are shown
        if (BoxChoose.getBoxId(context) == -1) {
            boxName.setVisibility(View.VISIBLE);
            // The box name appears only when entries from several boxes are mixed in one list.
            boxName.setText(BoxChoose.getBoxName(context, entry.getBoxId()));
        } else {
            boxName.setVisibility(View.GONE);
        }

        // The divider shows only on the full build and only for boxes whose message list is
        // supported. Both branches set it, so a reused row is reset.
        if (Tools.isFull() && BoxSupport.isMailboxMessageListSupported(context, entry.getBoxId())) {
            view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        View clickableRight = view.findViewById(R.id.layoutRight);
        // The tag is replaced on every bind, so a reused row never reports the entry it showed
        // before.
        clickableRight.setOnClickListener(this);
        clickableRight.setTag(entry);

        SwitchCompat checkBox = (SwitchCompat) view.findViewById(R.id.checkbox);
        checkBox.setChecked(entry.isActive());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_check_entry, parent, false);
        // The view is bound right after inflating, so the caller gets back a row that is already
        // filled.
        bindView(view, context, cursor);
        return view;
    }
    
}
