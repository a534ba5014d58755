package org.zeroturnaround.jrebel.ide.common.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Dialog of the common IDE screens; the Escape key calls {@link #onESCKeyPressing}.
 */
public abstract class JRAbstractDialog extends JDialog {

  private static final long serialVersionUID = 1L;

  protected JRAbstractDialog(Frame parent) {
    super(parent);
    getRootPane().registerKeyboardAction(this::onESCKeyPressing,
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /** The user pressed Escape while the dialog had focus. */
  public abstract void onESCKeyPressing(ActionEvent e);
}
