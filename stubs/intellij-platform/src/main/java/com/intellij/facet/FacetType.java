// Compile-only stand-in for the IntelliJ platform class com.intellij.facet.FacetType in its newer form (findInstance())
// that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3; the registered facet types
// are those of the platform's FacetTypeRegistry.
package com.intellij.facet;

import com.intellij.facet.autodetecting.FacetDetectorRegistry;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;

import javax.swing.Icon;

public abstract class FacetType<F extends Facet, C extends FacetConfiguration> {

  private final FacetTypeId<F> id;
  private final String stringId;
  private final String presentableName;
  private final FacetTypeId underlyingFacetType;

  public FacetType(FacetTypeId<F> id, String stringId, String presentableName, FacetTypeId underlyingFacetType) {
    this.id = id;
    this.stringId = stringId;
    this.presentableName = presentableName;
    this.underlyingFacetType = underlyingFacetType;
  }

  public FacetType(FacetTypeId<F> id, String stringId, String presentableName) {
    this(id, stringId, presentableName, null);
  }

  /** The registered facet type of the given class. */
  public static <T extends FacetType> T findInstance(Class<T> type) {
    for (FacetType facetType : FacetTypeRegistry.getInstance().getFacetTypes()) {
      if (type.isInstance(facetType)) {
        return type.cast(facetType);
      }
    }
    throw new IllegalArgumentException("No facet type " + type.getName() + " is registered");
  }

  public final FacetTypeId<F> getId() {
    return id;
  }

  public final String getStringId() {
    return stringId;
  }

  public final String getPresentableName() {
    return presentableName;
  }

  public String getDefaultFacetName() {
    return presentableName;
  }

  public final FacetTypeId<?> getUnderlyingFacetType() {
    return underlyingFacetType;
  }

  public void registerDetectors(FacetDetectorRegistry<C> registry) {
  }

  public abstract C createDefaultConfiguration();

  public abstract F createFacet(Module module, String name, C configuration, Facet underlyingFacet);

  public boolean isOnlyOneFacetAllowed() {
    return true;
  }

  public boolean isSuitableModuleType(ModuleType moduleType) {
    return true;
  }

  public Icon getIcon() {
    return null;
  }
}
