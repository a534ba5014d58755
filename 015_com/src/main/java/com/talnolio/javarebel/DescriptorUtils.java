/*
 * Converts between reflection classes, JavaType values and method descriptor strings. It builds
 * descriptors from classes, resolves JavaType values back to loaded classes, and formats parameter
 * lists as readable text. It also edits method descriptors by adding or dropping a leading
 * parameter, and widens boxed primitives. All methods are static and keep no state.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;

public abstract class DescriptorUtils {

  /** 
   * Primitive types other than void.
   */
  private static final Class<?>[] PRIMITIVE_TYPES = new Class[] {boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class};

  public static final int SORT_PRIMITIVE_MAX = 7;

  public static final int HASH_SEED = 3391;

  public static final int SORT_OBJECT = 7;

  public static String[] toDescriptorArray(Class<?>[] types) {
    String[] descriptors = new String[types.length];
    // Filled from the last index down, but each descriptor lands at the same index as its class,
    // so the output order matches the input.
    for (int i = types.length - 1; i >= 0; --i) {
      descriptors[i] = JavaType.getDescriptor(types[i]);
    }
    return descriptors;
  }

  public static Class<?>[] toClasses(JavaType[] types, ClassLoader loader) throws ClassNotFoundException {
    Class<?>[] valueClasses = new Class<?>[types.length];

    for (int i = 0; i < types.length; i++) {
      valueClasses[i] = toClass(types[i], loader);
    }

    return valueClasses;
  }

  public static Class<?> toClass(JavaType type, ClassLoader loader) throws ClassNotFoundException {
    // sort 10: object type
    if (type.getSort() == 10) {
      // Object types are loaded by class name through the given loader, so ClassNotFoundException
      // comes from that call.
      return loader.loadClass(type.getClassName());
    }
    // sort 9: array type
    if (type.getSort() == 9) {
      // For arrays, the element class is resolved first and then wrapped once per dimension; for
      // int[][] that is int, then int[], then int[][], each step taken from the class of a
      // zero-length instance.
      Class<?> cls = toClass(type.getElementType(), loader);
      for (int i = 0; i < type.getDimensions(); i++) {
        cls = Array.newInstance(cls, 0).getClass();
      }
      return cls;
    }
    // sort 0: void
    if (type.getSort() == 0) {
      return void.class;
    }
    // Any remaining sort is matched by name against the primitive table, which yields null for a
    // name it does not hold.
    return primitiveClass(type.getClassName());
  }

  public static Class<?> primitiveClass(String name) {
    // No primitive name is longer than 8 characters, so longer names skip the scan; void is not in
    // the table and also gives null.
    if (name.length() > 8) {
      return null;
    }

    for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
      Class<?> type = PRIMITIVE_TYPES[i];

      if (type.getName().equals(name)) {
        return type;
      }
    }

    return null;
  }

  /**
   * Produces text such as "(java.lang.String, int)"; a null array gives "()" and a null entry
   * prints as "null".
   */
  public static String toParameterString(Class<?>[] paramTypes) {
    StringBuilder b = new StringBuilder();
    b.append("(");
    if (paramTypes != null) {
      for (int i = 0; i < paramTypes.length; i++) {
        if (i > 0) {
          b.append(", ");
        }
        Class<?> type = paramTypes[i];
        b.append(type == null ? "null" : type.getName());
      }
    }
    b.append(")");
    return b.toString();
  }

  public static String toParameterTypeString(JavaType[] paramTypes) {
    StringBuilder b = new StringBuilder();
    b.append("(");
    if (paramTypes != null) {
      for (int i = 0; i < paramTypes.length; i++) {
        if (i > 0) {
          b.append(", ");
        }
        JavaType type = paramTypes[i];
        b.append(type == null ? "null" : type.getClassName());
      }
    }
    b.append(")");
    return b.toString();
  }

  /**
   * Keeps the return type and puts arg ahead of the parsed parameters, so arg String with "(I)V"
   * becomes "(Ljava/lang/String;I)V".
   */
  public static String prependParameter(JavaType arg, String desc) {
    JavaType[] args = JavaType.getArgumentTypes(desc);
    JavaType[] withArg = new JavaType[args.length + 1];
    System.arraycopy(args, 0, withArg, 1, args.length); // sourc, source pos, target, target pos, length
    withArg[0] = arg;
    return JavaType.getMethodDescriptor(JavaType.getReturnType(desc), withArg);
  }

  public static String dropFirstParameter(String desc) {
    JavaType[] args = JavaType.getArgumentTypes(desc);
    // A descriptor with no parameters makes this size -1, and the allocation throws
    // NegativeArraySizeException.
    JavaType[] rest = new JavaType[args.length - 1];
    System.arraycopy(args, 1, rest, 0, args.length - 1); // sourc, source pos, target, target pos, length
    return JavaType.getMethodDescriptor(JavaType.getReturnType(desc), rest);
  }

  public static String insertOwnerDescriptor(String cls, String desc) {
    // Works on raw characters: desc must start with '(', which is dropped and written again ahead
    // of the owner. For cls "a/B" and desc "(I)V" the array has 1+1+3+1+4-1 = 9 slots and holds
    // "(La/B;I)V".
    char[] chars = new char[1/*(*/ + 1/*L*/ + cls.length() + 1/*;*/ + desc.length() - 1/*(*/];
    chars[0] = '(';
    chars[1] = 'L';
    System.arraycopy(cls.toCharArray(), 0, chars, 2, cls.length());
    chars[cls.length() + 2] = ';';
    System.arraycopy(desc.toCharArray(), 1, chars, cls.length() + 3, desc.length() - 1);
    return new String(chars);
  }

  public static String insertGenericOwner(String cls, String desc) {
    // Searches for the first '(' instead of assuming it is at index 0, so a leading type-parameter
    // section is kept: "<T:Ljava/lang/Object;>(TT;)V" with "a/B" becomes
    // "<T:Ljava/lang/Object;>(La/B;TT;)V".
    int parenthesisPosition = desc.indexOf('(');
    if (parenthesisPosition == -1) throw new IllegalArgumentException("Not a generic method descriptor: '" + desc + "'!");
    return desc.substring(0, parenthesisPosition + 1) + 'L' + cls + ';' + desc.substring(parenthesisPosition + 1);
  }

  public static int sumParameterSizes(JavaType[] params) {
    int sum = 0;
    for (int i = 0; i < params.length; i++)
      sum += params[i].getSize();
    return sum;
  }

  /**
   * Constructs a number of a given primitive type from an object of
   * another (narrowing) primitive typed containing the same value.
   * For example, <c>widenPrimitive(Integer.valueOf(10), long.class)</c> returns
   * <c>Long.valueOf(10)</c>.
   * 
   * @param primitive the primitive value
   * @param primitiveType java primitive type
   * @return an object which has exactly the same value and type as
   * specified if a "widenening conversion is possible as per the
   * java language spec; <b>null</b> otherwise.
   */
  public static Object widenPrimitive(Object primitive, Class<?> primitiveType) {
    if (primitive == null || primitiveType == null || !primitiveType.isPrimitive()) return null;
    Class<?> sourceType = primitive.getClass();
    // A value already boxed as the target's wrapper is returned unchanged, for example an Integer
    // asked for as int.
    if (sourceType.equals(org.apache.commons.lang3.ClassUtils.primitiveToWrapper(primitiveType))) return primitive;
    // Pairs that ClassUtils.isAssignable rejects give null before any conversion is tried.
    if (!org.apache.commons.lang3.ClassUtils.isAssignable(sourceType, primitiveType, true)) return null;
    // Each source wrapper lists the wider targets it converts to; Boolean and Double sources, and
    // any pair not listed, fall through to null.
    if (Integer.class.equals(sourceType)) {
      int n = (Integer)primitive;
      if (long.class.equals(primitiveType)) return Long.valueOf(n);
      if (float.class.equals(primitiveType)) return Float.valueOf(n);
      if (double.class.equals(primitiveType)) return Double.valueOf(n);
    } else if (Long.class.equals(sourceType)) {
      long n = (Long)primitive;
      if (float.class.equals(primitiveType)) return Float.valueOf(n);
      if (double.class.equals(primitiveType)) return Double.valueOf(n);
    } else if (Float.class.equals(sourceType)) {
      float n = (Float)primitive;
      if (double.class.equals(primitiveType)) return Double.valueOf(n);
    } else if (Character.class.equals(sourceType)) {
      char n = (Character)primitive;
      if (int.class.equals(primitiveType)) return Integer.valueOf(n);
      if (long.class.equals(primitiveType)) return Long.valueOf(n);
      if (float.class.equals(primitiveType)) return Float.valueOf(n);
      if (double.class.equals(primitiveType)) return Double.valueOf(n);
    } else if (Short.class.equals(sourceType)) {
      short n = (Short)primitive;
      if (int.class.equals(primitiveType)) return Integer.valueOf(n);
      if (long.class.equals(primitiveType)) return Long.valueOf(n);
      if (float.class.equals(primitiveType)) return Float.valueOf(n);
      if (double.class.equals(primitiveType)) return Double.valueOf(n);
    } else if (Byte.class.equals(sourceType)) {
      byte n = (Byte)primitive;
      if (short.class.equals(primitiveType)) return Short.valueOf((short)n);
      if (int.class.equals(primitiveType)) return Integer.valueOf(n);
      if (long.class.equals(primitiveType)) return Long.valueOf(n);
      if (float.class.equals(primitiveType)) return Float.valueOf((float)n);
      if (double.class.equals(primitiveType)) return Double.valueOf((double)n);
    }
    return null;
  }
}
