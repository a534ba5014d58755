/*
 * Decides once, when the class loads, whether native handling is messy, and keeps tables of native
 * instance methods of a fixed set of JDK classes, keyed by name plus descriptor. The static block
 * sets the flag from three inputs: the Thread start native, whether Thread's superclass is
 * VersionedObject, and otherwise a system property and the runtime version. registerNatives fills
 * the tables by reflection. The query methods then match owner, name and descriptor against the
 * tables, gated by the flag, and isNativeOverridden also follows a change set's class definitions.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ReflectionHelper;
import com.talnolio.reload.ReloadModuleGroup;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.Collections;

@SuppressWarnings("unchecked")
public class NativeBootstrap {
  private static final boolean messy; // should we apply native method fix or not

  static {
    RebelLogger logger = RebelLogger.getInstance("NativeMess");
    // If Thread lacks the start native being looked up, the flag is forced on.
    Method startImpl = findThreadStartMethod();
    if (startImpl == null) {
      logger.info("Native Thread.start not found, assuming messy!");
      messy = true;

    } else if (Thread.class.getSuperclass().equals(VersionedObject.class)) {
      boolean wrapped;
      try {
        startImpl.getDeclaringClass().getDeclaredMethod(jnimName(startImpl.getName()), startImpl.getParameterTypes());
        logger.info("Mess wrapper detected!");
        wrapped = true;
      } catch (NoSuchMethodException e) {
        logger.info("Mess wrapper not detected!");
        wrapped = false;
      }
      messy = wrapped;

    } else {
      String jvmVersion = System.getProperty("java.runtime.version", "");
      boolean ruby = jvmVersion.contains("a6470_27if") || jvmVersion.contains("a6470_27-")
      || jvmVersion.contains("i3270_27if") || jvmVersion.contains("i3270_27-");
      boolean override = Boolean.getBoolean("rebel.no.native.mess");
      // The flag is on unless rebel.no.native.mess is true; with it true, it stays on only for
      // version strings containing one of the listed markers. Example: property true and no marker
      // gives !true || false = false.
      messy = !override || ruby;
      logger.info("Creating bootstrap, should it be messy: " + messy);
    }
  }

  public static boolean isMessy() {
    return messy;
  }

  /**
   * Where name of the native methods are messed with.
   */
  static void registerNatives() {
    // nativeClasses and both maps are declared after the static block, so they are initialized
    // after it in textual order; this must not be called from that block. Until it runs, the
    // lookups below find nothing and return false.
    for (Class<?> aClass : nativeClasses) {
      String ownerName = aClass.getName().replace('.', '/');
      for (Method method : ReflectionHelper.getDeclaredMethodsOf(aClass)) {
        int modifiers = method.getModifiers();
        // Only native instance methods are registered. Owners are stored as internal names, with
        // slashes instead of dots.
        if (AccessFlags.isNative(modifiers) && !AccessFlags.isStatic(modifiers)) {
          registerMethod(ownerName, method.getName(), TypeDescriptor.getType(method), method);
        }
      }
    }
  }

  private static void registerMethod(String owner, String name, String desc, Method method) {
    // Every native instance method goes into nativeMethodsByKey; non-private ones (public,
    // protected or package access) also go into publicNativeMethodsByKey, which isNativeOverridden
    // reads.
    addEntry(owner, name, desc, nativeMethodsByKey);
    if (!Modifier.isPrivate(method.getModifiers())) {
      addEntry(owner, name, desc, publicNativeMethodsByKey);
    }
  }

  private static void addEntry(String owner, String name, String desc, Map<String, List<String>> map) {
    // The key is the name followed by the descriptor, e.g. start0 with ()V gives start0()V; owners
    // sharing a key share one list, and duplicate owners are not filtered.
    String key = name + desc;
    List<String> current = map.get(key);
    if (current == null) {
      // The first owner is stored as an immutable singleton, so each later owner copies the list
      // into a new one instead of adding in place.
      map.put(key, Collections.singletonList(owner));
    } else {
      List<String> update = new ArrayList<String>(current.size() + 1);
      update.addAll(current); // nuking singleton array list
      update.add(owner);
      map.put(key, update);
    }
  }

  public static boolean isUnmessyNative(String owner, String name, String desc) {
    // For a registered method exactly one of these two returns true, chosen by the flag; for an
    // unregistered one both return false.
    return !messy && containsEntry(owner, name, desc);
  }

  public static boolean isMessyNative(String owner, String name, String desc) {
    return messy && containsEntry(owner, name, desc);
  }

  private static boolean containsEntry(String owner, String name, String desc) {
    String key = name + desc;
    List<String> entries = nativeMethodsByKey.get(key);
    // Both the key and the owner's internal name, with slashes, must match.
    return entries != null && entries.contains(owner);
  }

  public static String jnimName(String method) {
    return "_jr$jnim$" + method;
  }

  private static Method findThreadStartMethod() {
    // Looks for a no-argument declared method: startImpl when ReloadableClassTransformer is
    // enabled, start0 otherwise; returns null when Thread has none.
    String method = ReloadableClassTransformer.enabled ? "startImpl" : "start0";
    try {
      return Thread.class.getDeclaredMethod(method);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static boolean isNativeOverridden(AbstractClassInfo context, String owner, String name, String desc) {
    // Returns false at once when the flag is off or when no non-private native with this name and
    // descriptor is registered.
    if (!messy) return false;
    String key = name + desc;
    List<String> classes = publicNativeMethodsByKey.get(key);
    if (classes == null) return false; // no overriding can happen for the methods that don't exist
    ReloadModuleGroup changeSet = context.getChangeSet();
    if (changeSet != null) {
      // Walks the delegate chain. A definition with a method of this name and descriptor ends the
      // check as not overridden. Otherwise the owner becomes that definition's source file value.
      for (ClassDescriptor cd = changeSet.getDefinition(owner); cd != null; cd = cd.resolveDelegate()) {
        if (cd.getMethods().findMethod(name, desc) != null) return false;
        owner = cd.getSourceFile();
      }
    }
    // owner is the original name when there is no change set or no definition for it; otherwise it
    // is the source file value of the last definition walked.
    return classes.contains(owner);
  }

  /**
   * Six JDK classes whose native instance methods registerNatives scans.
   */
  private static final List<Class<?>> nativeClasses = CollectionUtils.asList(new Class<?>[] {FileInputStream.class, FileOutputStream.class, JarFile.class, Thread.class, ClassLoader.class, MappedByteBuffer.class});
  private static final Map<String, List<String>> nativeMethodsByKey = new IdentityWeakMap<String, List<String>>(40);
  private static final Map<String, List<String>> publicNativeMethodsByKey = new IdentityWeakMap<String, List<String>>(8);
}
