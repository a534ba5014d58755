// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.options.Configurable in its newer form
// (nested Composite and NoScroll; getIcon no longer required) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.openapi.options;

import com.intellij.openapi.extensions.ExtensionPointName;

import javax.swing.Icon;

public interface Configurable extends UnnamedConfigurable {

  ExtensionPointName<Configurable> PROJECT_CONFIGURABLES = ExtensionPointName.create("com.intellij.projectConfigurable");

  ExtensionPointName<Configurable> APPLICATION_CONFIGURABLES = ExtensionPointName.create("com.intellij.applicationConfigurable");

  String getDisplayName();

  default Icon getIcon() {
    return null;
  }

  String getHelpTopic();

  interface Assistant extends Configurable {
  }

  interface Composite {
    Configurable[] getConfigurables();
  }

  interface NoScroll {
  }
}
