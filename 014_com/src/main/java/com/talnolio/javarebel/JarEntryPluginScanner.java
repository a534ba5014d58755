/*
 * Visits the entries of the rebel jar and, for each .jar entry whose name starts with the plugins
 * directory name, builds a nested jar: URL and submits a ZipPluginLoadTask to the shared executor.
 * Each returned future is appended to the caller's list so the caller can wait for every embedded
 * plugin together with the other plugin sources.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;

final class JarEntryPluginScanner implements ZipEntryVisitor {
  final File rebelJar;
  final List futures;
  final ExecutorService executor;

  JarEntryPluginScanner(File rebelJar, List futures, ExecutorService executor) {
    this.rebelJar = rebelJar;
    this.futures = futures;
    this.executor = executor;
  }

  public void visitEntry(ZipEntry entry) throws IOException {
    if (entry.getName().startsWith(PluginManager.PLUGINS_DIR) && entry.getName().endsWith(".jar")) {
      // For example, /opt/rebel/rebel.jar with entry plugins/foo.jar gives
      // jar:file:/opt/rebel/rebel.jar!/plugins/foo.jar.
      URL url = new URL("jar:" + rebelJar.toURI().toURL() + "!/" + entry.getName());
      futures.add(executor.submit(new ZipPluginLoadTask(this, url), null));
    }
  }
}
