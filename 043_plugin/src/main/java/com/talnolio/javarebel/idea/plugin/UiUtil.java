/*
 * Static helpers for dialogs and Swing components, built on the IDE's Messages API. msg maps the
 * MsgType and MsgButton enums onto Messages calls and maps the chosen option index back to a
 * MsgButton. The remaining helpers check arguments, apply one action to many components while
 * skipping nulls, detect the dark theme and order modules by name.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Graphical UI utility methods.
 */
public class UiUtil {

  private static final Log log = Log.getInstance(UiUtil.class);

  private UiUtil() {
  }

  /**
   * Returns is current LAF is a dark one.
   *
   * @return boolean is current LAF is a dark one.
   */
  public static boolean isUnderDarcula() {
    // Lowercases with the English locale so the match on the look-and-feel name depends on neither
    // the default locale nor the name's capitalization.
    return UIManager.getLookAndFeel().getName().toLowerCase(Locale.ENGLISH).contains("darcula");
  }

  /**
   * Enumeration of logical buttons.
   * You cannot create new instance.
   */
  public enum MsgButton {
    /**
     * Each constant carries the button label taken from the matching Messages constant; msg passes
     * these labels to the dialog.
     */
    OK(Messages.OK_BUTTON),
    CANCEL(Messages.CANCEL_BUTTON),
    YES(Messages.YES_BUTTON),
    NO(Messages.NO_BUTTON);

    private final String name;

    private MsgButton(String field) {
      name = field;
    }

    public String getText() {
      return name;
    }
  }

  /**
   * Enumeration of logical message types.
   * You cannot create new instance.
   */
  public enum MsgType {
    /**
     * Informative notice.
     */
    INFO(Messages.getInformationIcon()),
    /**
     * Warning message against performed action.
     */
    WARN(Messages.getWarningIcon()),
    /**
     * Confirmation question.
     * Using of this type is deprecated.
     */
    @Deprecated QUESTION(Messages.getQuestionIcon()),
    /**
     * Error message against performed action.
     */
    ERROR(Messages.getErrorIcon());

    private final Icon icon;

    private MsgType(Icon icon) {
      this.icon = icon;
    }

    public Icon getIcon() {
      return icon;
    }
  }

  /**
   * Same as the full form with a default index of -1, which the full form clamps to 0, so the
   * first button is preselected.
   */
  public static MsgButton msg(MsgType type, String title, String text, MsgButton... buttons) {
    return msg(type, title, text, -1, buttons);
  }

  public static MsgButton msg(MsgType type, String title, String text, int defaultButtonIndex, MsgButton... buttons) {
    assertNotNull("Argument must not be null", type, title, text);
    MsgButton result = null;
    // With no buttons, a plain dialog of the given type is shown and null is returned, except for
    // QUESTION, which becomes an OK/Cancel dialog with OK as the default.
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
          log.warn("Unexpected message type {} for {}:{}", type, title, text);
      }
    } else {
      final String[] options = new String[buttons.length];
      for (int i = 0; i < buttons.length; i++) {
        options[i] = buttons[i].getText();
      }

      // a negative index means the dialog was closed without choosing a button
      final int chosen = Messages.showDialog(text, title, options, Math.max(0, defaultButtonIndex), type.getIcon());
      // Maps the chosen option index back to its button, e.g. buttons YES, NO with index 1 give
      // NO; any index outside the array gives null.
      result = chosen >= 0 && chosen < buttons.length ? buttons[chosen] : null;
    }
    return result;
  }

  /**
   * Throws IllegalArgumentException with msg when the array itself or any element is null; an
   * empty array passes.
   */
  public static void assertNotNull(String msg, Object... objects) {
    if (objects == null) {
      throw new IllegalArgumentException(msg);
    }
    for (final Object o : objects) {
      if (o == null) {
        throw new IllegalArgumentException(msg);
      }
    }
  }

  public static void setJComponentEnabled(boolean enabled, JComponent... components) {
    for (final JComponent component : components) {
      if (component != null) {
        component.setEnabled(enabled);
      }
    }
  }

  public static void addActionListener(final ActionListener listener, AbstractButton... buttons) {
    for (final AbstractButton button : buttons) {
      if (button != null) {
        button.addActionListener(listener);
      }
    }
  }

  /**
   * Natural order compares digit runs by number, so "module2" sorts before "module10".
   */
  public static final Comparator<Module> MODULE_COMPARATOR = new Comparator<Module>() {

    @Override
    public int compare(Module o1, Module o2) {
      return StringUtil.naturalCompare(o1.getName(), o2.getName());
    }
  };
}
