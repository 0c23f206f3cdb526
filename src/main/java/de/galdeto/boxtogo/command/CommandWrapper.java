/*
 * Adapts a Command to dialog callbacks. A plain button click dismisses the dialog, ignoring any
 * exception, and then runs the command. A multi-choice toggle runs it without dismissing.
 */
package de.galdeto.boxtogo.command;

import android.content.DialogInterface;

public class CommandWrapper implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
    private Command command;

    public CommandWrapper(Command command) {
        this.command = command;
    }

    @Override
    public void onClick(DialogInterface dialog, int w) {
        try {
            dialog.dismiss();
        }catch (Exception e){
        }
        command.execute();
    }

    @Override
    public void onClick(DialogInterface dialog, int w, boolean check) {
        command.execute();
    }
}
