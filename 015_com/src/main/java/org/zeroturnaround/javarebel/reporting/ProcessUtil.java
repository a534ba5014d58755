package org.zeroturnaround.javarebel.reporting;

import com.talnolio.javarebel.ConfigProperties;

import java.util.Locale;

/**
 * Facts about the running process that go with every metrics message.
 */
public class ProcessUtil {

  /**
   * The name of the environment profile this process runs with ("rebel.profile", lowercased),
   * "production" when none is configured.
   */
  public static String getEnvName() {
    return ConfigProperties.getString("rebel.profile", "production").toLowerCase(Locale.US);
  }
}
