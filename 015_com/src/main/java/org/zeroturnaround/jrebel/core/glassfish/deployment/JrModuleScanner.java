/*
 * One void method, jrAddScanDirectory, which takes a java.io.File directory.
 */
package org.zeroturnaround.jrebel.core.glassfish.deployment;

import java.io.File;

public interface JrModuleScanner {
  public void jrAddScanDirectory(File directory);
}
