// Stand-in for the JDeveloper platform class oracle.javatools.icons.OracleIcons (no registry serves it); JDeveloper hands in the real one.
// The IDE's icon set, by file name; here every icon is a blank placeholder.
package oracle.javatools.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class OracleIcons {
  public static Icon getIcon(String name) {
    return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name);
  }
}
