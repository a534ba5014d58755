/*
 * Static helpers over JVM access-flag bits: tests for one or several flags, bit clearing, and two
 * text renderings, one from a name map and one from per-kind label tables. It also has two
 * reflection helpers and a boxed-type check on descriptors. The static methods read nothing but
 * the constant tables.
 */
package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.util.Map;
import java.util.Set;

public class AccessFlags {
	
	  /**
	   * Every bit of flag must be present, so a multi-bit flag matches only when all its bits are
	   * set.
	   */
	  public static boolean hasFlag(int access, int flag) {
	    return (access & flag) == flag;
	  }
	  
	  public static boolean isPrivate(int access) {
	    return hasFlag(access, Opcodes.ACC_PRIVATE);
	  }
	  
	  public static boolean isPublic(int access) {
	    return hasFlag(access, Opcodes.ACC_PUBLIC);
	  }
	  
	  public static boolean isProtected(int access) {
	    return hasFlag(access, Opcodes.ACC_PROTECTED);
	  }
	  
	  public static boolean isPackagePrivate(int access) {
	    // The low three bits are public (0x1), private (0x2) and protected (0x4), and package
	    // access means none of them is set.
	    return (access & 0x7) == 0;
	  }
	  
	  public static int clearFlags(int access, int flags) {
	    // flags ^ 0xFFFFFFFF is the complement, so clearFlags(0x0019, 0x0010) gives 0x0009.
	    return access & (flags ^ 0xFFFFFFFF);
	  }
	  
	  public static boolean isNative(int access)
	  {
	    return hasFlag(access, Opcodes.ACC_NATIVE);
	  }
	  
	  public static boolean isStatic(int access)
	  {
	    return hasFlag(access, Opcodes.ACC_STATIC);
	  }
	  
	  public static boolean isFinal(int access) {
	    return hasFlag(access, Opcodes.ACC_FINAL);
	  }
	  
	  public static boolean isSynchronized(int access) {
	    return hasFlag(access, Opcodes.ACC_SYNCHRONIZED);
	  }
	  
	  static boolean isAbstract(int access) {
	    return hasFlag(access, Opcodes.ACC_ABSTRACT);
	  }

	  public static boolean isSynthetic(int access) {
	    return hasFlag(access, Opcodes.ACC_SYNTHETIC);
	  }
	  
	  /**
	   * Insertion order fixes the print order. If two constants share a value, the later put
	   * replaces the name but keeps the earlier position.
	   */
	  private static final Map<Integer, String> ACCESS_NAMES = new java.util.LinkedHashMap<Integer, String>();
	  
	  static {
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_PUBLIC), "ACC_PUBLIC");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_PRIVATE), "ACC_PRIVATE");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_PROTECTED), "ACC_PROTECTED");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_STATIC), "ACC_STATIC");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_FINAL), "ACC_FINAL");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_SUPER), "ACC_SUPER");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_SYNCHRONIZED), "ACC_SYNCHRONIZED");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_VOLATILE), "ACC_VOLATILE");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_BRIDGE), "ACC_BRIDGE");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_VARARGS), "ACC_VARARGS");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_TRANSIENT), "ACC_TRANSIENT");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_NATIVE), "ACC_NATIVE");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_INTERFACE), "ACC_INTERFACE");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_ABSTRACT), "ACC_ABSTRACT");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_STRICT), "ACC_STRICT");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_SYNTHETIC), "ACC_SYNTHETIC");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_ANNOTATION), "ACC_ANNOTATION");
	    ACCESS_NAMES.put(Integer.valueOf(Opcodes.ACC_ENUM), "ACC_ENUM");
	  }
	  
	  public static String flagsToString(int access) {
	    StringBuilder s = new StringBuilder();
	    Set<Map.Entry<Integer, String>> entrySet = ACCESS_NAMES.entrySet();
	    for (Map.Entry<Integer, String> entry : entrySet) {
	      // Any overlap with a key selects its name, and each name is followed by a space. Access
	      // 0 gives "".
	      if ((access & entry.getKey().intValue()) > 0) {
	        s.append(entry.getValue()).append(" ");
	      }
	    }
	    return s.toString();
	  }
	  
	  public static <E extends AccessibleObject> E makeAccessible(E in) {
	    in.setAccessible(true);
	    return in;
	  }
	  
	  /**
	   * Finds only fields declared directly on c. Any failure, such as a missing field or a wrong
	   * value type, is swallowed and leaves the target unchanged.
	   */
	  public static void setField(Class<?> c, Object instance, String name, Object val)
	  {
	    try {
	      makeAccessible(c.getDeclaredField(name)).set(instance, val);
	    } catch (Throwable ex) {
	    }
	  }
	  
	  public static boolean isInterface(int access) {
	    return hasFlag(access, Opcodes.ACC_INTERFACE);
	  }

	  /**
	   * Entry order is the print order. Labels in parentheses mark flags that have no source
	   * keyword.
	   */
	  private final static FlagName[] fieldFlagNames = {
	      new FlagName(Opcodes.ACC_PUBLIC, "public"),
	      new FlagName(Opcodes.ACC_PRIVATE, "private"),
	      new FlagName(Opcodes.ACC_PROTECTED, "protected"),
	      new FlagName(Opcodes.ACC_STATIC, "static"),
	      new FlagName(Opcodes.ACC_FINAL, "final"),
	      new FlagName(Opcodes.ACC_VOLATILE, "volatile"),
	      new FlagName(Opcodes.ACC_TRANSIENT, "transient"),
	      new FlagName(Opcodes.ACC_SYNTHETIC, "(synthetic)"),
	      new FlagName(Opcodes.ACC_ENUM, "(enum)")
	  };

	  private final static FlagName[] methodFlagNames = {
	      new FlagName(Opcodes.ACC_PUBLIC, "public"),
	      new FlagName(Opcodes.ACC_PRIVATE, "private"),
	      new FlagName(Opcodes.ACC_PROTECTED, "protected"),
	      new FlagName(Opcodes.ACC_STATIC, "static"),
	      new FlagName(Opcodes.ACC_FINAL, "final"),
	      new FlagName(Opcodes.ACC_SYNCHRONIZED, "synchronized"),
	      new FlagName(Opcodes.ACC_BRIDGE, "(bridge)"),
	      new FlagName(Opcodes.ACC_VARARGS, "(varargs)"),
	      new FlagName(Opcodes.ACC_NATIVE, "native"),
	      new FlagName(Opcodes.ACC_ABSTRACT, "abstract"),
	      new FlagName(Opcodes.ACC_STRICT, "strictfp"),
	      new FlagName(Opcodes.ACC_SYNTHETIC, "(synthetic)")
	  };

	  private final static FlagName[] classFlagNames = {
	      new FlagName(Opcodes.ACC_PUBLIC, "public"),
	      new FlagName(Opcodes.ACC_PRIVATE, "private"),
	      new FlagName(Opcodes.ACC_PROTECTED, "protected"),
	      new FlagName(Opcodes.ACC_STATIC, "static"),
	      new FlagName(Opcodes.ACC_FINAL, "final"),
	      new FlagName(Opcodes.ACC_SUPER, "(super)"),
	      new FlagName(Opcodes.ACC_INTERFACE, "(interface)"),
	      new FlagName(Opcodes.ACC_ABSTRACT, "abstract"),
	      new FlagName(Opcodes.ACC_STRICT, "strictfp"),
	      new FlagName(Opcodes.ACC_SYNTHETIC, "(synthetic)"),
	      new FlagName(Opcodes.ACC_ANNOTATION, "(annotation)"),
	      new FlagName(Opcodes.ACC_ENUM, "(enum)")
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

	  private static void appendFlags(StringBuilder buffer, int flags, FlagName[] flagNames) {
	    for (FlagName flag : flagNames) {
	      // The whole mask must match, and each label gets a trailing space, so a public static
	      // field appends "public static ".
	      if ((flags & flag.mask) == flag.mask) {
	        buffer.append(flag.label).append(' ');
	      }
	    }
	  }

	  private void noOp() {}
	  
	  public static boolean isBoxedType(String type) {
	    // Expects L...; descriptors. Names outside java/lang fail at once, and only the eight
	    // primitive wrappers match, so "Ljava/lang/String;" and "I" give false.
	    if (!type.startsWith("Ljava/lang/")) {
	      return false;
	    }
	    return (type.equals("Ljava/lang/Boolean;")) || (type.equals("Ljava/lang/Integer;")) || (type.equals("Ljava/lang/Double;")) || (type.equals("Ljava/lang/Float;")) || (type.equals("Ljava/lang/Byte;")) || (type.equals("Ljava/lang/Short;")) || (type.equals("Ljava/lang/Character;")) || (type.equals("Ljava/lang/Long;"));
	  }
	  
	  private int v;
	}
