/*
 * Shared constants: system property keys, configuration file names, an environment variable name,
 * a version number and base addresses for several service environments. RebelSettings implements
 * this interface, so it uses these names without qualification.
 */
package com.talnolio.javarebel;

public interface RebelConstants {
  String BASE_PROPERTY = "rebel.base";
  String ENV_BASE = "REBEL_BASE";
  String METADATA_PATH_PROPERTY = "rebel.metadata.path";
  /**
   * Same key that RebelSettings reads for getUser, which falls back to the user.name system
   * property.
   */
  String USER_PROPERTY = "rebel.user";
  String JREBEL_PROPERTIES_FILE = "jrebel.properties";
  String REBEL_PROPERTIES_FILE = "rebel.properties";
  String PROPERTIES_VERSION = "rebel.properties.version";
  String PREFERRED_LICENSE = "rebel.preferred.license";
  String LICENSE_URL = "rebel.license.url";
  String LICENSE_EMAIL = "rebel.license.email";
  String LICENSE = "rebel.license";

  String METRICS_TEST_STORAGE = "rebel.metrics.use_test_storage";

  String VERSION_FILE = "jrebel-version";

  /**
   * Same key RebelSettings reads directly for getStatsTime.
   */
  String STATS_TIME = "rebel.stats.time";

  int VERSION_NUMBER = 146;

  /**
   * Ends with a dot, so a full key is formed by appending a suffix to this prefix.
   */
  String PROJECT_PATH_PREFIX = "rebel.projectpath.";
  String IDE_CONSOLE_LOG = "rebel.ide.console_log";
  String SUPPRESS_USER_AGENT_VERSION = "rebel.http.suppress-user-agent-version";

  String PROFILE = "rebel.profile";

  String HEADLESS_URL_PROPERTY = "headless.url";
  String API_URL_PROPERTY = "api.url";
  String ZT_COM_URL_PROPERTY = "zeroturnaround_com.url";

  String STAGING_HEADLESS_URL = "http://headless-staging.vendor.example";
  String STAGING_API_URL = "https://api-staging.vendor.example";
  String STAGING_WWW_URL = "http://www-staging.vendor.example";
  String LOCAL_HEADLESS_URL = "http://headless-local.vendor.example";
  String LOCAL_API_URL = "http://api-local.vendor.example";
  String LOCAL_WWW_URL = "http://www-local.vendor.example";
  String PRODUCTION_HEADLESS_URL = "http://headless.vendor.example";
  String PRODUCTION_API_URL = "https://api.vendor.example";
  String WEBSITE_URL = "http://product.example";
}
