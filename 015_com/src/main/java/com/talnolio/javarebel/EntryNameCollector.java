/*
 * Sink that copies every jar entry name into PluginManager's shared sets, and also records a
 * dotted form of each .class entry.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

class EntryNameCollector implements EntryNameSink {

  @Override
  public void addEntryNames(Collection<String> entryNames) {
    PluginManager.jarEntryNames.addAll(entryNames);
    for (Iterator<String> iter = entryNames.iterator(); iter.hasNext();) {
      String name = iter.next();
      if (name.endsWith(".class")) {
        name = StringUtils.strip(name, "/");
        // Only slashes are replaced, so "com/a/B.class" is stored as "com.a.B.class" with the
        // suffix kept.
        name = name.replace('/', '.');
        PluginManager.classNames.add(name);
      }
    }
  }
}
