/*
 * Describes each JVM primitive type plus void: descriptor letter, wrapper class, load and return
 * opcodes, slot size, unboxing method and default value. The emit methods write boxing, unboxing
 * and primitive-Class loading bytecode to a given MethodVisitor. coerce converts a Number to this
 * type when the value fits its range.
 */
package com.talnolio.javarebel;

public enum PrimitiveType {
    /**
     * Load opcodes 21 to 25 are ILOAD, LLOAD, FLOAD, DLOAD and ALOAD, and return opcodes 172 to
     * 177 run from IRETURN to RETURN; long and double take two slots, void none.
     */
    B("B", "(B)Ljava/lang/Byte;", 21, 1, 172, "byteValue", "()B", byte.class, Byte.class, (byte) 0, true),
    C("C", "(C)Ljava/lang/Character;", 21, 1, 172, "charValue", "()C", char.class, Character.class, (char) 0, false),
    D("D", "(D)Ljava/lang/Double;", 24, 2, 175, "doubleValue", "()D", double.class, Double.class, (double) 0, true),
    F("F", "(F)Ljava/lang/Float;", 23, 1, 174, "floatValue", "()F", float.class, Float.class, (float) 0, true),
    I("I", "(I)Ljava/lang/Integer;", 21, 1, 172, "intValue", "()I", int.class, Integer.class, 0, true),
    J("J", "(J)Ljava/lang/Long;", 22, 2, 173, "longValue", "()J", long.class, Long.class, (long) 0, true),
    S("S", "(S)Ljava/lang/Short;", 21, 1, 172, "shortValue", "()S", short.class, Short.class, (short) 0, true),
    Z("Z", "(Z)Ljava/lang/Boolean;", 21, 1, 172, "booleanValue", "()Z", boolean.class, Boolean.class, false, false),
    V("V", "", 25, 0, 177, "", "", void.class, Void.class, null, false);

    public final String descriptorChar;
    public final String boxInternalName;
    public final String valueOfDescriptor;
    public final int loadOpcode;
    public final int slotSize;
    public final int returnOpcode;
    public final String unboxMethodName;
    public final String unboxMethodDesc;
    public final Class<?> primitiveClass;
    public final Class<?> wrapperClass;
    public final Object defaultValue;
    private final boolean numeric;

    PrimitiveType(String descriptorChar, String valueOfDescriptor, int loadOpcode, int slotSize, int returnOpcode,
                  String unboxMethodName, String unboxMethodDesc, Class<?> primitiveClass, Class<?> wrapperClass, Object defaultValue, boolean numeric) {
        this.descriptorChar = descriptorChar;
        // Derived from the wrapper class, e.g. java/lang/Integer for I, and used as the owner by
        // every emit method.
        this.boxInternalName = TypeDescriptor.getInternalName(wrapperClass);
        this.valueOfDescriptor = valueOfDescriptor;
        this.loadOpcode = loadOpcode;
        this.slotSize = slotSize;
        this.returnOpcode = returnOpcode;
        this.unboxMethodName = unboxMethodName;
        this.unboxMethodDesc = unboxMethodDesc;
        this.primitiveClass = primitiveClass;
        this.wrapperClass = wrapperClass;
        this.defaultValue = defaultValue;
        this.numeric = numeric;
    }


    /**
     * Matches either the wrapper or the primitive class, so Integer.class and int.class both give
     * I; any other class gives null.
     */
    public static PrimitiveType forClass(Class<?> type) {
        for (PrimitiveType pt : PrimitiveType.values()) {
            if (pt.wrapperClass == type || pt.primitiveClass == type) {
                return pt;
            }
        }
        return null;
    }

    /**
     * Relies on the constant names being the descriptor letters; a letter such as 'L' makes
     * valueOf throw IllegalArgumentException.
     */
    public static PrimitiveType fromChar(char ch) {
        return valueOf(Character.toString(ch));
    }

    public int getSize() {
        return slotSize;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void emitBox(MethodVisitor mv) {
        // INVOKESTATIC Wrapper.valueOf turns the primitive on the stack into its wrapper.
        mv.visitMethodInsn(184, boxInternalName, "valueOf", valueOfDescriptor, false);
    }

    public void emitUnbox(MethodVisitor mv) {
        // CHECKCAST to the wrapper comes first because the stack may hold a plain Object; the
        // INVOKEVIRTUAL of the xxxValue method follows.
        mv.visitTypeInsn(192, boxInternalName);
        mv.visitMethodInsn(182, boxInternalName, unboxMethodName, unboxMethodDesc, false);
    }

    public void emitLoadType(MethodVisitor mv) {
        // GETSTATIC of the wrapper's TYPE field pushes the primitive Class, e.g. Integer.TYPE for
        // I.
        mv.visitFieldInsn(178, boxInternalName, "TYPE", "Ljava/lang/Class;");
    }

    public boolean isNumeric() {
        return numeric;
    }

    public Number coerce(Number num) {
        // Non-numeric types (C, Z, V) return num unchanged.
        if (!isNumeric()) return num;
        switch (this) {
            case B:
                // Integral targets check longValue against the range. A Double 3.7 becomes Byte 3,
                // while 200 exceeds 127 and is returned as given.
                if (Byte.MIN_VALUE <= num.longValue() && Byte.MAX_VALUE >= num.longValue()) {
                    return num.byteValue();
                }
                break;
            case S:
                if (Short.MIN_VALUE <= num.longValue() && Short.MAX_VALUE >= num.longValue()) {
                    return num.shortValue();
                }
                break;
            case I:
                if (Integer.MIN_VALUE <= num.longValue() && Integer.MAX_VALUE >= num.longValue()) {
                    return num.intValue();
                }
                break;
            case J:
                // floating point values outside the long range are left unchanged
                if ((num instanceof Float || num instanceof Double)
                        && !(Long.MIN_VALUE <= num.doubleValue() && Long.MAX_VALUE >= num.doubleValue())) {
                    break;
                }
                // Other values truncate, e.g. 3.7 gives 3L.
                return num.longValue();
            case F:
                // NaN fails both comparisons and is returned unchanged, as are values beyond the
                // float range.
                if (-Float.MAX_VALUE <= num.doubleValue() && Float.MAX_VALUE >= num.doubleValue()) {
                    return num.floatValue();
                }
                break;
            case D:
                // Widening to double needs no range check.
                return num.doubleValue();
            default:
                throw new IllegalArgumentException("not a number " + num);
        }
        return num;
    }
}
