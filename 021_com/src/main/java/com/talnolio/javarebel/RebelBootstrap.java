/*
 * Setup runs once in the static initializer, which turns system properties into public static
 * flags and collects user-facing startup text in the synchronized `messages` list. It makes
 * `ClassLoader.defineClass` reflectively accessible, then defines a deliberately invalid class. If
 * that class is accepted and inspected without a `VerifyError`, `verifyEnabled` becomes true;
 * otherwise a warning is queued. `rebel.packages` and `rebel.dirs` fill `packages` and
 * `monitoredDirs`, which stay null when their property is absent.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RebelBootstrap {
  public static boolean verifyEnabled = false;
  public static boolean sameClassLoader = false;
  /**
   * True unless `rebel.forbid_bypass` is set, whatever value it has.
   */
  public static boolean bypassForbidden = System.getProperty("rebel.forbid_bypass") == null;
  /**
   * True when `rebel.class_load_notify` is set to any value.
   */
  public static boolean classLoadNotify = System.getProperty("rebel.class_load_notify") != null;
  public static Set packages = null;
  public static File monitoredDirs[] = null;
  public static List messages = Collections.synchronizedList(new ArrayList());

  private static Method defineClassMethod;
  private static Class stringClass;
  private static Class byteArrayClass;
  private static Class classLoaderClass;
  private static Class ownClass;
  private static Class classClass;

  static {
    try {
      // Each ternary loads a `Class` once and caches it in its static field, and a missing class
      // escapes as `NoClassDefFoundError`.
      defineClassMethod = (classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass).getDeclaredMethod("defineClass", new Class[] {stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, int.class, int.class});
      // Needed because `defineClass` is protected, and it is invoked below on the system loader
      // from outside its class.
      defineClassMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      RebelLogger.errorEcho(e);
    }

    // True only when both classes were loaded by the same class loader.
    sameClassLoader =
            (ownClass == null ? (ownClass = classForName("com.talnolio.javarebel.dO")) : ownClass).getClassLoader() ==
            (classClass == null ? (classClass = classForName("java.lang.Class")) : classClass).getClassLoader();

    try {
      Class c = null;
      // With a system loader the test class is built in memory and defined there; otherwise it is
      // looked up by name.
      if (ClassLoader.getSystemClassLoader() != null) {
        ClassSource cw = new ClassSource(0);
        cw.visit(47, 33, "com/talnolio/javarebel/Unverifiable", null, "java/lang/Object", null);
        cw.visitSource("Unverifiable.java", null);

        //
        // public Unverifiable() {
        //   toString(); // without calling super()
        // }
        {
          MethodWriter m = cw.visitMethod(1, "<init>", "()V", null, null);
          m.visitCode();
          m.visitVarInsn(25, 0);
          m.visitMethodInsn(182, "java/lang/Object", "toString", "()Ljava/lang/String;");
          m.visitInsn(177);

          m.visitMaxs(1, 1);
          m.visitEnd();
        }

        cw.visitEnd();
        byte bytes[] = cw.toByteArray();
        try {
          c = (Class)defineClassMethod.invoke(ClassLoader.getSystemClassLoader(), new Object[] {"com.talnolio.javarebel.Unverifiable", bytes, new Integer(0), new Integer(bytes.length)});
        } catch (IllegalAccessException e) {
          RebelLogger.errorEcho(e);
        } catch (InvocationTargetException e) {
          RebelLogger.errorEcho(e);
        }
      } else {
        c = Class.forName("com.talnolio.javarebel.Unverifiable");
      }

      if (c != null) {
        // Inspecting the methods makes the JVM process the class, so a verifying JVM throws
        // `VerifyError` here, before the flag is set.
        c.getDeclaredMethods();
        verifyEnabled = true;
      }
    } catch (VerifyError e) {
      // bytecode verification is active
    } catch (ClassNotFoundException e) {
      RebelLogger.errorEcho(e);
    }
    // Reached with the flag still false after a `VerifyError`, after a logged failure, or when `c`
    // stayed null.
    if (!verifyEnabled) {
      messages.add(System.getProperty("line.separator"));
      messages.add("JavaRebel: '-noverify' missing, some features will be unavailable!");
      messages.add(System.getProperty("line.separator"));
    }
    if (System.getProperty("rebel.packages") != null) {
      packages = new HashSet<String>();
      String p = System.getProperty("rebel.packages");
      // Asterisks are removed before splitting, so "com.foo.*,org.bar" gives the entries
      // "com.foo." and "org.bar". Entries are not trimmed.
      p = p.replaceAll("\\*", "");
      String pp[] = p.split(",");
      for (int i = 0; i < pp.length; i++) {
        packages.add(pp[i]);
      }
    }
    if (System.getProperty("rebel.dirs") != null) {
      String ss[] = System.getProperty("rebel.dirs").split(",");
      messages.add(System.getProperty("line.separator"));
      // A set drops repeated directories, and the array order then follows the set, not the
      // property.
      Set fs = new HashSet();
      for (int i = 0; i < ss.length; i++) {
        File f = new File(ss[i]);
        // Missing paths and non-directories are only reported in `messages`. Only existing
        // directories are kept.
        if (!f.exists()) {
          messages.add("JavaRebel: '" + f.getAbsolutePath() + "' passed to -Drebel.dirs does not exist!");
        } else if (!f.isDirectory()) {
          messages.add("JavaRebel: '" + f.getAbsolutePath() + "' passed to -Drebel.dirs is not a directory!");
        } else {
          fs.add(f);
          messages.add("JavaRebel: Directory '" + f.getAbsolutePath() + "' will be monitored for class changes.");
        }
      }
      messages.add(System.getProperty("line.separator"));
      // If every entry is rejected, this is an empty array rather than null.
      monitoredDirs = (File[])fs.toArray(new File[0]);
    }
  }

  /**
   * Lets the static field caching call `Class.forName` inside expressions without catching a
   * checked exception. A missing class surfaces as `NoClassDefFoundError`.
   */
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
