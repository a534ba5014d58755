package com.talnolio.javarebel.idea.plugin.settings.dialog;

import java.awt.Component;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.Nullable;

/**
 * Modal yes/no question. showDialog blocks until the user answers; getResult is true only when the
 * OK button was pressed (closing the window counts as no).
 */
public class QuestionDialog {

  private final String title;
  private final String message;
  @Nullable
  private final Icon icon;
  @Nullable
  private final Image windowImage;
  private String buttonOkText = "Yes";
  private String buttonCancelText = "No";
  private boolean result;

  public QuestionDialog(String title, String message, @Nullable Icon icon, @Nullable Image windowImage) {
    this.title = title;
    this.message = message;
    this.icon = icon;
    this.windowImage = windowImage;
  }

  public QuestionDialog setButtonOkText(String text) {
    this.buttonOkText = text;
    return this;
  }

  public QuestionDialog showDialog(@Nullable Component parent) {
    Object[] options = { buttonOkText, buttonCancelText };
    JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, icon, options, options[0]);
    JDialog dialog = pane.createDialog(parent, title);
    if (windowImage != null) {
      dialog.setIconImage(windowImage);
    }
    dialog.setVisible(true);
    dialog.dispose();
    result = buttonOkText.equals(pane.getValue());
    return this;
  }

  public boolean getResult() {
    return result;
  }
}
