package com.talnolio.javarebel;

/**
 * Constant names match JVM descriptor characters, which lets fromChar use valueOf.
 */
public enum PrimitiveBoxType implements Opcodes {
  
  /**
   * byte, char, short and boolean use ILOAD and IRETURN because the JVM handles them as int on the
   * operand stack and in locals.
   */
  B("B", "java/lang/Byte", "(B)Ljava/lang/Byte;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "byteValue", "()B", byte.class, Byte.class),
  C("C", "java/lang/Character", "(C)Ljava/lang/Character;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "charValue", "()C", char.class, Character.class),
  /**
   * long and double take two slots, so local indexes after them shift by 2.
   */
  D("D", "java/lang/Double", "(D)Ljava/lang/Double;", Opcodes.DLOAD, 2, Opcodes.DRETURN, "doubleValue", "()D", double.class, Double.class),
  F("F", "java/lang/Float", "(F)Ljava/lang/Float;", Opcodes.FLOAD, 1, Opcodes.FRETURN, "floatValue", "()F", float.class, Float.class),
  I("I", "java/lang/Integer", "(I)Ljava/lang/Integer;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "intValue", "()I", int.class, Integer.class),
  J("J", "java/lang/Long", "(J)Ljava/lang/Long;", Opcodes.LLOAD, 2, Opcodes.LRETURN, "longValue", "()J", long.class, Long.class),
  S("S", "java/lang/Short", "(S)Ljava/lang/Short;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "shortValue", "()S", short.class, Short.class),
  Z("Z", "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "booleanValue", "()Z", boolean.class, Boolean.class),
  ;
  
  /**
   * Short primitive type name.
   */
  public final String simpleName;
  
  /**
   * Box class internal name.
   */
  public final String internalName;
  
  /**
   * Box class static "valueOf" method descriptor.
   */
  public final String valueOfDescriptor;
  
  /**
   * Instruction for loading corresponding primitive.
   */
  public final int loadOpcode;
  
  /**
   * How many stack slots does the corresponding primitive take.
   */
  public final int slotSize;
  
  /**
   * Instruction for returning corresponding primitive.
   */
  public final int returnOpcode;
  
  /**
   * Box class unboxing method name.
   */
  public final String unboxMethodName;
  
  /**
   * Box class unboxing method descriptor.
   */
  public final String unboxDescriptor;
  
  /**
   * Corresponding primitive class.
   */
  public final Class<?> primitiveType;
  
  /**
   * Corresponding wrapper class.
   */
  public final Class<?> wrapperType;

  private PrimitiveBoxType(String simpleName, String internalName, String valueOfDescriptor, int loadOpcode, int slotSize, int returnOpcode, String unboxMethodName, String unboxDescriptor, Class<?> primitiveType, Class<?> wrapperType) {
    this.simpleName = simpleName;
    this.internalName = internalName;
    this.valueOfDescriptor = valueOfDescriptor;
    this.loadOpcode = loadOpcode;
    this.slotSize = slotSize;
    this.returnOpcode = returnOpcode;
    this.unboxMethodName = unboxMethodName;
    this.unboxDescriptor = unboxDescriptor;
    this.primitiveType = primitiveType;
    this.wrapperType = wrapperType;
  }

  /**
   * Throws IllegalArgumentException for any character other than the eight constant names, for
   * example 'V' or 'L'.
   */
  public static PrimitiveBoxType fromChar(char ch) {
    return PrimitiveBoxType.valueOf(Character.toString(ch));
  }
  
  /**
   * Returns the number of stack slots the primitive type takes.
   * @return 2 for <code>long</code> and <code>double</code>,
   *         1 otherwise.
   */
  public int getSlotSize() {
    return slotSize;
  }
  
  /**
   * Emit call to the static "valueOf" method.
   * @param mv emitter to write the instructions to.
   */
  public void emitBox(MethodVisitor mv) {
    // Takes the primitive off the stack and leaves the boxed object.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, internalName, "valueOf", valueOfDescriptor);
  }
  
  /**
   * Emit call to the standard unboxing method. 
   * @param mv emitter to write the instructions to.
   */
  public void emitUnbox(MethodVisitor mv) {
    // CHECKCAST comes first because the verifier requires the box type before INVOKEVIRTUAL. A
    // wrong object fails with ClassCastException, and null fails with NullPointerException.
    mv.visitTypeInsn(Opcodes.CHECKCAST, internalName);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, internalName, unboxMethodName, unboxDescriptor);
  } 
  
  /**
   * Emit retrieval of the corresponding primitive class.
   * @param mv emitter to write the instructions to.
   */
  public void emitPrimitiveClass(MethodVisitor mv) {
    // Loads the wrapper's TYPE field; Integer.TYPE, for example, is int.class.
    mv.visitFieldInsn(Opcodes.GETSTATIC, internalName, "TYPE", "Ljava/lang/Class;");
  }
  
}
