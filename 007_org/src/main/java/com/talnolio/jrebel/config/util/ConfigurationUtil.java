/*
 * Resolves which JRebel agent jar the IDE should use, based on the stored IDE preferences.
 * getConfiguredJRebel switches on the agent selection. The two bundled choices build a jar path
 * under the directory named by the "oracle.home" system property. The third choice uses a path the
 * user entered and turns any failure into InvalidExternalAgentException. The no-argument overload
 * first reads the preferences from the IDE's global Preferences.
 */
package com.talnolio.jrebel.config.util;

import com.talnolio.jrebel.config.RebelIdePreferences;
import com.talnolio.jrebel.util.Logger;

import java.io.File;

import oracle.ide.config.Preferences;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensingCLI;

public final class ConfigurationUtil {

  public static final String JREBEL_EXTENSION_ID = "com.talnolio.jrebel";

  private static final String ORACLE_HOME_PROPERTY = "oracle.home";
  private static final String LEGACY_JAR_PATH = "/jdev/extensions/jr-ide-jdeveloper/legacy/jrebel.jar";
  private static final String GRIFFIN_JAR_PATH = "/jdev/extensions/jr-ide-jdeveloper/jrebel/jrebel.jar";

  /**
   * Each call builds a new CLI licensing object; nothing is cached here.
   */
  public static JRebelLicensing getLicensing() {
    return new JRebelLicensingCLI();
  }

  public static JRebel getConfiguredJRebel(RebelIdePreferences rebelProperties) throws InvalidExternalAgentException {
    switch (rebelProperties.getAgentSelection()) {
      case GRIFFIN:
        return getGriffinJRebelJar();
      case LEGACY:
        return getLegacyJRebelJar();
      case OTHER:
        // Any exception from building the agent from the user-entered path is rethrown as a
        // checked error that names the path.
        try {
          return new JRebel(new File(rebelProperties.getExternalJRebelJarPath()));
        }
        catch (Exception e) {
          throw new InvalidExternalAgentException("Couldn't look up external agent on path " + rebelProperties.getExternalJRebelJarPath(), e);
        }
      // Reached only by an enum value other than the three handled above.
      default:
        throw new IllegalStateException("Unknown agent selection " + rebelProperties.getAgentSelection());
    }
  }

  public static JRebel getConfiguredJRebel() throws InvalidExternalAgentException {
    return getConfiguredJRebel(getRebelIdePreferences());
  }

  public static RebelIdePreferences getRebelIdePreferences() {
    Preferences preferences = Preferences.getPreferences();

    return RebelIdePreferences.getInstance(preferences);
  }

  public static JRebel getGriffinJRebelJar() {
    // Plain string concatenation: with oracle.home "/opt/jdev" the path becomes
    // "/opt/jdev/jdev/extensions/jr-ide-jdeveloper/jrebel/jrebel.jar".
    return new JRebel(new File(getOracleHomeDir() + GRIFFIN_JAR_PATH));
  }

  public static JRebel getLegacyJRebelJar() {
    return new JRebel(new File(getOracleHomeDir() + LEGACY_JAR_PATH));
  }

  private static String getOracleHomeDir() {
    // trimToNull makes an unset, empty or whitespace-only property count as missing; the error is
    // logged before it is thrown.
    String oracleHome = StringUtils.trimToNull(System.getProperty(ORACLE_HOME_PROPERTY));

    if (oracleHome == null) {
      String errorMessage = "'" + ORACLE_HOME_PROPERTY + "' system property not defined";
      Logger.error(errorMessage);
      throw new IllegalStateException(errorMessage);
    }

    return oracleHome;
  }
}
