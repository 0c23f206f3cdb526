/*
 * List adapter that draws box entries and the pseudo-entries for common settings, add, import and
 * refresh. Each row gets an icon chosen by id, a title and a summary. For real boxes without a
 * given summary, the summary is built from their box info and stored address. The entry set
 * through setSelected is shown with a checked radio button when the row layout has one.
 */
package de.galdeto.boxtogo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.utils.Tools;

public class BoxChooseAdapter extends ArrayAdapter<BoxChooseEntry> {

    private final Context context;
    private final int resourceId;
    private BoxChooseEntry selected;

    public BoxChooseAdapter(Context context, int resourceId) {
        super(context, resourceId);
        this.context = context;
        this.resourceId = resourceId;
    }

    public BoxChooseEntry getSelected() {
        return selected;
    }

    public void setSelected(BoxChooseEntry selected) {
        this.selected = selected;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        LinearLayout view;

        if (convertView == null) {
            // Rows are reused when Android passes a convertView. The layout's root view must be a
            // LinearLayout for the cast to work.
            view = (LinearLayout) LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
        } else {
            view = (LinearLayout) convertView;
        }

        BoxChooseEntry entry = getItem(position);

        ImageView imageView = view.findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);

        // Pseudo ids get their own icons, and every other id, including each real box, uses the
        // box icon.
        switch (entry.getId()) {
            case BoxChoose.ID_COMMON_SETTINGS:
                imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_settings));
                break;
            case BoxChoose.ID_ADD:
                imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_add));
                break;
            case BoxChoose.ID_IMPORT:
                imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_archive));
                break;
            case BoxChoose.ID_REFRESH:
                imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_refresh));
                break;
            default:
                imageView.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_boxchoose));
        }

        TextView title = view.findViewById(R.id.title);
        String sTitle = entry.getName();

        if (!Tools.isEmpty(sTitle)) {
            title.setVisibility(View.VISIBLE);
            title.setText(sTitle);
        } else {
            title.setVisibility(View.GONE);
        }

        TextView textView = view.findViewById(R.id.summary);

        String sSummary = entry.getSummary();

        // Only for real boxes (id ≥ 0) without a given summary. For example, box name "Box A",
        // base URL "host" and port "443" give "Box A\nhost:443". The port shows as "0" when none
        // is stored.
        if (Tools.isEmpty(sSummary) && entry.getId() >= 0) {
            String box = BoxInfo.getName(context, entry.getId());
            if (box != null) {
                sSummary = box;
            }

            String baseUrl = SettingsDatabase.getInstance().get(context.getContentResolver(), entry.getId(), "baseurl", "");

            if (Tools.isNotEmpty(baseUrl)) {
                String port = Settings.getPreference(context, entry.getId(), "port", "0");

                if (Tools.isEmpty(sSummary)) {
                    sSummary = baseUrl + ":" + port;
                } else {
                    sSummary += "\n" + baseUrl + ":" + port;
                }
            }
        }

        RadioButton radioButton = view.findViewById(R.id.radiobutton);

        if (radioButton != null) {
            // The selection is compared by reference, so the entry passed to setSelected must be
            // the same object this adapter holds.
            radioButton.setChecked(entry == selected);

            // Pseudo entries stay on one line without a radio button, while real boxes may wrap to
            // two lines.
            title.setSingleLine(entry.getId() < 0);
            title.setMaxLines(entry.getId() >= 0 ? 2 : 1);
            radioButton.setVisibility(entry.getId() >= 0 ? View.VISIBLE : View.GONE);
        }

        if (!Tools.isEmpty(sSummary)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(sSummary);
            textView.setMaxLines(3);
        } else {
            textView.setVisibility(View.GONE);
        }

        return view;
    }

}
