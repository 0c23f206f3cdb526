/*
 * Wraps one runtime permission request made through the Activity Result API and passes the granted
 * flag to a callback chosen at launch time. Registration happens in registerPermission, which must
 * be called while the caller still allows registerForActivityResult. After that, launch may be
 * called repeatedly, and each result reaches the most recently set callback.
 */
package de.galdeto.boxtogo.utils;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public class PermissionResultHelper<Result> {

    private final ActivityResultLauncher<String> launcher;

    /**
     * Kept across launches: a null callback in launch leaves the previous one in place, which lets
     * the single-argument launch reuse it.
     */
    private OnActivityResult<Result> onActivityResult;

    public interface OnActivityResult<O> {
         void onActivityResult(boolean result);
    }

    private void onActivityResult(Boolean result) {
        if (onActivityResult != null) {
            onActivityResult.onActivityResult(result);
        }
    }

    static public PermissionResultHelper<Boolean> registerPermission(ActivityResultCaller context) {
        return new PermissionResultHelper<Boolean>(context, new androidx.activity.result.contract.ActivityResultContracts.RequestPermission());
    }

    private PermissionResultHelper(ActivityResultCaller context, ActivityResultContracts.RequestPermission contract) {
        // Results come back through the private onActivityResult, which drops them when no
        // callback has been set yet.
        launcher = context.registerForActivityResult(contract, this::onActivityResult);
    }

    public void launch(String permission, OnActivityResult<Result> onActivityResult) {
        if (onActivityResult != null) {
            this.onActivityResult = onActivityResult;
        }
        launcher.launch(permission);
    }

    public void launch(String permissions) {
        launch(permissions, onActivityResult);
    }
}
