/*
 * Declares one method that reports a detected version as a String.
 */
package org.zeroturnaround.javarebel.util;

public interface FrameworkVersion {

  public String detectVersion();

}
