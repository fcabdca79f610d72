/*
 * Stand-in for RootShell's Shell (see RootTools): runs the commands added, one after another on
 * its own thread, through `<shell> -c`, hands on each line they print and reports their exit codes.
 */
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Shell {
    private final String shell;
    private final ExecutorService commands = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "shell");
        thread.setDaemon(true);
        return thread;
    });

    public Shell(String shell) {
        this.shell = shell;
    }

    public String getPath() {
        return shell;
    }

    public Command add(final Command command) {
        commands.execute(new Runnable() {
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
        });
        return command;
    }
}
