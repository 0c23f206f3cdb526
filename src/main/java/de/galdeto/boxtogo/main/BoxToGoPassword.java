/*
 * Full-screen lock dialog that unlocks the app with a stored password hash or a fingerprint. The
 * static check method uses the lastPause timestamp and the process id to decide whether to lock.
 * When it locks, it hides the activity content, shows this fragment under the tag password, and
 * wires listeners that restore the content on success or finish the task on cancel. Inside the
 * dialog, view setup chooses between the fingerprint and password layouts, and both checkPassword
 * and the fingerprint callback end in authorize. Three wrong submitted passwords lead to cancel,
 * and three shown fingerprint errors switch to the password layout.
 */
package de.galdeto.boxtogo.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import de.galdeto.boxtogo.R;
import de.galdeto.boxtogo.database.SettingsDatabase;
import de.galdeto.boxtogo.settings.Settings;
import de.galdeto.boxtogo.utils.BetterLinkMovementMethod;
import de.galdeto.boxtogo.utils.Log;
import de.galdeto.boxtogo.utils.Tools;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class BoxToGoPassword extends DialogFragment implements TextView.OnEditorActionListener {
	private EditText editTextPassword;
	/**
	 * Counts wrong passwords submitted by the button or the IME done action; typing alone never
	 * increases it.
	 */
	private int passwordAttemps = 0;
	/**
	 * Counts the messages passed to showError(String), whatever their source; on the third one the
	 * fingerprint path is dropped for the password layout.
	 */
	private int fingerprintAttemps = 0;
	private LinearLayout layoutPassword;
	private LinearLayout layoutFingerprint;
	private View mainView;
	/**
	 * Cancels the running fingerprint authentication. It is replaced by a new instance before each
	 * checkFingerprint, since a cancelled signal stays cancelled.
	 */
	private CancellationSignal cancellationSignal;

	public interface OnAuthorizedListener {
		void onAuthorized();
	}

	/**
	 * Run in order of registration by authorize; check adds one that restores the hidden content.
	 * Listeners added after show still take effect, because the list is only read when authorize
	 * runs.
	 */
	private final List<OnAuthorizedListener> onAuthorizedListeners = new ArrayList<>();

	public void addOnAuthorizedListener(OnAuthorizedListener listener) {
		onAuthorizedListeners.add(listener);
	}

	public interface OnCancelListener {
		void onCancel();
	}

	/**
	 * Notified by cancel and by the back key; check's listener finishes all activities of the
	 * task.
	 */
	private final List<OnCancelListener> onCancelListeners = new ArrayList<>();

	public void addOnCancelListener(OnCancelListener listener) {
		onCancelListeners.add(listener);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The overridden onBackPressed replaces Dialog's default back handling. So the back key
		// still notifies the cancel listeners and dismisses, even though onCreateView marks the
		// dialog non-cancelable.
		Dialog dialog = new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				for (BoxToGoPassword.OnCancelListener onCancelListener : onCancelListeners) {
					onCancelListener.onCancel();
				}

				try {
					// Any exception from dismiss is only logged, and the cancel listeners have
					// already run by then.
					dismiss();
				} catch (Exception e) {
					Log.w("BoxToGoPassword.onCreateDialog.onBackPressed", e);
				}
			}
		};
		if (dialog.getWindow() != null) {
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}

		return dialog;
	}

	public void setCancellationSignal(CancellationSignal cancellationSignal) {
		this.cancellationSignal = cancellationSignal;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("BoxToGoPassword.onCreateView");

		// Blocks dismissal by an outside touch or a cancel call; the dialog is left only through
		// authorize, cancel or the back override.
		setCancelable(false);

		getDialog().setTitle(Tools.appName(getActivity()));

		View v = inflater.inflate(R.layout.boxtogo_password, container);

		ImageView imageViewFingerprint = v.findViewById(R.id.imageViewFingerprint);
		imageViewFingerprint.setImageResource(Settings.drawableResId(getActivity(), R.drawable.ic_fingerprint));
		// Tapping the icon does not authenticate; it only tells the user to use the sensor.
		imageViewFingerprint.setOnClickListener(view -> showSnackbar(R.string.fingerprintErrorUseSensor));

		ImageButton imageButtonDonePassword = v.findViewById(R.id.imageButtonDone);
		imageButtonDonePassword.setImageResource(Settings.drawableResId(getActivity(), R.drawable.ic_next));

		// Kept so showSnackbar can find its anchor view.
		mainView = v;

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (getDialog() != null && getDialog().getWindow() != null) {
			// Fills the whole window with an opaque theme colour, so nothing of the locked
			// activity shows behind the dialog.
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(getActivity(), Settings.isThemeLight(getActivity()) ? R.color.White : R.color.Primary2));
			getDialog().getWindow().setBackgroundDrawable(colorDrawable);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		layoutFingerprint = view.findViewById(R.id.layoutFingerprint);
		layoutPassword = view.findViewById(R.id.layoutPassword);
		editTextPassword = view.findViewById(R.id.editTextPassword);
		editTextPassword.setOnEditorActionListener(this);

		editTextPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Each keystroke tests the text silently. A correct password unlocks as soon as it
				// is complete, and the shorter prefixes typed on the way are not counted as
				// failures.
				if (charSequence.length() > 0) {
					checkPassword(charSequence.toString(), false);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		ImageButton imageButtonDonePassword = view.findViewById(R.id.imageButtonDone);
		// An explicit submit reports errors and counts attempts.
		imageButtonDonePassword.setOnClickListener(view1 -> checkPassword(editTextPassword.getText().toString(), true));

		Button buttonForgottonPassword = view.findViewById(R.id.buttonForgottonPassword);
		TextView textViewForgottenPassword = view.findViewById(R.id.textViewForgottenPassword);
		buttonForgottonPassword.setOnClickListener(view1 -> {
			buttonForgottonPassword.setVisibility(View.GONE);
			textViewForgottenPassword.setVisibility(View.VISIBLE);
		});

		Button buttonEnterPassword = view.findViewById(R.id.buttonEnterPassword);
		// Switching to the password layout cancels a running fingerprint scan. The resulting
		// cancel error is filtered in onAuthenticationError, so it adds no attempt.
		buttonEnterPassword.setOnClickListener(view12 -> {
			if (cancellationSignal != null) {
				cancellationSignal.cancel();
			}

			layoutFingerprint.setVisibility(View.GONE);
			layoutPassword.setVisibility(View.VISIBLE);

			// Posted so that focus and the keyboard are requested after the visibility change has
			// been handled.
			editTextPassword.post(() -> {
				editTextPassword.requestFocus();
				Tools.showKeyboard(getActivity(), editTextPassword);
			});
		});

		// The fingerprint preference chooses the starting layout; the scan itself starts in
		// onActivityCreated.
		boolean fingerprint = Settings.getPreference(getActivity(), "fingerprint", false);
		Log.d("BoxToGoPassword.onViewCreated: fingerprint = " + fingerprint);

		layoutFingerprint.setVisibility(fingerprint ? View.VISIBLE : View.GONE);
		layoutPassword.setVisibility(fingerprint ? View.GONE : View.VISIBLE);

		if (!fingerprint) {
			editTextPassword.post(() -> {
				editTextPassword.requestFocus();
				Tools.showKeyboard(getActivity(), editTextPassword);
			});
		}

		textViewForgottenPassword.setMovementMethod(BetterLinkMovementMethod.getInstance());
		BetterLinkMovementMethod.linkifyHtml(textViewForgottenPassword).setOnLinkClickListener((textView, url) -> {
			Log.d("BoxToGoPassword.onViewCreated.linkifyHtml: url = " + url);
			// Only links starting with intentAction: are handled. For intentAction:X the
			// 13-character prefix is removed, leaving X as the intent action, and the data points
			// at this app's package. The result is true only if the activity was started.
			if (Tools.isNotEmpty(url) && url.startsWith("intentAction:")) {
				String intentAction = url.substring(13);
				Log.d("BoxToGoPassword.onViewCreated.linkifyHtml: intentAction = " + intentAction);

				Intent intent = new Intent(intentAction);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));

				try {
					startActivity(intent);
					return true;
				} catch (Exception e) {
					Log.w("BoxToGoPassword.onViewCreated.linkifyHtml", e);
				}
			}

			return false;
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("BoxToGoPassword.onActivityCreated");

		// Reads the same preference as onViewCreated, so the scan runs only when the fingerprint
		// layout is shown.
		boolean fingerprint = Settings.getPreference(getActivity(), "fingerprint", false);
		Log.d("BoxToGoPassword.onActivityCreated: fingerprint = " + fingerprint);
		if (fingerprint) {
			cancellationSignal = new CancellationSignal();
			checkFingerprint(getActivity());
		}
	}

	@Override
	public void onResume() {
		Log.d("BoxToGoPassword.onResume");
		super.onResume();
	}

	/**
	 * The context must be an Activity, or the cast throws. Returns true while a fragment tagged
	 * password exists in that activity's fragment manager.
	 */
	public static boolean isVisible(Context context) {
		Fragment fragment = ((Activity) context).getFragmentManager().findFragmentByTag("password");
		return fragment != null;
	}

	/**
	 * A password counts as set when the stored preference is non-empty; check locks nothing
	 * otherwise.
	 */
	public static boolean isActivated(Context context) {
		String boxToGoPasswordPref = Settings.getPasswordPreference(context, "boxtogopassword", "");
		return Tools.isNotEmpty(boxToGoPasswordPref);
	}

	/**
	 * Compares the hash from Tools.shaHash with the stored preference value. With showErrors false
	 * a mismatch is silent. With showErrors true each mismatch shows wrongPassword, and the third
	 * one, when passwordAttemps reaches 3, cancels the dialog.
	 */
	private void checkPassword(String password, boolean showErrors) {
		String boxToGoPasswordPref = Settings.getPasswordPreference(getActivity(), "boxtogopassword", "");
		String shaHashedPassword = Tools.shaHash(password);
		Log.d("BoxToGoPassword.checkPassword: password = " + Settings.logPassword(password));

		// Empty input reports noPassword even when showErrors is false, but the text watcher never
		// passes empty text.
		if (Tools.isEmpty(password)) {
			showSnackbar(R.string.noPassword);
		} else if (shaHashedPassword != null && shaHashedPassword.equals(boxToGoPasswordPref)) {
			authorize();
		} else {
			if (showErrors) {
				showSnackbar(R.string.wrongPassword);

				++passwordAttemps;
				if (passwordAttemps >= 3) {
					cancel();
				}
			}
		}
	}

	private void showError(int resId) {
		// getString needs an attached fragment, and callbacks may arrive after the dialog is gone,
		// so such messages are dropped.
		if (isAdded()) {
			showError(getString(resId));
		}
	}

	private void showError(String errString) {
		// Empty messages are neither shown nor counted. Example: after two failed fingerprint
		// reads, a third error makes fingerprintAttemps 3. That cancels the scan, swaps in the
		// password layout and opens the keyboard.
		if (Tools.isNotEmpty(errString)) {
			showSnackbar(errString);

			++fingerprintAttemps;
			if (fingerprintAttemps >= 3) {
				if (cancellationSignal != null) {
					cancellationSignal.cancel();
				}

				layoutFingerprint.setVisibility(View.GONE);
				layoutPassword.setVisibility(View.VISIBLE);
				Tools.showKeyboard(getActivity(), editTextPassword);
			}
		}
	}

	private void showSnackbar(int resId) {
		if (isAdded()) {
			showSnackbar(getString(resId));
		}
	}

	private void showSnackbar(String text) {
		// falls die Snackbar nicht angezeigt werden kann, stattdessen einen Toast anzeigen
		try {
			// Anchored on the layout view inside the dialog, with up to five text lines for long
			// fingerprint messages.
			Snackbar snackbar = Snackbar.make(mainView.findViewById(R.id.layout), text, Snackbar.LENGTH_LONG);
			((TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setMaxLines(5);
			snackbar.show();
		} catch (Exception e) {
			// Html.fromHtml drops markup so the toast shows plain text.
			Toast.makeText(getActivity(), Html.fromHtml(text).toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Listeners run before dismiss, and a failing dismiss is only logged, so listeners are
	 * notified even when dismissal fails.
	 */
	private void authorize() {
		Log.d("BoxToGoPassword.authorize");

		for (OnAuthorizedListener onAuthorizedListener : onAuthorizedListeners) {
			onAuthorizedListener.onAuthorized();
		}

		try {
			dismiss();
		} catch (Exception e) {
			Log.w("BoxToGoPassword.authorize", e);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Log.d("BoxToGoPassword.onDismiss");
	}

	/**
	 * Same sequence as authorize but for the cancel listeners; with check's listener this closes
	 * the whole task.
	 */
	private void cancel() {
		Log.d("BoxToGoPassword.cancel");

		for (OnCancelListener onCancelListener : onCancelListeners) {
			onCancelListener.onCancel();
		}

		try {
			dismiss();
		} catch (Exception e) {
			Log.w("BoxToGoPassword.onDismiss", e);
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
		// Returns true for every action, so the IME's default handling never runs; only
		// IME_ACTION_DONE on the password field submits.
		switch (textView.getId()) {
			case R.id.editTextPassword:
				if (i == EditorInfo.IME_ACTION_DONE) {
					checkPassword(editTextPassword.getText().toString(), true);
				}
				break;
		}

		return true;
	}

	public void checkFingerprint(Context context) {
		// Below API 23 no FingerprintManager exists, so one error is shown, counted as an attempt,
		// and no scan starts.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			showError(R.string.fingerprintErrorSdk);
		} else {
			try {
				FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
				boolean isHardwareDetected = fingerprintManager != null && fingerprintManager.isHardwareDetected();
				boolean hasEnrolledFingerprints = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
				KeyguardManager keyguardManager = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
				boolean isKeyguardSecure = keyguardManager != null && keyguardManager.isKeyguardSecure();
				boolean hasPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
				Log.d("BoxToGoPassword.checkFingerprint: isHardwareDetected = " + isHardwareDetected + ", hasEnrolledFingerprints = " + hasEnrolledFingerprints + ", isKeyguardSecure = " + isKeyguardSecure + ", hasPermission = " + hasPermission);

				// The preconditions are tested in this order, and only the first failing one is
				// reported.
				if (!isHardwareDetected) {
					showError(R.string.fingerprintErrorHardware);
				} else if (!hasEnrolledFingerprints) {
					showError(R.string.fingerprintErrorEnrolled);
				} else if (!isKeyguardSecure) {
					showError(R.string.fingerprintErrorKeyguard);
				} else if (!hasPermission) {
					showError(R.string.fingerprintErrorPermission);
				} else {
					FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
						@Override
						public void onAuthenticationError(int errorCode, CharSequence errString) {
							super.onAuthenticationError(errorCode, errString);
							Log.d("BoxToGoPassword.checkFingerprint.onAuthenticationError: errorCode = " + errorCode + ", errString = " + errString);

							// FINGERPRINT_ERROR_CANCELED follows a cancel of cancellationSignal,
							// for example when switching to the password layout, so it is neither
							// shown nor counted.
							if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED && isAdded()) {
								showError(getString(R.string.fingerprintErrorAuthentification, errString));
							}
						}

						@Override
						public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
							super.onAuthenticationHelp(helpMsgId, helpString);
							Log.d("BoxToGoPassword.checkFingerprint.onAuthenticationHelp: helpCode = " + helpMsgId + ", helpString = " + helpString);

							// Help messages, such as a partial read, count as attempts just like
							// errors.
							if (isAdded()) {
								showError(getString(R.string.fingerprintErrorAuthentificationHelp, helpString));
							}
						}

						@Override
						public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
							super.onAuthenticationSucceeded(result);
							Log.d("BoxToGoPassword.checkFingerprint.onAuthenticationSucceeded");

							authorize();
						}

						@Override
						public void onAuthenticationFailed() {
							super.onAuthenticationFailed();
							Log.d("BoxToGoPassword.checkFingerprint.onAuthenticationFailed");
							showError(R.string.fingerprintErrorAuthentificationFailed);
						}
					};

					// Generates an AES/CBC/PKCS7 key named fingerprint_key that needs user
					// authentication, then sets up an encrypting cipher with it. authenticate ties
					// the scan to this CryptoObject.
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
					KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
					keyStore.load(null);
					keyGenerator.init(new KeyGenParameterSpec.Builder(
									"fingerprint_key",
									KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
									.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
									.setUserAuthenticationRequired(true)
									.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
					keyGenerator.generateKey();

					Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
					keyStore.load(null);
					cipher.init(Cipher.ENCRYPT_MODE, (SecretKey) keyStore.getKey("fingerprint_key", null));

					FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
					Log.d("BoxToGoPassword.checkFingerprint.authenticate...");
					// Results arrive through authenticationCallback; cancellationSignal is set
					// beforehand by onActivityCreated or by check.
					fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0/* flags */, authenticationCallback, null);
				}
			} catch (Exception e) {
				Log.w("BoxToGoPassword.checkFingerprint", e);
				showError(e.getMessage());
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("BoxToGoPassword.onPause");
	}

	/**
	 * Decides whether to lock the given activity; a missing lastPause defaults to now, giving a
	 * gap near 0 ms. Example: a lastPause 70000 ms ago gives diffLastResume 70000 > 60000 and
	 * locks. A lastPause 30000 ms ago locks only if the process id differs from the stored
	 * lastPid.
	 */
	public static void check(Activity activity) {
		long lastAction = SettingsDatabase.getInstance().getLong(activity.getContentResolver(), 0, "lastPause", System.currentTimeMillis());
		long diffLastResume = System.currentTimeMillis() - lastAction;

		int pid = android.os.Process.myPid();
		int lastPid = SettingsDatabase.getInstance().getInt(activity.getContentResolver(), 0, "lastPid", -1);
		boolean pidChanged = pid != lastPid;
		// The current pid is stored on every call, so within one process only the first check
		// after the start sees a change.
		SettingsDatabase.getInstance().put(activity.getContentResolver(), 0, "lastPid", pid);

		boolean activated = BoxToGoPassword.isActivated(activity);
		Log.d("BoxToGoPassword.check: activity = " + activity + ", activated = " + activated + ", lastResume = " + lastAction + ", diffLastResume = " + diffLastResume + ", pid = " + pid + ", lastPid = " + lastPid + ", pidHasChanged = " + pidChanged);

		if (activated && (diffLastResume > 1000 * 60 || pidChanged)) { // nach 60 Sekunden oder wenn Prozess neu gestartet wurde
			View content = null;

			// Content Alpha
			if (activity.findViewById(android.R.id.content) != null) {
				content = activity.findViewById(android.R.id.content);
			} else {
				content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
			}

			if (content != null) {
				// Alpha 0 hides the activity until the authorized listener or the unlockMainView
				// broadcast sets it back to 1.
				content.setAlpha(0);
			}

			FragmentManager fragmentManager = activity.getFragmentManager();
			BoxToGoPassword boxToGoPassword = (BoxToGoPassword) fragmentManager.findFragmentByTag("password");
			Log.d("BoxToGoPassword.check: boxToGoPassword = " + boxToGoPassword);

			// A new dialog is created only when none is attached, so repeated resumes do not stack
			// dialogs.
			if (boxToGoPassword == null) {
				Log.d("BoxToGoPassword.check.show");
				boxToGoPassword = new BoxToGoPassword();
				boxToGoPassword.show(fragmentManager, "password");
				boxToGoPassword.addOnAuthorizedListener(() -> {
					Log.d("BoxToGoPassword.check: onAuthorized");

					View content1 = null;

					// Content Alpha
					if (activity.findViewById(android.R.id.content) != null) {
						content1 = activity.findViewById(android.R.id.content);
					} else {
						content1 = activity.getWindow().getDecorView().findViewById(android.R.id.content);
					}

					Log.d("BoxToGoPassword.check: onAuthorized: content = " + content1);
					if (content1 != null) {
						content1.setAlpha(1);
						final View content2 = content1;
						new Handler().postDelayed(() -> {
							content2.setAlpha(1);
						}, 100);
					}

					// die Activity per Broadcast entsperren, sofort und nochmals kurz verzögert
					if (activity instanceof BoxToGoActivity) {
						activity.sendBroadcast(new Intent(((BoxToGoActivity) activity).getUpdateReceiverAction()).putExtra("action", "unlockMainView"));
						new Handler().postDelayed(() -> {
							activity.sendBroadcast(new Intent(((BoxToGoActivity) activity).getUpdateReceiverAction()).putExtra("action", "unlockMainView"));
						}, 100);
					}
				});

				boxToGoPassword.addOnCancelListener(() -> {
					Log.d("BoxToGoPassword.check: onCancel");
					// Cancelling the lock finishes this activity and all activities below it in
					// the task, so the app stays closed without authentication.
					ActivityCompat.finishAffinity(activity);
				});
			} else if (Settings.getPreference(activity, "fingerprint", false)) {
				boxToGoPassword.setCancellationSignal(new CancellationSignal());
				boxToGoPassword.checkFingerprint(activity);
			}
		}
	}

}
