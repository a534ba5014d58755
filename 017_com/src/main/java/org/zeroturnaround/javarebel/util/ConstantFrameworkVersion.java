/*
 * Detector that always returns a version fixed at construction, either given as text or built from
 * numbers.
 */
package org.zeroturnaround.javarebel.util;

public class ConstantFrameworkVersion implements FrameworkVersionDetector {

  private final String version;

  public ConstantFrameworkVersion(String version) {
    this.version = version;
  }

  public ConstantFrameworkVersion(int major, int minor) {
    // Example: (2, 5) gives "2.5.x", and the three-number form below turns (2, 5, 6) into "2.5.6".
    version = major + "." + minor + ".x";
  }

  public ConstantFrameworkVersion(int major, int minor, int release) {
    version = major + "." + minor + "." + release;
  }

  public String detectVersion() {
    return version;
  }

}
