package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Module system support based on java.lang.Module.
 *
 */
public class ModuleSupport {

  private static final Method getModuleMethod;
  private static final Method implAddOpensMethod;

  static {
    Method getModuleMethod1 = null;
    Object moduleField = null;
    Object myModule = null;
    Method implAddOpensMethod1 = null;

    try {
      Field moduleField0 = ReflectionUtil.getDeclaredField(Class.class, "module");
      getModuleMethod1 = Class.class.getDeclaredMethod("getModule");
      Class<?> moduleClass = Class.forName("java.lang.Module");
      // give this class the module of Object
      moduleField0.set(ModuleSupport.class, moduleField0.get(Object.class));
      implAddOpensMethod1 = moduleClass.getDeclaredMethod("implAddOpens", String.class, moduleClass);
      ReflectionUtil.invoke(implAddOpensMethod1, "setAccessible0", true);
    } catch (Exception e) {
      // On failure the method fields stay null. Later calls then fail inside their own try blocks:
      // getModule returns null and addExports logs an error.
      Logger2.getLogger("ModuleSupport").error("Error accessing module system", e);
    }

    getModuleMethod = getModuleMethod1;
    implAddOpensMethod = implAddOpensMethod1;
  }

  private static Object getModule(Class<?> clazz) {
    try {
      // Returns null when module setup failed or the call throws.
      return getModuleMethod.invoke(clazz);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Opens a package of the target class's module to the module of the caller class.
   * Failures are logged.
   * @param targetClass
   * @param packageName
   * @param callerClass
   */
  public static void exportPackage(Class<?> targetClass, final String packageName, Class<?> callerClass) {
    final Object targetModule = getModule(targetClass);
    final Object callerModule = getModule(callerClass);
    addExports(targetModule, packageName, callerModule);
  }

  /**
   * Opens a package of the target module to the caller module. Failures are logged.
   * @param targetModule
   * @param packageName
   * @param callerModule
   */
  public static void addExports(Object targetModule, final String packageName, Object callerModule) {
    try {
      implAddOpensMethod.invoke(targetModule, packageName, callerModule);
    } catch (Exception e) {
      Logger2.getLogger("ModuleSupport").error("Error exporting " + targetModule + "/" + packageName + " to " + callerModule, e);
    }
  }

}
