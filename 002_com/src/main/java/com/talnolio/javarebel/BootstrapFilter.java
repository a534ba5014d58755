package com.talnolio.javarebel;

/**
 * Determines which classes can be loaded in the boot loader.
 */
public class BootstrapFilter {

  /**
   * A null loader means the boot loader. There, names outside com/talnolio/ are allowed, and
   * inside it only the four ClassSetHolder names are. Any other loader refuses the reload,
   * jrebelbase and javarebel prefixes, which carry no trailing slash, so a name like
   * com/talnolio/reloadX is refused too.
   */
  public static boolean isAllowed(ClassLoader classLoader, String internalName) {
    if (classLoader == null) {
      // definitely allow VM access system related classes
      return !internalName.startsWith("com/talnolio/") || ClassSetHolder.VM_ACCESS_NAME.equals(internalName)
          || ClassSetHolder.IDENTITY_UTIL_NAME.equals(internalName)
          || ClassSetHolder.BASE_FIELD_ACCESSOR_NAME.equals(internalName)
          || ClassSetHolder.METHOD_ACCESSOR_FACTORY_NAME.equals(internalName);
    } else {
      // these packages are allowed only if not in the boot classpath
      return !internalName.startsWith("com/talnolio/reload") && !internalName.startsWith("com/talnolio/jrebelbase")
          && !internalName.startsWith("com/talnolio/javarebel");
    }
  }

  /**
   * Only boot-loaded names are filtered; for any other loader the answer is always true.
   */
  public static boolean isAllowedIfBoot(ClassLoader classLoader, String internalName) {
    if (classLoader != null) {
      return true;
    } else {
      return !isJRebelInternal(internalName);
    }
  }

  /**
   * Check order matters: the four exempt names are tested first, so they count as not internal
   * even though they sit under com/talnolio/jrebelbase/.
   */
  public static boolean isJRebelInternal(String internalName) {
    if (ClassSetHolder.VM_ACCESS_NAME.equals(internalName) || ClassSetHolder.IDENTITY_UTIL_NAME.equals(internalName)
        || ClassSetHolder.BASE_FIELD_ACCESSOR_NAME.equals(internalName)
        || ClassSetHolder.METHOD_ACCESSOR_FACTORY_NAME.equals(internalName)) {
      // these classes are not treated as internal
      return false;

    } else if (internalName.startsWith("com/talnolio/")
        && (internalName.startsWith("com/talnolio/jrebelbase/") || internalName.startsWith("com/talnolio/javarebel/")
            || internalName.startsWith("com/talnolio/http") || internalName.startsWith("com/talnolio/jrebel/bundled")
            || internalName.startsWith("com/talnolio/licensing/") || internalName.startsWith("com/talnolio/reload/") ||
            internalName.startsWith("com/talnolio/xrebel/"))) {
      // The http and jrebel/bundled prefixes have no trailing slash, so they also match sibling
      // names that merely start with those words.
      return true;

    } else if (internalName.startsWith("sun/reflect/") && !internalName.startsWith("sun/reflect/generics/reflectiveObjects")
        && !internalName.startsWith("sun/reflect/annotation") && !internalName.equals("sun/reflect/Reflection")
        && !(internalName.startsWith("sun/reflect/Unsafe") && internalName.endsWith("FieldAccessorImpl"))) {
      // Under sun/reflect/ everything is internal except generics reflectiveObjects, annotation,
      // the Reflection class itself and Unsafe*FieldAccessorImpl classes.
      return true;

    } else if (internalName.startsWith("jdk/internal/reflect/") || internalName.startsWith("jdk/internal/misc/")
        || internalName.startsWith("java/lang/J9VMInternals") || internalName.startsWith("java/lang/VMAccess")
        || internalName.startsWith("com/ibm/jit/JITHelpers") || internalName.startsWith("sun/misc/IoTrace")
        || internalName.startsWith("sun/nio/fs/Windows") || internalName.startsWith("java/lang/invoke/Lambda")
        || internalName.equals("java/lang/invoke/InnerClassLambdaMetafactory")
        || internalName.startsWith("com/dynatrace/diagnostics/agent/")
        || internalName.startsWith("com/intellij/rt/debugger/agent/")
        || internalName.startsWith("org/apache/harmony/kernel/vm/VM")
    ) {
      // JVM and tool internals
      return true;
    }

    return false;
  }

  /**
   * The slash is part of the prefix, so javax/ names are not matched.
   */
  public static boolean isJavaBootClass(String internalName) {
    if (internalName.startsWith("java/") || internalName.startsWith("jdk/internal/")) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Exact matches only; subclasses of VersionedBase or SharedStateObject do not count.
   */
  public static boolean isBaseOrSharedType(String internalName) {
    return ClassSetHolder.VERSIONED_BASE_NAME.equals(internalName) || ClassSetHolder.SHARED_STATE_OBJECT_NAME.equals(internalName);
  }

}
