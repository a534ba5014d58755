/*
 * Registers, once a project opens, a compile task that runs before each compilation and writes
 * rebel.xml for every affected module whose JRebel facet has generation turned on. The other
 * lifecycle methods are empty.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;

import org.jetbrains.annotations.NotNull;

public class RebelXmlGenerator implements ProjectComponent {

	private Project project;

	public RebelXmlGenerator(Project project) {
		this.project = project;
	}

	public void projectOpened() {
		// A local class, so execute can call the outer instance's generate and reach its project.
		class RebelXmlGeneratorCompileTask implements CompileTask {

			public boolean execute(CompileContext compileContext) {
				Module[] affectedModules = compileContext.getCompileScope().getAffectedModules();
				generate(affectedModules);
				// Returning true lets the compilation go on after rebel.xml is written.
				return true;
			}
		}
		CompilerManager.getInstance(this.project).addBeforeTask(new RebelXmlGeneratorCompileTask());
	}

	private void generate(Module[] affectedModules) {
		for (Module module : affectedModules) {
			JRebelFacet facet = JRebelFacet.getInstance(module);
			// Modules with no JRebel facet are skipped without any message.
			if (facet != null) {
				if (((JRebelFacetConfiguration) facet.getConfiguration()).isGenerateRebel()) {
					RebelXmlUtils.generate(this, module);
				}
			}
		}
	}

	public void projectClosed() {
	}

	@NotNull
	public String getComponentName() {
		return "Rebel xml generator";
	}

	public void initComponent() {
	}

	public void disposeComponent() {
	}
}
