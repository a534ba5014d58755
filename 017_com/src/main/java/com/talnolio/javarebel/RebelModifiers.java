/*
 * Packs reflected modifiers into one int with a packed marker, a not-found flag and a global
 * version, and tells callers when such a value must be recomputed. Bits 0 to 14 hold the actual
 * modifiers, bit 15 (0x8000) marks a packed value, bit 16 (0x10000) marks that no descriptor was
 * found, and bits 17 upward hold the version. Each getRebelModifiers overload prefers access flags
 * from a descriptor lookup and falls back to the given Java modifiers with the high bits stripped.
 * The static initializer registers a listener that raises the version on each class event.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class RebelModifiers
{
  private static volatile int modifiersVersion;

  public static boolean modifersNeedUpdate(int modifiers)
  {
    // Values without the marker bit were never packed and must be computed.
    if ((modifiers & 0x8000) == 0) {
      return true;
    }

    // Values packed as not found stay valid across version changes.
    if ((modifiers & 0x10000) != 0) {
      return false;
    }

    // The unsigned shift recovers the version even when its top bit lands in the sign bit.
    if (modifiersVersion != modifiers >>> 17) {
      return true;
    }

    return false;
  }

  public static int getRebelModifiers(int javaModifiers, Method method)
    throws ClassNotFoundException
  {
    boolean versioned = ReloadableMethods.isVersioned(method);
    MethodInfo info = ReloadableMethods.getDescriptor(method);

    int modifiers;

    // The descriptor's access wins when the method is versioned or agrees with the Java modifiers
    // on being static; otherwise the real modifiers are used, yet the found flag still follows
    // info alone.
    if ((info != null) && ((versioned) || (Modifier.isStatic(info.getAccess()) == Modifier.isStatic(javaModifiers))))
    {
      modifiers = info.getAccess();
    } else {
      modifiers = getRealModifiers(javaModifiers);
    }

    return combineModifiers(modifiers, info != null);
  }

  public static int getRebelModifiers(int javaModifiers, Field field)
    throws ClassNotFoundException
  {
    boolean versioned = FieldAccessCache.isVersioned(field);
    FieldDescriptor info = FieldAccessCache.getFieldDescriptor(field);

    int modifiers;

    if ((info != null) && ((versioned) || (Modifier.isStatic(info.getAccess()) == Modifier.isStatic(javaModifiers))))
    {
      modifiers = info.getAccess();
    } else {
      modifiers = getRealModifiers(javaModifiers);
    }

    return combineModifiers(modifiers, info != null);
  }

  public static int getRebelModifiers(int javaModifiers, Constructor constructor)
    throws ClassNotFoundException
  {
    MethodInfo info = ConstructorReflection.getConstructorDescriptor(constructor);

    int modifiers;

    if (info != null)
    {
      modifiers = info.getAccess();
    } else {
      modifiers = getRealModifiers(javaModifiers);
    }

    return combineModifiers(modifiers, info != null);
  }

  public static int getRebelModifiers(int javaModifiers, Class clazz)
    throws ClassNotFoundException
  {
    int classModifiers = ReflectionHelper3.readModifiers(clazz);

    int modifiers;

    if (classModifiers != -1) {
      modifiers = classModifiers;
    } else {
      modifiers = getRealModifiers(javaModifiers);
    }

    return combineModifiers(modifiers, classModifiers != -1);
  }

  private static int combineModifiers(int modifiers, boolean found) {
    // Example: version 3, public (1), found gives 3 << 17 | 0x8000 | 1 = 425985; when not found,
    // 65536 more, 491521.
    return modifiersVersion << 17 | 0x8000 | modifiers | 
      (found ? 0 : 65536);
  }

  public static int getRealModifiers(int modifiers) {
    return modifiers & 0x7FFF;
  }

  static int setModifiersVersion(int modifiersVersion) {
    return RebelModifiers.modifiersVersion = modifiersVersion;
  }

  static int getModifiersVersion() {
    return modifiersVersion;
  }

  static
  {
    ReloaderFactory.getInstance().addClassReloadListener(new ModifiersVersionListener());
  }
}
