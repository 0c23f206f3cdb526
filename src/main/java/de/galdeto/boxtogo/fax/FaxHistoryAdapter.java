/*
 * Shows fax history entries in a RecyclerView, newest first, after hiding entries whose MSN or
 * direction is switched off in per-box preferences. setData runs the given list through filter and
 * sorts it by descending date. onBindViewHolder then fills each row and sends taps on the row, the
 * icon overlay, the delete button and the share button to one OnClickListener, together with the
 * row position. Selection flags are stored on the FaxPage objects themselves, so selectAll,
 * clearSelection, getSelectionCount and getSelected all read and write the same entries the rows
 * display. The overlay icon becomes a check mark once a page is selected.
 */
package de.galdeto.boxtogo.fax;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaxHistoryAdapter extends RecyclerView.Adapter<FaxHistoryAdapter.ViewHolder> {
    private final Context context;
    private final int boxId;

    /**
     * Holds the filtered, sorted list built by setData; every position-based method indexes into
     * this list, not into the list originally passed in.
     */
    private FaxPageList data;
    private OnClickListener onClickListener;
    /**
     * When true, onBindViewHolder hides the delete and share buttons; it is read only during
     * binding, so rows must be rebound for a change to show.
     */
    private boolean actionModeActive = false;

    private final int colorPrimary;
    private final int colorSecondary;

    /**
     * Single receiver for all taps in a row; the view argument tells the row, the overlay, the
     * delete button and the share button apart.
     */
    public interface OnClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    public FaxHistoryAdapter(Context context, int boxId, FaxPageList data) {
        this.context = context;
        this.boxId = boxId;
        setData(data);

        // Both colors are read from the context's theme.
        int[] attrs = new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};
        // Falls back to white for any attribute the theme does not define; recycle releases the
        // TypedArray, so it must come after both reads.
        TypedArray a = context.obtainStyledAttributes(attrs);
        colorPrimary = a.getColor(0, Color.WHITE);
        colorSecondary = a.getColor(1, Color.WHITE);
        a.recycle();
    }

    public void setOnActionClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Returns the adapter's own list, so changes made through it alter what the rows show.
     */
    public FaxPageList getData() {
        return data;
    }

    /**
     * Sorting after filtering puts the newest pages first: compareTo orders by dateTime ascending,
     * so reverseOrder places a page with dateTime 200 ahead of one with 100.
     */
    public void setData(FaxPageList data) {
        this.data = filter(data);

        // reverse order
        Collections.sort(this.data, Collections.reverseOrder());
    }

    /**
     * Keeps a page unless a preference hides it; each preference defaults to true, so pages with
     * no stored setting stay visible. A page with an empty MSN skips the MSN check and is judged
     * only on its direction key.
     */
    public FaxPageList filter(FaxPageList dataIn)
    {
        FaxPageList dataOut = new FaxPageList();

        for (FaxPage faxPage : dataIn) {
            String msn = faxPage.getMsn();

            int d;
            // Sent pages use the key suffix 7 and all others 6, so a page with sent 1 is looked up
            // under faxHistoryFilter_7.
            if(faxPage.getSent() == 1)
                d = 7;
            else
                d = 6;

            if (!Tools.isEmpty(msn) && !Settings.getPreference(context, this.boxId, "faxHistoryFilter_" + msn, true)) {
                continue;
            }
            if (!Settings.getPreference(context, this.boxId, "faxHistoryFilter_" + d, true)) {
                continue;
            }

            dataOut.add(faxPage);
        }

        return dataOut;
    }

    public void setActionModeActive(boolean actionMode) {
        actionModeActive = actionMode;
    }

    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fax_entry, parent, false);
        return new ViewHolder(view);
    }

    public List<String> buildSummary(FaxPage faxPage) {
        List<String> lines = new ArrayList<String>();

        // dateTime holds seconds and DateUtils expects milliseconds, so it is multiplied by 1000
        // in long arithmetic.
        String dateTime = DateUtils.formatDateTime(context, faxPage.getDateTime() * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NUMERIC_DATE);
        if (Tools.isNotEmpty(dateTime)) {
            lines.add(dateTime);
        }

        String msn = faxPage.getMsn();
        if (Tools.isNotEmpty(msn)) {
            lines.add(msn);
        }

        // A page count of zero or less adds no line; 1 uses the singular string, and a count such
        // as 3 fills the plural string with 3.
        int pages = faxPage.getPages();
        if (pages == 1) {
            lines.add(context.getString(R.string.faxPagesOne));
        } else if (pages > 1) {
            lines.add(context.getString(R.string.faxPagesMore, pages));
        }

        return lines;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        FaxPage faxPage = data.get(position);

        holder.getImage().setImageResource(Settings.drawableResId(context, R.drawable.ic_empty_contact));

        // The lambdas capture the position at bind time, so after remove the rows must be rebound
        // before these positions match data again.
        holder.getView().setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v, position);
            }
        });

        holder.getView().setOnLongClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onLongClick(v, position);
            }
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        });

        // Selection takes priority over direction: a selected page shows the check mark; otherwise
        // sent 0 shows the incoming icon and any other value shows the outgoing one.
        int imageOverlay = faxPage.isSelected() ? R.drawable.item_checked : (faxPage.getSent() == 0 ? R.drawable.faxin : R.drawable.faxout);
        holder.getImageOverlay().setImageResource(Settings.drawableResId(context, imageOverlay));
        holder.getImageOverlay().setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v, position);
            }
        });
        holder.getImageOverlay().setOnLongClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onLongClick(v, position);
            }
            return true;
        });

        holder.getTitle().setText(faxPage.getName(context));
        // Unread pages get the theme's primary text color and read pages the secondary one.
        holder.getTitle().setTextColor(faxPage.getUnread() == 1 ? colorPrimary : colorSecondary);

        List<String> summaryLines = buildSummary(faxPage);
        holder.getSummary().setText(Tools.implode(summaryLines, "\n"));
        // GONE rather than INVISIBLE removes the empty summary's space from the row.
        holder.getSummary().setVisibility(summaryLines.isEmpty() ? View.GONE : View.VISIBLE);

        holder.getDelete().setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
        // INVISIBLE keeps the buttons' space, so the row layout does not shift while action mode
        // is on.
        holder.getDelete().setVisibility(actionModeActive ? View.INVISIBLE : View.VISIBLE);
        holder.getDelete().setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v, position);
            }
        });

        holder.getShare().setImageResource(Settings.drawableResId(context, R.drawable.ic_action_share));
        holder.getShare().setVisibility(actionModeActive ? View.INVISIBLE : View.VISIBLE);
        holder.getShare().setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(v, position);
            }
        });
    }

    public FaxPage get(int position) {
        return data.get(position);
    }

    /**
     * Only drops the entry from the list; no notify call is made here, so the caller must tell the
     * RecyclerView about the change.
     */
    public void remove(int position) {
        data.remove(position);
    }

    /**
     * Matches by dateTime alone, so when two pages share a timestamp the first one in the list is
     * returned; -1 means no match.
     */
    public int getPosition(FaxPage item) {
        for (int i = 0; i < this.getItemCount(); i++) {
            if (this.get(i).getDateTime() == item.getDateTime()) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * These selection helpers only change flags and trigger no redraw.
     */
    public void selectAll() {
        for (FaxPage faxPage : data) {
            faxPage.setSelected(true);
        }
    }

    public int getSelectionCount() {
        int selectionCount = 0;
        for (FaxPage faxPage : data) {
            if (faxPage.isSelected()) {
                selectionCount++;
            }
        }
        return selectionCount;
    }

    public void clearSelection() {
        for (FaxPage faxPage : data) {
            faxPage.setSelected(false);
        }
    }

    /**
     * Collects the selected pages in display order, that is, newest first.
     */
    public FaxPageList getSelected() {
        FaxPageList selectedFaxPages = new FaxPageList();
        for (FaxPage faxPage : data) {
            if (faxPage.isSelected()) {
                selectedFaxPages.add(faxPage);
            }
        }
        return selectedFaxPages;
    }

    /**
     * Looks up all row views once per inflated layout, so binding avoids repeated findViewById
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final ImageView image;
        private final ImageView imageOverlay;
        private final TextView title;
        private final TextView summary;
        private final ImageButton delete;
        private final ImageButton share;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            image = view.findViewById(R.id.image);
            imageOverlay = view.findViewById(R.id.imageOverlay);
            title = view.findViewById(R.id.title);
            summary = view.findViewById(R.id.summary);
            delete = view.findViewById(R.id.imageButtonDelete);
            share = view.findViewById(R.id.imageButtonShare);
        }

        public View getView() {
            return view;
        }

        public ImageView getImage() {
            return image;
        }

        public ImageView getImageOverlay() {
            return imageOverlay;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getSummary() {
            return summary;
        }

        public ImageButton getDelete() {
            return delete;
        }

        public ImageButton getShare() {
            return share;
        }
    }
}
