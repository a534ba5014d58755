/*
 * Loads the plugin's icons once, when the class is first used, into public static fields that
 * other code reads directly. String constants hold some of the resource paths. getImage adds a
 * lazily filled cache of AWT images keyed by resource path, for callers that need an Image rather
 * than a Swing Icon.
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

  /**
   * Used only to report failures while reading images in getImage.
   */
  private static final Log log              = Log.getInstance(JRebelIcons.class);

  public static final String icon16x16      = "/icons/jrebel.png";

  public static final String zt64x64        = "/icons/zt_64x64.png";

  public static final String zt16x16        = "/icons/zt.png";

  public static final String zt13x13        = "/icons/zt_13x13.png";

  public static final String zt32x32        = "/icons/zt_32x32.png";

  public static final String debug16x16           = "/icons/debug_16x16.png";
  
  public static final String debug13x13           = "/icons/debug_13x13.png";
  
  public static final String run16x16           = "/icons/run.png";
  
  public static final String run13x13           = "/icons/run_13x13.png";
  
  public static Icon         JREBEL_ICON_16x16    = IconLoader.getIcon(icon16x16);

  public static Icon         ZT_64x64             = IconLoader.getIcon(zt64x64);

  public static Icon         ZT_32x32             = IconLoader.getIcon(zt32x32);

  public static Icon         ZT_16x16             = IconLoader.getIcon(zt16x16);

  public static Icon         ZT_13x13             = IconLoader.getIcon(zt13x13);
  
  public static Icon         JREBEL_RUN_ICON_16x16 = IconLoader.getIcon("/icons/run.png");
  
  public static Icon         JREBEL_RUN_ICON_13x13 = IconLoader.getIcon("/icons/run_13x13.png");

  public static Icon         JREBEL_DEBUG_ICON_16x16 = IconLoader.getIcon("/icons/debug_16x16.png");
  
  public static Icon         JREBEL_DEBUG_ICON_13x13 = IconLoader.getIcon("/icons/debug_13x13.png");
  
  public static Icon         ROCKET_40x40         = IconLoader.getIcon("/icons/rocket_40x40.png");
  public static Icon         BUG_40x40            = IconLoader.getIcon("/icons/bug_40x40.png");
  public static Icon         MENU_LAUNCHER_MOCK   = IconLoader.getIcon("/icons/menu_launcher.png");
  public static Icon         ROCKET_16x16         = IconLoader.getIcon("/icons/rocket_16x16.png");
  public static Icon         CLOUD_16x16          = IconLoader.getIcon("/icons/cloud_16x16.png");

  /**
   * findIcon is the nullable variant, so these fields can hold null if the resource is absent.
   */
  public static Icon         JR_LOGO              = IconLoader.findIcon("/icons/jr_logo.png");

  public static Icon         EDIT                 = IconLoader.findIcon("/icons/edit.png");

  public static final Icon   BALLOON_ERROR        = IconLoader.findIcon("/general/errorDialog.png");
  public static final Icon   BALLOON_WARNING      = IconLoader.findIcon("/general/warningDialog.png");
  /**
   * Reuses the same Icon object as ZT_32x32. This works only because that field is declared, and
   * so initialised, above this line.
   */
  public static final Icon   BALLOON_INFO         = JRebelIcons.ZT_32x32;

  /**
   * Cache for getImage, keyed by the exact path string passed in.
   */
  public static Map<String, Image> map    = new HashMap<String, Image>();

  /**
   * Returns the cached image for url, or reads it from the classpath on first use. For a path with
   * no resource, getResource yields null and ImageIO.read throws. The error is then logged, null
   * is returned and nothing is cached, so the next call tries again.
   */
  public static Image getImage(String url) {
    Image img = map.get(url);
    if (img == null) {
      try {
        img = ImageIO.read(JRebelIcons.class.getResource(url));
        map.put(url, img);
      } catch (Exception e) {
        log.error(e);
      }
    }
    return img;
  }
}
