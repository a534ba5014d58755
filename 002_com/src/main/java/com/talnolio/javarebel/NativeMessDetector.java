package com.talnolio.javarebel;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.MappedByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

/**
 * Detects native method hooks or fake Thread.start.
 */
public class NativeMessDetector {

  /**
   * Set once in the static initializer; every hook query below checks it first.
   */
  private static final boolean isMessy;

  /**
   * Collection of JNI hooks. jni method -> set of owners (class internal names)
   */
  private static final Map<String, Set<String>> jniHooks = new HashMap<String, Set<String>>(40);

  /**
   * Collection of hooks on non-private methods, checked per class loader in
   * {@link #isHookedInLoader(ClassLoader, String, String, String)}.
   */
  private static final Map<String, Set<String>> publicJniHooks = new HashMap<String, Set<String>>(8);

  // Thread.setNameImpl hook for IBM/OpenJ9 runtime 15.0.1+9
  private static final Map<String, Set<String>> threadNameHooks = new HashMap<String, Set<String>>(1);

  static {
    // Messy if no native Thread start method exists. On a VersionedBase-derived Thread, messy only
    // if a _jr$jnim$ twin is declared. Otherwise messy unless rebel.no.native.mess is true and the
    // runtime version has none of the listed markers.
    final Logger2 log = Logger2.getLogger("NativeMess");
    final Method threadStart = findThreadStartMethod();
    boolean messy;
    if (null == threadStart) {
      log.info("Native Thread.start not found, assuming messy!");
      messy = true;
    } else if (Thread.class.getSuperclass().equals(com.talnolio.jrebelbase.VersionedBase.class)) {
      // detect wrapper with truly messy native Thread
      try {
        // Looks up the wrapped name with the same parameter types, e.g. start0 becomes
        // _jr$jnim$start0.
        threadStart.getDeclaringClass().getDeclaredMethod(NativeMessDetector.jnimMethodName(threadStart.getName()), threadStart.getParameterTypes());
        log.info("Mess wrapper detected!");
        messy = true;
      } catch (NoSuchMethodException e) {
        log.info("Mess wrapper not detected!");
        messy = false;
      }
    } else {
      String runtimeVersion = System.getProperty("java.runtime.version", "");
      messy = !Boolean.getBoolean("rebel.no.native.mess") || runtimeVersion.contains("a6470_27if") || runtimeVersion.contains("a6470_27-") || runtimeVersion.contains("i3270_27if")
          || runtimeVersion.contains("i3270_27-") || runtimeVersion.contains("a6480sr5-") || runtimeVersion.contains("i3280sr5-");
      // Only this branch registers the thread-name hook, so matchesThreadHook is false on the
      // other paths.
      if (EnvironmentCheck.isIbmOrOpenJ9() && runtimeVersion.contains("15.0.1+9")) {
        addHook("java/lang/Thread", "setNameImpl", "(JLjava/lang/String;)V", threadNameHooks);
      }
      log.info("Creating bootstrap, should it be messy: " + messy);
    }

    isMessy = messy;
    // Set here so registerJniHooks, a static method of this class, sees it filled once
    // initialization has completed.
    wrappedClasses = Arrays.asList(FileInputStream.class, FileOutputStream.class, JarFile.class, Thread.class, ClassLoader.class, MappedByteBuffer.class);
  }

  public static boolean isMessy() {
    return isMessy;
  }

  /**
   * This method registers native hooks so that {@link #isJniHooked(String, String, String)} can match them. Additionally this method marks non-private methods for
   * checking whether they are hooked in other loaders (see {@link #isHookedInLoader(ClassLoader, String, String, String)}).
   * <p>
   * These methods correspond to {@link #wrappedClasses}.
   */
  static void registerJniHooks() {
    // Only non-static native methods are registered. Keys are wrapper name plus descriptor; values
    // are owner internal names such as java/lang/Thread.
    for (Class<?> wrapped : wrappedClasses) {
      if (wrapped == null) {
        continue;
      }
      String owner = wrapped.getName().replace('.', '/');
      for (final Method m : SecureReflection.declaredMethods(wrapped)) {
        // These two Thread natives are never registered, so no query reports them as hooked.
        if (wrapped.equals(Thread.class) && (m.getName().equals("isInterrupted") || m.getName().equals("setCurrentThread"))) {
          continue;
        }
        final int mods = m.getModifiers();
        if (AccessFlags.isNative(mods) && !AccessFlags.isStatic(mods)) {
          registerHook(owner, jniWrapperName(m.getName()), TypeDescriptor.getMethodDescriptor(m), m);
        }
      }
    }
  }

  /**
   * List of JDK classes whose native methods are registered as hooks.
   */
  private static final List<Class<?>> wrappedClasses;

  private static String jniWrapperName(String name) {
    return "_jr$jni$" + name;
  }

  private static void registerHook(String owner, String wrappedName, String desc, Method m) {
    addHook(owner, wrappedName, desc, jniHooks);
    // Non-private methods also go into publicJniHooks, which isHookedInLoader consults.
    if (!Modifier.isPrivate(m.getModifiers())) {
      addHook(owner, wrappedName, desc, publicJniHooks);
    }
  }

  /**
   * Owners share one set per key, so the same name and descriptor on two classes keeps both
   * owners; adding an owner twice changes nothing.
   */
  private static void addHook(String owner, String wrappedName, String desc, Map<String, Set<String>> hooks) {
    final String jni = wrappedName + desc;
    Set<String> owners = hooks.get(jni);
    if (owners == null) {
      owners = new HashSet<String>(1);
      hooks.put(jni, owners);
    }
    owners.add(owner);
  }

  /**
   * @return <code>true</code> if the JDK is not messy and the supplied method (owner + name + descriptor) matches a registered hook, <code>false</code> otherwise.
   * @see #isNativeHookRequired(String, String, String)
   */
  public static boolean isJniHooked(String owner, String name, String desc) {
    // Outside the thread-name hook, at most one of this and isNativeHookRequired is true for a
    // method.
    return !isMessy && matchesHook(owner, name, desc);
  }

  public static boolean isNativeHookRequired(String owner, String name, String desc) {
    return (isMessy || matchesThreadHook(owner, name, desc)) && matchesHook(owner, name, desc);
  }

  /**
   * @return true if given method is calling a native hook and calling it is required (messy jdk), false otherwise
   */
  public static boolean isHookedMethod(Method m) {
    // Matches on the method's own name, so only a method already carrying the wrapper name can
    // match.
    if (!isMessy)
      return false;
    final Set<String> owners = jniHooks.get(m.getName() + TypeDescriptor.getMethodDescriptor(m));
    return owners != null && owners.contains(m.getDeclaringClass().getName().replace('.', '/'));
  }

  /**
   * @param owner JNI hook class internal name (java/lang/Thread)
   * @param method JNI hooked method name
   * @param desc JNI hook descriptor
   * @return <code>true</code> if supplied method can match registered hook
   */
  private static boolean matchesThreadHook(String owner, String method, String desc) {
    return containsHook(owner, method, desc, threadNameHooks);
  }

  /**
   * @param owner JNI hook class internal name (java/lang/Thread)
   * @param method JNI hooked method name
   * @param desc JNI hook descriptor
   * @return <code>true</code> if supplied method can match registered hook
   */
  private static boolean matchesHook(String owner, String method, String desc) {
    return containsHook(owner, method, desc, jniHooks);
  }

  private static boolean containsHook(String owner, String method, String desc, Map<String, Set<String>> hooks) {
    final String jni = method + desc;
    final Set<String> owners = hooks.get(jni);
    return null != owners && owners.contains(owner);
  }

  /**
   * @return wrapped jni method name
   */
  public static String jnimMethodName(String suffix) {
    return "_jr$jnim$" + suffix;
  }

  /**
   * @return native Thread.start method
   */
  private static Method findThreadStartMethod() {
    // The name depends on the runtime; null means it is absent, and the static initializer then
    // treats the runtime as messy.
    final String name = EnvironmentCheck.isIbmOrOpenJ9() ? "startImpl" : "start0";
    try {
      return Thread.class.getDeclaredMethod(name);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }

  /**
   * Checks whether a non-private hooked method applies as seen from the given class loader. The reloadable class hierarchy starting at {@code owner} is walked;
   * if a class in it declares the method itself, the hook does not apply.
   */
  public static boolean isHookedInLoader(ClassLoader loader, String owner, String name, String desc) {
    if (!isMessy) {
      return false;
    }
    final String jni = name + desc;
    final Set<String> owners = publicJniHooks.get(jni);
    if (owners != null) {
      // Without a reload context, only the given owner is checked against the registered owners.
      final ReloadModuleGroup context = ReloadSupport.forLoader(loader);
      if (context != null) {
        ClassChange cc = context.getClassInfo(owner);
        // Walks the reloadable superclass chain; a class declaring the method itself hides the
        // hook. owner advances each step, so the last check uses the superclass of the last class
        // with info.
        while (cc != null) {
          if (cc.getMethods().findMember(name, desc) != null) {
            return false;
          }
          owner = cc.getSuperClassName();
          cc = ClassChange.getSuperClassInfo(cc);
        }
        return owners.contains(owner);
      }
      return owners.contains(owner);
    }
    return false;
  }

}
