/*
 * Maps names through a reload tracker for one loader, returning the class's own full and remapped
 * names unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadTracker;

final class ReloadNameRemapper extends NameRemapper {

  final String className;

  final String remappedName;

  final ReloadTracker reloader;

  final ClassLoader classLoader;

  ReloadNameRemapper(String className, String remappedName, ReloadTracker reloader,
      ClassLoader loader) {
    super();
    this.className = className;
    this.remappedName = remappedName;
    this.reloader = reloader;
    this.classLoader = loader;
  }

  @Override
  public String map(String s) {
    // Both own names are returned before the tracker is consulted.
    if (className.equals(s) || remappedName.equals(s)) {
      return s;
    }
    return reloader.mapName(s, classLoader);
  }

}
