/*
 * Decides, for each given path, whether it should be scanned.
 */
package org.zeroturnaround.javarebel.weblogic;

public interface JrScannedPathsTracker {
  boolean jrShouldScan(String path);
}
