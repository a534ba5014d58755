// Compile-only stand-in for the IntelliJ platform class com.intellij.facet.Facet in its newer form (isDisposed())
// that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3; dispose() marks the facet
// disposed.
package com.intellij.facet;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;

public class Facet<C extends FacetConfiguration> extends UserDataHolderBase implements UserDataHolder, Disposable {

  public static final Facet[] EMPTY_ARRAY = new Facet[0];

  private final FacetType myFacetType;
  private final Module myModule;
  private final C myConfiguration;
  private final Facet myUnderlyingFacet;
  private String myName;
  private boolean myImplicit;
  private boolean myDisposed;

  public Facet(FacetType facetType, Module module, String name, C configuration, Facet underlyingFacet) {
    if (facetType == null || module == null || configuration == null) {
      throw new IllegalArgumentException("facet type, module and configuration must not be null");
    }
    myName = name;
    myFacetType = facetType;
    myModule = module;
    myConfiguration = configuration;
    myUnderlyingFacet = underlyingFacet;
  }

  public final FacetType getType() {
    return myFacetType;
  }

  public final FacetTypeId getTypeId() {
    return myFacetType.getId();
  }

  public final Facet getUnderlyingFacet() {
    return myUnderlyingFacet;
  }

  public final C getConfiguration() {
    return myConfiguration;
  }

  public final Module getModule() {
    return myModule;
  }

  public final boolean isImplicit() {
    return myImplicit;
  }

  public final void setImplicit(boolean implicit) {
    myImplicit = implicit;
  }

  public final boolean isDisposed() {
    return myDisposed;
  }

  public void initFacet() {
  }

  public void disposeFacet() {
  }

  public final void dispose() {
    myDisposed = true;
    disposeFacet();
  }

  public final int hashCode() {
    return super.hashCode();
  }

  public final boolean equals(Object obj) {
    return super.equals(obj);
  }

  public final String getName() {
    return myName;
  }

  final void setName(String name) {
    myName = name;
  }
}
