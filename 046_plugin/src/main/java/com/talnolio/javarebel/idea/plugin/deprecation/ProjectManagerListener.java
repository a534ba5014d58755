/*
 * Gives each platform project lifecycle callback an empty default body, so an implementing class
 * overrides only the events it handles.
 */
package com.talnolio.javarebel.idea.plugin.deprecation;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

@NeededUntil(
	version = TestedIntelliJVersions.IJ_2016_2,
	comment = "Default methods introduced, use intellij interface directly"
)
public interface ProjectManagerListener extends com.intellij.openapi.project.ProjectManagerListener {

	@Override
	default void projectOpened(@NotNull Project project) {}

	/**
	 * Returning true means an implementer never blocks a project from closing unless it overrides
	 * this.
	 */
	@Override
	default boolean canCloseProject(@NotNull Project project) {
		return true;
	}

	@Override
	default void projectClosed(@NotNull Project project) {}

	@Override
	default void projectClosing(@NotNull Project project) {}

	@Override
	default void projectClosingBeforeSave(@NotNull Project project) {}

}
