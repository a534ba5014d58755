package com.talnolio.javarebel;

/**
 * System properties for controlling licensing-related behavior.
 */
public interface LicensingKeys extends PropertyKeys {

  /**
   * Read with isTrueProperty, so only a trimmed, case-insensitive "true" enables it; a missing
   * value means false.
   */
  String exitEvalKey = "rebel.exit_eval";
  
  String fatalLicensingKey = "rebel.fatal_licensing";
  
  /** License to be used. */
  String licenseKey = "rebel.license";
  
  /** Asynchronous license check, true by default. */
  String licensingAsyncKey = "rebel.licensing.async";

  /**
   * RebelSettings reads this as an int and uses 1 when it is missing or unparsable.
   */
  String preferredLicenseKey = "rebel.preferred.license";
  
  /** Use the legacy license server, false by default. */
  String legacyLicenseServerKey = "rebel.license_server.legacy";
  
  /** URL to get the license from. */
  String licenseUrlKey = "rebel.license.url";
  
  /** myJrebelHost system property */
  String myJrebelHostKey = "rebel.myjrebel.host";
  /** myJrebelPort system property */
  String myJrebelPortKey = "rebel.myjrebel.port";
  /** Default myJrebelHost, URL without protocol and port */
  String defaultMyJrebelHost = "my.jrebel.com";
  /** default myJrebelPort, port number */
  int defaultMyJrebelPort = 443;

}
