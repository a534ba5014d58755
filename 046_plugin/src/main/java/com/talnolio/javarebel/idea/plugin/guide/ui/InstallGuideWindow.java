/*
 * Assembles the setup guide window from a header, a column of step panels and a success panel,
 * stacked vertically. One step panel is built for each GuideModel step, with specialised panels
 * for the auto-compile and reload steps. Each panel is kept in a list, so refreshPanels can push
 * the current model to all of them. refreshPanels shows either the steps or the success panel,
 * never both, and hides the "don't show again" link until the ACTIVATE step is DONE.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.guide.actions.OpenInstallGuideToolWindowAction;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModelStep;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class InstallGuideWindow extends JPanel {

  private static final Log log = Log.getInstance(InstallGuideWindow.class);
  private final HeaderPanel header;
  private final SuccessPanel successPanel;
  private final JPanel stepsPanel;
  private final List<StepPanel> panels = new ArrayList<>();
  private JLabel dontShowLink;

  public InstallGuideWindow(Project project) {
    log.info("Create new instance of setup guide");
    setLayout(new VerticalLayout());
    header = new HeaderPanel();
    stepsPanel = createStepsPanel(project);
    successPanel = new SuccessPanel();

    setBackground(GuideUIConstants.BACKGROUND);

    add(header);
    add(stepsPanel);
    add(successPanel);
    // This refresh needs createStepsPanel to have run first, because that is where dontShowLink is
    // assigned.
    refreshPanels(false);
  }

  public void refreshPanels(final boolean requestSuccessPanel) {
    SwingUtils.safeSwingOperation(() -> {
      GuideModel model = GuideModel.getInstance();

      header.refresh(model);
      // Success mode leaves the step panels unrefreshed, so they keep their last state until a
      // later refresh(false).
      if (requestSuccessPanel) {
        stepsPanel.setVisible(false);
        successPanel.setVisible(true);
      }
      else {
        stepsPanel.setVisible(true);
        successPanel.setVisible(false);



        for (StepPanel panel : panels) {
          panel.refresh(model);
        }
        dontShowLink.setVisible(model.getStepState(GuideModel.Step.ACTIVATE) == GuideModel.StepState.DONE);
      }
    });
  }

  private JPanel createStepsPanel(Project project) {
    final VerticalLayout layout = new VerticalLayout();
    final JPanel stepsPanel = new JPanel(layout);
    stepsPanel.setOpaque(false);

    // Panels appear in the iteration order of the map values that the model returns.
    for (GuideModelStep step : GuideModel.getInstance().getGuideModelSteps().values()) {
      StepPanel stepPanel;
      if (step.getStep().equals(GuideModel.Step.INTELLIJ_AUTOCOMPILE)) {
        stepPanel = new AutoCompileStepPanel(step, project);
      } else if (step.getStep().equals(GuideModel.Step.RELOAD)) {
        stepPanel = new ReloadStepPanel(step, project);
      } else {
        stepPanel = new StepPanel(step);
      }
      // Called after the constructor finishes, so subclass fields such as project are already
      // assigned when it runs.
      stepPanel.initialiseStep();
      panels.add(stepPanel);
      stepsPanel.add(stepPanel);
    }
    // Created here rather than in the constructor, so it is added last, below every step, and
    // exists before the first refresh toggles it.
    dontShowLink = createDontShowLink();
    stepsPanel.add(dontShowLink);
    return stepsPanel;
  }

  private JLabel createDontShowLink() {
    JHtmlLabel label = new JHtmlLabel(HtmlUtils.link("action://dontShowGuideAgain", GuideUIConstants.DONT_SHOW_AGAIN_TEXT));
    // The listener ignores which link was clicked, since the label holds only one. It records the
    // event and the disabled state before closing the windows.
    label.addLinkListener((s, l) -> {
      GuideModel.getInstance().getMessenger().guideDisabledUi();
      GuideModel.getInstance().getMessenger().setGuideState(SetupGuideMessenger.OverallState.DISABLED_FROM_UI);
      OpenInstallGuideToolWindowAction.closeToolWindows();
    });
    label.setBorder(GuideUIConstants.DONT_SHOW_LINK_PADDING);
    label.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
    return label;
  }
}
