/*
 * Static helpers for the plugin's Swing code: ordering modules by name, looking up theme and link
 * colours, scaling pixel sizes, wiring enable state and listeners across many components, and
 * running work as a write action on the UI thread. The class holds no state. uiAction passes the
 * callable's result or exception out of the UI thread through two atomic references and rethrows
 * the exception after the blocking call returns.
 */
package com.talnolio.javarebel.idea.plugin.util;

import com.intellij.ide.IdeTooltipManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Abstract together with the private constructor, so it can be neither instantiated nor subclassed
 * from outside.
 */
public abstract class UiUtil {

  /**
   * Natural ordering compares digit runs as numbers, so "mod2" sorts before "mod10".
   */
  public static final Comparator<Module> MODULE_COMPARATOR = (o1, o2) -> StringUtil.naturalCompare(o1.getName(), o2.getName());

  private UiUtil() {
  }

  public static boolean isUnderDarcula() {
    return com.intellij.util.ui.UIUtil.isUnderDarcula();
  }

  public static Color getHyperlinkColour() {
    return IdeTooltipManager.getInstance().getLinkForeground(true);
  }

  /**
   * The IDE frame that is visible now, used as the owner of dialogs opened without a project.
   */
  public static JFrame findVisibleFrame() {
    return WindowManager.getInstance().findVisibleFrame();
  }

  /**
   * A pixel size scaled for the screen.
   */
  public static int getScaledSize(int size) {
    return JBUI.scale(size);
  }

  public static Dimension getDimensions(int width, int height) {
    return new Dimension(getScaledSize(width), getScaledSize(height));
  }

  /**
   * Null entries are skipped, so optional components can be passed as they are; no components
   * means no effect.
   */
  public static void setJComponentEnabled(boolean isEnabled, JComponent...components) {
    for (JComponent component : components) {
      if (component != null) {
        component.setEnabled(isEnabled);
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

  /**
   * Runs the callable inside a write action on the UI thread, waits for it and returns its result.
   * An exception thrown by the callable is rethrown wrapped in an unchecked exception.
   */
  public static <V> V uiAction(Callable<V> c) {
    AtomicReference<Exception> error = new AtomicReference<>();
    AtomicReference<V> value = new AtomicReference<>();
    // Blocks the caller until the lambda finishes; NON_MODAL lets it run only when no modal dialog
    // is showing.
    ApplicationManager.getApplication().invokeAndWait(() -> {
      ApplicationManager.getApplication().runWriteAction(() -> {
        try {
          value.set(c.call());
        } catch (Exception ex) {
          error.set(ex);
        }
      });
    }, ModalityState.NON_MODAL);
    if (error.get() != null) {
      Exception exception = error.get();
      throw new UiActionWrappedException(exception.getMessage(), exception);
    }
    return value.get();
  }

  public static void uiAction(Runnable r) {
    // Adapting the Runnable to a Callable returning null lets both overloads share the same
    // exception wrapping.
    Callable<Void> c = () -> {
      r.run();
      return null;
    };
    uiAction(c);
  }

  private static final class UiActionWrappedException extends RuntimeException {
    UiActionWrappedException(String message, Exception ex) {
      super(message, ex);
    }
  }
}
