/*
 * Helpers for IntelliJ message dialogs: msg shows a dialog of a given type with chosen buttons and
 * maps the clicked label back to its MsgButton. assertNotNull guards the arguments.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.ui.Messages;

import java.util.Locale;

import javax.swing.Icon;
import javax.swing.UIManager;

public enum UiUtil {
  /**
   * An enum with no constants cannot be instantiated, so it serves only as a holder for static
   * members.
   */
  ; // static methods only

  public static boolean isUnderDarcula() {
    // Lowercasing with the English locale keeps the match independent of the default locale.
    return UIManager.getLookAndFeel().getName().toLowerCase(Locale.ENGLISH).contains("darcula");
  }

  public enum MsgButton {
    OK(Messages.OK_BUTTON),
    CANCEL(Messages.CANCEL_BUTTON),
    YES(Messages.YES_BUTTON),
    NO(Messages.NO_BUTTON);

    private final String name;

    private MsgButton(String field) {
      this.name = field;
    }

    public String getText() {
      return name;
    }
  }

  public enum MsgType {
    /**
     * Each icon is fetched once, when the enum initializes.
     */
    INFO(Messages.getInformationIcon()),
    WARN(Messages.getWarningIcon()),
    QUESTION(Messages.getQuestionIcon()),
    ERROR(Messages.getErrorIcon());

    private final Icon icon;

    private MsgType(Icon icon) {
      this.icon = icon;
    }

    public Icon getIcon() {
      return icon;
    }
  }

  public static MsgButton msg(MsgType type, String title, String text, MsgButton... buttons) {
    // Passing -1 makes the first button the default.
    return msg(type, title, text, -1, buttons);
  }

  /**
   * With no buttons, INFO, WARN and ERROR show a plain dialog and return null, while QUESTION
   * falls back to OK and Cancel. Otherwise the labels are shown in the given order and the chosen
   * index picks the result. Example: YES, NO with a default of -1 preselects YES, and clicking the
   * second button returns NO.
   */
  public static MsgButton msg(MsgType type, String title, String text, int defaultButtonIndex, MsgButton... buttons) {
    assertNotNull("Argument must not be null", type, title, text);
    MsgButton result = null;
    if (buttons == null || buttons.length == 0) { // no buttons
      switch(type) {
      case INFO:
        Messages.showInfoMessage(text, title);
        break;
      case WARN:
        Messages.showWarningDialog(text, title);
        break;
      case ERROR:
        Messages.showErrorDialog(text, title);
        break;
      case QUESTION:
        return msg(type, title, text, 0, MsgButton.OK, MsgButton.CANCEL);
      }
    } else {
      String[] options = new String[buttons.length];
      for (int i = 0; i < buttons.length; i++) {
        options[i] = buttons[i].getText();
      }
      int choice = Messages.showDialog(text, title, options, defaultButtonIndex >= 0 ? defaultButtonIndex : 0, type.getIcon());
      // a dialog closed without choosing a button yields a negative index
      result = choice >= 0 ? buttons[choice] : null;
    }
    return result;
  }

  /**
   * Throws if the array or any of its elements is null; an empty array passes.
   */
  public static void assertNotNull(String msg, Object... objs) {
    if (objs == null) {
      throw new NullPointerException(msg);
    }
    for (Object o: objs) {
      if (o == null) {
        throw new NullPointerException(msg);
      }
    }
  }

}
