/*
 * An invisible activity that forwards the user into an activity of the package stored in
 * TransparentState, then writes the outcome back to that shared state. onCreate makes the window
 * translucent and checks that the target package exposes the transparent action and is installed.
 * It then starts that package's activity for a result with request code 1. A failed check resets
 * TransparentState and finishes. onActivityResult treats request 1 with result 0x2710 as success
 * and clears the waiting flag, resets the state on any other result, and always finishes.
 */
package com.huawei.android.sdk.drm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import java.util.Iterator;
import java.util.List;

public class TransparentActivity extends Activity
{
    private static void makeTranslucent(Activity aActivity) {
        // 0x4000000 is WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; using it as both the
        // value and the mask sets only that bit.
        aActivity.getWindow().setFlags(0x4000000, 0x4000000);
        setFloating(aActivity, Boolean.valueOf(true));
    }

    private boolean hasTransparentAction() {
        // Both values are needed: the stored activity supplies the PackageManager, and the target
        // package restricts the query.
        if ((TransparentState.getActivity() == null) || (TransparentState.getTargetPackage() == null)) {
            Log.e(TAG, "findTransparentAction activity sActivity is null");
            return false;
        }
        Intent intent = new Intent("com.huawei.appmarket.intent.action.TRANSPARENT_ACTIVITY");
        intent.setPackage(TransparentState.getTargetPackage());
        try {
            // 65536 is PackageManager.MATCH_DEFAULT_ONLY, so only activities that accept the
            // default category are returned.
            List<ResolveInfo> list = TransparentState.getActivity().getApplicationContext().getPackageManager().queryIntentActivities(intent, 65536);
            if (list != null) {
                Iterator<ResolveInfo> iterator = list.iterator();
                while (iterator.hasNext()) {
                    // Returns true for the first resolved activity in the target package; a null
                    // or empty list gives false.
                    if (TransparentState.getTargetPackage().equals(iterator.next().activityInfo.packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception exception) {
            Log.e(TAG, "queryIntentActivities exception");
            return false;
        }
        return false;
    }

    /**
     * If the reflective call fails, for example because the window class has no setHwFloating, the
     * failure is logged and false is returned; makeTranslucent ignores this result.
     */
    private static boolean setFloating(Activity aActivity, Boolean aFlag) {
        try {
            Window window = aActivity.getWindow();
            ReflectionHelper.invokeMethod(window.getClass(), window, "setHwFloating", new Class[]{Boolean.TYPE}, new Object[]{aFlag});
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Exception");
            return false;
        }
    }

    private static boolean isPackageInstalled(Context aContext, String aPackageName) {
        if (!TextUtils.isEmpty(aPackageName) && aContext != null) {
            try {
                // 8192 is PackageManager.GET_UNINSTALLED_PACKAGES; the method only tests whether
                // the lookup succeeds.
                aContext.getPackageManager().getApplicationInfo(aPackageName, 8192);
                return true;
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Log.e(TAG, "check Exception");
                return false;
            } catch (Exception exception) {
                Log.e(TAG, "getApplicationInfo exception packageName=" + aPackageName);
                return false;
            }
        }
        return false;
    }

    static final String TAG = "TransparentActivity";

    @Override
    protected void onActivityResult(int aReqCode, int aResCode, Intent aIntent) {
        super.onActivityResult(aReqCode, aResCode, aIntent);
        Log.i(TAG, "TransparentActivity onCreate reqCode:" + aReqCode + " ,resCode:" + aResCode);
        // 0x2710 is 10000 and counts as success; request code 1 matches the startActivityForResult
        // call in onCreate.
        if ((aReqCode == 1) && (aResCode == 0x2710)) {
            Log.i(TAG, "start activity sucess");
            TransparentState.setWaiting(false);
        } else {
            TransparentState.reset();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "TransparentActivity onCreate");
        // The window flags and requestWindowFeature(1), which is FEATURE_NO_TITLE, must come
        // before super.onCreate and setContentView, because requesting a feature after content is
        // set throws.
        makeTranslucent(this);
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        View view = new View(this);
        // 17170445 is android.R.color.transparent, so the content view is a blank, see-through
        // layer.
        view.setBackgroundColor(getResources().getColor(17170445));
        setContentView(view);
        if (hasTransparentAction()) {
            try {
                Intent intent = new Intent();
                intent.setAction("com.huawei.appmarket.intent.action.TRANSPARENT_ACTIVITY");
                intent.setClassName(TransparentState.getTargetPackage(), "com.huawei.appmarket.service.externalapi.view.ThirdApiActivity");
                // The install check runs after the intent is built but before it is started; a
                // missing package resets state and finishes without a result.
                if (!isPackageInstalled(getApplicationContext(), TransparentState.getTargetPackage())) {
                    Log.e(TAG, "check apk not exist");
                    TransparentState.reset();
                    finish();
                    return;
                }
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Log.e(TAG, "START_PROCESS_ACTION ActivityNotFoundException!");
            }
        } else {
            Log.i(TAG, "check action not exist");
            TransparentState.reset();
            finish();
        }
    }
}
