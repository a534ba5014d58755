/*
 * Tests, clears and prints JVM-style access flag sets held in an int. The is* predicates check
 * bits through hasFlags. The append* methods turn a flag set into space-separated labels using one
 * of three tables, for fields, methods and classes, because the same bit gets a different label in
 * each: 64 prints as volatile for a field but as (bridge) for a method. isBoxedType is a separate
 * check on type descriptors for the eight java.lang wrappers.
 */
package com.talnolio.javarebel;

public class AccessFlags {

  /**
   * True only when every bit of mask is set in access, not just some of them: hasFlags(1, 3)
   * compares 1 with 3, so it is false. A mask of 0 always yields true.
   */
  public static boolean hasFlags(int access, int mask) {
    return (access & mask) == (mask);
  }

  public static boolean isPrivate(int access) {
    return hasFlags(access, 2);
  }

  public static boolean isPublic(int access) {
    return hasFlags(access, 1);
  }

  public static boolean isProtected(int access) {
    return hasFlags(access, 4);
  }

  /**
   * True when none of the low three bits (public 1, private 2, protected 4) is set. Access 9
   * (public plus static) gives 9 & 7 = 1, so false, while 8 gives 0, so true.
   */
  public static boolean isPackagePrivate(int access) {
    return (access & 7) == 0;
  }

  /**
   * Returns src with every bit of dropFlags cleared and the other bits kept, e.g. clearFlags(25,
   * 8) = 17.
   */
  public static int clearFlags(int src, int dropFlags) {
    return src & ~(dropFlags);
  }

  public static boolean isNative(int access) {
    return hasFlags(access, 256);
  }

  public static boolean isStatic(int access) {
    return hasFlags(access, 8);
  }

  public static boolean isFinal(int access) {
    return hasFlags(access, 16);
  }

  public static boolean isSynchronized(int access) {
    return hasFlags(access, 32);
  }

  public static boolean isSynthetic(int access) {
    return hasFlags(access, 4096);
  }

  public static boolean isAbstract(int access) {
    return hasFlags(access, 1024);
  }

  public static boolean isInterface(int access) {
    return hasFlags(access, 512);
  }

  private final static FlagName[] fieldFlagNames = {
      new FlagName(1, "public"),
      new FlagName(2, "private"),
      new FlagName(4, "protected"),
      new FlagName(8, "static"),
      new FlagName(16, "final"),
      new FlagName(64, "volatile"),
      new FlagName(128, "transient"),
      new FlagName(4096, "(synthetic)"),
      new FlagName(16384, "(enum)")
  };

  private final static FlagName[] methodFlagNames = {
      new FlagName(1, "public"),
      new FlagName(2, "private"),
      new FlagName(4, "protected"),
      new FlagName(8, "static"),
      new FlagName(16, "final"),
      new FlagName(32, "synchronized"),
      new FlagName(64, "(bridge)"),
      new FlagName(128, "(varargs)"),
      new FlagName(256, "native"),
      new FlagName(1024, "abstract"),
      new FlagName(2048, "strictfp"),
      new FlagName(4096, "(synthetic)")
  };

  private final static FlagName[] classFlagNames = {
      new FlagName(1, "public"),
      new FlagName(2, "private"),
      new FlagName(4, "protected"),
      new FlagName(8, "static"),
      new FlagName(16, "final"),
      new FlagName(32, "(super)"),
      new FlagName(512, "(interface)"),
      new FlagName(1024, "abstract"),
      new FlagName(2048, "strictfp"),
      new FlagName(4096, "(synthetic)"),
      new FlagName(8192, "(annotation)"),
      new FlagName(16384, "(enum)")
  };

  public static void appendFieldFlags(StringBuilder buffer, int flags) {
    appendFlags(buffer, flags, fieldFlagNames);
  }

  public static void appendMethodFlags(StringBuilder buffer, int flags) {
    appendFlags(buffer, flags, methodFlagNames);
  }

  public static void appendClassFlags(StringBuilder buffer, int flags) {
    appendFlags(buffer, flags, classFlagNames);
  }

  /**
   * Walks the table in its own order and appends each label whose whole mask is present, followed
   * by a space. The output therefore ends with a space, and bits missing from the table are
   * dropped without notice: field flags 25 give "public static final ".
   */
  private static void appendFlags(StringBuilder buffer, int flags, FlagName[] flagNames) {
    for (FlagName flag : flagNames) {
      if ((flags & flag.mask) == flag.mask) {
        buffer.append(flag.label).append(' ');
      }
    }
  }

  /**
   * Determines whether the passed type is java.lang boxed primitive type.
   *
   * @param type JVM type descriptor string
   * @return true if boxed
   */
  public static boolean isBoxedType(String type) {
    // A cheap prefix test rejects most descriptors before the exact comparisons; a null type
    // throws NullPointerException here.
    if (!type.startsWith("Ljava/lang/")) {
      return false;
    }

    return "Ljava/lang/Boolean;".equals(type)
            || "Ljava/lang/Integer;".equals(type)
            || "Ljava/lang/Double;".equals(type)
            || "Ljava/lang/Float;".equals(type)
            || "Ljava/lang/Byte;".equals(type)
            || "Ljava/lang/Short;".equals(type)
            || "Ljava/lang/Character;".equals(type)
            || "Ljava/lang/Long;".equals(type);
  }
}
