// Compile-only stand-in for the IntelliJ platform class com.intellij.facet.FacetManager in its newer form
// (createFacet(), facetConfigurationChanged()) that replaces the openapi 7.0.3 one; the IDE provides the real one as a component of each module.
package com.intellij.facet;

import com.intellij.openapi.module.Module;
import com.intellij.util.messages.Topic;

public abstract class FacetManager implements FacetModel {

  public static final Topic<FacetManagerListener> FACETS_TOPIC = Topic.create("facet changes", FacetManagerListener.class);

  public static FacetManager getInstance(Module module) {
    return module.getComponent(FacetManager.class);
  }

  public abstract ModifiableFacetModel createModifiableModel();

  /** A new facet of the type, not yet added to the module (a modifiable model adds it). */
  public abstract <F extends Facet, C extends FacetConfiguration> F createFacet(FacetType<F, C> type, String name, Facet underlying);

  /** Tells the listeners of {@link #FACETS_TOPIC} that the facet's configuration was changed. */
  public abstract void facetConfigurationChanged(Facet facet);
}
