package com.talnolio.jrebel.conf.gui.util;

import com.talnolio.jrebel.conf.bus.option.FileOption;

import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Ties wizard options to Swing fields, both ways.
 */
public final class SwingOptionUtil {

  private SwingOptionUtil() {
  }

  /**
   * The field shows the option's file path; what the user types becomes the option's file (none
   * when the field is empty).
   */
  public static void bind(final JTextField field, final FileOption option) {
    field.setText(pathOf(option.get()));
    final boolean[] updating = new boolean[1];
    field.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);
      }

      public void changedUpdate(DocumentEvent e) {
        if (updating[0]) {
          return;
        }
        String text = field.getText().trim();
        updating[0] = true;
        try {
          option.set(text.isEmpty() ? null : new File(text));
        } finally {
          updating[0] = false;
        }
      }
    });
    option.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        Runnable update = new Runnable() {
          public void run() {
            if (updating[0]) {
              return;
            }
            updating[0] = true;
            try {
              field.setText(pathOf(option.get()));
            } finally {
              updating[0] = false;
            }
          }
        };
        if (SwingUtilities.isEventDispatchThread()) {
          update.run();
        } else {
          SwingUtilities.invokeLater(update);
        }
      }
    });
  }

  private static String pathOf(File file) {
    return file == null ? "" : file.getAbsolutePath();
  }
}
