/*
 * Checks and converts boxed reflective arguments for the hooks. argsMatch decides whether an
 * argument array fits an expected parameter list, with a primitive parameter accepting any wrapper
 * that Java primitive widening allows. toInt then unboxes the integral wrappers such a check
 * admits for an int parameter.
 */
package com.talnolio.javarebel;

class ReflectArgs {
  /**
   * Convert an "argument" (object wrapper of primitive data) to int
   */
  static int toInt(Object v) {
    if (v instanceof Integer) {
      return (Integer) v;
    }
    else if (v instanceof Byte) {
      return ((Byte) v).intValue();
    }
    else if (v instanceof Short) {
      return ((Short) v).intValue();
    }
    else if (v instanceof Character) {
      // A Character converts to its char value, so 'A' gives 65.
      return ((Character) v).charValue();
    }
    else {
      throw new IllegalArgumentException("can not convert to int " + v);
    }
  }

  /**
   * Return whether argument array matches expected class types
   */
  static boolean argsMatch(Object[] args, Class<?> ... clss) {
    // A null array, a length mismatch or any null element fails the match, because isCompatible is
    // called with acceptNull false.
    if (args == null) {
      return false;
    }
    if (args.length != clss.length) {
      return false;
    }
    for (int i = 0; i < clss.length; i++) {
      Class<?> cls = clss[i];
      if (!isCompatible(args[i], cls, false)) {
        return false;
      }
    }
    return true;
  }

  static boolean isCompatible(Object arg, Class<?> cls, boolean acceptNull) {
    if (arg == null) {
      return acceptNull;
    }
    if (cls.isPrimitive()) {
      if (!isPrimitiveWidening(cls, arg.getClass())) {
        return false;
      }
    }
    else if (!cls.isInstance(arg)) {
      return false;
    }
    return true;
  }

  /**
   * Only identity or widening is accepted. A Long fails for an int parameter, and a Character is
   * accepted for int but rejected for short, since char to short is not a widening conversion.
   */
  private static boolean isPrimitiveWidening(Class<?> cls, Class<?> argCls) {
    if (cls == Boolean.TYPE) {
      return argCls == Boolean.class;
    }
    else if (cls == Byte.TYPE) {
      return argCls == Byte.class;
    }
    else if (cls == Short.TYPE) {
      return argCls == Byte.class || argCls == Short.class;
    }
    else if (cls == Character.TYPE) {
      return argCls == Character.class;
    }
    else if (cls == Integer.TYPE) {
      return argCls == Byte.class || argCls == Short.class || argCls == Character.class || argCls == Integer.class;
    }
    else if (cls == Long.TYPE) {
      return argCls == Byte.class || argCls == Short.class || argCls == Character.class || argCls == Integer.class || argCls == Long.class;
    }
    else if (cls == Float.TYPE) {
      return argCls == Byte.class || argCls == Short.class || argCls == Character.class || argCls == Integer.class || argCls == Long.class || argCls == Float.class;
    }
    else if (cls == Double.TYPE) {
      return argCls == Byte.class || argCls == Short.class || argCls == Character.class || argCls == Integer.class || argCls == Long.class || argCls == Float.class || argCls == Double.class;
    }
    else {
      // Reached only for void.class, the one primitive type not tested above.
      throw new IllegalArgumentException("unexpected type " + cls);
    }
  }
}
