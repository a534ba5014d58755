package org.zeroturnaround.jrebel.ide.common.ui.activation;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * "Try JRebel for free" where trials cannot be registered from here: the user pastes the trial
 * activation code that the web registration gave.
 */
public class JRebelTrialOfflineActivationPanel extends AbstractActivationPanel {

  public interface Controller {
    void onButtonActivate(JRebelTrialOfflineActivationPanel source, String text);
  }

  private final Controller controller;
  private final JTextArea code = new JTextArea(6, 40);
  private final JLabel messageLabel = new JLabel(" ");

  public JRebelTrialOfflineActivationPanel(Controller controller, ActivationPanelButtonManager buttonManager) {
    super(buttonManager);
    this.controller = controller;
    setName(getClass().getSimpleName());
    code.setLineWrap(true);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    add(new JLabel("Paste the trial activation code that you received:"));
    add(new JScrollPane(code));
    add(messageLabel);
  }

  private void activate() {
    String text = code.getText().trim();
    if (text.isEmpty()) {
      showMessage(new ActivationPanelMessage("Paste your activation code first.", ActivationPanelMessage.Type.ERROR));
      return;
    }
    underActivation = true;
    showMessage(new ActivationPanelMessage("Activating...", ActivationPanelMessage.Type.IN_PROGRESS));
    controller.onButtonActivate(this, text);
  }

  @Override
  protected JLabel getMessageLabel() {
    return messageLabel;
  }

  @Override
  public void setFormEnabled(boolean enabled) {
    code.setEnabled(enabled);
    buttonManager.primaryButton.setEnabled(enabled);
  }

  @Override
  protected void updateButtons() {
    buttonManager.reset();
    buttonManager.primaryButton.configure(ActivationPanelButton.Content.ACTIVATE, e -> activate());
  }
}
