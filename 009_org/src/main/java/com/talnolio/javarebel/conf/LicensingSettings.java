/*
 * Reads licensing settings through RebelConf. The fatal-licensing and exit-eval flags are read
 * once, when the class is initialized, while the other getters read the configuration again on
 * every call, so later changes to the properties show up only in those.
 */
package com.talnolio.javarebel.conf;

import com.talnolio.javarebel.d;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocatorFactory;

/**
 * Static configuration facade. Contains JRebel settings.
 */
public final class LicensingSettings implements LicensingProperties {

  /**
   * Read once at class initialization and defaulting to false, so later changes to the property
   * are not seen.
   */
  private static final boolean FATAL_LICENSING = RebelConf.getBooleanOrDefault(FATAL_LICENSING_KEY, false);

  /**
   * @see LicensingProperties#FATAL_LICENSING_KEY
   */
  private static boolean isFatalLicensing() {
    return FATAL_LICENSING;
  }

  private static final boolean EXIT_EVAL = RebelConf.getBooleanOrDefault(EXIT_EVAL_KEY, false);

  /**
   * @see LicensingProperties#EXIT_EVAL_KEY
   */
  private static boolean isExitEval() {
    return EXIT_EVAL;
  }

  /**
   * @see LicensingProperties#MYJREBEL_HOST_KEY
   */
  private static String myJRebelHost() {
    return RebelConf.getString(MYJREBEL_HOST_KEY, MYJREBEL_HOST_DEFAULT);
  }

  /**
   * @see LicensingProperties#MYJREBEL_PORT_KEY
   */
  private static int myJRebelPort() {
    return RebelConf.getInteger(MYJREBEL_PORT_KEY, MYJREBEL_PORT_DEFAULT);
  }

  public static String myJRebelUrl() {
    return String.format("https://%s:%d", RebelConf.getString(MYJREBEL_HOST_KEY, MYJREBEL_HOST_DEFAULT), myJRebelPort());
  }

  public static boolean hasCustomMyJRebelServer() {
    // A server counts as custom when either the port or the host differs from its default. For
    // example, port 8443 with the default host returns true.
    if (myJRebelPort() == MYJREBEL_PORT_DEFAULT && RebelConf.getString(MYJREBEL_HOST_KEY, MYJREBEL_HOST_DEFAULT).equals(MYJREBEL_HOST_DEFAULT)) {
      return false;
    }
    return true;
  }

  public static String licenseUrl() {
    return RebelConf.getProperty("rebel.license.url");
  }

  public static String licenseEmail() {
    return RebelConf.getProperty("rebel.license.email");
  }

  public static String license() {
    return RebelConf.getProperty("rebel.license");
  }

  public static int preferredLicense() {
    return RebelConf.getInteger("rebel.preferred.license", 1);
  }

  public static File rebelJarDir() {
    // Returns null when the agent locator gives no jar path.
    File rebelJarPath = AgentLocatorFactory.getInstance().getRebelJarPath();
    if (rebelJarPath == null) {
      return null;
    }
    return rebelJarPath.getParentFile();
  }

  public static File metaDataDir() {
    return RebelFileLayout.getPreferredMetaDataDir();
  }

  public static String licensingUserAgent() {
    String email = RebelConf.getProperty("rebel.license.email");
    String guid = d.a();
    // A missing email is formatted as the text "null", because String.format prints null that way.
    return String.format("JRebel-Licensing/%s; Email:%s; Guid:%s", RebelConf.getRebelVersion(), email, guid);
  }

}
