/*
 * Opens the JDK module system through reflection. The static block fetches Class.getModule,
 * Module.getName, the Class.module field and Module's internal implAddExports and implAddReads. It
 * then moves this class into Object's module before making the two internal methods callable. The
 * public methods use those handles to look up modules, read module names, add exports and read
 * edges, or place any class in Object's module.
 */
package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ModuleAccess {

  private static final Method getModuleMethod;

  protected static final Class<?> moduleClass;

  private static final Method getModuleNameMethod;

  private static final Field moduleField;

  private static final Method implAddExportsMethod;

  private static final Method implAddReadsMethod;

  static {
    // All handles start null. If a lookup throws, the error is logged, and every handle from the
    // failing step onward stays null.
    Method getModule1 = null, getModule2 = null, implAddExports1 = null, implAddReads1 = null;
    Class<?> moduleClass1 = null;
    Field moduleField1 = null;
    try {
      moduleField1 = Class.class.getDeclaredField("module");

      moduleField1.setAccessible(true);

      getModule1 = Class.class.getDeclaredMethod("getModule");
      moduleClass1 = Class.forName("java.lang.Module");
      getModule2 = moduleClass1.getDeclaredMethod("getName");

      // This runs before the setAccessible0 lookup, so that call is made from a class already
      // placed in Object's module.
      moduleField1.set(ModuleAccess.class, moduleField1.get(Object.class));

      implAddExports1 = moduleClass1.getDeclaredMethod("implAddExports", String.class, moduleClass1);
      implAddReads1 = moduleClass1.getDeclaredMethod("implAddReads", moduleClass1);

      Method setAccessible0 = AccessibleObject.class.getDeclaredMethod("setAccessible0", boolean.class);

      // make the internal Module methods callable through setAccessible0
      setAccessible0.setAccessible(true);
      setAccessible0.invoke(implAddExports1, true);
      setAccessible0.invoke(implAddReads1, true);
    } catch (Exception e) {
      RebelLogger.getInstance("JDK9").error("Error accessing module system", e);
    }
    getModuleMethod = getModule1;
    moduleClass = moduleClass1;
    getModuleNameMethod = getModule2;
    implAddExportsMethod = implAddExports1;
    implAddReadsMethod = implAddReads1;
    moduleField = moduleField1;
  }

  /**
   * Only IllegalAccessException is handled; if setup left moduleField null, this call throws
   * NullPointerException.
   */
  public static void addToJavaBase(Class<?> cls) {
    try {
      moduleField.set(cls, moduleField.get(Object.class));
    } catch (IllegalAccessException e) {
      RebelLogger.getInstance("JDK9").error("Error adding " + cls + " to java.base");
    }
  }

  /**
   * Yields null on any failure, and getModuleName then turns that null into an empty string.
   */
  public static Object getModule(Class<?> type) {
    try {
      return getModuleMethod.invoke(type);
    } catch (Exception e) {
      return null;
    }
  }

  public static String getModuleNameForClass(Class<?> clazz) {
    // A null class, or one whose name starts with com.talnolio.jrebelbase or sun.reflect, maps
    // straight to java.base without any reflective lookup.
    if (clazz == null || clazz.getName().startsWith("com.talnolio.jrebelbase") ||
        clazz.getName().startsWith("sun.reflect")) {
      return "java.base";
    }
    return getModuleName(getModule(clazz));
  }

  public static String getModuleName(Object module) {
    try {
      return (String) getModuleNameMethod.invoke(module);
    } catch (Exception e) {
      return "";
    }
  }

  public static void exportPackageToClass(Class<?> sender, String pkg, Class<?> receiver) {
    exportPackageReflective(getModule(sender), pkg, getModule(receiver));
  }

  /**
   * Failures are logged rather than thrown, so callers carry on even when the export was not
   * added.
   */
  public static void exportPackageReflective(Object sender, String pkg, Object receiver) {
    try {
      implAddExportsMethod.invoke(sender, pkg, receiver);
    } catch (Exception e) {
      RebelLogger.getInstance("JDK9").error("Error exporting " + sender + "/" + pkg + " to " + receiver, e);
    }
  }

  public static void addReadsClass(Class<?> sender, Class<?> receiver) {
    addReadsReflective(getModule(sender), getModule(receiver));
  }

  public static void addReadsReflective(Object sender, Object receiver) {
    try {
      implAddReadsMethod.invoke(sender, receiver);
    } catch (Exception e) {
      RebelLogger.getInstance("JDK9").error("Error adding read edge from " + sender + " to " + receiver, e);
    }
  }
}
