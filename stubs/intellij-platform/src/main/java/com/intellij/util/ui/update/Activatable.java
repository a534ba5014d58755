// Compile-only stand-in for the IntelliJ platform interface com.intellij.util.ui.update.Activatable in its newer form
// (with the Adapter class) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.util.ui.update;

public interface Activatable {

  void showNotify();

  void hideNotify();

  /** Does nothing when shown or hidden; subclasses override what they need. */
  class Adapter implements Activatable {
    public void showNotify() {
    }

    public void hideNotify() {
    }
  }
}
