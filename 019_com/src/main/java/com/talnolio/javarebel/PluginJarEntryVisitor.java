/*
 * Visits a zip file's entries and loads every entry under the plugins directory name ending in
 * .jar as a plugin, without enabling it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;

final class PluginJarEntryVisitor implements ZipEntryVisitor {
  final File file;

  PluginJarEntryVisitor(File file) {
    this.file = file;
  }

  @Override
  public void visit(ZipEntry e) throws IOException {
    if (e.getName().startsWith(PluginLoader.PLUGINS_DIR) && e.getName().endsWith(".jar")) {
      // Builds a nested URL such as jar:file:/x/r.jar!/plugins/a.jar.
      PluginLoader.loadPluginJar(new URL("jar:" + file.toURI().toURL() + "!/" + e.getName()), false);
    }
  }
}
