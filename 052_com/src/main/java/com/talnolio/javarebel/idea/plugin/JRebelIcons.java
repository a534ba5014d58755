/*
 * Holds the plugin's icons as constants, loaded once when the class initializes. getImage turns a
 * classpath resource path into an AWT Image and keeps it in a static map keyed by that path. The
 * string path constants are public, so the same path can build either an Icon here or an Image
 * through getImage.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.util.IconLoader;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelIcons {

  private static final Log log = Log.getInstance(JRebelIcons.class);

  public final static String      icon16x16   = "/icons/jrebel.png";

  public final static String      zt64x64     = "/icons/zt_64x64.png";
  public final static String      zt16x16     = "/icons/zt.png";
  public final static String      zt13x13     = "/icons/zt_13x13.png";
  public final static String      zt32x32     = "/icons/zt_32x32.png";

  public final static String      debug16x16  = "/icons/debug_16x16.png";
  public final static String      debug13x13  = "/icons/debug_13x13.png";
  public final static String      run16x16    = "/icons/run.png";
  public final static String      run13x13    = "/icons/run_13x13.png";

  public final static String      cloud16x16  = "/icons/cloud_16x16.png";

  public final static Icon  JREBEL_ICON_16x16         = IconLoader.getIcon(icon16x16);

  public final static Icon  ZT_64x64                  = IconLoader.getIcon(zt64x64);
  public final static Icon  ZT_32x32                  = IconLoader.getIcon(zt32x32);
  public final static Icon  ZT_16x16                  = IconLoader.getIcon(zt16x16);

  public final static Icon  ZT_13x13                  = IconLoader.getIcon(zt13x13);

  public final static Icon  JREBEL_RUN_ICON_16x16     = IconLoader.getIcon(run16x16);
  public final static Icon  JREBEL_RUN_ICON_13x13     = IconLoader.getIcon(run13x13);
  public final static Icon  JREBEL_DEBUG_ICON_16x16   = IconLoader.getIcon(debug16x16);
  public final static Icon  JREBEL_DEBUG_ICON_13x13   = IconLoader.getIcon(debug13x13);

  public final static Icon  ROCKET_40x40              = IconLoader.getIcon("/icons/rocket_40x40.png");
  public final static Icon  BUG_40x40                 = IconLoader.getIcon("/icons/bug_40x40.png");
  public final static Icon  MENU_LAUNCHER_MOCK        = IconLoader.getIcon("/icons/menu_launcher.png");

  public final static Icon  ROCKET_16x16              = IconLoader.getIcon("/icons/rocket_16x16.png");

  public final static Icon  CLOUD_16x16               = IconLoader.getIcon(cloud16x16);

  public final static Icon  JR_LOGO                   = IconLoader.findIcon("/icons/jr_logo.png");
  public final static Icon  JREBEL_ICON_32x32         = IconLoader.findIcon("/icons/javarebel_32x32.png");
  public final static Icon  EDIT                      = IconLoader.findIcon("/icons/edit.png");
  public final static Icon  JREBEL_WHITE              = IconLoader.findIcon("/icons/jrebel_white_30x30.png");
  public final static Icon  BALLOON_ERROR             = IconLoader.findIcon("/general/errorDialog.png");
  public final static Icon  BALLOON_WARNING           = IconLoader.findIcon("/general/warningDialog.png");
  /**
   * Reuses the ZT_32x32 instance instead of loading it again. This works only because ZT_32x32 is
   * declared above: static fields initialize in textual order, and a qualified forward reference
   * would read null.
   */
  public final static Icon  BALLOON_INFO              = JRebelIcons.ZT_32x32;

  /**
   * Cache of decoded images keyed by resource path, shared by all callers for the life of the
   * class.
   */
  private final static Map<String, Image> map = new HashMap<String, Image>();

  public static Image getImage(String url) {

    // A null from the map means either not loaded yet or stored as null, and both cases fall
    // through to a fresh read.
    Image img = map.get(url);

    if (img == null) {
      try {
        // getResource returns null for a missing path and ImageIO.read then throws, which lands in
        // the catch. ImageIO.read may also return null when no reader handles the format.
        img = ImageIO.read(JRebelIcons.class.getResource(url));
        map.put(url, img);
      } catch (Exception e) {
        // On failure nothing is cached, so this call returns null and the next call with the same
        // path tries again.
        log.error(e);
      }
    }

    return img;
  }

}
