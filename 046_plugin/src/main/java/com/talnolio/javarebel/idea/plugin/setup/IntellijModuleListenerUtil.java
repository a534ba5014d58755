package com.talnolio.javarebel.idea.plugin.setup;

import com.intellij.ProjectTopics;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.ModuleAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;

import org.jetbrains.annotations.NotNull;

public class IntellijModuleListenerUtil {

	public static void listenForLoadedModules(Disposable disposable, final ModuleLoadListener listener) {
		// New projects are subscribed to before open ones are scanned, so none slips through; a
		// project opening in between is handled twice.
		listenForNewProjects(listener, disposable);
		// handle modules of already open projects
		addModuleListenersForAlreadyOpenProjects(listener, disposable);
	}

	// note: already loaded modules within a project should be handled separately, there is a loop for it below
	private static void listenForNewProjects(final ModuleLoadListener listener, final Disposable disposable) {
		// Every connection is tied to the given disposable, so disposing it ends all subscriptions
		// made here.
		ApplicationManager.getApplication().getMessageBus().connect(disposable).subscribe(ProjectManager.TOPIC, new ProjectManagerAdapter() {
			public void projectOpened(final Project project) {
				// listen for new modules in the project
				listenForAddedModules(project, listener, disposable);
				// in case some modules were loaded before we called the "listenForAddedModules", run the listener for those loaded modules
				invokeListenerForAlreadyLoadedModules(project, listener);
			}
		});
	}

	private static void addModuleListenersForAlreadyOpenProjects(final ModuleLoadListener listener, final Disposable disposable) {
		for (Project project : ProjectManager.getInstance().getOpenProjects()) {
			listenForAddedModules(project, listener, disposable);
			// in case some modules were loaded before we called the "listenForAddedModules", run the listener for those loaded modules
			invokeListenerForAlreadyLoadedModules(project, listener);
		}
	}

	private static void listenForAddedModules(final Project project, final ModuleLoadListener listener, final Disposable disposable) {
		// Subscribing before scanning existing modules leaves no gap, but a module added in
		// between is reported by both paths.
		project.getMessageBus().connect(disposable).subscribe(ProjectTopics.MODULES, new ModuleAdapter() {
			@Override
			public void moduleAdded(@NotNull final Project project, @NotNull final Module module) {
				listener.moduleLoaded(project, module);
			}
		});
	}

	private static void invokeListenerForAlreadyLoadedModules(Project project, ModuleLoadListener listener) {
			Module[] modules = ModuleManager.getInstance(project).getModules();
			for (Module module : modules) {
				// Modules that are not loaded yet are skipped by this scan.
				if (module.isLoaded()) {
					listener.moduleLoaded(project, module);
				}
			}
	}

	/**
	 * Implementations must tolerate repeated calls for the same module.
	 */
	public static interface ModuleLoadListener {
		void moduleLoaded(Project project, Module module);
	}
}
