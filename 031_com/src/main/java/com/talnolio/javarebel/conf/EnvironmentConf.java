/*
 * Works out once, when the class is first loaded, which environment is active and its three base
 * URLs. resolveActiveEnvironment reads "rebel.profile" (default "production") from RebelConf's
 * property manager, checks and lowercases the name, takes built-in URL defaults for known names,
 * and lets "rebel.profile.<name>.<suffix>" properties override each one. An unknown name or a
 * missing URL throws during static initialization, which Java reports as
 * ExceptionInInitializerError, so using the class fails instead of handing out a partial
 * environment.
 */
package com.talnolio.javarebel.conf;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentConf {

  private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConf.class);
  /**
   * Computed a single time, so getActiveEnvironment returns the same instance on every call, or
   * null if the profile name resolved to null.
   */
  private static final Environment ACTIVE_ENVIRONMENT = resolveActiveEnvironment();

  public static Environment getActiveEnvironment() {
    return ACTIVE_ENVIRONMENT;
  }

  private static String validateAndNormalizeEnvironmentName(String testEnvName) {
    // Locale.US keeps lowercasing independent of the JVM default locale, so "STAGING" becomes
    // "staging" even under a Turkish locale.
    String envName = testEnvName.toLowerCase(Locale.US);
    // Besides the built-in environments, any profile with at least one "rebel.profile.<name>." property is accepted
    boolean testEnvExists = Arrays.asList(
        "local",
        "staging",
        "production"
    ).contains(envName) ||

        RebelConf.getPropertyManager()
            .getPropertyResolver()
            .getProperties()
            .keySet()
            .stream()
            .map(Object::toString)
            .anyMatch(e -> e.startsWith("rebel.profile." + envName + "."));

    if (testEnvExists) {
      return envName;
    } else {
      // The message keeps the name as configured, before lowercasing.
      throw new RuntimeException("No such environment: " + testEnvName);
    }
  }


  private static Environment resolveActiveEnvironment() {
    final PropertyManager propertyManager = RebelConf.getPropertyManager();

    final String testEnvConfiguredName = propertyManager.getString("rebel.profile", "production");
    // A null name gives a null active environment rather than an exception.
    if (testEnvConfiguredName == null) {
      return null;
    }

    final String environmentName = validateAndNormalizeEnvironmentName(testEnvConfiguredName);
    String defaultHeadlessUrl;
    String defaultAPIUrl;
    String defaultZeroturnaroundComUrl;

    // Matches on the normalized name, so "Production" also gets the production defaults.
    switch (environmentName) {
      case "local":
        defaultHeadlessUrl = "http://headless-local.vendor.example";
        defaultAPIUrl = "http://api-local.vendor.example";
        defaultZeroturnaroundComUrl = "http://www-local.vendor.example";
        break;
      case "staging":
        defaultHeadlessUrl = "http://headless-staging.vendor.example";
        defaultAPIUrl = "http://api-staging.vendor.example";
        defaultZeroturnaroundComUrl = "http://www-staging.vendor.example";
        break;
      case "production":
        defaultHeadlessUrl = "http://headless.vendor.example";
        defaultAPIUrl = "http://api.vendor.example";
        defaultZeroturnaroundComUrl = "http://product.example";
        break;

      default:
        // Custom environments have no defaults; all URLs must come from properties
        defaultHeadlessUrl = null;
        defaultAPIUrl = null;
        defaultZeroturnaroundComUrl = null;
    }

    final String propertyHeadless = formatPropertyNameForEnvironment(environmentName, "headless.url");
    final String propertyAPI = formatPropertyNameForEnvironment(environmentName, "api.url");
    final String propertyZeroturnaround = formatPropertyNameForEnvironment(environmentName, "zeroturnaround_com.url");

    // A property set for a built-in environment replaces its default URL.
    final String headlessUrl = propertyManager.getString(propertyHeadless, defaultHeadlessUrl);
    final String apiURL = propertyManager.getString(propertyAPI, defaultAPIUrl);
    final String zeroturnaroundComUrl = propertyManager.getString(propertyZeroturnaround, defaultZeroturnaroundComUrl);

    // For a custom profile, this fires whenever any of the three properties is absent, since those
    // profiles have no defaults.
    if (headlessUrl == null || zeroturnaroundComUrl == null || apiURL == null) {
      LOG.error("Selected environment is partially configured.");
      LOG.error("{}={}", "rebel.profile", environmentName);
      LOG.error("{}={}", propertyHeadless, headlessUrl);
      LOG.error("{}={}", propertyZeroturnaround, zeroturnaroundComUrl);
      LOG.error("{}={}", propertyAPI, apiURL);
      throw new RuntimeException("Invalid test environment configuration");
    }

    return new Environment(environmentName, headlessUrl, apiURL, zeroturnaroundComUrl);
  }

  /**
   * For example, envName "qa" with suffix "api.url" gives "rebel.profile.qa.api.url".
   */
  private static String formatPropertyNameForEnvironment(String envName, String propertySuffix) {
    return "rebel.profile." + envName + "." + propertySuffix;
  }

}
