/*
 * Wraps an AndroidX activity-result launcher so that each result is passed to the latest callback
 * handed to launch. The launcher is registered in the constructor, so registerActivityForResult
 * must be called while the caller still accepts registrations, before it reaches STARTED. A
 * callback is kept across launches, and a null callback leaves the previous one in place.
 */
package de.galdeto.boxtogo.utils;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

public class ActivityResultHelper<Input, Result> {

    public interface OnActivityResult<O> {
        void onActivityResult(O result);
    }

    private final ActivityResultLauncher<Input> launcher;
    /**
     * Stays null until launch gets a non-null callback; while it is null, results are dropped.
     */
    private OnActivityResult<Result> onActivityResult;

    /**
     * Target of the launcher registration; forwards every result to the stored callback, if one
     * exists.
     */
    private void onActivityResult(Result result) {
        if (onActivityResult != null) {
            onActivityResult.onActivityResult(result);
        }
    }

    public static ActivityResultHelper<Intent, ActivityResult> registerActivityForResult(ActivityResultCaller activity) {
        return new ActivityResultHelper<>(activity, new ActivityResultContracts.StartActivityForResult());
    }

    private ActivityResultHelper(ActivityResultCaller activity, ActivityResultContract<Input, Result> contract) {
        // Binds the launcher to this instance's private handler, so results flow through the
        // stored callback field.
        launcher = activity.registerForActivityResult(contract, this::onActivityResult);
    }

    public void launch(Input input, OnActivityResult<Result> onActivityResult) {
        // A null argument keeps the earlier callback rather than clearing it.
        if (onActivityResult != null) {
            this.onActivityResult = onActivityResult;
        }
        launcher.launch(input);
    }

    public void launch(Input input) {
        // Reuses the stored callback, so the last one given to the two-argument launch also gets
        // this result.
        launch(input, onActivityResult);
    }
}
