/*
 * Generates rebel.xml before each compile for the modules that compile touches. When the project
 * opens, a compile task is registered with the project's compiler manager; each time it runs, it
 * passes the affected modules to generate. Only modules whose JRebel facet has generation switched
 * on reach RebelXmlUtils.generate; the others are skipped. The project given to the constructor is
 * the only state and picks the compiler manager.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;

import org.jetbrains.annotations.NotNull;

/**
 * Rebel.xml generator. Before each compile this component generates rebel.xml for the affected
 * modules that have a JRebel facet with rebel.xml generation enabled.
 */
public class RebelXmlGenerator implements ProjectComponent {

  private Project project;

  public RebelXmlGenerator(final Project project) {
    this.project = project;
  }

  @Override
  public void projectOpened() {
    // A local class, so execute can call the enclosing component's private generate.
    class RebelXmlGeneratorCompileTask implements CompileTask {
      @Override
      public boolean execute(final CompileContext compileContext) {
        Module[] modules = compileContext.getCompileScope().getAffectedModules();
        generate(modules);
        // Returning true lets the compile go on after rebel.xml generation.
        return true;
      }
    }
    CompilerManager.getInstance(project).addBeforeTask(new RebelXmlGeneratorCompileTask());
  }

  private void generate(Module[] modules) {
    for (Module m : modules) {
      JRebelFacet f = JRebelFacet.getInstance(m);
      // A module with no JRebel facet gives null and is skipped; the configuration is cast to
      // JRebelFacetConfiguration to read the generation flag.
      if (f != null && ((JRebelFacetConfiguration)f.getConfiguration()).isGenerateRebel()) {
        RebelXmlUtils.generate(this, m);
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
