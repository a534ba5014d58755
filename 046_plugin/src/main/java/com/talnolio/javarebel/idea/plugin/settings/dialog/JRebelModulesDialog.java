/*
 * Shows a modal, fixed-size confirmation dialog with a question icon beside a caller-supplied
 * message, an OK button with caller-supplied text and a Cancel button. The constructor sets up the
 * window and calls init last, which builds the content from the two overridden factory methods, so
 * the message must already be stored.
 */
package com.talnolio.javarebel.idea.plugin.settings.dialog;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.SystemInfo;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JRebelModulesDialog extends DialogWrapper {

  private String message;

  public JRebelModulesDialog(@Nullable Project project, String title, String message, String okButtonText) {
    super(project);
    this.message = message;
    setOKButtonText(okButtonText);
    setCancelButtonText("Cancel");
    setTitle(title);
    setResizable(false);
    // Stops the title-bar cross from closing the window.
    setCrossClosesWindow(false);
    setModal(true);
    setUndecorated(false);
    // The icon is set only outside headless runs, such as tests.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      getWindow().setIconImage(RebelImage.ZT_16X16.getImage());
    }
    super.init();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    final JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new FlowLayout());

    final JPanel panelText = new JPanel();
    final JPanel panelIcon = new JPanel();

    JLabel text = new JLabel(message, SwingConstants.LEADING);
    JLabel icon = new JLabel(Messages.getQuestionIcon(), SwingConstants.LEFT);

    panelText.add(text);
    panelIcon.add(icon);

    // Adding the icon panel first makes the FlowLayout place it left of the text.
    contentPanel.add(panelIcon);
    contentPanel.add(panelText);

    return contentPanel;
  }

  @NotNull
  @Override
  protected Action[] createActions() {
    final Action okAction = getOKAction();
    okAction.putValue(DEFAULT_ACTION, true); // make this button default
    final Action cancelAction = getCancelAction();
    // On Mac, Cancel comes before OK; elsewhere OK comes first.
    return SystemInfo.isMac ? new Action[]{cancelAction, okAction} : new Action[]{okAction, cancelAction};
  }
}
