/*
 * Declares a single no-argument action that callers run through execute.
 */
package de.galdeto.boxtogo.command;

public interface Command {
    public void execute();
}
