/*
 * Provides static helpers for IntelliJ message dialogs and small Swing chores. msg maps the
 * MsgType and MsgButton enums onto the platform Messages API: when buttons are given it shows a
 * custom dialog and maps the pressed index back to a MsgButton, and otherwise it uses the built-in
 * dialog for the type. The other helpers skip null components and shorten long strings.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.ui.Messages;

import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * An enum with no constants serves only as a holder for static methods and cannot be instantiated.
 */
public enum UiUtil {;

  public static boolean isUnderDarcula() {
    // Lower-casing with a fixed English locale keeps the match on "darcula" independent of the
    // default locale.
    return UIManager.getLookAndFeel().getName().toLowerCase(Locale.ENGLISH).contains("darcula");
  }

  public enum MsgButton {
    OK(Messages.OK_BUTTON),
    CANCEL(Messages.CANCEL_BUTTON),
    YES(Messages.YES_BUTTON),
    NO(Messages.NO_BUTTON);
    private final String name;
    MsgButton(final String name) {
      this.name = name;
    }
    public String getText() { return name; }
  }

  public enum MsgType {
    INFO(Messages.getInformationIcon()),
    WARN(Messages.getWarningIcon()),
    QUESTION(Messages.getQuestionIcon()),
    ERROR(Messages.getErrorIcon());

    private final Icon icon;
    MsgType(final Icon icon) {
      this.icon = icon;
    }

    public Icon getIcon() {
      return icon;
    }
  }

  /**
   * Passes -1, which the full overload turns into default index 0.
   */
  public static MsgButton msg(final MsgType type, final String title, final String msg, final MsgButton... buttons) {
    return msg(type, title, msg, -1, buttons);
  }

  public static MsgButton msg(final MsgType type, final String title, final String msg, final int defaultButton, final MsgButton... buttons) {
    assertNotNull("Argument must not be null", type, title, msg);
    MsgButton result = null;

    // A null or empty buttons array selects the built-in dialogs below instead of a custom one.
    final boolean customButtons = (buttons != null && buttons.length != 0);

    if (customButtons) {
      final String[] btnTxts = new String[buttons.length];
      for (int i = 0; i < buttons.length; i++) {
        btnTxts[i] = buttons[i].getText();
      }
      final int defaultButtonIndex = (defaultButton >= 0 ? defaultButton : 0);
      // A non-negative index returned by showDialog is used directly as the position in buttons;
      // a dialog closed without a button press leaves the result null.
      final int pressed = Messages.showDialog(msg, title, btnTxts, defaultButtonIndex, type.getIcon());
      result = (pressed >= 0 ? buttons[pressed] : null);
    } else {
      // INFO, WARN and ERROR return null after the dialog. QUESTION reuses the custom path with OK
      // and Cancel, so its result is OK, CANCEL, or null if the dialog is closed.
      switch (type) {
        case INFO:
          Messages.showInfoMessage(msg, title);
          break;
        case WARN:
          Messages.showWarningDialog(msg, title);
          break;
        case ERROR:
          Messages.showErrorDialog(msg, title);
          break;
        case QUESTION:
          result = msg(type, title, msg, 0, MsgButton.OK, MsgButton.CANCEL);
          break;
      }
    }
    return result;
  }

  /**
   * The same message is thrown whether the varargs array itself or any element is null.
   */
  public static void assertNotNull(final String msg, final Object ... objs) {
    if (objs == null) {
      throw new NullPointerException(msg);
    }
    for (Object o : objs) {
      if (o == null) {
        throw new NullPointerException(msg);
      }
    }
  }

  public static void setJComponentEnabled(final boolean enabled, final JComponent ... comps) {
    for (JComponent c : comps) {
      if (c != null) {
        c.setEnabled(enabled);
      }
    }
  }

  public static void addActionListener(final ActionListener listener, final AbstractButton ... buttons) {
    for (AbstractButton b : buttons) {
      if (b != null) {
        b.addActionListener(listener);
      }
    }
  }

  /**
   * Cuts to fullLen characters and appends three dots, so the result can be fullLen + 3 long:
   * ellipsify("abcdef", 3) gives "abc...". A null val throws NullPointerException.
   */
  public static String ellipsify(final String val, final int fullLen) {
    return val.length() <= fullLen ? val : val.substring(0, fullLen) + "...";
  }

  public static String ellipsify(final String val) {
    return ellipsify(val, 40);
  }
}
