// Compile-only stand-in for the IntelliJ platform class com.intellij.javaee.web.facet.WebFacet (the IDE's Java EE support, not in openapi
// 7.0.3); the IDE provides the real one: the web facet of a module.
package com.intellij.javaee.web.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.javaee.web.WebRoot;
import com.intellij.openapi.module.Module;

import java.util.Collection;
import java.util.List;

public abstract class WebFacet extends Facet<FacetConfiguration> {

  public static final FacetTypeId<WebFacet> ID = new FacetTypeId<WebFacet>("web");

  protected WebFacet(FacetType facetType, Module module, String name, FacetConfiguration configuration, Facet underlyingFacet) {
    super(facetType, module, name, configuration, underlyingFacet);
  }

  public static Collection<WebFacet> getInstances(Module module) {
    return FacetManager.getInstance(module).getFacetsByType(ID);
  }

  public abstract List<WebRoot> getWebRoots(boolean includeParentRoots);
}
