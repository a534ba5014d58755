/*
 * Collects the plugin's icon resource paths and the Icon objects loaded from them, plus a lazily
 * filled cache of AWT images. The Icon fields are loaded once through IntelliJ's IconLoader when
 * the class is first initialized. getImage reads a classpath resource with ImageIO on first
 * request and stores the result in the shared map keyed by path, so later calls for the same path
 * get the cached Image.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.util.IconLoader;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;

public class JRebelIcons {

  private static Log log = LoggerManager.getInstance().getLogger("Intellij UI");

  /**
   * These paths start with a slash, so Class.getResource resolves them from the classpath root
   * rather than from this class's package.
   */
  public final static String icon16x16         = "/icons/jrebel.png";
  public final static String zt64x64           = "/icons/zt_64x64.png";
  public final static String zt16x16           = "/icons/zt.png";
  public final static String zt13x13           = "/icons/zt_13x13.png";
  public final static String zt32x32           = "/icons/zt_32x32.png";
  public final static String debug16x16        = "/icons/debug.png";
  public final static String debug13x13        = "/icons/debug_13x13.png";

  public final static String run16x16          = "/icons/run.png";
  public final static String run13x13          = "/icons/run_13x13.png";
  public final static String remoting          = "/icons/remoting.png";

  public static Icon JREBEL_ICON_16x16         = IconLoader.getIcon(icon16x16);
  public static Icon ZT_64x64                  = IconLoader.getIcon(zt64x64);
  public static Icon ZT_32x32                  = IconLoader.getIcon(zt32x32);
  public static Icon ZT_16x16                  = IconLoader.getIcon(zt16x16);
  public static Icon ZT_13x13                  = IconLoader.getIcon(zt13x13);
  public static Icon JREBEL_RUN_ICON_16x16     = IconLoader.getIcon(run16x16);
  public static Icon JREBEL_RUN_ICON_13x13     = IconLoader.getIcon(run13x13);
  public static Icon JREBEL_DEBUG_ICON_16x16   = IconLoader.getIcon(debug16x16);
  public static Icon JREBEL_DEBUG_ICON_13x13   = IconLoader.getIcon(debug13x13);

  /**
   * These two come from the platform's own icon set rather than this plugin's resources, loaded
   * through findIcon instead of getIcon.
   */
  public static final Icon BALLOON_ERROR = IconLoader.findIcon("/general/errorDialog.png");
  public static final Icon BALLOON_WARNING = IconLoader.findIcon("/general/warningDialog.png");
  /**
   * The info balloon reuses the 32x32 icon rather than loading a separate image.
   */
  public static final Icon BALLOON_INFO = ZT_32x32;
  public static Icon CLOUD         = IconLoader.getIcon(remoting);

  /**
   * Shared by every caller and keyed by resource path; this class only adds entries and never
   * removes them.
   */
  public static Map<String,Image> map = new HashMap<String, Image>();

  public static Image getImage(String url) {
    Image img = map.get(url);
    // Only a missing or null entry leads to a read, so a failed read leaves nothing usable and the
    // next call for that path tries again.
    if (img == null) {
      try {
        img = ImageIO.read(JRebelIcons.class.getResource(url));
        map.put(url, img);
      } catch(Exception e) {
        // Any exception while reading is logged, and the method then returns null.
        log.error(e);
      }
    }
    return img;
  }

}
