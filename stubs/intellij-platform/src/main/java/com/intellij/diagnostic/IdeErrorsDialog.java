// Compile-only stand-in for the IntelliJ platform class com.intellij.diagnostic.IdeErrorsDialog (newer than openapi
// 7.0.3); the IDE provides the real one, the dialog that lists errors and the plug-ins they come from. Here only the
// lookup of that plug-in: the first stack frame whose class was loaded by a plug-in's class loader names it.
package com.intellij.diagnostic;

import com.intellij.openapi.extensions.PluginId;

import java.lang.reflect.Method;

public class IdeErrorsDialog {

  public static PluginId findPluginId(Throwable t) {
    for (StackTraceElement element : t.getStackTrace()) {
      try {
        ClassLoader loader = Class.forName(element.getClassName(), false, IdeErrorsDialog.class.getClassLoader()).getClassLoader();
        if (loader != null) {
          Method getPluginId = loader.getClass().getMethod("getPluginId");
          Object id = getPluginId.invoke(loader);
          if (id instanceof PluginId) {
            return (PluginId) id;
          }
        }
      }
      catch (ReflectiveOperationException | LinkageError e) {
        // not a class of a plug-in that this loader sees; try the next frame
      }
    }
    return null;
  }
}
