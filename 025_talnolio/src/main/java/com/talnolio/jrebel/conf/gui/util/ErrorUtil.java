package com.talnolio.jrebel.conf.gui.util;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the user about an error of the wizard, and logs it.
 */
public final class ErrorUtil {

  private static final Logger log = LoggerFactory.getLogger(ErrorUtil.class);

  private ErrorUtil() {
  }

  public static void showError(Component parent, Throwable e) {
    log.error("Error in configuration wizard", e);
    String message = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
  }
}
