package com.talnolio.javarebel;

/** Enumerates Java primitive types and wrappers. */
public enum PrimitiveType {
  /**
   * @param letter letter used in method descriptors
   * @param boxMethodDescriptor descriptor of the wrapper's valueOf method
   * @param loadOpcode load opcode
   * @param slotSize slot size 2 for double/long, 1 for others, 0 for void
   * @param returnOpcode return opcode
   * @param unboxMethodName name of method to get wrapper's value
   * @param unboxMethodDescriptor descriptor of the method to get wrapper's value
   * @param primitiveClass primitive class
   * @param boxedClass wrapper class
   * @param defaultValue default value
   * @param numeric whether the type is numeric
   */
  B("B", "(B)Ljava/lang/Byte;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "byteValue", "()B", Byte.TYPE, Byte.class, (byte) 0, true), C("C", "(C)Ljava/lang/Character;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "charValue", "()C", Character.TYPE, Character.class, '\0', false), 
  /**
   * Opcodes follow the JVM spec: loads 21 ILOAD, 22 LLOAD, 23 FLOAD, 24 DLOAD; returns 172 IRETURN
   * through 177 RETURN. B, C, S and Z share int's load and return.
   */
  D("D", "(D)Ljava/lang/Double;", Opcodes.DLOAD, 2, Opcodes.DRETURN, "doubleValue", "()D", Double.TYPE, Double.class, 0.0d, true), F(
      "F", "(F)Ljava/lang/Float;", Opcodes.FLOAD, 1, Opcodes.FRETURN, "floatValue", "()F", Float.TYPE, Float.class, 0.0f, true),
    /**
     * slotSize is 2 only for J and D. V has empty descriptors and no valueOf, so emitBox and
     * emitUnbox do not fit it.
     */
    I("I", "(I)Ljava/lang/Integer;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "intValue", "()I", Integer.TYPE, Integer.class, 0, true), J("J", "(J)Ljava/lang/Long;", Opcodes.LLOAD, 2, Opcodes.LRETURN, "longValue", "()J", Long.TYPE, Long.class, 0L, true), S("S", "(S)Ljava/lang/Short;",
        Opcodes.ILOAD, 1, Opcodes.IRETURN, "shortValue", "()S", Short.TYPE, Short.class, (short) 0, true), Z("Z", "(Z)Ljava/lang/Boolean;", Opcodes.ILOAD, 1, Opcodes.IRETURN, "booleanValue", "()Z", Boolean.TYPE, Boolean.class, Boolean.FALSE, false), V("V", "", Opcodes.ALOAD, 0, Opcodes.RETURN, "",
              "", Void.TYPE, Void.class, null, false);

  /** Letter used in {@link TypeDescriptor} signatures. */
  public final String description;

  private final boolean numeric;

  public final String boxInternalName;

  public final String boxMethodDescriptor;

  public final int loadOpcode;

  /** Size of this primitive on stack or local variables. */
  public final int slotSize;

  public final int returnOpcode;

  public final String unboxMethodName;

  public final String unboxMethodDescriptor;

  public final Class<?> primitiveClass;

  public final Class<?> boxedClass;

  public final Object defaultValue;

  PrimitiveType(String letter, String boxMethodDescriptor, int loadOpcode, int slotSize, int returnOpcode, String unboxMethodName, String unboxMethodDescriptor, Class<?> primitiveClass, Class<?> boxedClass, Object defaultValue, boolean numeric) {
    this.description = letter;
    this.boxInternalName = TypeDescriptor.getInternalName(boxedClass);
    this.boxMethodDescriptor = boxMethodDescriptor;
    this.loadOpcode = loadOpcode;
    this.slotSize = slotSize;
    this.returnOpcode = returnOpcode;
    this.unboxMethodName = unboxMethodName;
    this.unboxMethodDescriptor = unboxMethodDescriptor;
    this.primitiveClass = primitiveClass;
    this.boxedClass = boxedClass;
    this.defaultValue = defaultValue;
    this.numeric = numeric;
  }

  /** @return a primitive given a wrapper or a primitive class. */
  public static PrimitiveType fromClass(Class<?> clazz) {
    // Matches a wrapper or a primitive class, e.g. Integer.class and int.class both give I. Any
    // other class gives null.
    PrimitiveType[] types = values();
    for (final PrimitiveType type : types) {
      if (type.boxedClass == clazz || type.primitiveClass == clazz) {
        return type;
      }
    }
    return null;
  }

  public static PrimitiveType fromChar(char c) {
    // Goes by constant name, so only B, C, D, F, I, J, S, Z and V are accepted; any other letter
    // throws IllegalArgumentException.
    return valueOf(Character.toString(c));
  }

  public int getSlotSize() {
    return slotSize;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void emitBox(MethodVisitor mv) {
    // 184 INVOKESTATIC of valueOf turns the primitive on the stack into its wrapper.
    mv.visitMethodInsn(Opcodes.INVOKESTATIC, boxInternalName, "valueOf", boxMethodDescriptor, false);
  }

  public void emitUnbox(MethodVisitor mv) {
    // 192 CHECKCAST to the wrapper, then 182 INVOKEVIRTUAL of the unbox method.
    mv.visitTypeInsn(Opcodes.CHECKCAST, boxInternalName);
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, boxInternalName, unboxMethodName, unboxMethodDescriptor, false);
  }

  public void emitTypeField(MethodVisitor mv) {
    // 178 GETSTATIC reads the wrapper's TYPE field, e.g. Integer.TYPE for I.
    mv.visitFieldInsn(Opcodes.GETSTATIC, boxInternalName, "TYPE", "Ljava/lang/Class;");
  }

  public boolean isNumeric() {
    return numeric;
  }

  public Number coerceNumber(Number number) {
    // C, Z and V return the number unchanged.
    if (!isNumeric())
      return number;
    switch(this) {
      case B:
        if (Byte.MIN_VALUE <= number.longValue() && Byte.MAX_VALUE >= number.longValue())
          return number.byteValue();
        break;
      case S:
        if (Short.MIN_VALUE <= number.longValue() && Short.MAX_VALUE >= number.longValue())
          return number.shortValue();
        break;
      case I:
        if (Integer.MIN_VALUE <= number.longValue() && Integer.MAX_VALUE >= number.longValue())
          return number.intValue();
        break;
      case J:
        // Floating input to J is range-checked and truncated, e.g. 3.7 gives 3L. Integral input
        // converts directly.
        if (number instanceof Float || (number instanceof Double)) {
          if (Long.MIN_VALUE <= number.doubleValue() && Long.MAX_VALUE >= number.doubleValue())
            return number.longValue();
          break;
        } else {
          return number.longValue();
        }
      case F:
        // NaN fails both comparisons, so it comes back unchanged.
        if (-Float.MAX_VALUE <= number.doubleValue() && Float.MAX_VALUE >= number.doubleValue())
          return number.floatValue();
        break;
      case D:
        // D always converts; large longs may lose precision.
        return number.doubleValue();
      default:
        throw new IllegalArgumentException("not a number " + number);
    }
    return number;
  }

}
