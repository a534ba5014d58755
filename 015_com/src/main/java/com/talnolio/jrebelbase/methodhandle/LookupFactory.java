/*
 * Creates MethodHandles.Lookup objects through Lookup constructors that are found reflectively,
 * once, in the static initializer. newLookup uses the (Class) constructor. newLookupWithMode,
 * getLookup and the shared trusted lookup on Object use the (Class, int) constructor, or (Class,
 * Class, int) when that one is absent. Initialization errors are logged, and any constructor not
 * found stays null.
 */
package com.talnolio.jrebelbase.methodhandle;

import com.talnolio.javarebel.JvmInfo;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.ReflectionHelper;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public final class LookupFactory {

  static final Logger2 logger = Logger2.getLogger("MethodHandles");

  private static final Constructor<MethodHandles.Lookup> lookupCtor;
  private static final Constructor<MethodHandles.Lookup> lookupModeCtor;
  private static final Constructor<MethodHandles.Lookup> lookupModuleCtor;
  private static final MethodHandles.Lookup trustedLookup;
  private static final int lookupMode;

  static {
    Constructor defaultCtor = null;
    Constructor modeCtor = null;
    Constructor moduleCtor = null;
    MethodHandles.Lookup lookup = null;
    // -1 sets every mode bit. When JvmInfo.isIbmJvm holds and the version is below 17, the mode is
    // read from the INTERNAL_PRIVILEGED field instead.
    lookupMode = JvmInfo.isIbmJvm() && EnvironmentUtil.getJavaVersion() < 17 ? readInternalMode() : -1;
    try {
      // Default constructor
      defaultCtor = ReflectionHelper.findConstructor(MethodHandles.Lookup.class, Class.class);
      try {
        modeCtor = ReflectionHelper.findConstructor(MethodHandles.Lookup.class, Class.class, int.class);
        lookup = (MethodHandles.Lookup) modeCtor.newInstance(Object.class, lookupMode);
      } catch (NoSuchMethodException e) {
        moduleCtor = ReflectionHelper.findConstructor(MethodHandles.Lookup.class, Class.class, Class.class, int.class);
        lookup = (MethodHandles.Lookup) moduleCtor.newInstance(Object.class, null, lookupMode);
      }
    } catch (final Throwable e) {
      logger.error("Error while initializing MethodHandle support", e);
    }
    // Locals are used because a static final can't be assigned in both a try and its catch;
    // whatever was found before a failure is kept.
    lookupCtor = defaultCtor;
    lookupModeCtor = modeCtor;
    lookupModuleCtor = moduleCtor;
    trustedLookup = lookup;
  }

  private static int readInternalMode() {
    try {
      return (int) ReflectionHelper.findField(MethodHandles.Lookup.class, "INTERNAL_PRIVILEGED").get(null);
    } catch (Exception e) {
      // A fixed fallback mode is used when the field can't be read.
      return 16;
    }
  }

  public static MethodHandles.Lookup getTrustedLookup() {
    return trustedLookup;
  }

  public static MethodHandles.Lookup getLookup(Class<?> clazz) {
    return newLookupWithMode(clazz, lookupMode);
  }

  public static MethodHandles.Lookup newLookup(Class<?> lookupClass) {
    // Reflective failures become RuntimeExceptions; the constructor's own exception is unwrapped
    // from InvocationTargetException.
    try {
      return lookupCtor.newInstance(lookupClass);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  public static MethodHandles.Lookup newLookupWithMode(Class<?> lookupClass, int mode) {
    try {
      // The module constructor is found only when (Class, int) is missing, so at most one of the
      // two is used.
      if (lookupModuleCtor != null) {
        return lookupModuleCtor.newInstance(lookupClass, null, mode);
      }
      return lookupModeCtor.newInstance(lookupClass, mode);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getCause());
    }
  }
}
