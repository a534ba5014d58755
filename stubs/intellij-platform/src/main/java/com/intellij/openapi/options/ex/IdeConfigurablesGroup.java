// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.options.ex.IdeConfigurablesGroup (newer
// than openapi 7.0.3); the IDE provides the real one, the group of all IDE-level settings pages.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableGroup;

public class IdeConfigurablesGroup implements ConfigurableGroup {

  public String getDisplayName() {
    return "IDE Settings";
  }

  public String getShortName() {
    return "IDE";
  }

  public Configurable[] getConfigurables() {
    return new Configurable[0];
  }
}
