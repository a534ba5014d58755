/*
 * Returns a fixed version string chosen at construction.
 */
package org.zeroturnaround.javarebel.util;

public class ConstantFrameworkVersion implements FrameworkVersionDetector
{
  private final String version;

  public ConstantFrameworkVersion(String version)
  {
    this.version = version;
  }
  
  public ConstantFrameworkVersion(int major, int minor) {
    // Two-part form leaves the patch level open: (3, 1) gives "3.1.x".
    this.version = major + "." + minor + ".x";
  }
  
  public ConstantFrameworkVersion(int major, int minor, int revision) {
    // (3, 1, 4) gives "3.1.4".
    this.version = major + "." + minor + "." + revision;
  }

  public String detectVersion()
  {
    return version;
  }
}
