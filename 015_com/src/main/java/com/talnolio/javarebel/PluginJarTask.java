/*
 * Runnable that loads a plugin from a jar file on disk with force set, so the plugin's id is added
 * to the enabled set; a malformed URL is only logged at debug level.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;

class PluginJarTask implements Runnable {
  
  final File jarFile;
  
  PluginJarTask(File jarFile) {
    this.jarFile = jarFile;
  }

  @Override
  public void run() {
    try {
      PluginManager.loadDependentPlugin(this.jarFile.toURI().toURL(), true);
    } catch (MalformedURLException e) {
      PluginManager.log.debug(e.getMessage() + " for " + this.jarFile, e);
    }
  }
}
