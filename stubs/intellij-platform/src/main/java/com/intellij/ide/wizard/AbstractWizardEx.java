// Compile-only stand-in for the IntelliJ platform class com.intellij.ide.wizard.AbstractWizardEx (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ide.wizard;

import com.intellij.openapi.project.Project;

import java.util.List;

/** The IDE's wizard dialog that walks through steps by their ids. */
public class AbstractWizardEx {

  public AbstractWizardEx(String title, Project project, List<? extends AbstractWizardStepEx> steps) {
  }

  public void pack() {
  }

  public void show() {
  }
}
