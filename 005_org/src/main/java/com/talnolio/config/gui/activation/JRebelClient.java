/*
 * Wraps a JRebel client jar, refusing one without the activation API, and hands out its licensing
 * object for the standalone environment, both directly and through the LicensingGetter interface.
 */
package com.talnolio.config.gui.activation;

import java.io.File;

import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingGetter;

public final class JRebelClient extends JRebel implements LicensingGetter {

  final private File theClientJar;

  final private JRebelConfiguration configuration;

  public JRebelClient(File jarFile) {
    // The base class is built from the jar first; hasActivationAPI is then checked on it, and a
    // failure makes the constructor throw IllegalArgumentException.
    super(jarFile);
    this.theClientJar = jarFile;

    if (!hasActivationAPI()) {
        throw new IllegalArgumentException("There is not any Activation API in the client JAR");
    }

    this.configuration = JRebelConfiguration.getDefault();
  }

  /**
   * Each call passes the current default configuration and the standalone environment tag, not the
   * stored configuration field.
   */
  public JRebelLicensing getLicensing() {
    return super.getLicensing(JRebelConfiguration.getDefault(), "standalone");
  }

  /**
   * Null gives false; otherwise File.equals compares abstract paths, so a relative and an absolute
   * path to the same jar count as different.
   */
  public boolean isTheSameJar(File jarFile) {
    if (jarFile == null) {
      return false;
    }
    return theClientJar.equals(jarFile);
  }

  public JRebelConfiguration getConfiguration() {
    return configuration;
  }


  @Override
  public JRebelLicensing getLicensing2() {
    return getLicensing();
  }
}
