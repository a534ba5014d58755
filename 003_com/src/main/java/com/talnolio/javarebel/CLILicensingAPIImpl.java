/*
 * Runs one licensing command named on the command line and reports the outcome to the calling
 * process as a single Java-serialized object on standard output. main sets up the console and
 * logging, then passes the first argument and up to two more to execute, which calls a new
 * SDKLicensingImpl. It then serializes either the returned license info, which may be null, or the
 * expiry or activation exception. The exit status tells the caller which one it got: 0 for a
 * result and 2 for a serialized exception. Other exceptions, such as the IOException for an
 * unknown command, leave main without anything being written.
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
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Command Line Interface for licensing API.
 */
public class CLILicensingAPIImpl {

  /**
   * The constants are declared as Object but hold strings, so equals(command) still calls
   * String.equals and matches by content.
   */
  private static final Object GET_CURRENT_LICENSE = "getCurrentLicense";
  private static final Object SEND_ACTIVATION_MESSAGE = "sendActivationMessage";
  private static final Object GET_PENDING_STATUS = "getPendingStatus";
  private static final Object WAS_LILI_HERE = "wasLiliHere";
  private static final Object GET_TRIAL_UNTIL = "getTrialUntil";

  public static void main(String[] args) throws IOException {
    disableConsoleConversion();

    PluginConfig.checkMetadataWritable();
    Logger2.startLogging();

    LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

    logger.debug("=== API START: " + String.join(" ", args));

    // With no arguments the call fails before the licensing implementation is created, and nothing
    // is serialized.
    if (args.length < 1) {
      throw new IOException("Invalid API Call: no command specified");
    }
    String command = args[0];

    Licensing licensing = new SDKLicensingImpl();

    try {
      // A missing second or third argument becomes null. For example, "goOffline" alone passes
      // arg1 = null, which gives a heartbeat of 1.
      writeResult(execute(licensing, command, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null));
      logger.debug("=== API CALL SUCCEEDED");
      System.exit(0);
    }
    catch (ExpiredLicenseException e) {
      writeResult(e);
      logger.debug("=== API ExpiredLicenseException " + e);
      System.exit(2);
    }
    catch (ActivationException e) {
      writeResult(e);
      logger.debug("=== API ActivationException " + e);
      System.exit(2);
    }
  }

  /**
   * Turns off the output conversion of the IBM JVM console stream, so the serialized result is written to
   * System.out unchanged. Does nothing when that class is not available.
   */
  private static void disableConsoleConversion() {
    try {
      Class.forName("com.ibm.jvm.io.ConsolePrintStream").getDeclaredMethod("setConversionRequired", new Class[] {boolean.class}).invoke(null, new Object[] {false});
    }
    catch (Throwable t) {
    }
  }

  /**
   * Each call creates a new ObjectOutputStream, so the output starts with its own stream header,
   * and main calls this at most once per run. The flush is required because the stream is never
   * closed and System.exit follows.
   */
  private static void writeResult(Serializable result) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(System.out);
    out.writeObject(result);
    out.flush();
  }

  /**
   * Commands that act only through side effects, or that report through exceptions, return null.
   * That null is serialized as the result.
   */
  private static SDKLicenseInfo execute(Licensing licensing, String command, String arg1, String arg2) throws ExpiredLicenseException, ActivationException, IOException {

    if ("activateFromKey".equals(command)) {
      return licensing.activateFromKey(arg1, arg2);
    }
    if ("activateFromFile".equals(command)) {
      return licensing.activateFromFile(new File(arg1));
    }
    if (GET_CURRENT_LICENSE.equals(command)) {
      return licensing.getCurrentLicense();
    }
    if (SEND_ACTIVATION_MESSAGE.equals(command)) {
      // Nothing to do; the caller writes the null result.
      return null;
    }
    if ("goOnline".equals(command)) {
      licensing.goOnline();
      return null;
    }
    if ("goOffline".equals(command)) {
      // If the argument is absent or not a number, heartbeat stays null and goOffline gets 1. An
      // argument of "30" gives 30.
      Integer heartbeat = null;
      try {
        if (arg1 != null) {
          heartbeat = Integer.valueOf(arg1);
        }
      }
      catch (NumberFormatException e) {
        e.printStackTrace(System.err); // heartbeat assumes a default value.
      }
      licensing.goOffline(heartbeat != null ? heartbeat.intValue() : 1);
      return null;
    }
    if ("reserveSeat".equals(command)) {
      return licensing.reserveSeat();
    }
    if (GET_PENDING_STATUS.equals(command)) {
      licensing.getPendingStatus();
      return null;
    }
    if (WAS_LILI_HERE.equals(command)) {
      // wasEvalHere reports by throwing fault 19 when an evaluation record exists. Otherwise it
      // returns normally, and the result is null.
      licensing.wasEvalHere();
      return null;
    }
    // If wasEvalHere returns normally, the fault-11 exception thrown just below is caught by the
    // same catch and rethrown, because it is not 19. On fault 19, getTrialEnd is called inside the
    // catch. Any ActivationException it throws leaves execute, and main serializes it.
    if (GET_TRIAL_UNTIL.equals(command)) {
      try {
        licensing.wasEvalHere();
        throw new ActivationException(11, null);
      }
      catch (ActivationException e) {
        if (e.getFaultCode() == 19) {
          licensing.getTrialEnd();
          return null;
        }
        else {
          throw e;
        }
      }
    }
    throw new IOException("Invalid API Call: unknown command " + command);
  }

}
