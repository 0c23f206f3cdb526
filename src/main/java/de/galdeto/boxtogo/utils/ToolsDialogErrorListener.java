/*
 * Holds an error dialog's settings so that a button press forwards them, together with the dialog
 * and the index of the pressed button, to Tools.dialogErrorHelp, which decides what happens next.
 */
package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.content.DialogInterface;

public final class ToolsDialogErrorListener implements DialogInterface.OnClickListener {
    /**
     * Every field is set once in the constructor and passed on unchanged.
     */
    public final boolean finish;
    public final Context context;
    public final String errorId;
    public final String title;
    public final String message;
    public final String stackTrace;

    public ToolsDialogErrorListener(boolean finish, Context context, String errorId, String title, String message, String stackTrace) {
        this.finish = finish;
        this.context = context;
        this.errorId = errorId;
        this.title = title;
        this.message = message;
        this.stackTrace = stackTrace;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Tools.dialogErrorHelp(this.finish, this.context, this.errorId, this.title, this.message, this.stackTrace, dialogInterface, which);
    }
}
