/*
 * Callback for a DRM check: success only logs. Both failure overloads log and then finish the
 * stored context if it is an Activity; for any other context they only log.
 */
package de.galdeto.boxtogo.main;

import android.app.Activity;
import android.content.Context;

import com.huawei.android.sdk.drm.DrmCheckCallback;

import de.galdeto.boxtogo.utils.Log;

public class LicenceCheckerHuawei implements DrmCheckCallback {
	Context context;

	/**
	 * Any Context is accepted, but only an Activity can be closed on failure.
	 */
	public LicenceCheckerHuawei(Context context) {
		Log.d("LicenceCheckerHuawei.Constructor");
		this.context = context;
	}

	@Override
	public void onCheckSuccess() {
		Log.d("LicenceCheckerHuawei.onCheckSuccess");
	}

	@Override
	public void onCheckFailed(int errorCode) {
		Log.w("LicenceCheckerHuawei.onCheckFailed: errorCode = " + errorCode);
		if (context != null && context instanceof Activity)
			((Activity)context).finish();
	}

	@Override
	public void onCheckFailed(int errorCode, String errorMessage) {
		Log.w("LicenceCheckerHuawei.onCheckFailed: errorCode = " + errorCode + ", errorMessage = " + errorMessage);
		if (context != null && context instanceof Activity)
			((Activity)context).finish();
	}
}
