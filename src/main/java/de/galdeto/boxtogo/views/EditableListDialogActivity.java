/*
 * A full-screen dialog activity for editing a list of strings, read from the "data" string-array
 * extra along with optional "hint", "inputType" and "message" extras. Each string becomes a row
 * that holds a display TextView, a hidden EditText and a discard button. Tapping a row's text puts
 * that row into edit mode, and only one row edits at a time, tracked by currentTextView and
 * currentEditText. Losing focus or pressing Done commits the edit, and an empty edit deletes the
 * row. OK collects the non-empty EditText contents and returns them under the same "data" key with
 * RESULT_OK.
 */
package de.galdeto.boxtogo.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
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
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.main.BoxToGoActivity;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing an editable list of strings.
 * <p>
 * The list will be filled using the Extras {data}
 */
public class EditableListDialogActivity extends BoxToGoActivity implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener
{

    public static final String SEPARATOR = ",";

    /**
     * Defaults to plain text and is replaced by the "inputType" extra in onCreate before any row
     * is added, because add applies it to each EditText as the row is created.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;
    /**
     * Null when the "hint" extra is absent; add copies it onto every new EditText.
     */
    private String hint;
    private LinearLayout entryContainer;
    /**
     * The row currently in edit mode: its TextView is hidden and its EditText shown; edit swaps
     * the previous pair back before taking a new one.
     */
    private TextView currentTextView;
    private EditText currentEditText;
    private ScrollView scrollView;
    /**
     * Applied to new EditTexts in add only when non-null, so rows keep their default filters
     * otherwise.
     */
    private InputFilter[] filters;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d("EditableListDialogActivity.onCreate");

        // Runs before super.onCreate and setContentView, so whatever it applies is in place before
        // the layout is inflated.
        Settings.refreshDialogThemeAndLanguage(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.editable_list);

        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        String[] data = getIntent().getStringArrayExtra("data");
        hint = getIntent().getStringExtra("hint");
        inputType = getIntent().getIntExtra("inputType", inputType);

        scrollView = findViewById(R.id.scrollView);

        entryContainer = findViewById(R.id.layout);
        TextView messageView = findViewById(R.id.message);
        messageView.setText(getIntent().getStringExtra("message"));

        final Button buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reads each row's EditText rather than its TextView, because the EditText holds
                // the latest text even for a row still being edited; for rows "a", "" and "b" the
                // result is ["a", "b"].
                int count = entryContainer.getChildCount();

                Log.d("EditableListDialogActivity.buttonOk: count = " + count);

                List<String> entries = new ArrayList<>();

                for (int i = 0; i < count; i++)
                {

                    View child = entryContainer.getChildAt(i);
                    EditText editText = child.findViewById(R.id.editText);
                    // Children without an editText view are skipped.
                    if (editText != null)
                    {
                        String text = editText.getText().toString();
                        if (Tools.isNotEmpty(text))
                            entries.add(text);
                    }
                }

                Log.d("EditableListDialogActivity.buttonOk: values = " + entries);

                onOkClick(Tools.stringListToArray(entries));
            }
        });

        final Button buttonAdd = findViewById(R.id.buttonAdd);
        buttonAdd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Adds an empty row, scrolls toward it and opens it for editing at once.
                final TextView tv = add("");
                scrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        View row = (View) tv.getParent();
                        row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()));
                    }
                });
                edit(tv);
            }
        });

        // With no data, or an empty array, one empty row starts in edit mode so the user can type
        // straight away.
        if (data != null && data.length > 0)
        {
            for (int i = 0; i < data.length; i++)
                add(data[i]);
        }
        else
        {
            TextView tv = add("");
            edit(tv);
        }
    }

    /**
     * Returns the entries under "data", the same key onCreate reads, so a caller can pass the
     * result back in to edit it again.
     */
    protected void onOkClick(String[] array)
    {
        Log.d("EditableListDialogActivity.onOkClick: values = " + Tools.arrayToString(array));

        Intent intent = new Intent();
        intent.putExtra("data", array);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private TextView add(String text)
    {
        Log.d("EditableListDialogActivity.add: text = " + text);

        // Each row comes from its own layout; the TextView and EditText get the same starting
        // text, and only the TextView is visible at first.
        View view = LayoutInflater.from(this).inflate(R.layout.editable_list_entry, null);

        TextView textView = view.findViewById(R.id.textView);
        textView.setText(text);
        textView.setClickable(true);
        textView.setOnClickListener(this);
        // Both views get the focus listener, but onFocusChange acts only on the EditText.
        textView.setOnFocusChangeListener(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        EditText editText = view.findViewById(R.id.editText);
        editText.setText(text);
        editText.setVisibility(View.GONE);
        editText.setOnFocusChangeListener(this);
        editText.setOnEditorActionListener(this);
        editText.setInputType(inputType);
        if (filters != null)
            editText.setFilters(filters);
        editText.setHint(hint);

        ImageButton buttonDeactivate = view.findViewById(R.id.buttonDeactivate);
        buttonDeactivate.setImageResource(Settings.drawableResId(this, R.drawable.ic_action_discard));
        buttonDeactivate.setOnClickListener(this);

        entryContainer.addView(view);

        // Returns the TextView so callers can scroll to it or open it for editing.
        return textView;
    }

    /**
     * Looks up a sibling by id through the given view's direct parent, so textView, editText and
     * buttonDeactivate must share one parent inside the row.
     */
    private View findView(View parent, int id)
    {
        return ((View) parent.getParent()).findViewById(id);
    }

    /**
     * Only visibility is swapped here; copying the typed text into the TextView happens in
     * editDone.
     */
    private void edit(TextView textView)
    {
        Log.d("EditableListDialogActivity.edit: textView = " + textView);

        if (currentTextView != null)
            currentTextView.setVisibility(View.VISIBLE);

        if (currentEditText != null)
            currentEditText.setVisibility(View.GONE);

        currentTextView = textView;
        currentTextView.setVisibility(View.GONE);
        currentEditText = (EditText) findView(currentTextView, R.id.editText);
        currentEditText.setVisibility(View.VISIBLE);

        showKeyboard(currentEditText);
    }

    private void delete(View view)
    {
        Log.d("EditableListDialogActivity.delete: view = " + view);

        // remove the listener to prevent onFocusChanged from calling this method twice
        EditText et = (EditText) findView(view, R.id.editText);
        et.setOnFocusChangeListener(null);

        // The view is either the discard button or the EditText; its parent is the row and the
        // parent's parent is the container, so the whole row is removed.
        ViewGroup parentParent = (ViewGroup) view.getParent().getParent();

        Log.d("delete: view = " + view + ", parentParent = " + parentParent);
        parentParent.removeView((View) view.getParent());
    }

    /**
     * Commits an edit: empty text removes the row; otherwise the text is copied to the TextView,
     * which is shown again in place of the EditText.
     */
    private void editDone(EditText view)
    {
        String text = view.getText().toString();

        Log.d("EditableListDialogActivity.editDone: text = " + text);

        if (text.length() == 0)
            delete(view);
        else
        {
            view.setVisibility(View.GONE);
            TextView tv = (TextView) findView(view, R.id.textView);
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);
        }
    }

    private void showKeyboard(final EditText editText)
    {
        Log.d("EditableListDialogActivity.showKeyboard");

        // dispatch a down and an up touch event to the EditText to open the soft keyboard
        Handler handler = new Handler();
        // Waits 200 ms, then sends a synthetic down and up touch to the EditText on the thread
        // that created the Handler.
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                                           MotionEvent.ACTION_DOWN, 0, 0, 0);
                editText.dispatchTouchEvent(downEvent);

                MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                                         MotionEvent.ACTION_UP, 0, 0, 0);
                editText.dispatchTouchEvent(upEvent);
            }

        }, 200);
    }

    /**
     * Treats Done as a loss of focus so the same commit path runs; returning false leaves the
     * action unconsumed for the framework's default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
            onFocusChange(v, false);

        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (v instanceof EditText && !hasFocus)
            editDone((EditText) v);
    }

    /**
     * Dispatches on the view id: the discard button deletes its row, and a row's text opens that
     * row for editing.
     */
    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        Log.d("EditableListDialogActivity.onClick: id = " + id + ", view = " + view);

        if (id == R.id.buttonDeactivate)
            delete(view);

        else if (id == R.id.textView)
            edit((TextView) view);
    }

}
