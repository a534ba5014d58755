package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * First wizard step, id "1": the user picks a server's home folder, which must hold a server that
 * the setup supports. A server with JRebel already enabled goes on to the disable step ("4"), any
 * other to the domains ("2").
 */
public class ChooseServerStep extends AbstractWizardStepEx {

  private final ChooseServerForm form;
  private final WizardData data;
  private ContainerInfo info;

  public ChooseServerStep(Project project, WizardData data) {
    super("Choose server");
    this.data = data;
    this.form = new ChooseServerForm(project, data);
    form.addListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        recognize();
      }
    });
  }

  private void recognize() {
    info = null;
    File root = form.textToFile();
    if (root != null) {
      RuleSolver solver = new RuleSolver(root);
      if (solver.solve() && solver.getContainerInfo().size() == 1
          && ModifierFactory.getInstance().make(solver.getContainerInfo().get(0)) != null) {
        info = solver.getContainerInfo().get(0);
      }
    }
    form.setServerText(info == null ? "No supported server found in this folder" : info.toString());
    fireStateChanged();
  }

  @Override
  public Icon getIcon() {
    return JRebelIcons.ZT_32x32;
  }

  @NotNull
  @Override
  public Object getStepId() {
    return "1";
  }

  @Nullable
  @Override
  public Object getNextStepId() {
    return data.isSkipDisableStep() ? "2" : "4";
  }

  @Nullable
  @Override
  public Object getPreviousStepId() {
    return null;
  }

  @Override
  public boolean isComplete() {
    return info != null;
  }

  @Override
  public void commit(CommitType commitType) throws CommitStepException {
    if (commitType == CommitType.Next) {
      data.setInfo(info);
      data.setSkipDisableStep(!WizUtil.isJRebelEnabled(info));
    }
  }

  @Override
  public JComponent getComponent() {
    return form.getRootComponent();
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return null;
  }
}
