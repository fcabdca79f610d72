/*
 * Stand-in for RootShell's Command (see RootTools): a shell command line and the callbacks that
 * report its output and its end.
 */
package com.stericson.RootShell.execution;

import android.util.Log;

public class Command {
    private final int id;
    private final String command;

    public Command(int id, String... command) {
        this.id = id;
        this.command = String.join("\n", command);
    }

    public int getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public void commandOutput(int id, String line) {
        Log.d("RootShell", line);
    }

    /** Called when the command has ended with its exit code; subclasses hear of it here. */
    public void commandCompleted(int id, int exitcode) {
    }

    /** Called when the command could not be run. */
    public void commandTerminated(int id, String reason) {
    }
}
