/*
 * One constant for each JVM descriptor character of a primitive type, plus V for void. Each
 * constant holds the bytecode facts needed to box, unbox, load and return that type: the valueOf
 * descriptor, load and return opcodes, slot size, unbox method, both Class objects and a default
 * value. The emit methods write boxing, unboxing and TYPE-field loads into a MethodVisitor, and
 * fromClass and fromCode look constants up.
 */
package com.talnolio.javarebel;

/** Provides metadata about primitive values and their wrapper types */
public enum PrimitiveWrapper {
  B(
    "B",
    "(B)Ljava/lang/Byte;",
    Opcodes.ILOAD,
    1,
    Opcodes.IRETURN,
    "byteValue",
    "()B",
    Byte.TYPE,
    Byte.class,
    Byte.valueOf((byte)0)
  ),
  C(
    "C",
    "(C)Ljava/lang/Character;",
    Opcodes.ILOAD,
    1,
    Opcodes.IRETURN,
    "charValue",
    "()C",
    Character.TYPE,
    Character.class,
    Character.valueOf((char)0)
  ),
  /**
   * double and long take two local variable slots, so their size is 2.
   */
  D(
    "D",
    "(D)Ljava/lang/Double;",
    Opcodes.DLOAD,
    2,
    Opcodes.DRETURN,
    "doubleValue",
    "()D",
    Double.TYPE,
    Double.class,
    Double.valueOf(0)
  ),
  F(
    "F",
    "(F)Ljava/lang/Float;",
    Opcodes.FLOAD,
    1,
    Opcodes.FRETURN,
    "floatValue",
    "()F",
    Float.TYPE,
    Float.class,
    Float.valueOf(0)
  ),
  I(
    "I",
    "(I)Ljava/lang/Integer;",
    Opcodes.ILOAD,
    1,
    Opcodes.IRETURN,
    "intValue",
    "()I",
    Integer.TYPE,
    Integer.class,
    Integer.valueOf(0)
  ),
  J(
    "J",
    "(J)Ljava/lang/Long;",
    Opcodes.LLOAD,
    2,
    Opcodes.LRETURN,
    "longValue",
    "()J",
    Long.TYPE,
    Long.class,
    Long.valueOf(0)
  ),
  S(
    "S",
    "(S)Ljava/lang/Short;",
    Opcodes.ILOAD,
    1,
    Opcodes.IRETURN,
    "shortValue",
    "()S",
    Short.TYPE,
    Short.class,
    Short.valueOf((short)0)
  ),
  Z(
    "Z",
    "(Z)Ljava/lang/Boolean;",
    Opcodes.ILOAD,
    1,
    Opcodes.IRETURN,
    "booleanValue",
    "()Z",
    Boolean.TYPE,
    Boolean.class,
    Boolean.FALSE
  ),
  /**
   * V has empty strings for its valueOf descriptor and unbox method, slot size 0 and a null
   * default.
   */
  V(
    "V",
    "",
    Opcodes.ALOAD,
    0,
    Opcodes.RETURN,
    "",
    "",
    Void.TYPE,
    Void.class,
    null
  );

  /**
   * A linear scan that matches either the wrapper or the primitive Class, so int.class and
   * Integer.class both give I. Any other type, such as String.class, gives null.
   */
  public static PrimitiveWrapper fromClass(Class<?> type) {
    for (PrimitiveWrapper primitive : values()) {
      if (primitive.wrapperClass == type || primitive.primitiveClass == type) {
        return primitive;
      }
    }
    return null;
  }

  // constants are named by their descriptor character
  public static PrimitiveWrapper fromCode(char code) {
    // Enum.valueOf throws IllegalArgumentException for a character with no constant, such as 'L'.
    return valueOf(Character.toString(code));
  }
  
  public final String typeName;
  public final String ownerName;

  public final String valueOfDescriptor;
  public final int loadOpcode;
  public final int size;

  public final int returnOpcode;
  public final String unboxMethodName;

  public final String unboxMethodDesc;
  public final Class<?> primitiveClass;

  public final Class<?> wrapperClass;
  public final Object defaultValue;

  private PrimitiveWrapper(
      String typeName,
      String valueOfDescriptor,
      int loadOpcode,
      int size,
      int returnOpcode,
      String unboxMethodName,
      String unboxMethodDesc,
      Class<?> primitiveClass,
      Class<?> wrapperClass,
      Object defaultValue
  ) {
    this.typeName = typeName;
    // The wrapper's internal name, used as the owner in every instruction the emit methods write.
    this.ownerName = TypeDescriptor.getInternalName(wrapperClass);
    this.valueOfDescriptor = valueOfDescriptor;
    this.loadOpcode = loadOpcode;
    this.size = size;
    this.returnOpcode = returnOpcode;
    this.unboxMethodName = unboxMethodName;
    this.unboxMethodDesc = unboxMethodDesc;
    this.primitiveClass = primitiveClass;
    this.wrapperClass = wrapperClass;
    this.defaultValue = defaultValue;
  }

  public int getSize() {
    return this.size;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  /**
   * Expects the primitive on the operand stack and leaves the boxed wrapper, by calling the
   * wrapper's static valueOf.
   */
  public void emitBoxing(MethodVisitor mv) {
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, ownerName, "valueOf", valueOfDescriptor);
  }

  public void emitUnboxing(MethodVisitor mv) {
    // The cast comes first so that a value typed as Object can be unboxed; a value of another type
    // fails the cast at run time.
    mv.visitTypeInsn(Opcodes.CHECKCAST, ownerName);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ownerName, unboxMethodName, unboxMethodDesc);
  }

  public void emitTypeFieldLoad(MethodVisitor mv) {
    // Pushes the wrapper's static TYPE field, which is the primitive Class, such as int.class for
    // I.
    mv.visitFieldInsn(Opcodes.GETSTATIC, ownerName, "TYPE", "Ljava/lang/Class;");
  }
}
