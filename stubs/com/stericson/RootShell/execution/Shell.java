/*
 * Stand-in for RootShell's Shell (see RootTools): runs each command added on its own thread,
 * through `su -c` for a root shell and `sh -c` otherwise, and reports its exit code.
 */
package com.stericson.RootShell.execution;

import java.io.IOException;

public class Shell {
    private final boolean root;

    public Shell(boolean root) {
        this.root = root;
    }

    public Command add(final Command command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = new ProcessBuilder(root ? "su" : "sh", "-c", command.getCommand())
                            .redirectErrorStream(true).start();
                    process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
                    command.commandCompleted(command.getId(), process.waitFor());
                } catch (IOException | InterruptedException e) {
                    command.commandTerminated(command.getId(), e.toString());
                }
            }
        }).start();
        return command;
    }
}
