// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.roots.ui.configuration.ModulesConfigurator
// (not in openapi 7.0.3); the IDE provides the real one and opens its Project Structure dialog on the facet.
package com.intellij.openapi.roots.ui.configuration;

import com.intellij.facet.Facet;

public class ModulesConfigurator {

  public static boolean showFacetSettingsDialog(Facet facet, String tabNameToSelect) {
    throw new UnsupportedOperationException("the IDE opens the facet settings");
  }
}
