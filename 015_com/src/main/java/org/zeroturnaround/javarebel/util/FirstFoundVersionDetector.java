package org.zeroturnaround.javarebel.util;

import java.util.Arrays;
import java.util.List;

/**
 * Asks each detector in list order and returns the first non-null version, or null when none finds
 * one or the list is empty.
 */
public class FirstFoundVersionDetector implements FrameworkVersionDetector
{
  private final List<FrameworkVersionDetector> detectors;

  public FirstFoundVersionDetector(FrameworkVersionDetector... detectors)
  {
    // Arrays.asList wraps the array without copying, so later writes to it are seen here.
    this.detectors = Arrays.asList(detectors);
  }
  
  public FirstFoundVersionDetector(List<FrameworkVersionDetector> detectors)
  {
    // The list is kept as passed, not copied.
    this.detectors = detectors;
  }
  
  @Override
  public String detectVersion()
  {
    String version;
    for (FrameworkVersionDetector detector : detectors) {
      version = detector.detectVersion();
      if (version != null) {
        return version;
      }
    }
    return null;
  }
}
