/*
 * A scan visitor that adds to the given list the name of each zip entry that starts with the
 * plugins prefix and ends in .jar, such as plugins/a.jar.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;

final class PluginJarCollector implements ZipEntryVisitor {
  final List entryNames;

  PluginJarCollector(List entries) {
    this.entryNames = entries;
  }

  @Override
  public void visit(ZipEntry entry) throws IOException {
    if (entry.getName().startsWith(LogFlusher.PLUGINS_DIR) && entry.getName().endsWith(".jar")) {
      entryNames.add(entry.getName());
    }
  }
}
