/*
 * Builds a dialog that shows a list of strings as rows, each with a read-only text, a hidden edit
 * field and a delete button, all inflated into one vertical layout. Tapping a text switches its
 * row into edit mode. Losing focus or pressing Done commits the edit, and committing an empty text
 * removes the row. The Add button opens a new blank row without closing the dialog. Any cancel,
 * including the one the OK button triggers, gathers the non-empty edit texts in row order and
 * hands them to the OnCloseListener.
 */
package de.galdeto.boxtogo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * This dialog extends a standard Dialog with "add" and "edit" functionality for a list of values
 */
public class EditableListDialog extends AlertDialog.Builder implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
	public final static String SEPARATOR	= ",";
	public final static String QUOTES		= "\"";

	/**
	 * This container holds one inflated entry per list value, in display order.
	 */
	private LinearLayout layout;
	private Context context;
	/**
	 * These hold the text and edit field of the row in edit mode, or null before any edit.
	 */
	private TextView currentTextView;
	private EditText currentEditText;
	/**
	 * Filters, input type and hint are stored so that rows added later get them too.
	 */
	private InputFilter[] filters;
	private OnCloseListener onCloseListener;
	private View view;
	private int inputType	= InputType.TYPE_CLASS_TEXT;
	private String hint;
	private ScrollView scrollView;
	private CharSequence message;

	/**
	 * Constructor
	 *
	 * @param context Context
	 * @param values List of default values
	 */
	public EditableListDialog(final Context context, List<String> values) {
		super(context);

		this.context = context;
		Log.d("EditableListDialog.Constructor");
		view = LayoutInflater.from(context).inflate(R.layout.editable_list_dialog, null);

		setView(view);
		scrollView	= view.findViewById(R.id.scrollView);
		layout	= view.findViewById(R.id.layout);

		setNeutralButton(R.string.add, null); // override click handling, see show()
		// OK only cancels, so the values are collected in one place, the cancel listener, whether
		// the dialog closes through OK or any other cancel.
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// It reads the edit fields rather than the texts, because an edit field holds the
				// latest value even before its row is committed; empty rows are skipped.
				int count	= layout.getChildCount();
				Log.d("EditableListDialog.onCancel: count = " + count);
				List<String>	values	= new ArrayList<>();
				for(int no = 0; no < count; no++) {
					View editableListEntry = layout.getChildAt(no);
					EditText editText = editableListEntry.findViewById(R.id.editText);
					if(editText != null) {
						String value	= editText.getText().toString();
						if(Tools.isNotEmpty(value)) {
							values.add(value);
						}
					}
				}
				Log.d("EditableListDialog.onCancel: values = " + values);
				if(onCloseListener != null) {
					onCloseListener.onClose(values);
				}
			}
		});

		if(values == null) {
			values	= new ArrayList<>();
		}

		if(!values.isEmpty()) {
			for(String value : values) {
				add(value);
			}
		} else {
			// An empty list starts with one blank row already open for typing.
			edit(add(""));
		}
	}

	public void setOnCloseListener(final OnCloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}

	public InputFilter[] getFilters() {
		return filters;
	}

	/**
	 * Rows from the constructor exist before this can be called, so the filters are applied to
	 * them as well as stored.
	 */
	public void setFilter(final InputFilter[] filters) {
		this.filters = filters;
		for(int no = 0; no < layout.getChildCount(); no++) {
			View editableListEntry 	= layout.getChildAt(no);
			EditText editText 		= editableListEntry.findViewById(R.id.editText);
			if(editText != null) {
				editText.setFilters(filters);
			}
		}
	}

	/**
	 * Add a string to the list
	 *
	 * @param value String
	 * @return TextView
	 */
	private TextView add(final String value) {
		Log.d("EditableListDialog.add: text = " + value);

		// Each entry layout must contain textView, editText and buttonDeactivate; the row starts
		// in display mode with its edit field hidden.
		View v 			= LayoutInflater.from(context).inflate(R.layout.editable_list_entry, null);
		TextView textView 	= v.findViewById(R.id.textView);
		textView.setText(value);
		textView.setClickable(true);
		textView.setOnClickListener(this); // edit
		textView.setOnFocusChangeListener(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

		EditText editText = v.findViewById(R.id.editText);
		editText.setText(value);
		editText.setVisibility(View.GONE);
		editText.setOnFocusChangeListener(this);
		editText.setOnEditorActionListener(this); // for enter button treatment
		editText.setInputType(inputType);
		if(filters != null) {
			editText.setFilters(filters);
		}
		editText.setHint(hint);

		ImageButton buttonDeactivate = v.findViewById(R.id.buttonDeactivate);
		buttonDeactivate.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
		buttonDeactivate.setOnClickListener(this); // delete item

		layout.addView(v);

		return textView;
	}

	/**
	 * Finds a sibling by id, relying on each row's views being direct children of the row layout.
	 */
	private View findView(final View view, final int id) {
		return ((View) view.getParent()).findViewById(id);
	}

	private void edit(final TextView textView) {
		Log.d("EditableListDialog.edit: textView = " + textView);
		// The previous row is switched back to display mode first, so only one row is in edit mode
		// at a time.
		if(currentTextView != null) {
			currentTextView.setVisibility(View.VISIBLE);
		}
		if(currentEditText != null) {
			currentEditText.setVisibility(View.GONE);
		}

		currentTextView = textView;
		currentTextView.setVisibility(View.GONE);

		currentEditText = (EditText) findView(currentTextView, R.id.editText);
		currentEditText.setVisibility(View.VISIBLE);
		showKeyboard(currentEditText);
	}

	private void delete(final View view) {
		Log.d("EditableListDialog.delete: view = " + view);

		// Detaching the focus listener first keeps the removal, which can take focus from this
		// field, from running editDone and delete again on the same row.
		EditText editText = (EditText) findView(view, R.id.editText);
		editText.setOnFocusChangeListener(null);

		// The view is a direct child of the row, so its grandparent is the list layout and the
		// whole row is removed.
		ViewGroup parentParent = (ViewGroup) view.getParent().getParent();
		Log.d("delete: view = " + view + ", parentParent = " + parentParent);
		parentParent.removeView((View) view.getParent());
	}

	private void editDone(final EditText editText) {
		final String newText = editText.getText().toString();
		Log.d("EditableListDialog.editDone: text = " + newText);
		// An empty text deletes the row instead of showing an empty entry.
		if(newText.length() == 0) {
			delete(editText);
		} else {
			editText.setVisibility(View.GONE);
			TextView textView = (TextView) findView(editText, R.id.textView);
			textView.setVisibility(View.VISIBLE);
			textView.setText(newText);
		}
	}

	private void showKeyboard(final EditText editText) {
		Log.d("EditableListDialog.showKeyboard");
		// Handler() binds to the calling thread's looper, so this must run on the UI thread. The
		// synthetic press and release at the field's corner give it focus and raise the keyboard,
		// as a real tap would.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200); // simulated tap on the EditText after a short delay
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			// Done commits the row through the same path as losing focus; returning false leaves
			// the action unconsumed for default handling.
			onFocusChange(view, false);
		}
		return false;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		// Only an edit field losing focus commits; gaining focus and focus changes on the texts
		// are ignored.
		if(v instanceof EditText && hasFocus == false) {
			editDone((EditText) v);
		}
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();
		Log.d("EditableListDialog.onClick: id = " + id + ", view = " + v);
		// Delete buttons and texts share this listener and are told apart by id.
		if(id == R.id.buttonDeactivate) {
			delete(v);
		} else if(id == R.id.textView) {
			edit((TextView) v);
		}
	}

	@Override
	public AlertDialog show() {
		Log.d("EditableListDialog.show");

		// The buttons exist only once the dialog is shown, so Add's listener is replaced here. A
		// listener set directly on the button does not dismiss the dialog, unlike the one set
		// through the builder.
		final AlertDialog dialog = super.show();

		Button btn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				TextView newTextView	= add("");
				// Scrolls toward the new row so it is visible while it is edited.
				scrollView.scrollTo(0, newTextView.getBottom());
				edit(newTextView);
			}
		});

		// The message goes into the custom layout's own text view, because the setMessage
		// overrides store it instead of passing it to the builder.
		TextView titleText = view.findViewById(R.id.message);
		titleText.setText(message);

		return dialog;
	}

	@Override
	public AlertDialog.Builder setMessage(final int messageId) {
		// Both setMessage overrides only keep the message for show and return this for chaining.
		message	= context.getString(messageId);
		return this;
	}

	@Override
	public AlertDialog.Builder setMessage(final CharSequence messageId) {
		message	= messageId;
		return this;
	}

	/**
	 * Get the hint for the EditText elements
	 *
	 * @return String
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Set a hint for the EditText elements
	 *
	 * @param hint String
	 */
	public void setHint(final String hint) {
		this.hint	= hint;

		// Existing rows get the hint too, since they may have been added before this call.
		for(int no = 0; no < layout.getChildCount(); no++) {
			View editableListEntry 	= layout.getChildAt(no);
			EditText editText 		= editableListEntry.findViewById(R.id.editText);
			if(editText != null) {
				editText.setHint(hint);
			}
		}
	}

	/**
	 * Get the input type
	 *
	 * @return int
	 */
	public int getInputType() {
		return inputType;
	}

	/**
	 * Set the input type
	 *
	 * @param inputType int
	 */
	public void setInputType(final int inputType) {
		this.inputType = inputType;

		// Existing rows are updated as well, since the constructor may already have added them.
		for(int no = 0; no < layout.getChildCount(); no++) {
			View editableListEntry 	= layout.getChildAt(no);
			EditText editText 		= editableListEntry.findViewById(R.id.editText);
			if(editText != null) {
				editText.setInputType(inputType);
			}
		}
	}

	public interface OnCloseListener {
		void onClose(final List<String> data);
	}
}
