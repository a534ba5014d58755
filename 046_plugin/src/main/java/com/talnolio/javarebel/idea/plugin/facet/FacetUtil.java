package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;

import org.jetbrains.annotations.NotNull;

public class FacetUtil {

  /**
   * Tells the module's facet manager that the facet's configuration was changed in place, so that
   * the facet listeners see it and the module file is saved with it.
   */
  public static void notifyFacetUpdate(@NotNull Facet facet) {
    FacetManager.getInstance(facet.getModule()).facetConfigurationChanged(facet);
  }
}
