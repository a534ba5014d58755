/*
 * Holds what renameInnerClasses returns: the classes kept after renaming and the recorded classes
 * found removed.
 */
package com.talnolio.javarebel;

import java.util.List;

public class RenameResult {
  public final List<CachedClassInfo> kept;
  public final List<CachedClassInfo> removed;
  

  RenameResult(List<CachedClassInfo> kept, List<CachedClassInfo> removed) {
    this.kept = kept;
    this.removed = removed;
  }
}
