// Compile-only stand-in for the IntelliJ platform class com.intellij.util.ui.UIUtil in its newer form (FontSize,
// getTableGridColor(), isUnderDarcula()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Here the
// values come from the Swing look and feel.
package com.intellij.util.ui;

import java.awt.Color;
import java.awt.Font;
import java.util.Locale;

import javax.swing.UIManager;
import javax.swing.border.Border;

public class UIUtil {

  public enum FontSize {
    NORMAL, SMALL, MINI
  }

  public static Font getLabelFont() {
    return UIManager.getFont("Label.font");
  }

  public static Font getLabelFont(FontSize size) {
    Font font = getLabelFont();
    switch (size) {
      case SMALL:
        return font.deriveFont(font.getSize2D() - 2f);
      case MINI:
        return font.deriveFont(font.getSize2D() - 4f);
      default:
        return font;
    }
  }

  public static Color getLabelBackground() {
    return UIManager.getColor("Label.background");
  }

  public static Color getTableBackground() {
    return UIManager.getColor("Table.background");
  }

  public static Color getTableForeground() {
    return UIManager.getColor("Table.foreground");
  }

  public static Color getTableGridColor() {
    return UIManager.getColor("Table.gridColor");
  }

  public static Color getTableSelectionBackground() {
    return UIManager.getColor("Table.selectionBackground");
  }

  public static Color getTableSelectionForeground() {
    return UIManager.getColor("Table.selectionForeground");
  }

  public static Border getTextFieldBorder() {
    return UIManager.getBorder("TextField.border");
  }

  public static boolean isUnderDarcula() {
    return UIManager.getLookAndFeel().getName().toLowerCase(Locale.ENGLISH).contains("darcula");
  }

  /** The text without its mnemonic marker: a single '&' goes, "&&" stands for '&' (the platform's own bundles call it). */
  public static String replaceMnemonicAmpersand(String value) {
    if (value == null || value.indexOf('&') < 0) {
      return value;
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '&' && i + 1 < value.length() && value.charAt(i + 1) == '&') {
        result.append('&');
        i++;
      } else if (c != '&') {
        result.append(c);
      }
    }
    return result.toString();
  }
}
