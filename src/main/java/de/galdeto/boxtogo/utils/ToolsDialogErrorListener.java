package de.galdeto.boxtogo.utils;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Holds the arguments captured when the error dialog is built. On click it passes them, with the
 * dialog and pressed button, to Tools.
 */
public final class ToolsDialogErrorListener implements DialogInterface.OnClickListener {
    public final boolean flag;
    public final Context context;
    public final String param1;
    public final String param2;
    public final String param3;
    public final String param4;

    public ToolsDialogErrorListener(boolean flag, Context context, String param1, String param2, String param3, String param4) {
        this.flag = flag;
        this.context = context;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Tools._lambda$dialogError$4(this.flag, this.context, this.param1, this.param2, this.param3, this.param4, dialogInterface, which);
    }
}
