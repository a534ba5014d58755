/*
 * Assembles the external server setup wizard from four steps that share one WizardData, so choices
 * made in one step are seen by the others. Every step gets a listener that repacks the wizard when
 * the user moves on or a step's state changes. This lets the window resize to fit the current
 * step.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.openapi.project.Project;

import java.util.LinkedList;
import java.util.List;

public class ServerSetupWizard {

  private Wizard wizard;

  public ServerSetupWizard(Project project, ExternalServersTreeModel model) {
    List<AbstractWizardStepEx> list = new LinkedList<AbstractWizardStepEx>();
    WizardData data = new WizardData();
    AbstractWizardStepEx step1 = new ChooseServerStep(project, data);
    AbstractWizardStepEx step2 = new ChooseDomainStep(project, data);
    AbstractWizardStepEx step3 = new ConfirmStep(project, data, model);
    AbstractWizardStepEx step4opt = new DisableJRebelStep(project, data);
    step1.addStepListener(getListener());
    step2.addStepListener(getListener());
    step3.addStepListener(getListener());
    step4opt.addStepListener(getListener());
    list.add(step1);
    list.add(step2);
    list.add(step3);
    list.add(step4opt);
    wizard = new Wizard("External server setup", project, list);
    wizard.pack();
  }

  /**
   * The steps and the wizard receive a null project.
   */
  public ServerSetupWizard(ExternalServersTreeModel model) {
    this(null, model);
  }

  public void show() {
    this.wizard.show();
  }

  /**
   * Returns a new listener on each call. The listener reads the wizard field only when it fires,
   * which is after the constructor has assigned it.
   */
  public AbstractWizardStepEx.Listener getListener() {
    return new AbstractWizardStepEx.Listener() {
      public void doNextAction() {
        wizard.pack();
      }

      public void stateChanged() {
        wizard.pack();
      }
    };
  }
}
