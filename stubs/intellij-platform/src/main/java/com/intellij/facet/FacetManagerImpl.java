// Compile-only stand-in for the IntelliJ platform class com.intellij.facet.FacetManagerImpl (not in openapi 7.0.3);
// the IDE provides the real one: the FacetManager of each module is an instance of it.
package com.intellij.facet;

public abstract class FacetManagerImpl extends FacetManager {
}
