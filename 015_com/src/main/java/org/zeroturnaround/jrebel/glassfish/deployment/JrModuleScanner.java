/*
 * Receives directories to scan; ArchiveUtil.jrScanMapped passes each mapped source directory here.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import java.io.File;

public interface JrModuleScanner {

  void jrAddScanDirectory(File f);
  
}
