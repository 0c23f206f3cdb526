/*
 * Stores a password preference encrypted with SimpleCrypt, using a key and cipher algorithm read
 * from string resources, while callers see the decrypted value. setText encrypts before handing
 * the value to the base class, so the persisted string is ciphertext, and getText decrypts it
 * again. The edit dialog masks input and adds a show-password checkbox that can only be used once
 * the field is empty.
 */
package de.galdeto.boxtogo.views;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.utils.SimpleCrypt;
import de.galdeto.boxtogo.utils.Tools;

public class EditPasswordPreference extends EditTextPreference {

	private Context context;
	private TextWatcher passwordWatcher;

	public EditPasswordPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public EditPasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public EditPasswordPreference(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public String getText() {
		// Null or empty stored text skips decryption and is returned as is.
		if (!Tools.isEmpty(super.getText())) {
			String key = context.getString(R.string.cryptkey);
			try {
				// If decryption throws, control falls through and the stored string is returned
				// unchanged.
				return SimpleCrypt.decrypt(key, super.getText(), context.getString(R.string.cipherAlgorithm));
			} catch (Exception e) {
			}
		}
		return super.getText();
	}
	
	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// Calls the base setText directly, so a restored persisted value, which is already
		// ciphertext, is not encrypted a second time by the override.
		super.setText(restore ? getPersistedString(null) : (String) defaultValue);
	}

	@Override
	public void setText(String text) {
		// Empty input is stored as null rather than being encrypted.
		if (Tools.isEmpty(text)) {
			super.setText(null);
		} else {
			try {
				super.setText(SimpleCrypt.encrypt(context.getString(R.string.cryptkey), text, context.getString(R.string.cipherAlgorithm)));
			} catch (Exception e) {
				// If encryption fails, the plain text is stored instead.
				super.setText(text);
			}
		}
	}

	@Override
  protected void onBindDialogView(View view) {
	  super.onBindDialogView(view);
  }

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		final EditText editText = getEditText();
		editText.setTransformationMethod(new PasswordTransformationMethod());
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout wrapper = (LinearLayout) inflater.inflate(R.layout.edit_password, null);
		final CheckBox checkBox = (CheckBox) wrapper.findViewById(R.id.checkbox);
		wrapper.removeView(checkBox);
		checkBox.setText(R.string.checkBoxShowPassword);
		// Revealing is allowed only when the dialog opens with an empty field, so a saved password
		// cannot be shown. The watcher below enables the checkbox once the user clears the field.
		checkBox.setEnabled(editText.getText().length() == 0);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The caret position is saved here and restored after the transformation method is
				// swapped.
				int pos = editText.getSelectionStart();
				if (isChecked) {
					editText.setTransformationMethod(null);
				} else {
					editText.setTransformationMethod(new PasswordTransformationMethod());
				}
				editText.setSelection(pos);
			}
		});

		// The same EditText is reused each time the dialog is built, so the previous watcher is
		// removed to keep listeners from stacking up with stale checkboxes.
		editText.removeTextChangedListener(passwordWatcher);
		passwordWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The checkbox is never disabled again, so once the field has been cleared it
				// stays usable.
				if (s.length() == 0) {
					checkBox.setEnabled(true);
				}
			}
		};
		editText.addTextChangedListener(passwordWatcher);

		((ViewGroup) getEditText().getParent()).addView(checkBox);
	}

}
