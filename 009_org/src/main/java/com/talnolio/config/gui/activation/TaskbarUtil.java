/*
 * Sets the application icon in the taskbar or dock using reflection, so it runs on JVMs with or
 * without the newer APIs. setDockImage first tries java.awt.Taskbar, and it falls back to the
 * Apple application API only when that fails on macOS. Every failure is logged at debug level and
 * never thrown.
 */
package com.talnolio.config.gui.activation;

import java.awt.Image;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public abstract class TaskbarUtil {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(TaskbarUtil.class);

  public static void setDockImage(Image icon) {
    if (setJava9Icon(icon)) {
      return;
    }
    if (SystemUtils.IS_OS_MAC) {
      setMacIcon(icon);
    }
  }

  private static boolean setJava9Icon(Image icon) {

    try {
      // Reflection means a JVM without java.awt.Taskbar throws here, which is caught and treated
      // as unsupported.
      Object taskBar = MethodUtils.invokeStaticMethod(Class.forName("java.awt.Taskbar"), "getTaskbar");
      Class<? extends Enum> featureClazz = Class.forName("java.awt.Taskbar$Feature").asSubclass(Enum.class);
      Object enumIcon = Enum.valueOf(featureClazz, "ICON_IMAGE");
      boolean supported = (boolean) MethodUtils.invokeMethod(taskBar, "isSupported", enumIcon);
      if (supported) {
        MethodUtils.invokeMethod(taskBar, "setIconImage", icon);
      }
      // Returning false, even when Taskbar exists but lacks icon support, lets setDockImage try
      // the macOS route.
      return supported;
    }
    catch (Exception ex) {
      log.debug("Jvm9 icon not set", ex);
    }
    return false;
  }

  private static void setMacIcon(Image icon) {
    try {
      // The older Apple-specific application class, also reached through reflection.
      Class<?> clazz = Class.forName("com.apple.eawt.Application");
      Object app = MethodUtils.invokeStaticMethod(clazz, "getApplication");
      MethodUtils.invokeMethod(app, "setDockIconImage", icon);
    }
    catch (Exception ex) {
      log.debug("Mac icon not set", ex);
    }
  }
}
