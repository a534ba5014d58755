/*
 * Reduces another detector's version to major.minor plus ".x". Null, or text not starting with
 * digits-dot-digits, gives null.
 */
package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {

  /**
   * Example: "3.2.18.RELEASE" gives group "3.2" and result "3.2.x", while "RELEASE" fails
   * matches() and yields null.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+\\.[0-9]+)[^0-9]?.*");

  private final FrameworkVersionDetector fullVersion;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector fullVersion) {
    this.fullVersion = fullVersion;
  }

  public String detectVersion() {
    String version = fullVersion.detectVersion();
    if (version == null)
      return null;
    
    Matcher m = VERSION_PATTERN.matcher(version);
    
    if (!m.matches())
      return null;
    
    return m.group(1) + ".x";
  }
  
}
