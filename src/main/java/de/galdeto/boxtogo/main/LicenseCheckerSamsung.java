/*
 * Receives the outcome of a Samsung Zirconia license check. A valid result is only logged. An
 * invalid one posts an empty message to a Handler supplied by the caller, so the caller decides
 * how to block use. A static helper turns a numeric Zirconia code into its constant name.
 */
package de.galdeto.boxtogo.main;

import android.app.Activity;
import android.os.Handler;

import com.samsung.zirconia.LicenseCheckListener;

import de.galdeto.boxtogo.BoxToGo;
import de.galdeto.boxtogo.utils.Log;

public class LicenseCheckerSamsung implements LicenseCheckListener {

	private BoxToGo application;
	/**
	 * May be null, in which case an invalid license is only logged and nothing is posted.
	 */
	private Handler handlerDontAllow;

	public LicenseCheckerSamsung(Activity context, Handler handlerDontAllow) {
		Log.d("LicenseCheckerSamsung.Constructor");
		this.handlerDontAllow = handlerDontAllow;
		// The cast assumes the activity's Application is a BoxToGo; any other Application class
		// throws ClassCastException here.
		this.application = (BoxToGo) context.getApplication();
	}

	@Override
	public void licenseCheckedAsValid() {
		Log.d("LicenseCheckerSamsung.licenseCheckedAsValid");
	}

	@Override
	public void licenseCheckedAsInvalid() {
		Log.w("LicenseCheckerSamsung.licenseCheckedAsInvalid");
		if (handlerDontAllow != null) {
			// Only the message code 0 is sent, with no payload, so the handler learns nothing
			// beyond the fact that the license is invalid.
			handlerDontAllow.sendEmptyMessage(0);
		}
	}

	public static final String zirconiaError(int code) {
		String result;
		switch (code) {
		case 0:
			result = "EZIRCONIA_SUCCESS";
			break;
		case 11:
			result = "EZIRCONIA_NOT_PURCHASED";
			break;
		case 31:
			result = "EZIRCONIA_CANNOT_CHECK";
			break;
		case 21:
			result = "EZIRCONIA_CLIENT_MISMATCH";
			break;
		case 22:
			result = "EZIRCONIA_VERSION_MISMATCH";
			break;
		case 23:
			result = "EZIRCONIA_INVALID_VALUE";
			break;
		case 50:
			result = "EZIRCONIA_LICENSE_MISMATCH";
			break;
		case 71:
			result = "EZIRCONIA_SERVER_MISMATCH";
			break;
		case 61:
			result = "EZIRCONIA_RECEIVE_FAILED";
			break;
		case 62:
			result = "EZIRCONIA_SEND_FAILED";
			break;
		case 81:
			result = "EZIRCONIA_KEY_CREATION_FAILED";
			break;
		case 82:
			result = "EZIRCONIA_APPLICATION_MODIFIED";
			break;
		// Any code without a case above, such as 12 or a negative value, falls through to the
		// unknown-error name.
		default:
			result = "EZIRCONIA_UNKNOWN_ERROR";
		}
		return result;
	}
}
