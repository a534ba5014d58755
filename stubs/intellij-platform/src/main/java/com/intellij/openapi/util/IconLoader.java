// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.util.IconLoader in its newer form
// (toImage(Icon), clearCache()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Here icons are
// plain ImageIcons read from the class path, without caching.
package com.intellij.openapi.util;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class IconLoader {

  private IconLoader() {
  }

  public static Icon getIcon(Image image) {
    return new ImageIcon(image);
  }

  public static Icon getIcon(String path) {
    return getIcon(path, IconLoader.class);
  }

  public static Icon findIcon(String path) {
    return findIcon(path, IconLoader.class);
  }

  public static Icon getIcon(String path, Class aClass) {
    Icon icon = findIcon(path, aClass);
    if (icon == null) {
      throw new IllegalArgumentException("Icon cannot be found in '" + path + "', aClass='" + aClass + "'");
    }
    return icon;
  }

  public static void activate() {
  }

  public static Icon findIcon(String path, Class aClass) {
    URL url = aClass.getResource(path);
    return url == null ? null : new ImageIcon(url);
  }

  public static Icon findIcon(String path, ClassLoader classLoader) {
    URL url = classLoader.getResource(path.startsWith("/") ? path.substring(1) : path);
    return url == null ? null : new ImageIcon(url);
  }

  public static Icon getDisabledIcon(Icon icon) {
    return getTransparentIcon(icon, 0.5f);
  }

  public static Icon getTransparentIcon(Icon icon) {
    return getTransparentIcon(icon, 0.5f);
  }

  public static Icon getTransparentIcon(Icon icon, float alpha) {
    BufferedImage image = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
                                            BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    icon.paintIcon(null, g, 0, 0);
    g.dispose();
    return new ImageIcon(image);
  }

  /** Paints the icon into a new image of its size. */
  public static Image toImage(Icon icon) {
    if (icon instanceof ImageIcon) {
      return ((ImageIcon) icon).getImage();
    }
    return ((ImageIcon) getTransparentIcon(icon, 1f)).getImage();
  }

  /** Icons are not cached here, so there is nothing to clear. */
  public static void clearCache() {
  }
}
