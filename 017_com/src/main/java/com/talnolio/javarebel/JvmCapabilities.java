package com.talnolio.javarebel;

import com.talnolio.javarebel.capability.MagicAccessorTest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Static class for discovering if the javarebel.jar can use various
 * non-standard-compliant capabilities.
 */
public class JvmCapabilities {

  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * ClassLoader.defineClass(String, byte[], int, int), made accessible.
   */
  private static volatile Method defineClassMethod;

  /**
   * Whether the Unverifiable class could be defined and loaded.
   * This flag is set during the static initialization of this class and
   * does not change.
   */
  private static volatile boolean unverifiableAvailable = false;

  private static final String vmVersion = System.getProperty("java.vm.version");

  /**
   * Plain string comparison against "R28", not a numeric version comparison.
   */
  private static final boolean ibmVmBeforeR28 = RebelEnvironment.isJRockitVm()
          && vmVersion.compareTo("R28") < 0;

  static {
    try {
      Class classLoader = JvmCapabilities.classLoaderClass;
      if (classLoader == null) {
        classLoader = new ClassLoader[0].getClass().getComponentType();
        classLoaderClass = classLoader;
      }
      // The parameter list is (String, byte[], int, int), matching the ClassLoader.defineClass
      // overload that is looked up.
      Class[] cs = new Class[4];
      Class string = JvmCapabilities.stringClass;
      if (string == null) {
        string = new String[0].getClass().getComponentType();
        stringClass = string;
      }
      cs[0] = string;
      Class byteArray = JvmCapabilities.byteArrayClass;
      if (byteArray == null) {
        byteArray = new byte[0].getClass();
        byteArrayClass = byteArray;
      }
      cs[1] = byteArray;
      cs[2] = Integer.TYPE;
      cs[3] = Integer.TYPE;
      defineClassMethod = classLoader.getDeclaredMethod("defineClass", cs);
      // Made accessible because defineClass is protected in ClassLoader and is invoked from
      // outside a loader below.
      defineClassMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      log.errorEcho(null, e);
    }
    try {
      Class unverifiableClass = null;
      if (RebelJarUtil.getSystemClassLoader() != null) {
        // define the Unverifiable class in the system class loader
        byte[] classBytecode = UnverifiableClassFactory.createUnverifiableBytes();
        try {
          unverifiableClass = (Class) defineClassMethod.invoke(RebelJarUtil.getSystemClassLoader(),
                  "com.talnolio.javarebel.unverifiable.Unverifiable",
                  classBytecode, Integer.valueOf(0), Integer.valueOf(classBytecode.length));
          // Initializing the class here forces verification. A VerifyError from here or from
          // getDeclaredMethods leaves unverifiableAvailable false.
          Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable", true, unverifiableClass.getClassLoader());
        } catch (IllegalAccessException e) {
          log.errorEcho(null, e);
        } catch (InvocationTargetException e) {
          log.errorEcho(null, e);
        }
      } else {
        unverifiableClass = Class.forName("com.talnolio.javarebel.unverifiable.Unverifiable");
      }
      // The flag becomes true only when the class was obtained and its methods were read without
      // error.
      if (unverifiableClass != null) {
        unverifiableClass.getDeclaredMethods();
        unverifiableAvailable = true;
      }
    } catch (VerifyError e) {
      // the class failed verification, so Unverifiable stays unavailable
    } catch (ClassNotFoundException e) {
      log.errorEcho(null, e);
    }
  }

  /**
   * JRockit VM with reload triggered and full capability available.
   */
  public static boolean isFullyCapable() {
    // Requires isJRockitVm() in addition to everything isFullCapabilityAvailable checks.
    return RebelEnvironment.isJRockitVm()
            && FeatureFlags.isReloadTriggered()
            && isFullCapabilityAvailable();
  }

  /**
   * Hotswap is enabled and full capability is available.
   */
  public static boolean isHotswapCapable() {
    return FeatureFlags.isHotswap() && isFullCapabilityAvailable();
  }

  /**
   * Allowed when fully capable, else when fast boot is on and
   * reload triggering is not requested.
   */
  public static boolean isRedefinitionAllowed() {
    // With full capability, this is always allowed. Otherwise fast boot must be on and no reload
    // trigger requested.
    return isFullCapabilityAvailable() ? true : FeatureFlags.isFastBoot() && !FeatureFlags.isTriggerReload();
  }

  /**
   * Always supported.
   */
  public static boolean isAlwaysSupported() {
    return true;
  }

  /**
   * Class redefinition and fast boot are enabled, reload has been triggered,
   * the VM version is not known to be broken and redefinition support is installed.
   */
  public static boolean isFullCapabilityAvailable() {
    // Every condition must hold. Reload must already have been triggered, so this is false early
    // in startup.
    return FeatureFlags.isRedefineClass()
            && FeatureFlags.isFastBoot()
            && FeatureFlags.isReloadTriggered()
            && !isBrokenVmVersion()
            && ClassRedefiner.isInstalled();
  }

  /**
   * rebel.magic_accessor is not set to false by user
   * and the magic accessor test passes.
   */
  public static boolean isMagicAccessorAvailable() {
    return FeatureFlags.isMagicAccessor() && MagicAccessorTest.isMagicAccessorAvailable();
  }

  /**
   * Isolation of generated classes is requested and the magic accessor is available.
   */
  public static boolean isIsolationAvailable() {
    return FeatureFlags.isIsolateGeneratedClasses() && isMagicAccessorAvailable();
  }

  /**
   * @see #unverifiableAvailable
   */
  public static boolean isUnverifiableAvailable() {
    return unverifiableAvailable;
  }


  /**
   * @return true if the verifier is supported and Unverifiable is not available
   */
  public static boolean isFallbackNeeded() {
    // Reads capabilityFlag, which is declared after the static block. It is initialized only after
    // that block has finished.
    return capabilityFlag && !isUnverifiableAvailable();
  }

  /**
   * Computed once, in textual order after the static initializer above.
   */
  private static final boolean capabilityFlag = VerifierProbe.isVerifierSupported();

  /**
   * No initializers, so the values cached by the static block are not reset to null afterwards.
   */
  static Class classLoaderClass;
  static Class stringClass;
  static Class byteArrayClass;

  public static boolean isIbmOldVm() {
    return ibmVmBeforeR28;
  }

  private static boolean isBrokenVmVersion() {
    // Only the R27.6.5 and R27.6.6 prefixes count as broken, and only when isJRockitVm() is true.
    return RebelEnvironment.isJRockitVm() && (vmVersion.startsWith("R27.6.6") || vmVersion.startsWith("R27.6.5"));
  }

  /**
   * Empty. Calling it only forces the static probing above to run.
   */
  public static void prepare() {}
}
