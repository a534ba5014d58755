package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ide.wizard.AbstractWizardEx;
import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.openapi.project.Project;

import java.util.List;

/**
 * The IDE's wizard dialog running the external server setup steps.
 */
public class Wizard extends AbstractWizardEx {

  public Wizard(String title, Project project, List<AbstractWizardStepEx> steps) {
    super(title, project, steps);
  }
}
