/*
 * Runnable that, when run, loads a plugin from its stored jar URL through
 * PluginManager.loadPluginFromUrl with the flag false.
 */
package com.talnolio.javarebel;

import java.net.URL;

class PluginJarTask implements Runnable {

    final URL          url;

    final PluginJarVisitor owner;

    PluginJarTask(PluginJarVisitor owner, URL url) {
        this.owner = owner;
        this.url = url;
    }

    public void run() {
        PluginManager.loadPluginFromUrl(url, false);
    }
}
