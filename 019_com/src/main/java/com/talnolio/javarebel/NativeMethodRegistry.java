/*
 * Builds a set of keys for selected native methods of a fixed list of JDK classes and answers
 * whether a class, method and descriptor triple is among them. Every non-static native method of
 * the listed classes is added, except for Class, which adds only its forName implementation.
 * premain calls registerNativeMethods during startup, and lookups made before then find nothing.
 */
package com.talnolio.javarebel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;

public class NativeMethodRegistry {

  private static final List<Class<?>> hookedClasses = Arrays.<Class<?>>asList(
    FileInputStream.class,
    FileOutputStream.class,
    JarFile.class,
    Thread.class,
    ClassLoader.class,
    Class.class,
    MappedByteBuffer.class
  );

  /**
   * A key is the internal class name, method name and descriptor joined without a separator, e.g.
   * "java/lang/Thread" + "start0" + "()V" gives "java/lang/Threadstart0()V".
   */
  private static final Set<String> registered = new HashSetBase<String>(40);

  static void registerNativeMethods() {
    for (Class cls : hookedClasses) {
      String className = cls.getName().replace('.', '/');

      // Class skips the native non-static filter; only its forName implementation is registered,
      // found by name.
      if (cls == Class.class) {
        Method forName = findForNameMethod();
        if (forName != null) {
          register(className, forName.getName(), TypeDescriptor.getMethodDescriptor(forName));
        }
      } else {
        for (Method method : cls.getDeclaredMethods()) {
          int access = method.getModifiers();
          if (AccessFlags.isNative(access) && !AccessFlags.isStatic(access)) {
            register(className, method.getName(), TypeDescriptor.getMethodDescriptor(method));
          }
        }
      }
    }
  }

  private static void register(String className, String methodName, String methodDesc) {
    registered.add(className + methodName + methodDesc);
  }

  public static boolean isRegistered(String className, String methodName, String methodDesc) {
    return registered.contains(className + methodName + methodDesc);
  }

  public static String jniMangledName(String methodName) {
    return "_jr$jnim$" + methodName;
  }

  private static Method findForNameMethod() {
    // The IBM VM uses a different name; if the method is not found, the stack trace is printed and
    // nothing is registered for Class.
    String forName = RebelEnvironment.isIbmVm() ? "forNameImpl" : "forName0";
    try {
      return Class.class.getDeclaredMethod(forName, String.class, boolean.class, ClassLoader.class);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
