// Compile-only stand-in for the IntelliJ platform class com.intellij.ui.JBColor (newer than openapi 7.0.3); the IDE provides the real one.
package com.intellij.ui;

import java.awt.Color;

import javax.swing.UIManager;

/** A colour with a light-theme and a dark-theme value; the stand-in always takes the light one. */
public class JBColor extends Color {

  public static final JBColor RED = new JBColor(Color.red, new Color(255, 100, 100));

  private final Color darkColor;

  public JBColor(int rgb, int darkRGB) {
    this(new Color(rgb), new Color(darkRGB));
  }

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), regular.getAlpha() != 255);
    this.darkColor = dark;
  }

  public Color getDarkVariant() {
    return darkColor;
  }

  public static JBColor namedColor(String propertyName, Color defaultColor) {
    Color color = UIManager.getColor(propertyName);
    Color chosen = color != null ? color : defaultColor;
    return chosen instanceof JBColor ? (JBColor) chosen : new JBColor(chosen, chosen);
  }

  public static Color background() {
    Color color = UIManager.getColor("Panel.background");
    return color != null ? color : Color.white;
  }

  public static Color border() {
    Color color = UIManager.getColor("Separator.foreground");
    return color != null ? color : Color.lightGray;
  }
}
