/*
 * Contract the patched Jersey initializer relies on: onReload pushes reloaded class sets through
 * updateDefaultClasses.
 */
package org.zeroturnaround.javarebel.jersey;

import java.util.Set;

public interface JrDeferredResourceConfig {

  Set getDefaultClasses();

  Class getAppClass();

  void updateDefaultClasses(Set c);

  boolean getAndResetDefaultClassesChanged();

}
