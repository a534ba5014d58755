package com.talnolio.javarebel;

public class ClassFilter2 {

  /**
   * Names must be in slash form. With a null loader everything under com/talnolio/ is
   * excluded except the two named classes; with other loaders only three packages are excluded.
   */
  public static boolean isTransformable(ClassLoader classLoader, String bytecode) {
    if (classLoader == null) {
      return (!bytecode.startsWith("com/talnolio/") || KnownNames.GET_DEFINING_CLASS_INTERNAL.equals(bytecode) || KnownNames.OBJECT_IDENTITY_INTERNAL.equals(bytecode));
    }
    
    // These prefixes lack a trailing slash, so a name like "com/talnolio/reloadX" is
    // excluded too.
    return (!bytecode.startsWith("com/talnolio/reload") && !bytecode.startsWith("com/talnolio/jrebelbase") && !bytecode.startsWith("com/talnolio/javarebel"));
  }

  public static boolean isLoadable(ClassLoader classLoader, String bytecode) {
    if (classLoader == null) {
      return (!bytecode.startsWith("com/talnolio/") && !isInternalClass(bytecode));
    }
    
    return (!isInternalClass(bytecode));
  }

  /**
   * The two named classes are exempt before any prefix test, even though they sit under
   * com/talnolio/.
   */
  public static boolean isInternalClass(String bytecode) {
    if (KnownNames.GET_DEFINING_CLASS_INTERNAL.equals(bytecode) || KnownNames.OBJECT_IDENTITY_INTERNAL.equals(bytecode)) {
      return false;
    }
    return (bytecode.startsWith("com/talnolio/jrebelbase/") || bytecode.startsWith("com/talnolio/javarebel/") || bytecode.startsWith("com/talnolio/reload/") || bytecode.startsWith("com/talnolio/xrebel/") || (bytecode.startsWith("sun/reflect/") && !bytecode.startsWith("sun/reflect/generics/reflectiveObjects") && !bytecode.startsWith("sun/reflect/annotation")) || bytecode.startsWith("java/lang/J9VMInternals") || bytecode.startsWith("org/apache/xerces/impl/xpath/regex/") || bytecode.startsWith("sun/misc/IoTrace") || bytecode.startsWith("java/lang/invoke/Lambda") || (bytecode.startsWith("jrockit/vm/") && !bytecode.startsWith("jrockit/vm/Access")) || bytecode.startsWith("com/dynatrace/diagnostics/agent/") || bytecode.startsWith("org/apache/harmony/kernel/vm/VM"));
  }

  /**
   * The prefix ends in a slash, so "javax/swing/JFrame" does not match.
   */
  public static boolean isJavaClass(String bytecode) {
    if (bytecode.startsWith("java/")) {
      return true;
    }
    return false;
  }

}
