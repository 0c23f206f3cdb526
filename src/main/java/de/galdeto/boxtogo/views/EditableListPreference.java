/*
 * A preference whose value is a list of strings, edited in a dialog of rows. Each row has a label,
 * a hidden edit field and a delete button. When the dialog is built, the stored string is split
 * into one row per item. When the user confirms, the non-empty rows are quoted, joined with commas
 * and saved. Only one row is in edit mode at a time, tracked by currentTextView and
 * currentEditText. Editing ends on focus loss or the keyboard's Done action, and a row left empty
 * is removed.
 */
package de.galdeto.boxtogo.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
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

import java.util.List;

public class EditableListPreference extends DialogPreference implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener
{
	public final static String SEPARATOR  = ",";
	public final static String QUOTES     = "\"";
	public final static String DEFAULT_VALUE = "";

	private Context context;
	private ScrollView scrollView;
	private LinearLayout entryLayout;
	private TextView currentTextView;
	private EditText currentEditText;
	/**
	 * Drops every double-quote character from typed or pasted input, so entries never contain the
	 * character used to wrap them; typing a"b inserts ab.
	 */
	final private InputFilter filter = new InputFilter()
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{
			StringBuilder builder = new StringBuilder();
			char quoteChar = QUOTES.charAt(0);

			for (int i = start; i < end; ++i)
			{
				char currentChar = source.charAt(i);

				if (currentChar != quoteChar)
					builder.append(currentChar);
			}

			return builder.toString();
		}
	};
	/**
	 * Summary captured at construction and returned by getSummaryBackup.
	 */
	private CharSequence summaryBackup;


	public EditableListPreference(Context context, AttributeSet attributes)
	{
		super(context, attributes);

		this.context = context;

		Log.d("EditableListPreference.Constructor");

		summaryBackup = getSummary();
	}


	public EditableListPreference(final Context context)
	{
		this(context, null);
	}


	public CharSequence getSummaryBackup()
	{
		return summaryBackup;
	}


	/**
	 * Return the persisted value.
	 */
	public String getValue()
	{
		return getPersistedString(DEFAULT_VALUE);
	}


	public void setValue(String value)
	{
		persistString(value);
	}


	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		Log.d("EditableListPreference.onPrepareDialogBuilder");

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.editable_list_dialog, null);

		builder.setView(view);

		scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		entryLayout = (LinearLayout) view.findViewById(R.id.layout);

		String value = getPersistedString(DEFAULT_VALUE);
		Log.d("EditableListPreference.onPrepareDialogBuilder: value = " + value);

		// An empty stored value opens with one blank row already in edit mode, so the user can
		// type at once.
		if (Tools.isEmpty(value))
			edit(add(""));
		else
		{
			List<String> values;

			// A double quote in the value selects the quoted-list parser; otherwise the value is
			// split on commas, so a,b gives rows a and b.
			if (value.contains(QUOTES))
				values = Tools.SplitQuotedList(value);
			else
				values = Tools.explode(value, SEPARATOR);

			if (!values.isEmpty())
			{
				for (String s : values)
					add(s);
			}
			else
				edit(add(""));
		}

		// This handler only logs. After the dialog is shown, showDialog sets the button's own
		// click listener to onClick, which adds a row.
		builder.setNeutralButton(R.string.add, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Log.d("EditableListPreference.onPrepareDialogBuilder.NeutralButton.onClick: which = " + which);
			}
		});


		builder.setView(view);
	}


	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// Deleted rows are already removed from the layout, so only remaining rows are read.
		int count = entryLayout.getChildCount();

		Log.d("EditableListPreference.onDialogClosed: positiveResult = " + positiveResult + ", count = " + count);

		if (positiveResult == true)
		{
			String value = DEFAULT_VALUE;

			for (int i = 0; i < count; i++)
			{
				View entry = entryLayout.getChildAt(i);

				EditText editText = (EditText) entry.findViewById(R.id.editText);

				String text = editText.getText().toString();

				if (Tools.isNotEmpty(text))
				{
					// A separator precedes each non-empty entry except the first one added.
					// With entries a and b the result is quote(a) + "," + quote(b).
					if (value.length() > 0)
					{
						value += SEPARATOR;
					}

					value += Tools.quote(text, QUOTES);
				}
			}

			Log.d("EditableListPreference.onDialogClosed: value = " + value);

			// The value is saved only if the change listener accepts it; on cancel nothing is
			// written.
			if (callChangeListener(value))
			{
				persistString(value);
			}
		}
	}


	/**
	 * Add the given text to the dialog.
	 *
	 * @param text The text to add.
	 * @return The new TextView.
	 */
	private TextView add(String text)
	{
		Log.d("EditableListPreference.add: text = " + text);

		LayoutInflater inflater = LayoutInflater.from(context);
		// Each row is inflated without a parent and attached by the addView at the end.
		View entry = inflater.inflate(R.layout.editable_list_entry, null);

		TextView textView = (TextView) entry.findViewById(R.id.textView);
		textView.setText(text);
		textView.setClickable(true);
		textView.setOnClickListener(this);
		textView.setOnFocusChangeListener(this);

		EditText editText = (EditText) entry.findViewById(R.id.editText);
		editText.setText(text);
		// The field stays hidden and the label shows until edit() swaps their visibility.
		editText.setVisibility(View.GONE);
		editText.setOnFocusChangeListener(this);
		editText.setOnEditorActionListener(this);
		editText.setFilters(new InputFilter[] { filter });

		ImageButton deactivate = (ImageButton) entry.findViewById(R.id.buttonDeactivate);
		deactivate.setImageResource(Settings.drawableResId(context, R.drawable.ic_action_discard));
		deactivate.setOnClickListener(this);

		entryLayout.addView(entry);

		return textView;
	}


	/**
	 * Return the view with the given id from the parent of the given view.
	 *
	 * @param parent The view whose parent is searched.
	 * @param id         The id of the view to return.
	 * @return The view, if found, otherwise null.
	 */
	private View findView(View parent, int id)
	{
		// Searches the given view's parent, i.e. its row, so it finds a sibling in the same row;
		// the view must be a direct child of the row layout.
		View parentLayout = (View) parent.getParent();

		View view = parentLayout.findViewById(id);

		return view;
	}


	/**
	 * Edit the given textView. Another textView will be edited to a normal textView.
	 *
	 * @param textView The textView to edit.
	 */
	private void edit(TextView textView)
	{
		Log.d("EditableListPreference.edit: textView = " + textView);

		// Before switching, return the previously edited row to display mode so that only one
		// field is visible.
		if (this.currentTextView != null)
		{
			// Change the current edited textView to a normal textView
			this.currentTextView.setVisibility(View.VISIBLE);
		}

		if (this.currentEditText != null)
		{
			// Change the current edited editText to a normal editText
			this.currentEditText.setVisibility(View.GONE);
		}

		this.currentTextView = textView;
		this.currentTextView.setVisibility(View.GONE);

		// The field is found as a sibling of the label in the same row.
		this.currentEditText = (EditText) findView(this.currentTextView, R.id.editText);
		this.currentEditText.setVisibility(View.VISIBLE);

		showKeyboard(this.currentEditText);
	}


	/**
	 * Delete the line with the given view.
	 *
	 * @param view The View of the line to delete.
	 */
	private void delete(View view)
	{
		Log.d("EditableListPreference.delete: view = " + view);

		EditText editText = (EditText) findView(view, R.id.editText);
		// Removing the listener first means that the row's removal, which can take focus from this
		// field, does not call editDone for it again.
		editText.setOnFocusChangeListener(null);

		// view.getParent() is the row; its parent is the list layout, from which the whole row is
		// removed.
		ViewGroup parent = (ViewGroup) view.getParent().getParent();

		Log.d("delete: view = " + view + ", parentParent = " + parent);

		parent.removeView((View) view.getParent());
	}


	private void editDone(EditText editText)
	{
		String text = editText.getText().toString();

		Log.d("EditableListPreference.editDone: text = " + text);

		// An entry cleared to empty is deleted rather than kept as a blank row; editText's parent
		// is the row, as delete expects.
		if (text.length() == 0)
		{
			delete(editText);
		}
		else
		{
			// A non-empty entry returns to display mode, with the label showing the edited text.
			editText.setVisibility(View.GONE);

			TextView textView = (TextView) findView(editText, R.id.textView);
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}


	private void showKeyboard(final EditText editText)
	{
		// Show soft keyboard by simulating a touch on the editText
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
				editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			}
		}, 200);
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		// The keyboard's Done action ends the edit just like losing focus. Returning false leaves
		// the event unconsumed.
		if (actionId == EditorInfo.IME_ACTION_DONE)
			onFocusChange(v, false);

		return false;
	}


	/**
	 * The user finished editing an entry.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Only an EditText losing focus ends an edit; focus changes on the labels do nothing here.
		if (v instanceof EditText && hasFocus == false)
			editDone((EditText) v);
	}


	@Override
	protected void showDialog(Bundle state)
	{
		super.showDialog(state);

		// The button exists only once super.showDialog has created the dialog. Setting its
		// listener here replaces the dialog's own handler, so Add does not close the dialog.
		Button neutralButton = ((AlertDialog) getDialog()).getButton(Dialog.BUTTON_NEUTRAL);
		neutralButton.setOnClickListener(this);
	}


	public void show()
	{
		showDialog(null);
	}


	/**
	 * The user clicked the add button, an entry or its delete button.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();

		Log.d("EditableListPreference.onClick: id = " + id + ", view = " + v);

		// android.R.id.button3 is the dialog's neutral button, here Add. A blank row is appended,
		// scrolled toward and put into edit mode.
		if (id == android.R.id.button3)
		{
			TextView textView = add("");

			scrollView.scrollTo(0, textView.getBottom());

			edit(textView);
		}
		else if (id == R.id.buttonDeactivate)
			delete(v);
		else if (id == R.id.textView)
			edit((TextView) v);
	}


}
