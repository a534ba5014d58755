package org.zeroturnaround.javarebel.util;

/**
 * Contract for different strategies for detection framework's version.
 * 
 */
public interface FrameworkVersionDetector
{

  /**
   * Detect version of framework.
   * @return version or <code>null</code> if not detected.
   */
  public String detectVersion();
}
