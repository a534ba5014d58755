/*
 * Runnable that loads one plugin named by the rebel.plugins property, passing its URL to
 * PluginManager.loadDependentPlugin with the flag set to true.
 */
package com.talnolio.javarebel;

import java.net.URL;

final class ConfiguredPluginTask implements Runnable {
  final URL url;

  ConfiguredPluginTask(URL url) {
    this.url = url;
  }

  public void run() {
    PluginManager.loadDependentPlugin(url, true);
  }
}
