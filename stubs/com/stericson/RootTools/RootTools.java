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

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isRootAvailable())
            throw new RootDeniedException("su not found");
        return new Shell(root ? System.getProperty("su") : "sh");
    }

    public static void runShellCommand(Shell shell, Command command) {
        shell.add(command);
    }
}
