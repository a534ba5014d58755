/*
 * Reduces the version reported by another detector to major.minor followed by ".x", returning null
 * when the inner version is null or does not start with digits, a dot and digits.
 */
package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A decorator for {@link FrameworkVersionDetector} that strips bugfix version so that {@code 3.4.5} becomes {@code 3.4.x}.
 */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {
  /**
   * Group 1 is the greedy major.minor part, e.g. "3.4.5" gives "3.4", and "3.4" alone also
   * matches; "5" does not.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+\\.[0-9]+)[^0-9]?.*");

  private final FrameworkVersionDetector fullVersion;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector fullVersion) {
    this.fullVersion = fullVersion;
  }

  @Override
  public String detectVersion() {
    String fullVersionStr = fullVersion.detectVersion();
    if(fullVersionStr == null) {
      return null;
    }
    Matcher m = VERSION_PATTERN.matcher(fullVersionStr);
    if(m.matches()) {
      String baseVersion = m.group(1);
      return baseVersion + ".x";
    }
    return null;
  }
}
