/*
 * Resolves the active environment once, at class initialization, from the rebel.profile setting
 * (default production) into a RebelEnvironment holding its name and three URLs.
 * normalizeEnvironment lowercases the name and accepts it only if it is a built-in name or if some
 * property key starts with rebel.profile.<name>. loadEnvironment then picks built-in default URLs
 * and lets rebel.profile.<name>.* keys override each of them. Any exception is thrown from the
 * static initializer, so the class fails to initialize and getEnvironment cannot be used.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.Locale;

public class EnvironmentResolver {

  private static final Logger LOG = LoggerFactory.getLogger(EnvironmentResolver.class);

  private static final RebelEnvironment ENVIRONMENT = loadEnvironment();

  public static RebelEnvironment getEnvironment() {
    return ENVIRONMENT;
  }

  private static String normalizeEnvironment(String environment) {
    final String lower = environment.toLowerCase(Locale.US);

    final boolean standardEnvironment = Arrays.asList(
        EnvironmentNames.ENV_LOCAL,
        EnvironmentNames.ENV_STAGING,
        EnvironmentNames.ENV_PRODUCTION).contains(lower);

    // Keys are compared case-sensitively against the lowercased name, so a profile of QA is
    // accepted only if keys such as rebel.profile.qa.api.url exist.
    final boolean customEnvironment = ConfigProperties.getSettings().getSource().getAllProperties().keySet()
        .stream()
        .map(Object::toString)
        .anyMatch(key -> key.startsWith("rebel.profile." + lower + "."));

    if (standardEnvironment || customEnvironment) {
      return lower;
    } else {
      throw new RuntimeException("No such environment: " + environment);
    }
  }

  private static RebelEnvironment loadEnvironment() {
    PropertyReader settings = ConfigProperties.getSettings();

    final String envName = settings.getString("rebel.profile", EnvironmentNames.ENV_PRODUCTION);
    if (envName == null) {
      return null;
    }

    final String e = normalizeEnvironment(envName);
    String defaultHeadlessUrl;
    String defaultApiUrl;
    String defaultWwwUrl;
    switch (e) {
      case EnvironmentNames.ENV_LOCAL:
        defaultHeadlessUrl = "http://headless-local.vendor.example";
        defaultApiUrl = "http://api-local.vendor.example";
        defaultWwwUrl = "http://www-local.vendor.example";
        break;
      case EnvironmentNames.ENV_STAGING:
        defaultHeadlessUrl = "http://headless-staging.vendor.example";
        defaultApiUrl = "https://api-staging.vendor.example";
        defaultWwwUrl = "http://www-staging.vendor.example";
        break;
      case EnvironmentNames.ENV_PRODUCTION:
        defaultHeadlessUrl = "http://headless.vendor.example";
        defaultApiUrl = "https://api.vendor.example";
        defaultWwwUrl = "http://www.vendor.example";
        break;
      // Custom environments get no defaults, so all three URL keys must be set for them, or the
      // check below throws.
      default:
        defaultHeadlessUrl = null;
        defaultApiUrl = null;
        defaultWwwUrl = null;
    }

    String headlessKey = profileKey(e, "headless.url");
    String apiKey = profileKey(e, "api.url");
    String wwwKey = profileKey(e, "zeroturnaround_com.url");

    String headlessUrl = settings.getString(headlessKey, defaultHeadlessUrl);
    String apiUrl = settings.getString(apiKey, defaultApiUrl);
    String wwwUrl = settings.getString(wwwKey, defaultWwwUrl);

    // Example: rebel.profile=qa with only rebel.profile.qa.api.url set resolves the headless and
    // www URLs to null, logs all four keys and throws.
    if (headlessUrl != null && wwwUrl != null && apiUrl != null) {
      return new RebelEnvironment(e, headlessUrl, apiUrl, wwwUrl);
    } else {
      LOG.error("Selected environment is partially configured.");
      LOG.error("{}={}", "rebel.profile", e);
      LOG.error("{}={}", headlessKey, headlessUrl);
      LOG.error("{}={}", wwwKey, wwwUrl);
      LOG.error("{}={}", apiKey, apiUrl);
      throw new RuntimeException("Invalid test environment configuration");
    }
  }

  /**
   * For example, staging and api.url give rebel.profile.staging.api.url.
   */
  private static String profileKey(String e, String k) {
    return "rebel.profile." + e + "." + k;
  }
}
