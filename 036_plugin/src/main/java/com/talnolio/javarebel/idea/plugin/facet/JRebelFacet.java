/*
 * Defines the JRebel facet that a module can carry, holding a JRebelFacetConfiguration.
 * getInstance returns the module's facet of type ID, or null when the module has none.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelFacet extends Facet<JRebelFacetConfiguration> {
    public static final FacetTypeId<JRebelFacet> ID = new FacetTypeId<JRebelFacet>("JRebel");

    /**
     * Looks up the registered facet type by ID, and uses the name JRebel, a fresh configuration
     * and no underlying facet.
     */
    public JRebelFacet(@NotNull Module module) {
        this(FacetTypeRegistry.getInstance().findFacetType(ID), module, "JRebel", new JRebelFacetConfiguration(), null);
    }

    public JRebelFacet(@NotNull FacetType facetType, @NotNull Module module, String name, @NotNull JRebelFacetConfiguration configuration, Facet underlyingFacet) {
        super(facetType, module, name, configuration, underlyingFacet);
    }

    @Nullable
    public static JRebelFacet getInstance(@NotNull Module module) {
        return FacetManager.getInstance(module).getFacetByType(ID);
    }
}
