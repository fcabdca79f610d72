/*
 * Stand-in for RootShell's RootDeniedException (see RootTools): no root shell can be had.
 */
package com.stericson.RootShell.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
