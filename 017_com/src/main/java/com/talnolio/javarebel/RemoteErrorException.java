/*
 * Unchecked exception for a remote failure parsed from a response body. It holds the remote class
 * name, message and stack-trace text, and the trace text is appended after the local trace when
 * printed.
 */
package com.talnolio.javarebel;

import java.io.PrintStream;
import java.io.PrintWriter;

public class RemoteErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String className;
    private final String remoteMessage;
    private final String remoteDetails;

    /** For non-verbose exceptions. */
    public RemoteErrorException(String msg) {
        super(msg);
        className = null;
        this.remoteMessage = msg;
        this.remoteDetails = null;
    }

    /** For verbose exceptions with stack traces. */
    public RemoteErrorException(String className, String remoteMessage, String remoteDetails) {
        // For example, java.io.IOException with message boom gives "java.io.IOException: boom";
        // with a null message the text is just the class name.
        super(className + (remoteMessage != null ? ": " + remoteMessage : ""));
        this.className = className;
        this.remoteMessage = remoteMessage;
        this.remoteDetails = remoteDetails;
    }

    public void printStackTrace(PrintWriter out) {
        super.printStackTrace(out);
        // The header is printed even without remote details, so the output always marks the remote
        // origin; both overloads behave the same way.
        out.println("Caused by remote exception:");
        if (remoteDetails != null) {
            out.println(remoteDetails);
        }
    }

    public void printStackTrace(PrintStream out) {
        super.printStackTrace(out);
        out.println("Caused by remote exception:");
        if (remoteDetails != null) {
            out.println(remoteDetails);
        }
    }

    public String getClassName() {
        return className;
    }

    public String getRemoteMessage() {
        return remoteMessage;
    }
}
