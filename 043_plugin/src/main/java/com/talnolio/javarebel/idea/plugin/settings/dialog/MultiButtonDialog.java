package com.talnolio.javarebel.idea.plugin.settings.dialog;

import java.awt.Component;
import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nullable;

/**
 * Modal message with up to three buttons. The pressed button's action runs after the dialog
 * closes; closing the window runs the cancel action. Null buttons are left out.
 */
public class MultiButtonDialog {

  /** A button label and what pressing it does. */
  public static class ButtonAction {
    private final String text;
    private final Runnable action;

    public ButtonAction(String text, Runnable action) {
      this.text = text;
      this.action = action;
    }

    public String getText() {
      return text;
    }

    public Runnable getAction() {
      return action;
    }
  }

  private final String title;
  private final String message;
  @Nullable
  private final Icon icon;
  @Nullable
  private final Image windowImage;
  private final List<ButtonAction> buttons = new ArrayList<ButtonAction>();
  @Nullable
  private final Runnable cancelAction;

  public MultiButtonDialog(String title, String message, @Nullable Icon icon, @Nullable Image windowImage, @Nullable ButtonAction button1,
      @Nullable ButtonAction button2, @Nullable ButtonAction button3, @Nullable Runnable cancelAction) {
    this.title = title;
    this.message = message;
    this.icon = icon;
    this.windowImage = windowImage;
    for (ButtonAction button : new ButtonAction[] { button1, button2, button3 }) {
      if (button != null) {
        buttons.add(button);
      }
    }
    this.cancelAction = cancelAction;
  }

  public void showDialog(@Nullable Component parent) {
    Object[] options = new Object[buttons.size()];
    for (int i = 0; i < options.length; i++) {
      options[i] = buttons.get(i).getText();
    }
    JOptionPane pane = new JOptionPane(message, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, icon, options,
        options.length > 0 ? options[options.length - 1] : null);
    JDialog dialog = pane.createDialog(parent, title);
    if (windowImage != null) {
      dialog.setIconImage(windowImage);
    }
    dialog.setVisible(true);
    dialog.dispose();
    Object chosen = pane.getValue();
    for (ButtonAction button : buttons) {
      if (button.getText().equals(chosen)) {
        if (button.getAction() != null) {
          button.getAction().run();
        }
        return;
      }
    }
    if (cancelAction != null) {
      cancelAction.run();
    }
  }
}
