/*
 * Stand-in for the RootTools library (not served by any registry): only the members that goKDS
 * calls. The tablet is rooted when the system property "su" names an executable that plays its
 * su (stubs/su does); commands then run through it. Without it there is no root.
 */
package com.stericson.RootTools;

import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class RootTools {

    public static boolean isRootAvailable() {
        String su = System.getProperty("su");
        return su != null && new File(su).canExecute();
    }

    /** The root shell (goKDS asks for no other), one for all commands, which runs them in order. */
    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (!isRootAvailable())
            throw new RootDeniedException("su not found");
        if (rootShell == null || !rootShell.getPath().equals(System.getProperty("su")))
            rootShell = new Shell(System.getProperty("su"));
        return rootShell;
    }

    private static Shell rootShell;

    public static void runShellCommand(Shell shell, Command command) {
        shell.add(command);
    }
}
