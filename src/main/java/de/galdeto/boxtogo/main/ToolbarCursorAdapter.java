/*
 * Base list adapter over a cursor of rows keyed by an "_id" column. It tracks three kinds of UI
 * state: a set of checked row ids for multi-selection, one expanded row whose toolbar is shown,
 * and a search term highlighted in row text. Selection methods change selectedIds and then call
 * notifyDataSetChanged, so every visible row is rebound. bindView compares each row's id with
 * selectedId and the expanded flag to show or collapse that row's toolbar, then calls the
 * refreshToolbar hook. Clicks are forwarded to every registered OnActionClickListener, and long
 * clicks show the view's tag as a toast.
 */
package de.galdeto.boxtogo.main;

import android.content.Context;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.BoxChoose;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ToolbarCursorAdapter extends CursorAdapter implements android.view.View.OnClickListener,
        View.OnLongClickListener, SectionIndexer {

    public static final String SECTION_RECENT = "♡";
    public static final String SECTION_CROSS = "#";
    public static final CharSequence ALPHABETIC_SECTIONS_STRING = SECTION_CROSS + "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Holds 27 labels in the same order as ALPHABETIC_SECTIONS_STRING: the cross first, then A to
     * Z.
     */
    public static final String[] ALPHABETIC_SECTIONS_ARRAY = {
            SECTION_CROSS,
            "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"
    };
    /**
     * Filled once in the constructor with one BoxInfo per id from BoxChoose.getBoxIdSet, keyed by
     * that id.
     */
    protected Map<Integer, BoxInfo> boxInfoList;
    protected boolean isWidget = false;
    protected int currentBoxId;
    public Context context;
    /**
     * Row ids of checked entries; the reference is final and getSelectedIds hands out this same
     * list.
     */
    private final List<Long> selectedIds;

    private final List<OnActionClickListener> onActionClickListeners;
    /**
     * Id of the row whose toolbar may be expanded; -1 until setSelectedId is called.
     */
    private long selectedId = -1;
    /**
     * Set by bindView whenever the row holding selectedId is bound, so it tracks the view
     * currently showing that row.
     */
    private View selectedView = null;
    private boolean expanded = false;
    private boolean deleted = false;
    private boolean isScrolling;
    private String searchConstraint;
    Object[] sections;

    /**
     * The current box id is read once here; later changes reach the adapter only through
     * setCurrentBoxId.
     */
    public ToolbarCursorAdapter(Context context, Cursor cursor, boolean autoRequery) {
        super(context, cursor, autoRequery);

        this.context = context;
        selectedIds = new ArrayList<>();

        onActionClickListeners = new ArrayList<>();

        this.boxInfoList = new HashMap<>();
        for (Integer boxId : BoxChoose.getBoxIdSet(context)) {
            boxInfoList.put(boxId, new BoxInfo(context, boxId));
        }

        this.currentBoxId = BoxChoose.getBoxId(context);
    }

    public void addOnActionClickListener(OnActionClickListener onActionClickListener) {
        onActionClickListeners.add(onActionClickListener);
    }

    public void removeOnActionClickListener(OnActionClickListener onActionClickListener) {
        onActionClickListeners.remove(onActionClickListener);
    }

    public boolean isScrolling() {
        return isScrolling;
    }

    public boolean isWidget() {
        return isWidget;
    }

    public void setWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    public int getCurrentBoxId() {
        return currentBoxId;
    }

    public void setCurrentBoxId(int currentBoxId) {
        this.currentBoxId = currentBoxId;
    }

    /**
     * Maps the three AbsListView scroll constants to their names; any other value yields the
     * fallback name.
     */
    public String scrollStateToString(int scrollState) {
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:        // = 0;
                return "SCROLL_STATE_IDLE";
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:  // = 1;
                return "SCROLL_STATE_TOUCH_SCROLL";
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:   // = 2;
                return "SCROLL_STATE_FLING";
            default:
                return "SCROLL_STATE_UNKNOWN";
        }
    }

    public void setScrolling(boolean scrolling) {
        Log.d("CallsListAdapter.setScrolling: isScrolling = " + scrolling);
        this.isScrolling = scrolling;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelected(ListEntry entry) {
        return selectedIds.contains(entry.getId());
    }

    public boolean isSelected(Cursor cursor) {
        return selectedIds.contains(getId(cursor));
    }

    public void setSelected(ListEntry entry, boolean selected) {
        if (selected) {
            selectedIds.add(entry.getId());
        } else {
            // The cast makes this call List.remove(Object), which drops the first matching id; a
            // plain long would select remove(int) and treat the id as a position.
            selectedIds.remove((Long) entry.getId());
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        // getItemId(i) returns the cursor's "_id" for position i, so this walks every row the
        // cursor currently holds and adds only ids not yet present.
        for (int i = 0; i < getCount(); i++) {
            long id = getItemId(i);
            if (!selectedIds.contains(id)) {
                selectedIds.add(id);
            }
        }
        notifyDataSetChanged();
    }

    public void setSections(Object[] sections) {
        this.sections = sections;
    }

    public void refresh() {

    }

    public void removeSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggles each row's membership, e.g. rows with ids 1, 2, 3 and selection {2} become {1, 3};
     * ids in the list that no current row has are kept.
     */
    public void invertSelection() {
        for (int i = 0; i < getCount(); i++) {
            long id = getItemId(i);
            if (selectedIds.contains(id)) {
                // Long.valueOf selects remove(Object) for the same reason as in setSelected.
                selectedIds.remove(Long.valueOf(id));
            } else {
                selectedIds.add(id);
            }
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }


    /**
     * Linear scan over the cursor rows; returns -1 when no row has the id.
     */
    public int getItemPosition(long id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return null;
    }

    public long getSelectedId() {
        return selectedId;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    public View getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(View selectedView) {
        this.selectedView = selectedView;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    private long getId(Cursor cursor) {
        long selectedId;
        // The cursor must contain an "_id" column, because getColumnIndex returns -1 when it is
        // missing.
        selectedId = cursor.getLong(cursor.getColumnIndex("_id"));
        return selectedId;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        long id = getId(cursor);

        if (id == selectedId) {
            selectedView = view;
        }

        // Rows without a toolbar view are bound with no toolbar handling.
        View toolbar = view.findViewById(R.id.listItemToolbar);

        if (toolbar != null) {
            // Both branches set visibility and margin explicitly because row views are reused, so
            // a view bound earlier as expanded would otherwise keep its open toolbar.
            if (id == selectedId && expanded) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                params.bottomMargin = 0;
                toolbar.setVisibility(View.VISIBLE);
            } else {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) toolbar.getLayoutParams();
                // Collapsed rows get a negative bottom margin from Tools.pixelsToDp applied to 48,
                // together with GONE.
                params.bottomMargin = -Tools.pixelsToDp(context, 48);
                toolbar.setVisibility(View.GONE);
            }

            if (id == selectedId && expanded) {
                // Only the expanded row reaches refreshToolbar; the version here just logs, and
                // subclasses can override it to fill the toolbar.
                refreshToolbar(view, cursor);
            }
        }
    }

    public void refreshToolbar(View view, Cursor cursor) {
        Log.d("ToolbarCursorAdapter.refreshToolbar: class = " + getClass());
    }

    @Override
    public void onClick(View view) {
        // Every listener receives the same clicked view, in the order they were added.
        for (OnActionClickListener onActionClickListener : onActionClickListeners) {
            onActionClickListener.onActionClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press even when the view has no tag.
        if (view.getTag() != null) {
            Toast.makeText(this.context, view.getTag().toString(), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    public void setSearchConstraint(String constraint) {
        this.searchConstraint = constraint;
    }

    public String getSearchConstraint() {
        return this.searchConstraint;
    }

    /**
     * Case-insensitive search for the first occurrence only. Example: constraint "ab" in "xAby"
     * gives index 1, so characters 1 to 3 are colored. With no constraint, an empty text or no
     * match, the input is returned unchanged.
     */
    public CharSequence markConstraint(CharSequence searchString) {
        if (getSearchConstraint() != null && searchString.length() > 0) {
            int index = searchString.toString().toLowerCase(Locale.ENGLISH)
                    .indexOf(getSearchConstraint().toLowerCase(Locale.ENGLISH));
            if (index >= 0) {
                Spannable spannable = new SpannableString(searchString);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(0xFFFF0000);
                spannable.setSpan(foregroundColorSpan, index, index + getSearchConstraint().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannable;
            }
        }
        return searchString;
    }

    /**
     * Replaces the view's text with the possibly spanned copy, so calling it twice marks the same
     * range again.
     */
    public void markConstraint(TextView textView) {
        CharSequence charSequence = markConstraint(textView.getText());
        textView.setText(charSequence);
    }

    @Override
    public Object[] getSections() {
        // Returns whatever setSections last stored; null until then.
        return sections;
    }

    @Override
    public int getPositionForSection(int i) {
        // Every section maps to position 0 and every position to section 0.
        return 0;
    }

    @Override
    public int getSectionForPosition(int i) {
        return 0;
    }

    /**
     * Callback for clicks on action views that use this adapter as their OnClickListener.
     */
    public interface OnActionClickListener {
        void onActionClick(View v);
    }

}
