/*
 * Describes the JRebel facet type to the IDE. It supplies default configurations, builds
 * JRebelFacet instances bound to this type, offers the facet for Java modules and for modules
 * whose type id is PLUGIN_MODULE, and gives its 16x16 icon.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetType;
import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelFacetType extends FacetType<JRebelFacet, JRebelFacetConfiguration> {

    private JRebelFacetType() {
        super(JRebelFacet.ID, "JRebel", "JRebel");
    }

    @Override
    public JRebelFacetConfiguration createDefaultConfiguration() {
        return new JRebelFacetConfiguration();
    }

    /**
     * Passes this instance as the facet's type, which shares JRebelFacet.ID, so facets created
     * here are the ones JRebelFacet.getInstance finds.
     */
    public JRebelFacet createFacet(@NotNull Module module, String name, @NotNull JRebelFacetConfiguration configuration, @Nullable Facet underlyingFacet) {
        return new JRebelFacet(this, module, name, configuration, underlyingFacet);
    }

    public boolean isSuitableModuleType(ModuleType moduleType) {
        return moduleType instanceof JavaModuleType || "PLUGIN_MODULE".equals(moduleType.getId());
    }

    public Icon getIcon() {
        return JRebelIcons.JREBEL_ICON_16x16;
    }
}
