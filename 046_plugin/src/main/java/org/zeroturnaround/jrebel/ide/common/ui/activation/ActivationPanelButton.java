package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * One of the activation dialog's buttons. The shown panel configures it: what it says and what a
 * click does.
 */
public class ActivationPanelButton extends JButton {

  public enum Content {
    ACTIVATE("Activate JRebel"),
    START_TRIAL("Start trial"),
    ENTER_LICENSE("Enter a license"),
    BUY_LICENSE("Buy a license"),
    CONTACT_SUPPORT("Contact support"),
    RESEND_EMAIL("Resend email"),
    ENABLE_PROJECTS("Enable projects"),
    OPEN_CONFIGURATION("Open JRebel configuration"),
    CLOSE("Close");

    final String text;

    Content(String text) {
      this.text = text;
    }
  }

  private ActionListener listener;

  public ActivationPanelButton() {
    addActionListener(e -> {
      // Read at click time, so a later configure takes effect without rebinding.
      ActionListener current = listener;
      if (current != null) {
        current.actionPerformed(e);
      }
    });
    setVisible(false);
  }

  /** Shows the button with the given text and click action. */
  public void configure(Content content, ActionListener listener) {
    this.listener = listener;
    setText(content.text);
    setEnabled(true);
    setVisible(true);
  }

  /** Hides the button and forgets its action. */
  public void clear() {
    listener = null;
    setVisible(false);
  }
}
