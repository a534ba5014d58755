// Compile-only stand-in for the IntelliJ platform class com.intellij.compiler.CompilerWorkspaceConfiguration in its newer
// form (MAKE_PROJECT_ON_SAVE, "Build project automatically") that replaces the openapi 7.0.3 one; the IDE provides the
// real one as a component of each project.
package com.intellij.compiler;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;

public class CompilerWorkspaceConfiguration implements PersistentStateComponent<CompilerWorkspaceConfiguration> {

  public boolean COMPILE_IN_BACKGROUND = true;
  public boolean AUTO_SHOW_ERRORS_IN_EDITOR = true;
  public boolean CLOSE_MESSAGE_VIEW_IF_SUCCESS = true;
  public boolean COMPILE_DEPENDENT_FILES = false;
  public boolean CLEAR_OUTPUT_DIRECTORY = true;
  public boolean ASSERT_NOT_NULL = true;
  public boolean MAKE_PROJECT_ON_SAVE = false;

  public static CompilerWorkspaceConfiguration getInstance(Project project) {
    return project.getComponent(CompilerWorkspaceConfiguration.class);
  }

  public CompilerWorkspaceConfiguration getState() {
    return this;
  }

  public void loadState(CompilerWorkspaceConfiguration state) {
    COMPILE_IN_BACKGROUND = state.COMPILE_IN_BACKGROUND;
    AUTO_SHOW_ERRORS_IN_EDITOR = state.AUTO_SHOW_ERRORS_IN_EDITOR;
    CLOSE_MESSAGE_VIEW_IF_SUCCESS = state.CLOSE_MESSAGE_VIEW_IF_SUCCESS;
    COMPILE_DEPENDENT_FILES = state.COMPILE_DEPENDENT_FILES;
    CLEAR_OUTPUT_DIRECTORY = state.CLEAR_OUTPUT_DIRECTORY;
    ASSERT_NOT_NULL = state.ASSERT_NOT_NULL;
    MAKE_PROJECT_ON_SAVE = state.MAKE_PROJECT_ON_SAVE;
  }
}
