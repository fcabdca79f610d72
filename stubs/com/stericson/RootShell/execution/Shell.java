/*
 * Stand-in for RootShell's Shell (see RootTools): runs each command added on its own thread
 * through `<shell> -c`, hands on each line it prints and reports its exit code.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {
    private final String shell;

    public Shell(String shell) {
        this.shell = shell;
    }

    public Command add(final Command command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = new ProcessBuilder(shell, "-c", command.getCommand())
                            .redirectErrorStream(true).start();
                    BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = output.readLine()) != null; )
                        command.commandOutput(command.getId(), line);
                    command.commandCompleted(command.getId(), process.waitFor());
                } catch (IOException | InterruptedException e) {
                    command.commandTerminated(command.getId(), e.toString());
                }
            }
        }).start();
        return command;
    }
}
