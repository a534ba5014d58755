/*
 * A Runnable that loads the plugin jar at one URL as a selected plugin.
 */
package com.talnolio.javarebel;

import java.net.URL;

final class PluginFileTask implements Runnable {
  final URL url;

  PluginFileTask(URL url) {
    this.url = url;
  }

  public void run() {
    LogFlusher.loadPluginFromUrl(url, true);
  }
}
