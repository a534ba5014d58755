/*
 * Shared names for system properties, environment variables, settings keys, file names and service
 * URLs. Interface fields are implicitly public static final. These are compile-time constants, so
 * classes using them copy the values at compile time and must be recompiled when one changes.
 */
package com.talnolio.javarebel;

public interface RebelConstants {

  String baseProperty = "rebel.base";

  String baseEnvVar = "REBEL_BASE";

  String metadataPathProperty = "rebel.metadata.path";

  String userProperty = "rebel.user";

  String jrebelPropertiesFile = "jrebel.properties";

  String rebelPropertiesFile = "rebel.properties";

  String rebelPropertiesVersionKey = "rebel.properties.version";

  String preferredLicenseKey = "rebel.preferred.license";

  String licenseUrlKey = "rebel.license.url";

  String licenseEmailKey = "rebel.license.email";

  public String licenseKey = "rebel.license";

  public String metricsUseTestStorageKey = "rebel.metrics.use_test_storage";

  public String versionFileName = "jrebel-version";

  public String statsTimeKey = "rebel.stats.time";

  public int protocolVersion = 146;

  public String projectPathPrefix = "rebel.projectpath.";

  public String ideConsoleLogKey = "rebel.ide.console_log";

  public String suppressUserAgentVersionKey = "rebel.http.suppress-user-agent-version";

  public String profileKey = "rebel.profile";

  /**
   * These three keys name URL settings. The constants below give staging, local and default values
   * for the headless, api and www addresses, though the default set has a home URL rather than a
   * www one.
   */
  String headlessUrlKey = "headless.url";

  String apiUrlKey = "api.url";

  String vendorUrlKey = "zeroturnaround_com.url";

  String headlessStagingUrl = "http://headless-staging.vendor.example";

  String apiStagingUrl = "https://api-staging.vendor.example";

  String wwwStagingUrl = "http://www-staging.vendor.example";

  String headlessLocalUrl = "http://headless-local.vendor.example";

  String apiLocalUrl = "http://api-local.vendor.example";

  String wwwLocalUrl = "http://www-local.vendor.example";

  String headlessUrl = "http://headless.vendor.example";

  String apiUrl = "https://api.vendor.example";

  String homeUrl = "http://product.example";

}
