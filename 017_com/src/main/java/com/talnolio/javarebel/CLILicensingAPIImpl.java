/*
 * Command-line entry point that runs one licensing operation and writes its outcome to standard
 * output as a Java-serialized object. main takes the command name from the first argument and an
 * optional second argument. dispatchCommand maps the name to a call on a new SDKLicensingImpl.
 * writeResult then serializes either the returned license info (null for action-only commands) or
 * the caught expiry or activation exception. Exit code 0 follows a written result and 2 a written
 * exception; any other exception, including an unknown command, propagates out of main.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

public class CLILicensingAPIImpl {

    /**
     * Matching goes through String.equals despite the Object type, so command names are
     * case-sensitive exact matches.
     */
    private static final Object GET_LICENSE_COMMAND = "getCurrentLicense";
    private static final Object SEND_MESSAGE_COMMAND = "sendActivationMessage";


    public static void main(String[] args) throws IOException {
        // Runs before anything is written, because writeResult streams raw serialized bytes to
        // System.out and any converted byte would corrupt them.
        disableConsoleConversion();

        if (args.length < 1) {
            throw new IOException("Invalid API Call: no command specified");
        }

        String command = args[0];

        Licensing api = new SDKLicensingImpl();

        try {
            // A missing second argument is passed as null; the file-based commands then hit a
            // NullPointerException from the File constructor, which is not caught here.
            Serializable result = dispatchCommand(command, args.length > 1 ? args[1] : null, api);
            writeResult(result);
            System.exit(0);
        } catch (ExpiredLicenseException e) {
            // The exception object itself is serialized in place of a result, and exit code 2
            // distinguishes this case from a normal result.
            writeResult(e);
            System.exit(2);
        } catch (ActivationException e) {
            writeResult(e);
            System.exit(2);
        }
    }

    /**
     * Turns off the character conversion of the IBM JDK console stream,
     * so the serialized result written to stdout stays intact.
     */
    private static void disableConsoleConversion() {
        try {
            Class.forName("com.ibm.jvm.io.ConsolePrintStream")
                    .getDeclaredMethod("setConversionRequired", boolean.class)
                    .invoke(null, false);
        } catch (Throwable e) {
        }
    }

    private static void writeResult(Serializable result) throws IOException {
        // Each call makes a fresh stream that writes its own header before the object; flush
        // pushes the buffered bytes out because the stream is never closed.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(System.out);
        objectOutputStream.writeObject(result);
        objectOutputStream.flush();
    }


    /**
     * Returns license info for the validate, activate and getCurrentLicense commands and null for
     * commands that only trigger an action; a name matching none of them raises IOException.
     */
    private static SDKLicenseInfo dispatchCommand(String command, String arg, Licensing api)
            throws ExpiredLicenseException, ActivationException, IOException {

        if ("validateFromKey".equals(command)) {
            return api.validateFromKey(arg);
        }

        if ("validateFromFile".equals(command)) {
            return api.validateFromFile(new File(arg));
        }

        if ("activateFromKey".equals(command)) {
            return api.activateFromKey(arg);
        }

        if ("activateFromFile".equals(command)) {
            return api.activateFromFile(new File(arg));
        }

        if (GET_LICENSE_COMMAND.equals(command)) {
            return api.getCurrentLicense();
        }

        if (SEND_MESSAGE_COMMAND.equals(command)) {
            api.deliverQueuedActivationMessage();
            return null;
        }

        if ("goOnline".equals(command)) {
            api.goOnline();
            return null;
        }

        if ("goOffline".equals(command)) {
            // The timeout argument is optional: a missing or non-numeric value falls back to 1,
            // and a parse error is only printed to standard error, e.g. arg "abc" prints the stack
            // trace and then calls goOffline(1).
            Integer timeout = null;
            try {
                if (arg != null) timeout = Integer.valueOf(arg);
            } catch (NumberFormatException e) {
                e.printStackTrace(System.err);
            }
            api.goOffline(timeout != null ? timeout.intValue() : 1);
            return null;
        }

        if ("reserveSeat".equals(command)) {
            api.reserveSeat();
            return null;
        }

        throw new IOException("Invalid API Call: unknown command " + command);
    }

}
