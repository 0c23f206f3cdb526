/*
 * Wraps a request for several runtime permissions at once and passes the map of results to a
 * callback chosen at launch time. registerPermissions registers the launcher, so it must be called
 * while the caller still allows registerForActivityResult. Later launches reuse that launcher and
 * send each result to the most recently set callback.
 */
package de.galdeto.boxtogo.utils;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.Map;

public class PermissionsResultHelper<Result> {
    private final ActivityResultLauncher<String[]> launcher;

    private OnActivityResult<Result> onActivityResult;

    public interface OnActivityResult<O> {
        /**
         * The map's keys are the requested permission names, and each value says whether that
         * permission was granted.
         */
        void onActivityResult(Map<String, Boolean> result);
    }

    private void onActivityResult(Map<String, Boolean> result) {
        if (onActivityResult != null) {
            onActivityResult.onActivityResult(result);
        }
    }

    static public PermissionsResultHelper<Map<String, Boolean>> registerPermissions(ActivityResultCaller context) {
        return new PermissionsResultHelper<Map<String, Boolean>>(context, new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions());
    }

    private PermissionsResultHelper(ActivityResultCaller context, ActivityResultContracts.RequestMultiplePermissions contract) {
        // Results come back through the private onActivityResult, which drops them when no
        // callback has been set yet.
        launcher = context.registerForActivityResult(contract, this::onActivityResult);
    }

    /**
     * A null callback keeps the one stored earlier, so the array-only overload reuses the last
     * callback it was given.
     */
    public void launch(String[] permissions, OnActivityResult<Result> onActivityResult) {
        if (onActivityResult != null) {
            this.onActivityResult = onActivityResult;
        }
        launcher.launch(permissions);
    }

    public void launch(String[] permissions) {
        launch(permissions, onActivityResult);
    }
}
