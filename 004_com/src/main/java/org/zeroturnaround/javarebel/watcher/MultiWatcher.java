/*
 * Combines several watchers into one whose hasChanged is true when at least one of them reports a
 * change.
 */
package org.zeroturnaround.javarebel.watcher;

import java.util.Collection;

public class MultiWatcher implements Watcher {

  private final Watcher[] watchers;

  /**
   * The array is stored as given, not copied.
   */
  private MultiWatcher(Watcher... watchers) {
    this.watchers = watchers;
  }

  public static Watcher make(Watcher... watchers) {
    return new MultiWatcher(watchers);
  }

  /**
   * The collection is copied into an array, so later changes to the collection do not affect the
   * combined watcher.
   */
  public static Watcher make(Collection<? extends Watcher> watchers) {
    return make(watchers.toArray(new Watcher[watchers.size()]));
  }

  public boolean hasChanged() {
    boolean hasChanged = false;
    // query every watcher, without short-circuiting
    for (Watcher w : watchers) {
      // Placing w.hasChanged() before the || means each watcher runs its own check on every call,
      // so each one updates its own state.
      hasChanged = w.hasChanged() || hasChanged;
    }
    return hasChanged;
  }
}
