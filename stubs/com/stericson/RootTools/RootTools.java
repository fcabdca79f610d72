/*
 * Stand-in for the RootTools library (not served by any registry): only the members that goKDS
 * calls. Root is available when an `su` is on the PATH; commands run in a local shell.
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
        String path = System.getenv("PATH");
        if (path == null)
            return false;
        for (String dir : path.split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute())
                return true;
        }
        return false;
    }

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        if (root && !isRootAvailable())
            throw new RootDeniedException("su not found");
        return new Shell(root);
    }

    public static void runShellCommand(Shell shell, Command command) {
        shell.add(command);
    }
}
