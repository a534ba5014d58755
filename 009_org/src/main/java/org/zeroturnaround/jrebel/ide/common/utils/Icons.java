package org.zeroturnaround.jrebel.ide.common.utils;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons of the common IDE screens, read from the icons folder beside this class. An icon whose
 * file is not on the class path is null, and the label then shows no icon.
 */
public final class Icons {

  public static final Icon ACTIVATION_IN_PROGRESS = getAnimatedIcon("progressicon.gif");
  public static final Icon ACTIVATION_RESULT_ERROR = getIcon("errorsFound");
  public static final Icon FORM_FIELD_OK = getIcon("errorsOK");

  private Icons() {
  }

  /** The icon of the given name, a PNG file. */
  public static Icon getIcon(String name) {
    return load(name + ".png");
  }

  /** An animated icon, by its file name (such as a GIF). */
  public static Icon getAnimatedIcon(String fileName) {
    return load(fileName);
  }

  private static Icon load(String fileName) {
    URL url = Icons.class.getResource("icons/" + fileName);
    return url == null ? null : new ImageIcon(url);
  }
}
