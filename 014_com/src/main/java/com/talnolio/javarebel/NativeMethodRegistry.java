/*
 * Records, as strings, the non-static native methods of a fixed set of JDK classes plus one
 * forName variant of Class, so callers can test an owner, name and descriptor against that set.
 * registerNatives must run before isRegistered can return true; until then the set is empty.
 */
package com.talnolio.javarebel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.List;
import java.util.jar.JarFile;

/** Registry of the non-static native methods of a few JDK classes,
 * keyed by owner class, method name and descriptor.
 * */
public class NativeMethodRegistry {
  
  private static final List<Class<?>> jniClasses = java.util.Arrays.asList(
      FileInputStream.class,
      FileOutputStream.class,
      JarFile.class,
      Thread.class,
      ClassLoader.class,
      Class.class,
      MappedByteBuffer.class);
  
  private static final HashSetBase<String> registeredNatives = new HashSetBase<String>(40);
  
  static void registerNatives() {
    for (Class<?> c : jniClasses) {
      String className = c.getName().replace('.', '/');
      // Only this one method of Class is recorded, and it is added without the non-static filter
      // applied to the other classes.
      if (c == Class.class) {
        // for Class only the native forName method is registered
        Method method = getForNameMethod();
        if (method != null)
          register(className, method.getName(), TypeDescriptor.getDescriptor(method));
      } else {
        for (Method method : ReflectionHelper.declaredMethods(c)) {
          int modifiers = method.getModifiers();
          if (AccessFlags.isNative(modifiers) && !AccessFlags.isStatic(modifiers))
            register(className, method.getName(), TypeDescriptor.getDescriptor(method));
        }
      }
    }
  }
  
  private static void register(String className, String methodName, String desc) {
    // The key is a plain concatenation: owner "a/B", name "m" and descriptor "()V" give "a/Bm()V".
    registeredNatives.add(className + methodName + desc);
  }
  
  public static boolean isRegistered(String className, String methodName, String desc) {
    return registeredNatives.contains(className + methodName + desc);
  }

  public static String jniPrefixed(String name) {
    // Prepends a fixed marker to a native method name; the result is not stored in the registry.
    return "_jr$jnim$" + name;
  }
  
  @SuppressWarnings("unchecked")
  private static Method getForNameMethod() {
    // The forName native has a different name on IBM VMs; if the lookup fails, the stack trace is
    // printed, null is returned and Class gets no entry.
    String methodName = ReloadableClassVisitor.IBM_VM ? "forNameImpl" : "forName0";
    try {
      return Class.class.getDeclaredMethod(methodName, String.class, boolean.class, ClassLoader.class);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
