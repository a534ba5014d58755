/*
 * Enumerates the classpath image resources used by the plugin UI, each offered both as an IDE Icon
 * and as an AWT Image.
 */
package com.talnolio.javarebel.idea.plugin.ui;

import com.intellij.openapi.util.IconLoader;

import java.awt.Image;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.zeroturnaround.jrebel.client.logger.Log;

public enum RebelImage {
  ZT_13X13("/icons/zt_13x13.png"),
  ZT_16X16("/icons/zt_16x16.png"),
  ZT_32X32("/icons/zt_32x32.png"),
  ZT_64X64("/icons/zt_64x64.png"),
  DEBUG_13X13("/icons/debug_13x13.png"),
  DEBUG_16X16("/icons/debug_16x16.png"),
  RUN_13X13("/icons/run_13x13.png"),
  RUN_16X16("/icons/run_16x16.png"),
  JREBEL_16X16("/icons/jrebel.png"),
  JREBEL_WHITE_30X30("/icons/jrebel_white_30x30.png"),
  CLOUD_16X16("/icons/cloud_16x16.png"),
  ROCKET_16X16("/icons/rocket_16x16.png"),
  ROCKET_40X40("/icons/rocket_40x40.png"),
  BUG_40X40("/icons/bug_40x40.png"),
  LAUNCHER_MENU("/icons/menu_launcher.png"),
  JR_LOGO("/icons/jr_logo.png"),
  EDIT_PENCIL("/icons/edit.png"),
  CLOSE_NPS_POPUP("/icons/close_view_eclipse.png"),
  IJ_NATIVE_REFRESH("/actions/refresh.png");

  private static final Log log = Log.getInstance(RebelImage.class);

  private final String imagePath;
  private final Icon icon;
  private Image image;

  RebelImage(final String imagePath) {
    this.imagePath = imagePath;
    // The Icon is loaded through IconLoader as each enum constant is initialised.
    this.icon = IconLoader.getIcon(imagePath);
  }

  public Icon getIcon() {
    return icon;
  }

  /**
   * The Image is read lazily on first request; synchronized stops concurrent first calls from
   * reading it twice.
   */
  public synchronized Image getImage() {
    if (image == null) {
      try {
        image = ImageIO.read(RebelImage.class.getResource(imagePath));
      }
      catch (Exception e) {
        // A failed read, including a resource that getResource cannot find, is logged and null is
        // returned; image stays null, so the next call tries again.
        log.error(e);
      }
    }
    return image;
  }
}
