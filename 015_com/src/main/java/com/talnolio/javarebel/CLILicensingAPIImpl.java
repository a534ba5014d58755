/*
 * Runs one licensing command from the command line and reports the outcome as a single
 * Java-serialized object on standard output. main reads the command name and up to two parameters
 * from args and passes them to executeCommand on a fresh SDKLicensingImpl. It then writes either
 * the returned license info or a caught licensing exception through writeResult and exits. Exit
 * status 0 means a result object was written and 2 means an exception object was written; an
 * unknown or missing command leaves main with an IOException and nothing serialized.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class CLILicensingAPIImpl {
  private static final String GO_ONLINE = "goOnline";
  private static final String GO_OFFLINE = "goOffline";
  private static final String ACTIVATE_FROM_KEY = "activateFromKey";
  private static final String ACTIVATE_FROM_FILE = "activateFromFile";
  /**
   * Some command names are typed as Object, but equals still dispatches to String.equals at run
   * time, so they match exactly like the String constants.
   */
  private static final Object GET_CURRENT_LICENSE = "getCurrentLicense";
  private static final Object SEND_ACTIVATION_MESSAGE = "sendActivationMessage";
  private static final String RESERVE_SEAT = "reserveSeat";
  private static final Object GET_PENDING_STATUS = "getPendingStatus";
  private static final Object WAS_LILI_HERE = "wasLiliHere";
  private static final Object GET_TRIAL_UNTIL = "getTrialUntil";

  public static void main(String[] args) throws IOException {
    disableConsoleConversion();
    cs.c_4();
    jo.initialize();

    LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing");
    log.debug("=== API START: " + jf.a(" ", args));

    if (args.length < 1) {
      throw new IOException("Invalid API Call: no command specified");
    }
    String command = args[0];

    Licensing licensing = new SDKLicensingImpl();
    try {
      // Missing parameters stay null and arguments past args[2] are ignored; for example
      // "activateFromKey K" gives param0 = "K" and param1 = null.
      String param0 = null;
      String param1 = null;
      if (args.length > 1) {
        param0 = args[1];
      }
      if (args.length > 2) {
        param1 = args[2];
      }
      Licensing.SDKLicenseInfo licenseInfo = executeCommand(licensing, command, param0, param1);
      // A null result from a command that returns nothing is still serialized, so every successful
      // run writes exactly one object.
      writeResult(licenseInfo);
      log.debug("=== API CALL SUCCEEDED");
      System.exit(0);
    }
    catch (Licensing.ExpiredLicenseException e) {
      // The exception itself is serialized in place of a result, so a caller tells failure apart
      // by the object's type and exit status 2.
      writeResult(e);
      log.debug("=== API ExpiredLicenseException " + e);
      System.exit(2);
    }
    catch (Licensing.ActivationException e) {
      writeResult(e);
      log.debug("=== API ActivationException " + e);
      System.exit(2);
    }
  }

  private static void disableConsoleConversion() {
    // On IBM JDK, turn off console conversion so the serialized binary output is not corrupted
    try {
      // Reflection keeps this working on JVMs without that class, and any lookup or invoke failure
      // is swallowed.
      Method method = Class.forName("com.ibm.jvm.io.ConsolePrintStream").getDeclaredMethod("setConversionRequired", boolean.class);
      method.invoke(null, false);
    } catch (Throwable t) {
      // ignore
    }
  }
  
  
  private static void writeResult(Serializable result) throws IOException {
    // Each call opens a new stream with its own header. The flush is required because the caller
    // exits right afterwards and the stream is never closed.
    ObjectOutputStream oos = new ObjectOutputStream(System.out);
    oos.writeObject(result);
    oos.flush();
  }

  private static Licensing.SDKLicenseInfo executeCommand(Licensing licensing, String command, String param0, String param1) throws Licensing.ExpiredLicenseException, Licensing.ActivationException, IOException {
    if (ACTIVATE_FROM_KEY.equals(command)) {
      Licensing.SDKLicenseInfo lInfo = licensing.activateFromKey(param0, param1);
      String extra = ft.a().a(lInfo);
      lInfo.setExtra(extra);
      return lInfo;
    }
    if (ACTIVATE_FROM_FILE.equals(command)) {
      Licensing.SDKLicenseInfo lInfo = licensing.activateFromFile(new File(param0));
      String extra = ft.a().a(lInfo);
      lInfo.setExtra(extra);
      return lInfo;
    }
    if (GET_CURRENT_LICENSE.equals(command)) {
      return licensing.getCurrentLicense();
    }
    if (SEND_ACTIVATION_MESSAGE.equals(command)) {
      return null;
    }
    if (GO_ONLINE.equals(command)) {
      licensing.goOnline();
      return null;
    }
    if (GO_OFFLINE.equals(command)) {
      // param0 selects the offline license type and defaults to 1 when it is absent or not an
      // integer. "goOffline 3" passes 3; "goOffline x" prints the parse error to stderr, keeping
      // stdout for the serialized result, and passes 1.
      Integer licenseType = null;
      try {
        if (param0 != null) {
          licenseType = Integer.valueOf(param0);
        }
      } catch (NumberFormatException e) {
        e.printStackTrace(System.err);
      }
      licensing.goOffline(licenseType != null ? licenseType.intValue() : 1);
      return null;
    }
    if (RESERVE_SEAT.equals(command)) {
      return licensing.reserveSeat();
    }
    if (GET_PENDING_STATUS.equals(command)) {
      licensing.getPendingStatus();
      return null;
    }
    if (WAS_LILI_HERE.equals(command)) {
      licensing.wasEvalHere();
      return null;
    }
    if (GET_TRIAL_UNTIL.equals(command)) {
      // The fault-code 11 exception thrown here is caught just below and rethrown, so getTrialEnd
      // runs only when wasEvalHere itself throws an ActivationException with fault code 19.
      try {
        licensing.wasEvalHere();
        throw new Licensing.ActivationException(11, null);
      }
      catch (Licensing.ActivationException activationException) {
        if (activationException.getFaultCode() == 19) {
          licensing.getTrialEnd();
          return null;
        } else {
          throw activationException;
        }
      }
    }

    throw new IOException("Invalid API Call: unknown command " + command);
  }
}
