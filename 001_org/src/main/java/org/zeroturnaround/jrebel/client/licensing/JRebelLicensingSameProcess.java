/*
 * Forwards licensing calls, within the current process, to a Licensing implementation loaded from
 * the given jar through its own class loader. The constructor builds that loader and creates the
 * implementation once. Each token or file activation and validation method wraps one call to that
 * implementation in a small callback and hands it to doActivationAction from the base class, which
 * returns an Either. getLicensingStatus maps the current license, or a caught licensing exception,
 * to a LicensingStatus with a message. Seat, trial and activation-status operations throw
 * UnsupportedOperationException.
 */
package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Calendar;

import org.zeroturnaround.common.Either;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Licensing implementation that runs in the same process.
 * Loads Licensing implementation from JRebelJar file
 */
public class JRebelLicensingSameProcess extends JRebelLicensing {

  private final Licensing licensing;
  private final File jrebelJar;
  
  /**
   * @param jrebelJar location of JRebelJar
   * @param parent parent classloader
   */
  public JRebelLicensingSameProcess(JRebelConfiguration config, File jrebelJar, ClassLoader parent, String ideId) {
    super(config, ideId);
    this.jrebelJar = jrebelJar;
    // jrebelJar must be assigned before this call, because createLicensingCL reads the field to
    // build the jar URL; reversing the two lines would throw a NullPointerException during
    // construction.
    licensing = loadLicensingImpl(createLicensingCL(parent));
  }
  
  /**
   * Create classloader which can load JRebel SDK Licensing implementation
   */
  private ClassLoader createLicensingCL(ClassLoader parent) {
    try {
      // A malformed URL is reported to the client adapter and rethrown unchecked, so the
      // constructor fails instead of leaving the licensing field unset.
      return new JRebelLicensingClassLoader(jrebelJar.toURI().toURL(), parent);
    } catch (MalformedURLException e) {
      JRebelClientAdapter.getInstance().error(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Load licensing implementation
   */
  private Licensing loadLicensingImpl(ClassLoader classLoader) {
    try {
      // The class is loaded through the jar-backed loader and built with its no-argument
      // constructor; a missing class, a constructor failure or a ClassCastException on the next
      // line are all caught below, logged and rethrown unchecked.
      Class<?> clazz = classLoader.loadClass("com.talnolio.javarebel.SDKLicensingImpl");
      return (Licensing) clazz.newInstance();
    } catch(Exception e) {
      JRebelClientAdapter.getInstance().error(e);
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public void goOffline() throws Licensing.ActivationException {
    // The parameterless form delegates with a period of one day.
    goOffline(1);
  }
  
  @Override
  public void goOffline(int days) throws Licensing.ActivationException {
    licensing.goOffline(days);
  }

  @Override
  public void goOnline() throws Licensing.ActivationException {
    licensing.goOnline();
  }

  @Override
  public Either<String, Licensing.SDKLicenseInfo> activateLicenseToken(String licenseToken, String email) {
    // Carriage returns and line feeds are stripped so that a token pasted over several lines
    // becomes one string, for example "AB\r\nCD" becomes "ABCD"; a null token throws
    // NullPointerException here.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", ""); 
    
    return doActivationAction(new ActivationAction<String>() {
      @Override
      public Licensing.SDKLicenseInfo activate(String license) throws Licensing.ActivationException {
    	// Only the key reaches the implementation: the email parameter is not forwarded, and the
    	// second argument is passed as null.
    	return licensing.activateFromKey(license, null);
      }
    }, licenseToken);
  }
  
  @Override
  public Either<String, Licensing.SDKLicenseInfo> activateLicenseTokenWithException(String licenseToken, String email) throws Licensing.ActivationException {
	  throw new RuntimeException("Not implemented");
  }	    

  @Override
  public Either<String, Licensing.SDKLicenseInfo> validateLicenseToken(String licenseToken) {
    // Applies the same line-break stripping as activation, so a token accepted by one method is
    // read the same way by the other.
    licenseToken = licenseToken.replaceAll("(\\r|\\n)", ""); 

    return doActivationAction(new ActivationAction<String>() {
      @Override
      public Licensing.SDKLicenseInfo activate(String license) throws Licensing.ActivationException {
        return licensing.validateFromKey(license);
      }
    }, licenseToken);
  }

  @Override
  public Either<String, Licensing.SDKLicenseInfo> activateLicenseFile(File licenseFile) {
    // The file is passed through unchanged; unlike the token methods, no input is normalised here.
    return doActivationAction(new ActivationAction<File>() {
      @Override
      public Licensing.SDKLicenseInfo activate(File license) throws Licensing.ActivationException {
        return licensing.activateFromFile(license);
      }
    }, licenseFile);
  }
  
  @Override
  public Either<String, Licensing.SDKLicenseInfo> validateLicenseFile(File licenseFile) {
    return doActivationAction(new ActivationAction<File>() {
      @Override
      public Licensing.SDKLicenseInfo activate(File license) throws Licensing.ActivationException {
        return licensing.validateFromFile(license);
      }
    }, licenseFile);
  }

  @Override
  public LicensingStatus getLicensingStatus() {
    Licensing.SDKLicenseInfo license;
    try {
      // Validity only selects the message: a valid license gives a null message, and an invalid
      // one still has its info kept in the status.
      license = licensing.getCurrentLicense();
      if (license.isValid()) {
        return new LicensingStatus(license, null);
      } else {
        return new LicensingStatus(license, "You do not have a valid license!");
      }
    } catch (Licensing.ExpiredLicenseException e) {
      JRebelClientAdapter.getInstance().error(e);
      return new LicensingStatus(e.getLicenseInfo(), "Your JRebel license has expired!");
    } catch (Licensing.ActivationException e) {
      JRebelClientAdapter.getInstance().error(e);
      return new LicensingStatus(e.getLicenseInfo(), "You do not have a valid license!");
    }
  }

  @Override
  public LicensingStatus reserveSeat() throws Licensing.ActivationException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Boolean isTrialFootstepDetected() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Calendar getFoundTrialLicenseEndDate() {
    throw new UnsupportedOperationException();
  }

  @Override
  public LicensingStatus getActivationStatus() {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public boolean isTrialRegistrationAvailable() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Either<String, Licensing.SDKLicenseInfo> registerTrial(TrialRegistrationFormData data) {
    throw new UnsupportedOperationException();
  }
}
