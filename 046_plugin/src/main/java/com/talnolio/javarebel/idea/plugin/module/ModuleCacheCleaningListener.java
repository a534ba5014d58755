/*
 * Clears per-module data when IntelliJ reports that a module was removed: RemotingUtils, RemoteXML
 * and RebelXML are each told the module is disposed, in that order. Other module events fall
 * through to the empty defaults.
 */
package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.deprecation.ModuleListener;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

public class ModuleCacheCleaningListener implements ModuleListener {

    private final Project project;

    public ModuleCacheCleaningListener(Project project) {
        this.project = project;
    }

    @Override
    public void moduleRemoved(Project project, Module module) {
        RemotingUtils.moduleDisposed(module);
        RemoteXML.moduleDisposed(module);
        RebelXML.moduleDisposed(module);
    }
}
