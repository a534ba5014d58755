/*
 * Wraps IntelliJ's Messages dialogs behind two enums: MsgType picks the dialog icon and MsgButton
 * supplies button captions. msg maps the index the user picks back to the MsgButton that was
 * passed in. Small helpers detect the Darcula look and feel, reject null arguments, and enable
 * components or add listeners across many Swing components while skipping nulls.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.ui.Messages;

import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

public class UiUtil {

  private UiUtil() {}

  public static boolean isUnderDarcula() {
    // Lowercases with an English locale so the match does not depend on the default locale's case
    // rules.
    return UIManager.getLookAndFeel().getName().toLowerCase(Locale.ENGLISH).contains("darcula");
  }

  public static enum MsgButton {

    OK(Messages.OK_BUTTON), CANCEL(Messages.CANCEL_BUTTON), YES(Messages.YES_BUTTON), NO(Messages.NO_BUTTON);

    private final String name;

    private MsgButton(String field) {
      this.name = field;
    }

    public String getText() {
      return this.name;
    }

  }

  public static enum MsgType {

    INFO(Messages.getInformationIcon()), WARN(Messages.getWarningIcon()), @Deprecated
    QUESTION(Messages.getQuestionIcon()), ERROR(Messages.getErrorIcon());

    private final Icon icon;

    private MsgType(Icon icon) {
      this.icon = icon;
    }

    public Icon getIcon() {
      return icon;
    }

  }

  /**
   * Passes -1, which the other overload clamps to 0, so the first button becomes the default.
   */
  public static MsgButton msg(MsgType type, String title, String text, MsgButton... buttons) {
    return msg(type, title, text, -1, buttons);
  }

  public static MsgButton msg(MsgType type, String title, String text, int defaultButtonIndex, MsgButton... buttons) {

    assertNotNull("Argument must not be null", type, title, text);

    MsgButton result = null;

    // Without buttons, INFO, ERROR and WARN show a plain dialog and return null. QUESTION instead
    // recurses with OK and CANCEL so the choice can be reported.
    if (buttons == null || buttons.length == 0) {

      switch (type) {
        case INFO:
          Messages.showInfoMessage(text, title);
          break;
        case ERROR:
          Messages.showErrorDialog(text, title);
          break;
        case QUESTION:
          return msg(type, title, text, 0, MsgButton.OK, MsgButton.CANCEL);
        case WARN:
          Messages.showWarningDialog(text, title);
          break;
        default:
          break;
      }

    } else {
      String[] options = new String[buttons.length];

      for (int i = 0; i < buttons.length; ++i) {
        options[i] = buttons[i].getText();
      }

      // Captions are built in the order of buttons, so the returned index maps straight back; for
      // example, buttons YES and NO with a pick of index 1 give NO.
      int chosen = Messages.showDialog(text, title, options, Math.max(0, defaultButtonIndex), type.getIcon());
      // a closed dialog yields a negative index
      if (chosen >= 0 && chosen < buttons.length) {
        result = buttons[chosen];
      }
    }

    return result;
  }

  /**
   * Throws when the varargs array itself is null or when any element is null; an empty array
   * passes.
   */
  public static void assertNotNull(String msg, Object... objects) {

    if (objects == null) {
      throw new IllegalArgumentException(msg);
    }

    for (Object o : objects) {
      if (o == null) {
        throw new IllegalArgumentException(msg);
      }
    }
  }

  /**
   * Null entries are skipped, so present and absent components can be mixed in one call.
   */
  public static void setJComponentEnabled(boolean enabled, JComponent... components) {

    for (JComponent component : components) {
      if (component != null) {
        component.setEnabled(enabled);
      }
    }
  }

  public static void addActionListener(ActionListener listener, AbstractButton... buttons) {
    for (AbstractButton button : buttons) {
      if (button != null) {
        button.addActionListener(listener);
      }
    }
  }
}
