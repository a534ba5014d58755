/*
 * Text protocol for carrying errors in HTTP bodies. On the serving side, errorMessage builds a
 * one-line "ERRORMSG: " body, and formatError builds an "ERROR: " line with class and message
 * followed by a stack trace. On the receiving side, parseResponse reads the first line and throws
 * a RemoteErrorException for either form, and toException tries to rebuild the named exception
 * locally. Bodies without a marker pass through unchanged.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;

public class RemoteErrors {

    public static String errorMessage(String error) {
        return "ERRORMSG: " + error;
    }

    public static String formatError(Throwable e) {
        StringWriter sw = new StringWriter(1024);
        // Unwrapping first keeps plain RuntimeException wrappers out of the header, so the
        // receiver sees the underlying class name.
        e = unwrapRuntimeException(e);
        sw.write("ERROR: ");
        sw.write(e.getClass().getName());
        if (e.getMessage() != null) {
            sw.write(": ");
            sw.write(e.getMessage());
        }
        sw.write("\n");
        // The trace's first line repeats the class and message, but parseResponse reads only the
        // first line as the header, so that repeat becomes part of the details.
        e.printStackTrace(new PrintWriter(sw));
        return sw.getBuffer().toString().trim();
    }

    private static Throwable unwrapRuntimeException(Throwable e) {
        if (e == null) {
            return null;
        }
        Throwable cause = e.getCause();
        // Only an exact RuntimeException, not a subclass, that adds nothing is peeled: it has no
        // message, or its message equals cause.toString() as when built from a cause alone.
        // Recursion follows nested wrappers; if the chain ends in null the last wrapper is kept.
        if (e.getClass() == RuntimeException.class &&
                (e.getMessage() == null || (cause != null && e.getMessage().equals(cause.toString())))) {
            Throwable ex = unwrapRuntimeException(cause);
            if (ex != null) {
                return ex;
            }
        }
        return e;
    }

    public static String parseResponse(String body) {
        if (body == null) {
            throw new IllegalArgumentException("received null response!");
        }
        BufferedReader reader = new BufferedReader(new StringReader(body));
        String firstLine;
        try {
            firstLine = reader.readLine();
        } catch (IOException e) {
            // this should never happen
            throw new RuntimeException("should never happen", e);
        }
        // An empty body has no first line and is returned as is.
        if (firstLine == null) {
            return body;
        }
        String className = null;
        String remoteMessage = null;
        String remoteStackTrace = null;
        // For example, "ERRORMSG: disk full" throws RemoteErrorException("disk full") with no
        // class name, so toException later returns null for it.
        if (firstLine.startsWith("ERRORMSG: ")) {
            remoteMessage = firstLine.substring("ERRORMSG: ".length());
        } else if (firstLine.startsWith("ERROR: ")) {
            // first line contains class name and message
            String classAndMessage = null;
            if (firstLine.length() > "ERROR: ".length()) {
                classAndMessage = firstLine.substring("ERROR: ".length());
            }
            if (classAndMessage != null && classAndMessage.length() > 0) {
                // For example, "java.io.IOException: boom" splits into className
                // java.io.IOException and message boom; without ": " the whole text is the class
                // name and the message stays null.
                int messageDelimPos = classAndMessage.indexOf(": ");
                if (messageDelimPos == -1) {
                    messageDelimPos = classAndMessage.length();
                }
                className = classAndMessage.substring(0, messageDelimPos);
                if (classAndMessage.length() > messageDelimPos) {
                    remoteMessage = classAndMessage.substring(messageDelimPos + ": ".length());
                }
            }
            // anything after first line contains stack trace
            if (firstLine.length() < body.length()) {
                // Skipping the first line's length leaves the newline and the trace, which trim
                // cleans; a whitespace-only remainder counts as no trace.
                remoteStackTrace = body.substring(firstLine.length()).trim();
                if (remoteStackTrace.length() == 0) {
                    remoteStackTrace = null;
                }
            }
        }
        // A bare "ERROR: " line with nothing after it yields no class, message or trace, so the
        // body is returned as if it were a normal reply.
        if (className != null || remoteStackTrace != null) {
            throw new RemoteErrorException(className, remoteMessage, remoteStackTrace);
        } else if (remoteMessage != null) {
            throw new RemoteErrorException(remoteMessage);
        } else {
            return body;
        }
    }

    /**
     * Returns null instead of throwing when there is no class name, or when the class cannot be
     * loaded or is not an Exception. It also returns null when the class lacks the public String
     * constructor (message present) or no-arg constructor (no message). Every failure is caught
     * and swallowed.
     */
    public static Exception toException(RemoteErrorException e) {
        String className = e.getClassName();
        String remoteMessage = e.getRemoteMessage();
        if (className == null) {
            return null;
        }
        try {
            Class exceptionClass;
            exceptionClass = Class.forName(className);
            // only exception types may be instantiated from a remote class name
            if (!Exception.class.isAssignableFrom(exceptionClass)) {
                return null;
            }
            Constructor constructor;
            Object[] args;
            if (remoteMessage != null) {
                constructor = exceptionClass.getConstructor(new Class[] { String.class });
                args = new Object[] { remoteMessage };
            } else {
                constructor = exceptionClass.getConstructor();
                args = new Object[0];
            }
            if (constructor == null) {
                return null;
            }
            return (Exception) constructor.newInstance(args);
        } catch (Throwable t) {
            // NOOP
        }
        return null;
    }
}
