package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import org.jetbrains.annotations.NotNull;

/**
 * Listener for changes to XML configuration files of a module.
 */
public interface RebelXmlChangeListener {
    /**
     * Called on the publishing thread during syncPublisher. For source-set modules, the module
     * passed is the parent module.
     */
    void configChanged(@NotNull Module module, @NotNull VirtualFile xmlFile);
}
