/*
 * Renders the guide step that offers to turn on automatic save and compilation, and adds two
 * message panels below the step text that report whether the feature is on. Both buttons mark the
 * step completed. "Enable" also switches the feature on through AutoCompileFeature and reports
 * enablement to the messenger, while "Not now" only reports a skip. If the step is expanded while
 * still AVAILABLE and the project already has the feature on, the step is marked done in the model
 * instead of being drawn. Once the step is DONE, expanding shows exactly one message panel in
 * place of the instruction text, and closing hides both.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.intellij.openapi.project.Project;
import com.intellij.ui.RoundedLineBorder;
import com.talnolio.javarebel.idea.plugin.feature.autocompile.AutoCompileFeature;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.guide.metrics.SetupGuideMessenger;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModelStep;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.VerticalLayout;

public class AutoCompileStepPanel extends StepPanel {

  /**
   * Static, so all instances of this panel share these two components, and a visibility change
   * made by one instance is seen by every other.
   */
  private static final JPanel DISABLED_MESSAGE_PANEL = getDisabledMessagePanel();
  private static final JPanel ENABLED_MESSAGE_PANEL = getEnabledMessagePanel();
  /**
   * Read once when the class is loaded, so this is whatever messenger GuideModel held at that
   * moment.
   */
  private static final SetupGuideMessenger MESSENGER = GuideModel.getInstance().getMessenger();

  private final Project project;

  /**
   * @param step GuideModelStep
   */
  public AutoCompileStepPanel(GuideModelStep step, Project project) {
    super(step);
    this.project = project;
  }

  @Override
  protected SkipButton getMarkAsCompleteButton() {
    SkipButton button = new SkipButton(new Listener() {

      @Override
      public void onClick() {
        // Unlike "Not now", this button changes the IDE setting before completing the step.
        AutoCompileFeature.getInstance().setAutoCompileEnabledFromSetupGuide(true);
        step.markCompleted();
        MESSENGER.guideAutocompileEnable();
      }
    });
    setButtonSizes(button);
    button.setButtonText("Enable");
    return button;
  }

  @Override
  protected SkipButton getSecondButton() {
    SkipButton notNowButton = new SkipButton(new Listener() {

      @Override
      public void onClick() {
        step.markCompleted();
        MESSENGER.guideAutocompileSkipped();
      }
    });
    setButtonSizes(notNowButton);
    notNowButton.setButtonText("Not now");
    notNowButton.setDeemphasized(true);
    return notNowButton;
  }

  /**
   * Sets the preferred, maximum and minimum sizes to the same 60x30 request, so layouts cannot
   * stretch or shrink the button. Despite the parameter name, both buttons use it.
   */
  private void setButtonSizes(SkipButton notNowButton) {
    notNowButton.setPreferredSize(UiUtil.getDimensions(60, 30));
    notNowButton.setMaximumSize(UiUtil.getDimensions(60, 30));
    notNowButton.setMinimumSize(UiUtil.getDimensions(60, 30));
  }

  @Override
  protected void showAsExpanded() {
    boolean isDone = step.getState().equals(GuideModel.StepState.DONE);
    // A null project counts as "not enabled", and the feature check is then never called.
    boolean isEnabled = project != null && AutoCompileFeature.isFeatureAlreadyEnabled(project);
    // Auto-advance: if the feature was already on, the step is marked done without calling the
    // superclass, so this call expands nothing.
    if (step.getState().equals(GuideModel.StepState.AVAILABLE) && isEnabled) {
      GuideModel.getInstance().markDone(step.getStep());
    }
    else {
      super.showAsExpanded();
      // For a completed step, the status line shows the current project setting, not which button
      // was pressed. For example, if the step was skipped and the feature was later turned on, the
      // enabled message appears.
      if (isDone) {
        ENABLED_MESSAGE_PANEL.setVisible(isEnabled);
        DISABLED_MESSAGE_PANEL.setVisible(!isEnabled);
        textContent.setVisible(false);
      }
    }
  }

  @Override
  protected void showAsClosed() {
    super.showAsClosed();
    // Both shared panels must be hidden here, because they should show only while a DONE step is
    // expanded.
    ENABLED_MESSAGE_PANEL.setVisible(false);
    DISABLED_MESSAGE_PANEL.setVisible(false);
  }

  @Override
  protected List<JPanel> getAdditionalContentPanels() {
    // Builds a new list on each call, holding the two shared panels with the enabled message
    // first.
    List<JPanel> contentComponents = new ArrayList<>();
    contentComponents.add(ENABLED_MESSAGE_PANEL);
    contentComponents.add(DISABLED_MESSAGE_PANEL);
    return contentComponents;
  }

  /**
   * The outer panel is transparent and draws only the rounded border. The inner panel supplies the
   * background, the padding and the centred label. It starts hidden, and only showAsExpanded and
   * showAsClosed change its visibility.
   */
  private static JPanel getEnabledMessagePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new VerticalLayout());
    panel.setOpaque(false);
    panel.setBorder(new RoundedLineBorder(GuideUIConstants.INFO_AREA_BORDER_COLOR, 6, 1));
    JLabel label = new JLabel();
    label.setText("Automatic save and compilation enabled.");
    label.setForeground(GuideUIConstants.INFO_TEXT_COLOR);
    label.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
    JPanel inside = new JPanel();
    inside.setLayout(new FlowLayout(FlowLayout.CENTER));
    inside.add(label);
    inside.setBorder(GuideUIConstants.ERROR_PANEL_PADDING);
    inside.setBackground(GuideUIConstants.INFO_AREA_BG_COLOR);
    panel.add(inside);
    panel.setVisible(false);

    return panel;
  }

  /**
   * Built the same way as the enabled panel, but with the warning colours and text.
   */
  private static JPanel getDisabledMessagePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new VerticalLayout());
    panel.setOpaque(false);
    panel.setBorder(new RoundedLineBorder(GuideUIConstants.WARNING_AREA_BG_COLOR, 6, 1));
    JLabel label = new JLabel();
    label.setText("Automatic save and compile not enabled.");
    label.setForeground(GuideUIConstants.WARNING_TEXT_COLOR);
    label.setFont(GuideUIConstants.INSTRUCTIONS_FONT);
    JPanel inside = new JPanel();
    inside.setLayout(new FlowLayout(FlowLayout.CENTER));
    inside.add(label);
    inside.setBorder(GuideUIConstants.ERROR_PANEL_PADDING);
    inside.setBackground(GuideUIConstants.WARNING_AREA_BORDER_COLOR);
    panel.add(inside);
    panel.setVisible(false);

    return panel;
  }

}
