/*
 * Declares a single no-argument run method with no result or checked exceptions.
 */
package org.zeroturnaround.javarebel.cloud;

public interface CloudDetector {
  void run();
}
