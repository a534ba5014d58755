package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@link FrameworkVersion} that returns only the first two parts of the detected version followed by {@code .x}.
 * E.g if {@linkplain FrameworkVersion#detectVersion()} returns {@code 2.4.3} this will return {@code 2.4.x}
 */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersion{
  /**
   * Needs at least three dot-separated parts, so "2.4" is returned unchanged. "10.2.1-SNAPSHOT"
   * becomes "10.2.x", because everything after the second dot is dropped.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+\\.[0-9]+)\\..*");
  private final FrameworkVersion fullVersion;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersion fullVersion) {
    this.fullVersion = fullVersion;
  }

  @Override
  public String detectVersion() {
    String version = fullVersion.detectVersion();
    Matcher matcher = VERSION_PATTERN.matcher(version);
    if (matcher.matches()) {
      return matcher.group(1) + ".x";
    }
    return version;
  }
}
