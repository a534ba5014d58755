package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.ide.wizard.CommitStepException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.JRebelIcons;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wizard step "4", reached from the first step when JRebel is already enabled on the server:
 * Finish disables it again (new start scripts deleted, changed files restored from their backups).
 */
public class DisableJRebelStep extends AbstractWizardStepEx {

  private final Project project;
  private final WizardData data;
  private final JPanel rootComponent = new JPanel(new BorderLayout());
  private final JLabel message = new JLabel();

  public DisableJRebelStep(Project project, WizardData data) {
    super("Disable JRebel");
    this.project = project;
    this.data = data;
    rootComponent.setBorder(BorderFactory.createEmptyBorder(ChooseServerForm.BORDER_DIST, ChooseServerForm.BORDER_DIST,
        ChooseServerForm.BORDER_DIST, ChooseServerForm.BORDER_DIST));
    rootComponent.add(message, BorderLayout.NORTH);
  }

  @Override
  public void _init() {
    StringBuilder text = new StringBuilder("<html>JRebel is already enabled on " + data.getInfo()
        + ".<br>Finish disables it in these files:<br>");
    for (ChangedFile change : WizUtil.getChanges(data.getInfo(), project)) {
      text.append(change.getDestinationFile().getAbsolutePath()).append("<br>");
    }
    message.setText(text.append("</html>").toString());
  }

  @Override
  public Icon getIcon() {
    return JRebelIcons.ZT_32x32;
  }

  @NotNull
  @Override
  public Object getStepId() {
    return "4";
  }

  @Nullable
  @Override
  public Object getNextStepId() {
    return null;
  }

  @Nullable
  @Override
  public Object getPreviousStepId() {
    return "1";
  }

  @Override
  public boolean isComplete() {
    return true;
  }

  @Override
  public void commit(CommitType commitType) throws CommitStepException {
    if (commitType == CommitType.Finish) {
      final List<ChangedFile> changes = WizUtil.getChanges(data.getInfo(), project);
      // Files are written in the IDE's write action.
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          new SimpleUpdater().undoChanges(changes);
        }
      });
    }
  }

  @Override
  public JComponent getComponent() {
    return rootComponent;
  }

  @Nullable
  @Override
  public JComponent getPreferredFocusedComponent() {
    return null;
  }
}
