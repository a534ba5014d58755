/*
 * Project component that registers a compile task when the project opens, to run before each
 * compilation. The task takes the modules affected by the compile scope and writes rebel.xml only
 * for those whose facet has generation enabled. It delegates the writing to
 * RebelXmlUtils.generate, passing itself as requestor.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;

import org.jetbrains.annotations.NotNull;

public class RebelXmlGenerator implements ProjectComponent {

    private Project project;

    public RebelXmlGenerator(Project project) {
        this.project = project;
    }

    @Override
    public void projectOpened() {
        CompileTask task = new CompileTask() {
            @Override
            public boolean execute(CompileContext compileContext) {
                Module[] modules = compileContext.getCompileScope().getAffectedModules();
                RebelXmlGenerator.this.generate(modules);
                // Returning true lets the compilation go ahead after generation.
                return true;
            }
        };

        CompilerManager.getInstance(this.project).addBeforeTask(task);
    }

    private void generate(Module[] modules) {
        for (Module m : modules) {
            JRebelFacet f = JRebelFacet.getInstance(m);
            // Modules without the facet are skipped. isAllPaths decides whether the classpath
            // lists every project module's output directory or only this module's.
            if (f != null) {
                if (f.getConfiguration().isGenerateRebel()) {
                    RebelXmlUtils.generate(this, m, f.getConfiguration().isAllPaths());
                }
            }

        }
    }

    @Override
    public void projectClosed() {
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "Rebel xml generator";
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
    }
}
