package com.talnolio.javarebel;

import java.lang.reflect.AccessibleObject;
import java.util.Map;
import java.util.Set;

public class AccessFlags {
	
	  /**
	   * True only if every bit of flag is set, e.g. hasFlag(0x11, 0x10) is true but hasFlag(0x01,
	   * 0x11) is false.
	   */
	  public static boolean hasFlag(int access, int flag) {
	    return (access & flag) == flag;
	  }
	  
	  public static boolean isPrivate(int access) {
	    return hasFlag(access, 2);
	  }
	  
	  public static boolean isPublic(int access) {
	    return hasFlag(access, 1);
	  }
	  
	  public static boolean isProtected(int access) {
	    return hasFlag(access, 4);
	  }
	  
	  public static boolean isPackagePrivate(int access) {
	    // True when none of the public (1), private (2) or protected (4) bits is set.
	    return (access & 0x7) == 0;
	  }
	  
	  public static int clearFlags(int access, int flags) {
	    // flags ^ 0xFFFFFFFF is ~flags, e.g. clearFlags(0x19, 0x08) gives 0x11.
	    return access & (flags ^ 0xFFFFFFFF);
	  }
	  
	  public static boolean isNative(int access)
	  {
	    return hasFlag(access, 256);
	  }
	  
	  public static boolean isStatic(int access)
	  {
	    return hasFlag(access, 8);
	  }
	  
	  public static boolean isFinal(int access) {
	    return hasFlag(access, 16);
	  }
	  
	  public static boolean isSynchronized(int access) {
	    // On a class access word, bit 32 is ACC_SUPER, so this also reports that bit.
	    return hasFlag(access, 32);
	  }
	  
	  static boolean isAbstract(int access) {
	    return hasFlag(access, 1024);
	  }

	  public static boolean isSynthetic(int access) {
	    return hasFlag(access, 4096);
	  }
	  
	  private static final Map<Integer, String> ACCESS_NAMES = new java.util.LinkedHashMap<Integer, String>();
	  
	  static {
	    ACCESS_NAMES.put(Integer.valueOf(1), "ACC_PUBLIC");
	    ACCESS_NAMES.put(Integer.valueOf(2), "ACC_PRIVATE");
	    ACCESS_NAMES.put(Integer.valueOf(4), "ACC_PROTECTED");
	    ACCESS_NAMES.put(Integer.valueOf(8), "ACC_STATIC");
	    ACCESS_NAMES.put(Integer.valueOf(16), "ACC_FINAL");
	    ACCESS_NAMES.put(Integer.valueOf(32), "ACC_SUPER");
	    ACCESS_NAMES.put(Integer.valueOf(32), "ACC_SYNCHRONIZED");
	    ACCESS_NAMES.put(Integer.valueOf(64), "ACC_VOLATILE");
	    ACCESS_NAMES.put(Integer.valueOf(64), "ACC_BRIDGE");
	    ACCESS_NAMES.put(Integer.valueOf(128), "ACC_VARARGS");
	    ACCESS_NAMES.put(Integer.valueOf(128), "ACC_TRANSIENT");
	    ACCESS_NAMES.put(Integer.valueOf(256), "ACC_NATIVE");
	    ACCESS_NAMES.put(Integer.valueOf(512), "ACC_INTERFACE");
	    ACCESS_NAMES.put(Integer.valueOf(1024), "ACC_ABSTRACT");
	    ACCESS_NAMES.put(Integer.valueOf(2048), "ACC_STRICT");
	    ACCESS_NAMES.put(Integer.valueOf(4096), "ACC_SYNTHETIC");
	    ACCESS_NAMES.put(Integer.valueOf(8192), "ACC_ANNOTATION");
	    ACCESS_NAMES.put(Integer.valueOf(16384), "ACC_ENUM");
	  }
	  
	  public static String flagsToString(int access) {
	    StringBuilder s = new StringBuilder();
	    Set<Map.Entry<Integer, String>> entrySet = ACCESS_NAMES.entrySet();
	    for (Map.Entry<Integer, String> entry : entrySet) {
	      // An entry is listed when any of its bits overlaps the access word. Each name is
	      // followed by a space, and access 0 gives "".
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
	  
	  public static void setField(Class<?> c, Object instance, String name, Object val)
	  {
	    // Any failure, such as a missing field or a refused value, is ignored and the field is
	    // left as it was.
	    try {
	      makeAccessible(c.getDeclaredField(name)).set(instance, val);
	    } catch (Throwable ex) {
	    }
	  }
	  
	  public static boolean isInterface(int access) {
	    return hasFlag(access, 512);
	  }

	  /**
	   * The same bit means different things per member type: 64 is volatile for fields but bridge for
	   * methods, and 128 is transient versus varargs. Hence the three tables.
	   */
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

	  /**
	   * Here bit 32 is labelled "(super)", not "synchronized".
	   */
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
	   * Each matching label is followed by one space, including the last. Flags 0 append nothing.
	   */
	  private static void appendFlags(StringBuilder buffer, int flags, FlagName[] flagNames) {
	    for (FlagName flag : flagNames) {
	      if ((flags & flag.mask) == flag.mask) {
	        buffer.append(flag.label).append(' ');
	      }
	    }
	  }

	  private void noOp() {}
	  
	  public static boolean isBoxedType(String type) {
	    // Takes a descriptor such as "Ljava/lang/Long;". Only the eight primitive wrappers count,
	    // so Void and String return false.
	    if (!type.startsWith("Ljava/lang/")) {
	      return false;
	    }
	    return (type.equals("Ljava/lang/Boolean;")) || (type.equals("Ljava/lang/Integer;")) || (type.equals("Ljava/lang/Double;")) || (type.equals("Ljava/lang/Float;")) || (type.equals("Ljava/lang/Byte;")) || (type.equals("Ljava/lang/Short;")) || (type.equals("Ljava/lang/Character;")) || (type.equals("Ljava/lang/Long;"));
	  }
	  
	  private int v;
	}
