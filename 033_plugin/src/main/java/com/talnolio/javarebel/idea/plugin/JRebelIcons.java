/*
 * Holds the plugin's icon resource paths and loads the icons into static fields when the class
 * initializes, so the whole UI shares one instance of each. getImage decodes a resource into an
 * AWT image and caches it in a static map keyed by path.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

public class JRebelIcons {

  private static Log log = Log.getInstance("Intellij UI");

  public static final String icon16x16 = "/icons/jrebel.png";
  public static final String zt64x64 = "/icons/zt_64x64.png";
  public static final String zt16x16 = "/icons/zt.png";
  public static final String zt13x13 = "/icons/zt_13x13.png";
  public static final String zt32x32 = "/icons/zt_32x32.png";
  public static final String debug16x16 = "/icons/debug_16x16.png";
  public static final String debug13x13 = "/icons/debug_13x13.png";
  public static final String run16x16 = "/icons/run.png";
  public static final String run13x13 = "/icons/run_13x13.png";

  /**
   * These loads run during class initialization, so the first use of any member of this class
   * loads every icon listed here.
   */
  public static Icon JREBEL_ICON_16x16 = IconLoader.getIcon(icon16x16);
  public static Icon ZT_64x64 = IconLoader.getIcon(zt64x64);
  public static Icon ZT_32x32 = IconLoader.getIcon(zt32x32);
  public static Icon ZT_16x16 = IconLoader.getIcon(zt16x16);
  public static Icon ZT_13x13 = IconLoader.getIcon(zt13x13);
  public static Icon JREBEL_RUN_ICON_16x16 = IconLoader.getIcon(run16x16);
  public static Icon JREBEL_RUN_ICON_13x13 = IconLoader.getIcon(run13x13);
  public static Icon JREBEL_DEBUG_ICON_16x16 = IconLoader.getIcon(debug16x16);
  public static Icon JREBEL_DEBUG_ICON_13x13 = IconLoader.getIcon(debug13x13);
  public static Icon ROCKET_40x40 = IconLoader.getIcon("/icons/rocket_40x40.png");
  public static Icon BUG_40x40 = IconLoader.getIcon("/icons/bug_40x40.png");
  public static Icon MENU_LAUNCHER_MOCK = IconLoader.getIcon("/icons/menu_launcher.png");
  public static Icon ROCKET_16x16 = IconLoader.getIcon("/icons/rocket_16x16.png");
  public static Icon CLOUD_16x16 = IconLoader.getIcon("/icons/cloud_16x16.png");
  /**
   * These two use findIcon, which yields null rather than an icon when the resource is not found.
   */
  public static Icon JR_LOGO = IconLoader.findIcon("/icons/jr_logo.png");
  public static Icon EDIT = IconLoader.findIcon("/icons/edit.png");

  public static final Icon BALLOON_ERROR     = IconLoader.findIcon( "/general/errorDialog.png" );
  public static final Icon BALLOON_WARNING   = IconLoader.findIcon( "/general/warningDialog.png" );

  /**
   * Reuses the ZT_32x32 instance, so info balloons and that icon share one object.
   */
  public static final Icon BALLOON_INFO      = JRebelIcons.ZT_32x32;

  /**
   * Cache for getImage, keyed by resource path; the code here adds entries but never removes them.
   */
  public static Map<String, Image> map = new HashMap<String, Image>();

  /**
   * Return an Image object for the given resource url which can be painted
   * on a Swing surface. Loaded images are cached by url.
   */
  public static Image getImage(String url) {
    Image img = map.get(url);
    if (img == null) {
      try {
        // A missing resource gives a null URL, which ImageIO.read rejects with an exception caught
        // below; a resource no reader can decode gives null.
        img = ImageIO.read(JRebelIcons.class.getResource(url));
        map.put(url, img);
      } catch (Exception e) {
        // After any failure null is returned and no usable entry stays in the map, so the next
        // call for the same url tries again.
        log.error(e);
      }
    }
    return img;
  }

}
