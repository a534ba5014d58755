/*
 * Defines the shared licensing front end. Subclasses supply the abstract operations: going offline
 * or online, reserving a seat, activating or validating a token or file, and reading status. This
 * base class turns their outcomes into Either values. Subclasses wrap each backend call in an
 * ActivationAction and pass it to doActivationAction or doValidationAction, which return Right
 * with the license info when it is valid and Left with a message otherwise. extractMessage maps an
 * ActivationException to user text, and the proxy flag and IDE id are state that subclasses may
 * read when they make calls.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.util.Calendar;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class JRebelLicensing {

  /**
   * Message for a license that has expired
   */
  protected final static String MSG_LICENSE_EXPIRED = "Your JRebel license has expired!";

  /**
   * Message for not having a valid license
   */
  protected final static String MSG_NO_VALID_LICENSE = "You do not have a valid license!";

  /**
   * Not final, so it can be reassigned after construction.
   */
  protected String ideId;

  /**
   * Defaults to true; when true, the command-line variant merges proxy arguments into every call
   * it makes.
   */
  protected boolean usingNetworkProxy = true;

  protected final JRebelConfiguration config;

  public JRebelLicensing(JRebelConfiguration config, String ideId) {
    this.config = config;
    this.ideId = ideId;
  }

  public abstract void goOffline() throws ActivationException;

  public abstract void goOffline(int days) throws ActivationException;

  public abstract void goOnline() throws ActivationException;

  public abstract void reserveSeat() throws ActivationException;

  public abstract Either<String,SDKLicenseInfo> activateLicenseToken(String licenseToken);

  public abstract Either<String,SDKLicenseInfo> activateLicenseToken(String licenseToken, String email);

  public abstract Either<String,SDKLicenseInfo> validateLicenseToken(String licenseToken);

  public abstract Either<String,SDKLicenseInfo> activateLicenseFile(File licenseFile);

  public abstract Either<String,SDKLicenseInfo> validateLicenseFile(File licenseFile);

  public abstract LicensingStatus getLicensingStatus();

  /**
   * Prefers the exception's own fault string and maps the numeric fault code only when that string
   * is null, e.g. code 5 with a null fault string gives the server-connection text.
   */
  public String extractMessage(ActivationException e) {
    if (e.getFaultString() != null) {
      return e.getFaultString();
    }
    switch (e.getFaultCode()) {
      case 1:
        return "Error saving temproary file";
      case 2:
        return "Error saving license file";
      case 3:
        return "Invalid license";
      case 4:
        return "Error saving properties file";
      case 5:
        return "Error connecting to license server";
      case 6:
        return "License server not configured?";
      case 7:
        return "Invalid license code";
      case 8:
        return "Unable to connect to myJRebel";
      case 9:
        return "The license has expired";
      case 10:
        return "The myJRebel license has been activated too many times, please contact support";
      case 11:
        return "The provided License file does not exist or is unreadable";
      default:
        // Codes outside 1 to 11 get the trial-period text only when license info is present, its
        // source equals 5 and its validUntil lies before the current time; otherwise a generic
        // text carrying the code is returned.
        if (e.getLicenseInfo() != null
            && e.getLicenseInfo().getLicenseSource() == 5
            && e.getLicenseInfo().getValidUntil().before(Calendar.getInstance())) {
          return "You have already used up your 14-day JRebel trial period. To extend the period, please contact sales@vendor.example";
        } else {
          return "Error(" + e.getFaultCode() + ") occured: " + e.getFaultString();
        }
    }
  }

  public void setUsingNetworkProxy(boolean usingNetworkProxy) {
    this.usingNetworkProxy = usingNetworkProxy;
  }

  public boolean isUsingNetworkProxy() {
    return usingNetworkProxy;
  }

  /**
   * Runs the action and fires the activation event only for a valid license, before returning
   * Right. An invalid license yields Left without firing. An ActivationException is logged through
   * the client adapter and becomes Left via extractMessage, while other exceptions propagate.
   */
  protected <T> Either<String,SDKLicenseInfo> doActivationAction(ActivationAction<T> action, T licenseInput) {
    try {
      SDKLicenseInfo license = action.activate(licenseInput);
      if (license.isValid()) {
        fireActivationEvent();
        return Either.<String,SDKLicenseInfo> right(license);
      } else {
        return Either.<String,SDKLicenseInfo> left("Not a valid license");
      }
    } catch (ActivationException e) {
      JRebelClientAdapter.getInstance().error(e);
      return Either.<String,SDKLicenseInfo> left(extractMessage(e));
    }
  }

  /**
   * Hook called after each successful activation; empty here, so only a subclass override gives it
   * an effect.
   */
  protected void fireActivationEvent() {}

  /**
   * Same flow as doActivationAction, except that a valid result never fires the activation event.
   */
  protected <T> Either<String,SDKLicenseInfo> doValidationAction(ActivationAction<T> action, T licenseInput) {
    try {
      SDKLicenseInfo license = action.activate(licenseInput);
      if (license.isValid()) {
        return Either.<String,SDKLicenseInfo> right(license);
      } else {
        return Either.<String,SDKLicenseInfo> left("Not a valid license");
      }
    } catch (ActivationException e) {
      JRebelClientAdapter.getInstance().error(e);
      return Either.<String,SDKLicenseInfo> left(extractMessage(e));
    }
  }

  /**
   * One backend call taking a token or file, which lets both helpers share a single try/catch for
   * any input type.
   */
  protected interface ActivationAction<T> {

    SDKLicenseInfo activate(T licenseInput) throws ActivationException;

  }
}
