/*
 * Builds a PersistentByteStore over a file named fileName inside the run temp directory, and run()
 * performs the same creation so the object can be passed as a privileged action.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
* Separate class for class cache creation.
*/
class ClassCacheCreator implements SecurityController.PrivilegedAction {

  final String fileName;
  final String cacheName;

  ClassCacheCreator(String fileName, String cacheName) {
    this.fileName = fileName;
    this.cacheName = cacheName;
  }

  public PersistentByteStore createCache() {
    // If the run temp directory no longer exists, this is logged at info level and null is
    // returned without recreating it.
    if (!TempIntegrationFactory.getInstance().getRunTemp().exists()) {
      PersistentByteStore.log.info("Probably shutdown in process, run temp dir {} does no exists anymore",
                                TempIntegrationFactory.getInstance().getRunTemp());
      return null;
    }

    try {
      File file = new File(TempIntegrationFactory.getInstance().getRunTemp(), fileName);
      return new PersistentByteStore(cacheName, file);
    } catch (Throwable t) {
      PersistentByteStore.log.error("Failed to create class cache", t);
    }
    return null;
  }

  @Override
  public Object run() {
    return createCache();
  }
}
