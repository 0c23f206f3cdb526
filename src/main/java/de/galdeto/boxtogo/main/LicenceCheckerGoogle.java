/*
 * Receives the results of a license check for an activity. allow only logs. dontAllow (except for
 * reason 291) and applicationError open Main.dialogLicenceError with a message, but each callback
 * returns early without any dialog once the activity is finishing.
 */
package de.galdeto.boxtogo.main;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseCheckerCallback;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.utils.Log;

public class LicenceCheckerGoogle implements LicenseCheckerCallback {
	private Activity context;
	@SuppressWarnings("unused")
	private BoxToGo application;

	/**
	 * Maps the library's error constants to their names; any other code gives "UNKNOWN_ERRORCODE".
	 */
	public static String getApplicationErrorMessage (int errorCode) {
		String result;
		switch (errorCode) {
			case LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS:
				result = "ERROR_CHECK_IN_PROGRESS";
				break;
			case LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME:
				result = "ERROR_INVALID_PACKAGE_NAME";
				break;
			case LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY:
				result = "ERROR_INVALID_PUBLIC_KEY";
				break;
			case LicenseCheckerCallback.ERROR_MISSING_PERMISSION:
				result = "ERROR_MISSING_PERMISSION";
				break;
			case LicenseCheckerCallback.ERROR_NON_MATCHING_UID:
				result = "ERROR_NON_MATCHING_UID";
				break;
			case LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED:
				result = "ERROR_NOT_MARKET_MANAGED";
				break;
			default:
				result = "UNKNOWN_ERRORCODE";
				break;
		}
		return result;
	}

	/**
	 * Casting the application to BoxToGo throws ClassCastException if the activity runs under a
	 * different Application class.
	 */
	public LicenceCheckerGoogle(Activity context) {
		this.context = context;
		application = (BoxToGo) context.getApplication();
	}

	@Override
	public void allow (int reason) {
		if (context.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}

		Log.w("GoogleLicenceChecker.allow: reason = " + reason);
	}

	@Override
	public void dontAllow (int reason) {
		// Logs before the finishing check, so every denial is recorded even when no dialog can be
		// shown.
		Log.w("GoogleLicenceChecker.dontAllow: reason = " + reason);
		// No dialog for reason 291.
		if (reason != 291) {
			if (context.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}

			// Example: reason 1 gives the message "DONT_ALLOW (1)".
			Main.dialogLicenceError(context, "DONT_ALLOW (" + reason + ")");
		}
	}

	@Override
	public void applicationError (int errorCode) {
		Log.w("GoogleLicenceChecker.applicationError: errorCode " + errorCode + " = " + LicenceCheckerGoogle.getApplicationErrorMessage(errorCode));
		if (context.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}

		Main.dialogLicenceError(context, getApplicationErrorMessage(errorCode));
	}
}
