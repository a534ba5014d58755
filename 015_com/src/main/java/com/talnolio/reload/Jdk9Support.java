/*
 * Reaches into JDK module internals through reflection and unsafe field writes. addModulePatchPath
 * swaps ModulePatcher's static JLA for a proxy that returns null for every call and points
 * PATH_DIRS at a one-element list holding the given path. It then has patchIfNeeded patch the
 * descriptor of Object's module, restoring the old JLA in a finally block. addSunReflectSupport
 * defines a bundled class through Unsafe, then exports sun.reflect. Both methods log errors rather
 * than throwing them.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.JRebelAgent;
import com.talnolio.javarebel.ModuleAccess;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.FileUtil4;
import com.talnolio.javarebel.ResourceInit;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class Jdk9Support extends ModuleAccess {

  static {
    // Runs once when the class initializes, before either static method can execute.
    addToJavaBase(Jdk9Support.class);
  }

  public static void addModulePatchPath(Path path) {
    try {
      Class modulePatcher = Class.forName("java.lang.module.ModulePatcher");
      Field jlaField = modulePatcher.getDeclaredField("JLA");
      jlaField.setAccessible(true);
      Object oldJla = jlaField.get(null);
      Class<?> type = jlaField.getType();
      InvocationHandler ih = new NullInvocationHandler();
      // The proxy has a null loader and implements exactly JLA's declared type.
      Object newJla = Proxy.newProxyInstance(null, new Class[]{type}, ih);
      UnsafeFieldSupport.writeField(jlaField, null, newJla);
      try {
        Method moduleDescriptor = moduleClass.getDeclaredMethod("getDescriptor");
        Field pathDirsField = modulePatcher.getDeclaredField("PATH_DIRS");
        pathDirsField.setAccessible(true);
        List<Path> pathDirs = new ArrayList<Path>();
        pathDirs.add(path);
        UnsafeFieldSupport.writeField(pathDirsField, null, pathDirs);

        // The parameter type comes from getDescriptor's return type, so the descriptor class is
        // never named directly.
        Method patchIfNeeded = modulePatcher.getDeclaredMethod("patchIfNeeded", moduleDescriptor.getReturnType());
        patchIfNeeded.setAccessible(true);
        patchIfNeeded.invoke(null, moduleDescriptor.invoke(getModule(Object.class)));
      } finally {
        // Restores the original JLA even when patching throws.
        UnsafeFieldSupport.writeField(jlaField, null, oldJla);
      }
    } catch (Exception e) {
      // catch everything
      RebelLogger.getInstance("JDK9").error("Error patching if needed", e);
    }
  }

  public static void addSunReflectSupport() {
    try {
      Class<Object> exportTo = Object.class;
      String packageName = "sun.reflect";
      Class<?> me = JRebelAgent.class;

      // Reads the class bytes from a resource beside JRebelAgent and defines them with a null
      // loader and null protection domain.
      byte[] bytes = FileUtil4.getBytesAndClose(me.getResourceAsStream("/sun/reflect/ForwardMAImpl.class"));
      ResourceInit.getUnsafe().defineClass("sun/reflect/ForwardMAImpl", bytes, 0, bytes.length, null, null);

      exportPackageToClass(exportTo, packageName, me);
    } catch (Exception e) {
      RebelLogger.getInstance("JDK9").error("Error adding sun.reflect support", e);
    }
  }
}
