/*
 * Listener contract with three callbacks, for classes added, removed or updated.
 */
package com.talnolio.javarebel;

import java.util.EventListener;

public interface ReloadListener extends EventListener {
  void onClassAdded(NamedValue namedValue);

  void onClassRemoved(NamedValue namedValue);

  void onClassUpdated(NamedValue namedValue);
}
