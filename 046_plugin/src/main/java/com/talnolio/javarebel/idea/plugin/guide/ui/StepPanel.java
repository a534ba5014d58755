/*
 * Renders one step of a setup guide as a collapsible panel. A fixed-height clickable header shows
 * the step name and a state icon. Below it, a content area holds HTML instructions, an optional
 * error box, extra panels from subclasses and a row of mark-as-complete buttons. The constructor
 * only creates the instruction label, so initialiseStep must be called afterwards to build the
 * rest and apply the first refresh. refresh reads the step's state and the GuideModel's opened
 * flag to choose the icon, tooltip, background and visible parts, and reruns on header hover.
 * Header clicks go to step.clickedOn and the default button to step.markCompleted.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import static com.talnolio.javarebel.idea.plugin.guide.ui.GuideUIConstants.*;

import com.intellij.ui.RoundedLineBorder;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;
import com.talnolio.javarebel.idea.plugin.settings.ActivationDialogController;
import com.talnolio.javarebel.idea.plugin.settings.startup.StartupConfigurable;
import com.talnolio.javarebel.idea.plugin.toolwindow.JRebelModulesWindowFactory;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModelStep;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.jdesktop.swingx.VerticalLayout;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;
import org.zeroturnaround.jrebel.ide.common.utils.JHtmlLabel;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;

public class StepPanel extends JPanel {

  protected final GuideModelStep step;
  private final JPanel stepHeaderPanel = new JPanel();
  private final JPanel contentPanel = new JPanel();
  private final JLabel iconLabel = new JLabel();
  private final JPanel errorPanel = new JPanel();
  private final List<SkipButton> buttons = new ArrayList<SkipButton>();
  /**
   * Mouse-over state of the header only. refresh uses it to pick the background unless an expanded
   * state overrides it.
   */
  private boolean hovered = false;

  protected final JHtmlLabel textContent;

  /**
   * Callback that SkipButton invokes on a completed click.
   */
  public interface Listener {
    void onClick();
  }

  public StepPanel(GuideModelStep step) {
    this.step = step;
    // Can receive null for steps that have no instructions (see getInstructionsForStep).
    textContent = new JHtmlLabel(getInstructionsForStep(step.getStep()));
  }

  /**
   * Building happens outside the constructor, so the overridable hooks called from initContent run
   * after subclass constructors have set their fields. The header is added before the content
   * because VerticalLayout stacks children in the order they are added.
   */
  void initialiseStep() {
    setLayout(new VerticalLayout(0));

    initBorder();
    initStepHeader();
    initContent();

    refresh(GuideModel.getInstance());
  }

  private void initBorder() {
    // A 1-pixel bottom line separates this step from the one below it.
    MatteBorder matteBorder = BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER);
    setBorder(matteBorder);
  }

  private void initStepHeader() {
    stepHeaderPanel.setLayout(new BorderLayout());
    stepHeaderPanel.setPreferredSize(PREFERRED_STEP_HEADER_SIZE); // width does not matter since we're using stretched layouts here
    // Equal preferred, minimum and maximum sizes keep the header height fixed whatever the content
    // holds.
    stepHeaderPanel.setMaximumSize(PREFERRED_STEP_HEADER_SIZE);
    stepHeaderPanel.setMinimumSize(PREFERRED_STEP_HEADER_SIZE);
    stepHeaderPanel.setOpaque(false);
    stepHeaderPanel.setBorder(STEP_PANEL_HEADER_PADDING);

    JLabel nameLabel = new JLabel(step.getUiName());
    nameLabel.setFont(STEP_HEADER_FONT);
    stepHeaderPanel.add(nameLabel, BorderLayout.WEST);

    // Starts with the lock icon; refresh replaces it to match the step's state.
    iconLabel.setIcon(RebelImage.GUIDE_LOCK.getIcon());
    stepHeaderPanel.add(iconLabel, BorderLayout.EAST);
    stepHeaderPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    stepHeaderPanel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e) {
        hovered = true;
        refresh(GuideModel.getInstance());
      }

      @Override
      public void mouseExited(MouseEvent e) {
        hovered = false;
        refresh(GuideModel.getInstance());
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // Only left clicks reach the step. While ACTIVATE is still AVAILABLE its header ignores
        // clicks, which matches the hidden icon and default cursor that refresh sets for that
        // case.
        if (e.getButton() != MouseEvent.BUTTON1)
          return;
        if (step.getStep() == GuideModel.Step.ACTIVATE && step.getState() == GuideModel.StepState.AVAILABLE)
          return; // discard mouse click when ACTIVATE is available
        step.clickedOn();
      }
    });

    add(stepHeaderPanel);
  }

  private void initContent() {
    contentPanel.setLayout(new VerticalLayout(_15_PX));
    contentPanel.setOpaque(false);
    contentPanel.setBorder(STEP_PANEL_CONTENT_PADDING);

    /* ERROR HANDLING */
    initErrorPane();

    /* CONTENT TEXT */
    textContent.setIcon(getIconForStep(step.getStep()));
    textContent.setVerticalTextPosition(SwingConstants.TOP);
    textContent.setHorizontalTextPosition(SwingConstants.RIGHT);
    textContent.setIconTextGap(_20_PX);
    textContent.setFont(INSTRUCTIONS_FONT);
    textContent.addLinkListener(this::handleLink);
    contentPanel.add(textContent);

    /* ADDITIONAL CONTENT PANELS */
    for (JPanel panel : getAdditionalContentPanels())
      contentPanel.add(panel);
    /* BUTTON PANEL */
    if (step.isCanMarkAsComplete()) {
      // Created only for steps that allow marking as complete. Otherwise buttons stays empty and
      // setButtonsVisible has nothing to change.
      JPanel controlsPanel = new JPanel(new MyFlowLayout(FlowLayout.LEFT));
      controlsPanel.setOpaque(false);
      SkipButton markAsCompleteButton = getMarkAsCompleteButton();
      controlsPanel.add(markAsCompleteButton);
      // Buttons are tracked so refresh can hide them once the step is done or in error.
      buttons.add(markAsCompleteButton);
      SkipButton secondButton = getSecondButton();
      if (secondButton != null) {
        controlsPanel.add(secondButton);
        buttons.add(secondButton);
      }
      // A null link means this step gets no More information label.
      String moreInfoLink = getMoreInfoLinkForStep(step.getStep());
      if (moreInfoLink != null) {
        JLabel moreInformationLabel = new JHyperLabel("More information", moreInfoLink);
        moreInformationLabel.setFont(MORE_INFO_FONT);
        moreInformationLabel.setBorder(new EmptyBorder(0, 10, 0, 10));
        controlsPanel.add(moreInformationLabel, BorderLayout.EAST);
      }
      contentPanel.add(controlsPanel);
    }

    add(contentPanel);
  }

  /**
   * Subclasses override these hooks to supply different buttons or extra content panels.
   */
  protected SkipButton getMarkAsCompleteButton(){
    return new SkipButton(step::markCompleted);
  }
  /**
   * Returns null by default, which means no second button is added.
   */
  protected SkipButton getSecondButton() {
    return null;
  }

  protected List<JPanel> getAdditionalContentPanels() {
    return Collections.emptyList();
  }

  private void initErrorPane() {
    // The error text is read only once, here. If it is null, the error panel is never added to the
    // content, so later setVisible calls on it show nothing.
    if (step.getErrorText() != null) {
      errorPanel.setLayout(new VerticalLayout());
      errorPanel.setOpaque(false);
      errorPanel.setBorder(new RoundedLineBorder(ERROR_AREA_BORDER_COLOR, 6, 1));

      JLabel errorLabel = new JLabel();
      errorLabel.setText(step.getErrorText());
      errorLabel.setForeground(ERROR_TEXT_COLOR);
      errorLabel.setFont(INSTRUCTIONS_FONT);

      JPanel inside = new JPanel();
      inside.setLayout(new FlowLayout(FlowLayout.LEFT));
      inside.add(errorLabel);
      inside.setBorder(ERROR_PANEL_PADDING);
      inside.setBackground(ERROR_AREA_BG_COLOR);
      errorPanel.add(inside);

      // Stays hidden until refresh finds the step in the ERROR state.
      errorPanel.setVisible(false);
      contentPanel.add(errorPanel);
    }
  }

  private void handleLink(JHtmlLabel source, String link) {
    // Matching ignores case, and a link that matches none of these targets does nothing.
    if ("action://openLicenseActivation".equalsIgnoreCase(link)) {
      ActivateAction.open(TabsController.Page.teamEval);
    }
    if ("action://openFreeTrial".equalsIgnoreCase(link)) {
      ActivationDialogController.showDialog(TabsController.Page.individualTrial);
    }
    else if ("action://openStartupPage".equalsIgnoreCase(link)) {
      StartupConfigurable.open();
    } else if ("action://openProjectListPage".equalsIgnoreCase(link)) {
      JRebelModulesWindowFactory.openJRebelModulesWindow(null);
    }
  }

  /**
   * Called after state and hover changes. It clears the header tooltip first so that only the
   * locked state shows one.
   */
  public void refresh(GuideModel model) {
    // Hover shading. showAsExpanded overwrites it with the selected color, so only collapsed steps
    // show hover.
    setBackground(hovered ? HOVERED_PANEL : BACKGROUND);
    stepHeaderPanel.setToolTipText(null);
    switch (step.getState()) {
      case LOCKED: {
        showLocked();
        break;
      }
      case AVAILABLE: {
        // AVAILABLE steps open or close according to the model's per-step opened flag.
        if (model.isOpened(step.getStep()))
          showOpened();
        else
          showClosed();
        break;
      }
      case DONE: {
        showDone(model);
        break;
      }
      case ERROR: {
        showError(model);
        break;
      }
    }

    // The ACTIVATE step is not hidden here, but its header icon and hand cursor appear only once
    // its state leaves AVAILABLE. Every other step stays hidden until ACTIVATE is DONE.
    if (step.getStep() == GuideModel.Step.ACTIVATE) {
      boolean activationAttempted = step.getState() != GuideModel.StepState.AVAILABLE;
      iconLabel.setVisible(activationAttempted);
      stepHeaderPanel.setCursor(activationAttempted ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
    } else {
      setVisible(model.getStepState(GuideModel.Step.ACTIVATE) == GuideModel.StepState.DONE);
    }

    // The visibility and size changes above need a new layout pass.
    revalidate();
  }

  /**
   * Locked steps hide their content, and the header tooltip explains why.
   */
  private void showLocked() {
    stepHeaderPanel.setToolTipText("Complete previous steps to proceed (mark as complete if they are done)");
    iconLabel.setIcon(RebelImage.GUIDE_LOCK.getIcon());
    contentPanel.setVisible(false);
  }

  /**
   * Buttons are left unchanged because the whole content area is hidden.
   */
  private void showClosed() {
    iconLabel.setIcon(RebelImage.GUIDE_DOWN.getIcon());
    iconLabel.setToolTipText(null);
    errorPanel.setVisible(false);
    showAsClosed();
  }

  private void showOpened() {
    iconLabel.setIcon(RebelImage.GUIDE_UP.getIcon());
    iconLabel.setToolTipText(null);
    setButtonsVisible(true);
    errorPanel.setVisible(false);
    showAsExpanded();
  }

  /**
   * Done steps keep their content viewable but hide the buttons, so completion is not offered
   * again.
   */
  private void showDone(GuideModel model) {
    iconLabel.setIcon(RebelImage.GUIDE_CHECK.getIcon());
    iconLabel.setToolTipText(null);
    setButtonsVisible(false);
    errorPanel.setVisible(false);
    if (model.isOpened(step.getStep()))
      showAsExpanded();
    else
      showAsClosed();
  }

  /**
   * Same as the done state, but the error box is shown whenever the content is expanded.
   */
  private void showError(GuideModel model) {
    iconLabel.setIcon(RebelImage.GUIDE_ERROR.getIcon());
    iconLabel.setToolTipText(null);
    setButtonsVisible(false);
    errorPanel.setVisible(true);
    if (model.isOpened(step.getStep()))
      showAsExpanded();
    else
      showAsClosed();
  }

  private void setButtonsVisible(boolean visible) {
    for (SkipButton button : buttons) {
      button.setVisible(visible);
    }
  }

  protected void showAsExpanded() {
    setBackground(SELECTED_PANEL);
    // Clearing the preferred size lets the layout recompute it from the content that is now
    // visible.
    setPreferredSize(null);
    contentPanel.setVisible(true);
  }

  protected void showAsClosed() {
    contentPanel.setVisible(false);
  }

  @Nullable
  private static Icon getIconForStep(GuideModel.Step step) {
    switch (step) {
      case STARTUP_CONFIGURATION:
        return RebelImage.GUIDE_ROCKET.getIcon();
    }
    return null;
  }

  /**
   * Returns null for any step not listed here.
   */
  private static String getInstructionsForStep(GuideModel.Step step) {
    switch (step) {
      case STARTUP_CONFIGURATION:
        return STARTUP_INSTRUCTIONS;
      case ACTIVATE:
        return ACTIVATION_INSTRUCTIONS;
      case PROJECT_CONFIGURATION:
        return CONFIGURATION_INSTRUCTIONS;
      case INTELLIJ_AUTOCOMPILE:
        return "<div>JRebel works better with automatic save and compilation. Would you like to enable these settings?</div>";
      case RELOAD:
        return "<div>1. Change something in the application code.<br/>" +
          "2. Use <b>Build > Build Project</b> to compile classes and update your application.<br/>" +
          "3. Refresh the application in the browser to see the changes!</div>";
      default:
        return null;
    }
  }

  /**
   * Steps not listed get null, so no More information label is added for them.
   */
  private static String getMoreInfoLinkForStep(GuideModel.Step step) {
    switch (step) {
      case STARTUP_CONFIGURATION:
        return "https://www.vendor.example/quickstart/intellij?run=ide#server-configuration";
      case PROJECT_CONFIGURATION:
        return "https://www.vendor.example/quickstart/intellij?run=ide#project-configuration";
      case INTELLIJ_AUTOCOMPILE:
        return "https://manuals.vendor.example/ide/intellij-automatic-compilation.html";
    }
    return null;
  }
}
