/*
 * Performs every licensing operation by running a named licensing command through a core interface
 * obtained for this JVM's java executable. Each public operation passes a command name and up to
 * two string arguments to makeLicensingCall. That method builds system-property arguments,
 * optionally adding proxy settings, runs the command, and reads the exit code and Java-serialized
 * output back into license info or a rethrown exception. Activation and validation methods wrap
 * the call in ActivationAction for the base-class helpers. A successful activation then starts a
 * background thread that sends an activation message through the same path.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringListArgStore;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelCoreInterface;
import org.zeroturnaround.jrebel.client.args.RebelArgsBuilder;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelLicensingCLI extends JRebelLicensing {

  private final JRebel jrebel;

  private final JavaVM jvm;

  public JRebelLicensingCLI(JRebelConfiguration config, JRebel jrebel, JavaVM jvm, String ideId) {
    super(config, ideId);
    this.jrebel = jrebel;
    this.jvm = jvm;
  }

  public void goOffline() throws ActivationException {
    // Without a day count the first argument reaches the command as an empty string.
    makeLicensingCall("goOffline", null);
  }

  public void goOffline(int days) throws ActivationException {
    // The day count travels as text, e.g. 7 becomes the argument "7".
    makeLicensingCall("goOffline", String.valueOf(days));
  }

  public void goOnline() throws ActivationException {
    makeLicensingCall("goOnline", null);
  }

  public void reserveSeat() throws ActivationException {
    makeLicensingCall("reserveSeat", null);
  }

  public Either<String,SDKLicenseInfo> activateLicenseToken(String licenseToken) {
    // A null email reaches the command as an empty second argument.
    return activateLicenseToken(licenseToken, null);
  }

  public Either<String,SDKLicenseInfo> activateLicenseToken(String licenseToken, final String email) {
    // Strips every CR and LF anywhere in the token, so a token pasted as AB on one line and CD on
    // the next becomes ABCD; a null token throws NullPointerException here.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    return doActivationAction(new ActivationAction<String>() {

      public SDKLicenseInfo activate(String license) throws ActivationException {
        return makeLicensingCall("activateFromKey", license, email);
      }
    }, licenseToken);
  }

  public Either<String,SDKLicenseInfo> validateLicenseToken(String licenseToken) {
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    return doValidationAction(new ActivationAction<String>() {

      public SDKLicenseInfo activate(String license) throws ActivationException {
        return makeLicensingCall("validateFromKey", license);
      }
    }, licenseToken);
  }

  public Either<String,SDKLicenseInfo> activateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {

      public SDKLicenseInfo activate(File licenseFile) throws ActivationException {
        // Passes the absolute path, since the command only receives strings.
        return makeLicensingCall("activateFromFile", licenseFile.getAbsolutePath());
      }
    }, licenseFile);
  }

  public Either<String,SDKLicenseInfo> validateLicenseFile(File licenseFile) {
    return doValidationAction(new ActivationAction<File>() {

      public SDKLicenseInfo activate(File licenseFile) throws ActivationException {
        return makeLicensingCall("validateFromFile", licenseFile.getAbsolutePath());
      }
    }, licenseFile);
  }

  /**
   * An invalid but unexpired license gives a status with the no-valid-license message. An
   * ExpiredLicenseException is logged and reported as expired, keeping its license info.
   */
  public LicensingStatus getLicensingStatus() {
    try {
      SDKLicenseInfo license = makeLicensingCall("getCurrentLicense", null);

      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        return new LicensingStatus(license, MSG_NO_VALID_LICENSE);
      }
    } catch (ExpiredLicenseException e) {
      JRebelClientAdapter.getInstance().error(e);
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    } catch (ActivationException e) {
      JRebelClientAdapter.getInstance().error(e);
      // should NEVER happen!!!
      throw new RuntimeException("Invalid exception from licensing API", e);
    }
  }

  private SDKLicenseInfo makeLicensingCall(String cmd, String arg) throws ActivationException {
    return makeLicensingCall(cmd, arg, null);
  }

  /**
   * Resolves the core interface on each call from the JVM's java path, and sends null arguments as
   * empty strings.
   */
  private SDKLicenseInfo makeLicensingCall(String cmd, String arg1, String arg2) throws ActivationException {
    JRebelCoreInterface core = jrebel.getCoreInterface(jvm.pathToJavaExe());
    try {
      // Turns off stdout logging and forwards the IDE id, the configuration file path and the
      // legacy license-server system property, which defaults to false when it is unset.
      String[] vmArgs = { "-Drebel.log.stdout=false", "-Drebel.env.ide=" + ideId, "-Drebel.properties=" + config.getConfigurationFile().getAbsolutePath(), "-Drebel.license_server.legacy=" + System.getProperty("rebel.license_server.legacy", "false") };
      if (usingNetworkProxy) {
        ArgChanges proxyArgs = RebelArgsBuilder.getProxyArgs();
        // The list is rebuilt only when the proxy settings add arguments. preview applies the
        // changes to a copy of the base arguments, and the result replaces the array.
        if (proxyArgs.hasAdditions()) {
          List<String> withProxyArgs = new StringListArgStore(new ArrayList<String>((Arrays.asList(vmArgs))), ArgFormatter.ID).preview(proxyArgs);
          vmArgs = withProxyArgs.toArray(new String[withProxyArgs.size()]);
        }
      }
      SafeExec.BinExecResult result = core.executeLicensingCommand(vmArgs, cmd, (arg1 != null ? arg1 : ""), (arg2 != null ? arg2 : ""));

      // 0: serialized license info, 1: error text, 2: serialized exception
      switch (result.exitCode) {
        case 1:
          throw new RuntimeException(result.errorOutput);
        case 2:
          // Exit code 2 must carry a serialized object, so empty output is treated as an error
          // rather than a silent success.
          if (result.output.length == 0) {
            throw new RuntimeException("Empty result from licensing API call: " + cmd);
          } else {
            try {
              // Activation exceptions are rethrown as they are, for callers to handle. Any other
              // Throwable, or any non-exception object, becomes a RuntimeException naming the
              // command.
              Object obj = new ObjectInputStream(new ByteArrayInputStream(result.output)).readObject();
              if (obj instanceof ActivationException) {
                throw (ActivationException) obj;
              } else if (obj instanceof ExpiredLicenseException) {
                throw (ExpiredLicenseException) obj;
              } else if (obj instanceof Throwable) {
                throw new RuntimeException("Invalid Exception from licensing API call: " + cmd, (Throwable) obj);
              } else {
                throw new RuntimeException("Expected exception from licensing API call: " + cmd + ", but got " + obj.getClass().getName());
              }
            } catch (ClassNotFoundException e) {
              throw new RuntimeException("Invalid result from licensing API call: " + cmd, e);
            }
          }
        case 0:
          if (result.output.length == 0) {
            throw new RuntimeException("Empty result from licensing API call: " + cmd);
          } else {
            try {
              Object obj = new ObjectInputStream(new ByteArrayInputStream(result.output)).readObject();
              // The cast is unchecked here, so an object of another type ends in
              // ClassCastException.
              SDKLicenseInfo info = (SDKLicenseInfo) obj;
              return info;
            } catch (ClassNotFoundException e) {
              throw new RuntimeException("Invalid result from licensing API call: " + cmd, e);
            }
          }
        default:
          throw new RuntimeException("Invalid error code (" + result.exitCode + ") from licensing API call: " + cmd);
      }
    } catch (IOException e) {
      throw new RuntimeException("Error communicating with licensing API", e);
    }
  }

  @Override
  protected synchronized void fireActivationEvent() {
    Thread thread = new Thread(new Runnable() {

      public void run() {
        try {
          makeLicensingCall("sendActivationMessage", null);
        } catch (ActivationException e) {}
      }
    }, "Activation");
    thread.setDaemon(true);
    thread.start();
  }
}
