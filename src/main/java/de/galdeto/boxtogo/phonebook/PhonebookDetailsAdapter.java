/*
 * Binds PhonebookDetailsEntry items to list rows. Each row shows either read-only type and title
 * text or, in modes 1 and 3, an editable title and a type spinner. Edits are written straight into
 * the entry objects: each row view carries its entry as its tag, and the spinner, focus and text
 * listeners reach that tag by walking two parents up. Selection, expansion and edit position are
 * adapter state set by callers. The selected, expanded row gets an action toolbar whose clicks go
 * to every registered OnActionClickListener; long clicks show the view's tag in a toast.
 */
package de.galdeto.boxtogo.phonebook;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.integration.IntegrationHelper;
import de.galdeto.boxtogo.settings.BoxInfo;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is itself the click and long-click listener for every remove and toolbar button it
 * binds.
 */
class PhonebookDetailsAdapter extends ArrayAdapter<PhonebookDetailsEntry> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives the clicked button view and no position, so a listener has to work out the action
     * and the row from the view itself.
     */
    public interface OnActionClickListener {
        void onActionClick(View view);
    }

    /**
     * Listeners are called in the order they were registered; one added twice is called twice.
     */
    private final List<OnActionClickListener> onActionClickListeners = new ArrayList<>();

    private final Context context;

    /**
     * Layout resource inflated for rows that have no recycled view.
     */
    private final int resource;

    /**
     * Defaults to 0, which shows the static layout until setMode chooses an edit mode.
     */
    private int mode;

    /**
     * -1 means nothing is selected, since no list position is negative.
     */
    private int selectedPosition = -1;

    /**
     * Row whose title should take focus on the next bind; the focus listener updates it directly
     * without a redraw.
     */
    private int editPosition = -1;

    /**
     * Last row view bound at selectedPosition; because views are recycled, it may later be rebound
     * to another item.
     */
    private View selectedView = null;

    /**
     * Only has an effect together with selectedPosition: the toolbar opens for the selected row
     * only while this is true.
     */
    private boolean expanded = false;

    /**
     * Constructor.
     *
     * @param context  the context
     * @param resource the resource
     * @param items    the items
     */
    public PhonebookDetailsAdapter(final Context context, final int resource, final List<PhonebookDetailsEntry> items) {
        // The given list is what getItem reads, so entries edited through the rows are the
        // caller's own objects.
        super(context, resource, items);

        this.context = context;
        this.resource = resource;
    }

    /**
     * Add an OnActionClickListener.
     *
     * @param listener the listener to add
     */
    public void addOnActionClickListener(OnActionClickListener listener) {
        onActionClickListeners.add(listener);
    }

    /**
     * Remove an OnActionClickListener.
     *
     * @param listener the listener to remove
     */
    public void removeOnActionClickListener(OnActionClickListener listener) {
        onActionClickListeners.remove(listener);
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Recycled views keep their old state, so every visibility, text, enabled flag and
        // listener below is set again on each bind.
        View view = convertView;

        if ( view == null ) {
            LayoutInflater vi;
            vi = LayoutInflater.from(context);
            view = vi.inflate(resource, parent, false);
        }

        PhonebookDetailsEntry phonebookDetailsEntry = getItem(position);
        Log.d("PhonebookDetailsAdapter.getView: position = " + position + ", phonebookDetailsEntry = " + phonebookDetailsEntry);

        // Must be set before the listeners run, because they find the entry again through this
        // tag. This only works while the spinner and EditText sit exactly two levels below the row
        // root in the layout.
        view.setTag(phonebookDetailsEntry);

        String type = phonebookDetailsEntry.getType();
        // The raw type is kept for the checks below, while typeString is the label shown to the
        // user.
        String typeString = Phonebook.replaceNumberType(context, type);
        String title = phonebookDetailsEntry.getTitle();

        LinearLayout layoutStatic = (LinearLayout) view.findViewById(R.id.layoutStatic);
        LinearLayout layoutEdit = (LinearLayout) view.findViewById(R.id.layoutEdit);

        // modes 1 and 3 show the edit layout
        layoutStatic.setVisibility(mode == 1 || mode == 3 ? View.GONE : View.VISIBLE);
        layoutEdit.setVisibility(mode == 1 || mode == 3 ? View.VISIBLE : View.GONE);

        // static
        TextView textViewType = (TextView) view.findViewById(R.id.textViewType);
        textViewType.setText(typeString);

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);

        // edit
        Spinner spinnerType = (Spinner) view.findViewById(R.id.spinnerType);

        EditText editTextTitle = (EditText) view.findViewById(R.id.editTextTitle);
        editTextTitle.setText(title);
        // Re-enabled on every bind because the email branch may have disabled this view during an
        // earlier binding.
        editTextTitle.setEnabled(true);

        // Restores the cursor saved by the focus listener. A saved start of 7 on a title now 5
        // characters long is skipped, leaving the default selection. With no saved value the
        // cursor goes to the end.
        if ( (mode == 1 || mode == 3) && position == editPosition ) {
            editTextTitle.requestFocus();
            if ( editTextTitle.getTag() != null ) {
                int selectionStart = (Integer) editTextTitle.getTag();
                if ( selectionStart <= editTextTitle.length() ) {
                    editTextTitle.setSelection(selectionStart);
                }
            } else {
                editTextTitle.setSelection(editTextTitle.length());
            }
        }

        // Name rows get a person-name keyboard and no type spinner.
        if ( Tools.isNotEmpty(type) && type.equals("name") ) {
            editTextTitle.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            editTextTitle.setHint(R.string.name);
            spinnerType.setVisibility(View.GONE);

        } else if ( Tools.isNotEmpty(type) && type.equals("email") ) {
            // Editing an email is allowed only when BoxInfo.hasMinSubVersion reports at least
            // "06.00" for the entry's box.
            editTextTitle.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editTextTitle.setHint(R.string.emailAddress);
            editTextTitle.setEnabled(BoxInfo.hasMinSubVersion(context, phonebookDetailsEntry.getBoxId(), "06.00"));
            spinnerType.setVisibility(View.GONE);
        } else {
            // Every other type is treated as a phone number: phone keyboard, with the spinner
            // preselected at the type's index in R.array.phoneTypeEntryValues.
            editTextTitle.setInputType(InputType.TYPE_CLASS_PHONE);
            editTextTitle.setHint(R.string.phonenumber);
            spinnerType.setSelection(Tools.resArrayIndex(context, R.array.phoneTypeEntryValues, type));
            spinnerType.setVisibility(View.VISIBLE);
        }

        // Maps the chosen spinner position back to the value at the same index of that array and
        // stores it as the entry's type, so spinner order and array order must match.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's grandparent is assumed to be the row view tagged in getView.
                PhonebookDetailsEntry phonebookDetailsEntry = (PhonebookDetailsEntry) ((View) parent.getParent().getParent()).getTag();
                phonebookDetailsEntry.setType(context.getResources().getStringArray(R.array.phoneTypeEntryValues)[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Gaining focus records this row as editPosition. Losing focus stores the selection start
        // in the EditText's tag so the next bind can put the cursor back.
        editTextTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if ( view instanceof EditText ) {
                    PhonebookDetailsEntry phonebookDetailsEntry = (PhonebookDetailsEntry) ((View) view.getParent().getParent()).getTag();
                    EditText editTextView = (EditText) view;
                    Log.d("PhonebookDetailsAdapter.getView.onFocusChange: phonebookDetailsEntry = " + phonebookDetailsEntry + ", hasFocus = " + hasFocus + ", selectionStart = " + editTextView.getSelectionStart());
                    if ( hasFocus ) {
                        editPosition = position;
                    } else {
                        editTextView.setTag(editTextView.getSelectionStart());
                    }
                    view.dispatchWindowFocusChanged(hasFocus);
                }
            }
        });

        // The watcher keeps the EditText so that afterTextChanged can climb to the row and copy
        // every change into the entry's title at once.
        Object oldTextWatcher = editTextTitle.getTag(R.id.editTextTitle);
        if ( oldTextWatcher instanceof TextWatcher ) {
            editTextTitle.removeTextChangedListener((TextWatcher) oldTextWatcher);
        }
        TextWatcher textWatcher = new CustomTextWatcher(editTextTitle) {
            @Override
            public void afterTextChanged(Editable editable) {
                PhonebookDetailsEntry phonebookDetailsEntry = (PhonebookDetailsEntry) ((View) getView().getParent().getParent()).getTag();
                phonebookDetailsEntry.setTitle(editable.toString());
            }
        };
        editTextTitle.addTextChangedListener(textWatcher);
        editTextTitle.setTag(R.id.editTextTitle, textWatcher);

        ImageView imageViewRemove = (ImageView) view.findViewById(R.id.imageViewRemove);
        imageViewRemove.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
        // The remove button shows only for phone or fax entries, and only when the list holds more
        // than three rows.
        imageViewRemove.setVisibility(phonebookDetailsEntry.isTypePhoneOrFax() && getCount() > 3 ? View.VISIBLE : View.GONE);
        imageViewRemove.setOnClickListener(this);
        imageViewRemove.setOnLongClickListener(this);

        // selectedView is overwritten only when the bound row is the selected one; other rows
        // leave it untouched.
        if ( position == selectedPosition ) {
            this.selectedView = view;
        }

        View listItemToolbar = view.findViewById(R.id.listItemToolbar);
        // An open toolbar gets a zero bottom margin. A closed one is hidden and given a negative
        // margin of Tools.pixelsToDp(context, 48). Both branches run on every bind because the
        // view may be recycled.
        if ( position == selectedPosition && expanded ) {
            LinearLayout.LayoutParams listItemToolbarLayoutParams = (LinearLayout.LayoutParams) listItemToolbar.getLayoutParams();
            listItemToolbarLayoutParams.bottomMargin = 0;
            listItemToolbar.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams listItemToolbarLayoutParams = (LinearLayout.LayoutParams) listItemToolbar.getLayoutParams();
            listItemToolbarLayoutParams.bottomMargin = -Tools.pixelsToDp(context, 48);
            listItemToolbar.setVisibility(View.GONE);
        }

        // Toolbar buttons are configured only for the row that actually shows the toolbar.
        if ( position == selectedPosition && expanded ) {
            refreshToolbar(view);
        }

        return view;
    }

    /**
     * Refresh the tags, visibilities and drawables.
     *
     * @param view the corresponding view
     */
    public void refreshToolbar(View view) {
        // Requires a view bound by getView, since its tag must be a PhonebookDetailsEntry. Every
        // button needs a non-empty title; beyond that, each button adds its own type, feature or
        // version condition.
        PhonebookDetailsEntry phonebookDetailsEntry = (PhonebookDetailsEntry) view.getTag();
        String title = phonebookDetailsEntry.getTitle();
        String type = phonebookDetailsEntry.getType();
        boolean typeIsPhone = phonebookDetailsEntry.isTypePhone();
        int boxId = phonebookDetailsEntry.getBoxId();

        ImageView actionButtonCall = (ImageView) view.findViewById(R.id.actionButtonCall);
        actionButtonCall.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_call));
        // Calling needs a phone-type entry.
        actionButtonCall.setVisibility(Tools.isNotEmpty(title) && typeIsPhone ? View.VISIBLE : View.GONE);

        ImageView actionButtonFax = (ImageView) view.findViewById(R.id.actionButtonFax);
        actionButtonFax.setImageResource(Settings.drawableResId(context, R.drawable.ic_tab_send_fax));
        // Fax is offered only for type "fax_work" and only when Tools.isFull() is true.
        actionButtonFax.setVisibility(Tools.isNotEmpty(title) && Tools.isNotEmpty(type) && type.equals("fax_work") && Tools.isFull() ? View.VISIBLE : View.GONE);

        ImageView actionButtonCallthrough = (ImageView) view.findViewById(R.id.actionButtonCallthrough);
        actionButtonCallthrough.setImageResource(Settings.drawableResId(context, R.drawable.ic_menu_callthrough));
        // Callthrough also depends on IntegrationHelper.callthroughEnabled for this entry's box.
        actionButtonCallthrough.setVisibility(Tools.isNotEmpty(title) && IntegrationHelper.callthroughEnabled(context, boxId) && Tools.isFull() && typeIsPhone ? View.VISIBLE
                : View.GONE);

        ImageView actionButtonDialhelper = (ImageView) view.findViewById(R.id.actionButtonDialhelper);
        actionButtonDialhelper.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_dialpad));
        // The dial helper also requires the box to meet minimum sub-version "05.50".
        actionButtonDialhelper.setVisibility(Tools.isNotEmpty(title) && typeIsPhone && Tools.isFull() && BoxInfo.hasMinSubVersion(context, boxId, "05.50") ? View.VISIBLE : View.GONE);

        ImageView actionButtonSkype = (ImageView) view.findViewById(R.id.actionButtonSkype);
        actionButtonSkype.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_skype));
        // Shown only if the app with package "com.skype.raider" is installed, together with the
        // phone and full-feature conditions.
        actionButtonSkype.setVisibility(Tools.isNotEmpty(title) && Tools.applicationInstalled(context, "com.skype.raider") && Tools.isFull() && typeIsPhone ? View.VISIBLE : View.GONE);

        ImageView actionButtonEmail = (ImageView) view.findViewById(R.id.actionButtonEmail);
        actionButtonEmail.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_email));
        // Email action only for email-type entries.
        actionButtonEmail.setVisibility(Tools.isNotEmpty(title) && Tools.isNotEmpty(type) && type.equals("email") ? View.VISIBLE : View.GONE);

        ImageView actionButtonCopy = (ImageView) view.findViewById(R.id.actionButtonCopy);
        actionButtonCopy.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_copy));
        // Copy has no type condition: any non-empty title shows it.
        actionButtonCopy.setVisibility(!Tools.isNotEmpty(title) ? View.GONE : View.VISIBLE);

        // Every click is routed through onClick to the registered OnActionClickListeners.
        actionButtonCall.setOnClickListener(this);
        actionButtonFax.setOnClickListener(this);
        actionButtonCallthrough.setOnClickListener(this);
        actionButtonDialhelper.setOnClickListener(this);
        actionButtonSkype.setOnClickListener(this);
        actionButtonEmail.setOnClickListener(this);
        actionButtonCopy.setOnClickListener(this);

        // Long presses go to onLongClick, which shows each button's tag.
        actionButtonCall.setOnLongClickListener(this);
        actionButtonFax.setOnLongClickListener(this);
        actionButtonCallthrough.setOnLongClickListener(this);
        actionButtonDialhelper.setOnLongClickListener(this);
        actionButtonSkype.setOnLongClickListener(this);
        actionButtonEmail.setOnLongClickListener(this);
        actionButtonCopy.setOnLongClickListener(this);
    }

    /**
     * Gets the mode.
     *
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the mode.
     *
     * @param mode the new mode
     */
    public void setMode(int mode) {
        // Changing the mode redraws all rows so they switch between the static and edit layouts.
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * Gets the selectedPosition.
     *
     * @return the selectedPosition
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Sets the selectedPosition.
     *
     * @param selectedPosition the selectedPosition to set
     */
    public void setSelectedPosition(int selectedPosition) {
        // Does not call notifyDataSetChanged; callers must trigger a redraw themselves for the
        // change to show.
        this.selectedPosition = selectedPosition;
    }

    /**
     * Checks if is expanded.
     *
     * @return true, if is expanded
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Sets the expanded.
     *
     * @param expanded expand this item or not
     */
    public void setExpanded(boolean expanded) {
        // Also does not redraw; callers normally set this together with setSelectedPosition and
        // then refresh the list.
        this.expanded = expanded;
    }

    /**
     * Gets the selectedView.
     *
     * @return the selectedView
     */
    public View getSelectedView() {
        return selectedView;
    }

    /**
     * Sets the selectedView.
     *
     * @param selectedView the selectedView to set
     */
    public void setSelectedView(View selectedView) {
        // Triggers a full redraw, during which getView may overwrite the value again for the
        // selected row.
        this.selectedView = selectedView;
        notifyDataSetChanged();
    }

    /**
     * Gets the editPosition.
     *
     * @return the editPosition
     */
    public int getEditPosition() {
        return editPosition;
    }

    /**
     * Sets the editPosition.
     *
     * @param editPosition the editPosition to set
     */
    public void setEditPosition(int editPosition) {
        // The redraw makes getView move focus and the cursor to the new row.
        this.editPosition = editPosition;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        // Every listener receives the same clicked view.
        for ( OnActionClickListener onActionClickListener : onActionClickListeners ) {
            onActionClickListener.onActionClick(view);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Requires the pressed view to carry a tag; with a null tag, toString throws a
        // NullPointerException.
        Toast.makeText(context, view.getTag().toString(), Toast.LENGTH_LONG).show();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * Base watcher with empty callbacks that only holds the edited view; getView subclasses it and
     * overrides afterTextChanged.
     */
    private class CustomTextWatcher implements TextWatcher {

        private final View view;

        public CustomTextWatcher(View view) {
            this.view = view;
        }

        /**
         * @return the view
         */
        public View getView() {
            return view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

}
