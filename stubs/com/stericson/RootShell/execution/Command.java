/*
 * Stand-in for RootShell's Command (see RootTools): a shell command line and the callbacks that
 * report its output and its end.
 */
package com.stericson.RootShell.execution;

import android.util.Log;

public class Command {
    private final int id;
    private final String command;
    private int exitCode = -1;
    private boolean finished = false;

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

    public int getExitCode() {
        return exitCode;
    }

    public boolean isFinished() {
        return finished;
    }

    public void commandOutput(int id, String line) {
        Log.d("RootShell", line);
    }

    public void commandCompleted(int id, int exitcode) {
        exitCode = exitcode;
        finished = true;
    }

    public void commandTerminated(int id, String reason) {
        finished = true;
    }
}
