/*
 * Draws the guide header: a logo on the left and, below it, a greeting label whose visibility
 * follows GuideModel.isAfterInstallation(). The constructor builds both components and then calls
 * refresh once with the shared model, so the label starts in the right state. After that, a model
 * change reaches the label only when refresh is called again, which InstallGuideWindow does on
 * every panel refresh.
 */
package com.talnolio.javarebel.idea.plugin.guide.ui;

import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.guide.model.GuideModel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HeaderPanel extends JPanel {

  private JLabel afterActivationMessageLabel;

  /**
   * Default constructor.
   */
  public HeaderPanel() {
    setBackground(GuideUIConstants.BACKGROUND);
    configureLayout();
    addLogo();
    afterActivationMessageLabel = addAfterActivationText();
    refresh(GuideModel.getInstance());
    setVisible(true);
  }

  private void configureLayout() {
    // A bottom-only one-pixel line separates the header from the content below it.
    setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, GuideUIConstants.BORDER));
    setLayout(new BorderLayout(0,0));
  }

  private void addLogo() {
    JLabel headerLabel = new JLabel();
    Icon icon = RebelImage.GUIDE_HEADER.getIcon();
    headerLabel.setIcon(icon);
    headerLabel.setBorder(GuideUIConstants.HEADER_LOGO_PADDING);
    add(headerLabel, BorderLayout.WEST);
  }

  private JLabel addAfterActivationText() {
    // Shares the field's name. It is returned so the constructor can store it before the first
    // refresh reads the field.
    JLabel afterActivationMessageLabel = new JLabel(GuideUIConstants.AFTER_ACTIVATION_TEXT);
    afterActivationMessageLabel.setFont(GuideUIConstants.CONGRATULATIONS_FONT);
    afterActivationMessageLabel.setBorder(GuideUIConstants.AFTER_ACTIVATION_TEXT_PADDING);
    add(afterActivationMessageLabel, BorderLayout.SOUTH);
    return afterActivationMessageLabel;
  }

  /**
   * Reacts to model change.
   */
  public void refresh(GuideModel model) {
    afterActivationMessageLabel.setVisible(model.isAfterInstallation());
  }
}
