/*
 * Runnable that loads a plugin from its URL through PluginManager.loadPluginFromUrl with the flag
 * set to true.
 */
package com.talnolio.javarebel;

import java.net.URL;

final class UrlReloadTask implements Runnable {

    final URL url;

    UrlReloadTask(URL url) {
        this.url = url;
    }

    public void run() {
        PluginManager.loadPluginFromUrl(url, true);
    }

}
