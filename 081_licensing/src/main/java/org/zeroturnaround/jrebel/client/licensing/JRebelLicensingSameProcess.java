/*
 * Performs licensing inside the current process by loading a Licensing implementation from the
 * given jar through a dedicated class loader and calling it directly. The single-argument token
 * methods and the file methods wrap that direct call in ActivationAction and pass it to
 * doActivationAction, so results come back as Either with messages from extractMessage. The status
 * method reads the current license and turns expiry into a message.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.ExpiredLicenseException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelLicensingSameProcess extends JRebelLicensing {

  private final Licensing licensing;

  private final File jrebelJar;

  public JRebelLicensingSameProcess(JRebelConfiguration config, File jrebelJar, ClassLoader parent, String ideId) {
    super(config, ideId);
    // Assigned before createLicensingCL, which reads it; reversing the order would pass null to
    // it.
    this.jrebelJar = jrebelJar;
    ClassLoader licensingCL = createLicensingCL(parent);
    licensing = loadLicensingImpl(licensingCL);
  }

  private ClassLoader createLicensingCL(ClassLoader parent) {
    try {
      // The loader is built from the jar's file URL and the given parent loader.
      return new JRebelLicensingClassLoader(jrebelJar.toURI().toURL(), parent);
    } catch (MalformedURLException e) {
      JRebelClientAdapter.getInstance().error(e);
      throw new RuntimeException(e);
    }
  }

  private Licensing loadLicensingImpl(ClassLoader classLoader) {
    try {
      // Loads a fixed implementation class by name and instantiates it with its no-argument
      // constructor. Any failure, including a failed cast, is logged and rethrown unchecked, so
      // construction fails.
      Class<?> clazz = classLoader.loadClass("com.talnolio.javarebel.SDKLicensingImpl");
      return (Licensing) clazz.newInstance();
    } catch (Exception e) {
      JRebelClientAdapter.getInstance().error(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void goOffline() throws ActivationException {
    // Without a day count, this goes offline for 1 day.
    goOffline(1);
  }

  @Override
  public void goOffline(int days) throws ActivationException {
    licensing.goOffline(days);
  }

  @Override
  public void goOnline() throws ActivationException {
    licensing.goOnline();
  }

  @Override
  public Either<String,SDKLicenseInfo> activateLicenseToken(String licenseToken) {
    // Removes CR and LF characters, so a token copied across lines is passed as one string.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    return doActivationAction(new ActivationAction<String>() {

      public SDKLicenseInfo activate(String licenseToken) throws ActivationException {
        return licensing.activateFromKey(licenseToken);
      }
    }, licenseToken);
  }

  @Override
  public Either<String,SDKLicenseInfo> activateLicenseToken(String licenseToken, String email) {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Either<String,SDKLicenseInfo> validateLicenseToken(String licenseToken) {
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", "");
    // Goes through doActivationAction; fireActivationEvent is not overridden in this class, so a
    // valid result triggers only the empty base hook.
    return doActivationAction(new ActivationAction<String>() {
      
      public SDKLicenseInfo activate(String license) throws ActivationException {
        return licensing.validateFromKey(license);
      }
    }, licenseToken);
  }

  @Override
  public Either<String,SDKLicenseInfo> activateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {

      public SDKLicenseInfo activate(File license) throws ActivationException {
        return licensing.activateFromFile(license);
      }
    }, licenseFile);
  }

  public Either<String,SDKLicenseInfo> validateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {
      
      public SDKLicenseInfo activate(File license) throws ActivationException {
        return licensing.validateFromFile(license);
      }
    }, licenseFile);
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    try {
      // A valid license yields a status with no message, and an invalid one the no-valid-license
      // message. An ExpiredLicenseException is logged and mapped to the expired message with its
      // license info.
      SDKLicenseInfo license = licensing.getCurrentLicense();

      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        return new LicensingStatus(license, MSG_NO_VALID_LICENSE);
      }
    } catch (ExpiredLicenseException e) {
      JRebelClientAdapter.getInstance().error(e);
      return new LicensingStatus(e.getLicenseInfo(), MSG_LICENSE_EXPIRED);
    }
  }

  @Override
  public void reserveSeat() throws ActivationException {
    throw new UnsupportedOperationException();
  }
}
