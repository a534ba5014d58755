// Compile-only stand-in for the IntelliJ platform interface com.intellij.openapi.startup.ProjectActivity (newer than openapi 7.0.3,
// a Kotlin suspend function seen from Java); the IDE provides the real one.
package com.intellij.openapi.startup;

import com.intellij.openapi.project.Project;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** Runs once a project is opened. */
public interface ProjectActivity {
  Object execute(Project project, Continuation<? super Unit> continuation);
}
