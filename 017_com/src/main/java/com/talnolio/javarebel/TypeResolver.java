package com.talnolio.javarebel;

import java.lang.reflect.Array;

public abstract class TypeResolver {

  /**
   * Filled through the cache fields. classForName turns a missing class into NoClassDefFoundError,
   * which fails class initialization.
   */
  public static final String objectTypeName = TypeDescriptor.getInternalName(
      TypeResolver.objectClassCache == null ? (TypeResolver.objectClassCache = classForName("com.talnolio.javarebel.RebelClassLoader4")) : TypeResolver.objectClassCache);

  /**
   * If the internal name is "a/b/C", this is "()La/b/C;".
   */
  public static final String objectReturnDescriptor =
      "()L" + TypeDescriptor.getInternalName(
          TypeResolver.objectClassCache2 == null ? (TypeResolver.objectClassCache2 = classForName("com.talnolio.javarebel.oz")) : TypeResolver.objectClassCache2) + ";";

  /**
   * Converts the supplied types into internal names, i.e. '/'-delimited fully-qualified names.
   */
  public static String[] getTypeNames(Class[] types) {
    String[] ret = new String[types.length];
    for (int i = types.length - 1; i >= 0; i--) {
      ret[i] = TypeDescriptor.getInternalName(types[i]);
    }
    return ret;
  }

  /**
   * @return The array of classes for the supplied type descriptions.
   * @throws ClassNotFoundException if any of the supplied types does not correspond to a known class.
   */
  public static Class[] loadClasses(TypeDescriptor[] typeDescs, ClassLoader loader) throws ClassNotFoundException {
    Class[] ret = new Class[typeDescs.length];
    for (int i = 0; i < typeDescs.length; i++) {
      ret[i] = loadClass(typeDescs[i], loader);
    }
    return ret;
  }

  public static Class loadClass(TypeDescriptor typeDesc, ClassLoader loader) throws ClassNotFoundException {
    // Array example: element int with 2 dimensions wraps twice and gives int[][].
    if (typeDesc.getSort() == TypeDescriptor.OBJECT) { // object
      return loader.loadClass(typeDesc.getClassName());
    } else if (typeDesc.getSort() == TypeDescriptor.ARRAY) { // array
      Class cl = loadClass(typeDesc.getElementType(), loader);
      for (int i = 0; i < typeDesc.getDimensions(); i++) {
        cl = Array.newInstance(cl, 0).getClass();
      }
      return cl;
    } else if (typeDesc.getSort() == TypeDescriptor.VOID) { // void
      return Void.TYPE;
    } else {
      // Returns null for an unrecognized name rather than throwing.
      return primitiveByName(typeDesc.getClassName());
    }
  }

  /**
   * The longest primitive name, "boolean", has 7 characters, so the cutoff cannot skip a match.
   * void is not in the table, so it yields null here.
   */
  public static Class primitiveByName(String typeName) {
    // Optimization: skip the search completely if it doesn't look like a primitive type name.
    if (typeName.length() > 8) return null;
    for (int i = 0; i < primitiveClasses.length; i++) {
      Class cl = primitiveClasses[i];
      if (cl.getName().equals(typeName)) {
        return cl;
      }
    }
    return null;
  }

  /**
   * For example, {String, null} gives "(java.lang.String, null)", and a null array gives "()".
   */
  public static String formatParameterTypes(Class[] types) {
    StringBuffer buf = new StringBuffer();
    buf.append("(");
    if (types != null) {
      for (int i = 0; i < types.length; i++) {
        if (i > 0) buf.append(", ");
        Class t = types[i];
        buf.append(t == null ? "null" : t.getName());
      }
    }
    buf.append(")");
    return buf.toString();
  }

  /**
   * Returns the supplied method descriptor with an extra parameter of the supplied type
   * appended at the end.
   */
  public static String appendParameterType(TypeDescriptor typeDesc, String typeTypeDesc) {
    TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(typeTypeDesc);
    final TypeDescriptor[] newTypes = new TypeDescriptor[ types.length+1 ];
    System.arraycopy(types, 0, newTypes, 0, types.length);
    newTypes[ types.length ] = typeDesc;
    return TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(typeTypeDesc), newTypes);
  }

  /**
   * Prepends the supplied internal class name as the first parameter of the supplied method descriptor.
   */
  public static String prependClassToDescriptor(String className, String typeTypeDesc) {
    // Expects a descriptor starting with '('. For example, "a/B" and "(I)V" give "(La/B;I)V". The
    // length is the name plus the descriptor plus 2: '(' is dropped and 'L', '(' and ';' are
    // added.
    char[] ret = new char[ className.length() + typeTypeDesc.length() + 2 ];
    ret[0] = '(';
    ret[1] = 'L';
    System.arraycopy(className.toCharArray(), 0, ret, 2, className.length());
    ret[className.length()+2] = ';';
    System.arraycopy(typeTypeDesc.toCharArray(), 1, ret, className.length()+3, typeTypeDesc.length()-1);
    return new String(ret);
  }

  /**
   * Returns number of slots the arguments corresponding to the supplied method key values take in
   * the local variables array  (see {@link TypeDescriptor#getSize()}).
   */
  public static int getParameterSlots(TypeDescriptor[] params) {
    // Only the listed parameters are counted. No receiver slot is added.
    int ret = 0;
    for (int i = 0; i < params.length; i++) {
      ret += params[i].getSize();
    }
    return ret;
  }

  static Class[] primitiveClasses = new Class[] {
      Boolean.TYPE,
      Byte.TYPE,
      Character.TYPE,
      Short.TYPE,
      Integer.TYPE,
      Long.TYPE,
      Float.TYPE,
      Double.TYPE,
  };

  /**
   * These fields must keep no initializer. They are assigned while the constants above are
   * initialized, and an explicit initializer would run later and reset them to null.
   */
  static Class objectClassCache;
  static Class objectClassCache2;

  /**
   * Rethrown as an Error so it can be used in static initializers, which cannot throw checked
   * exceptions. The original exception is kept as the cause.
   */
  static Class classForName(String clName) {
    try {
      return Class.forName(clName);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
