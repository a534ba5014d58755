// Compile-only stand-in for the IntelliJ platform class com.intellij.icons.AllIcons (not in openapi 7.0.3); the IDE
// provides the real one. Only the icons that the plug-in uses, read from the class path as the IDE reads them.
package com.intellij.icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class AllIcons {

  public static final class Actions {
    public static final Icon Help = IconLoader.getIcon("/actions/help.png");
  }
}
