/*
 * Converts between TypeDescriptor values, Class objects and method descriptor strings, and formats
 * parameter lists as text. loadType resolves one descriptor through a given ClassLoader, recursing
 * for arrays and falling back to a primitive table; loadClasses applies it to a whole array. The
 * descriptor helpers add a parameter at the end or a receiver type at the front, and sumParamSizes
 * totals slot sizes. convertPrimitive widens boxed values, with the wrapper Class objects cached
 * lazily in static fields.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Array;

public abstract class TypeUtil {
  
  /**
   * Each entry gets the class's internal name from TypeDescriptor.getInternalName. The loop runs
   * backwards but still fills index i from cls[i], so the order is kept.
   */
  public static String[] classesToDescriptors(Class[] cls) {
    String[] types = new String[cls.length];

    for (int i = cls.length - 1; i >= 0; --i) {
      types[i] = TypeDescriptor.getInternalName(cls[i]);
    }
    
    return types;
  }

  /**
   * Stops at the first type that fails to load and propagates its ClassNotFoundException; an empty
   * array yields an empty result.
   */
  public static Class[] loadClasses(TypeDescriptor[] types, ClassLoader loader) throws ClassNotFoundException {
    Class[] classes = new Class[types.length];
    
    for (int i = 0; i < types.length; i++) {
      classes[i] = loadType(types[i], loader);
    }
    
    return classes;
  }

  public static Class loadType(TypeDescriptor type, ClassLoader loader) throws ClassNotFoundException {
    // Object types are loaded by class name through the given loader, so a null loader fails here
    // with a NullPointerException.
    if (type.getSort() == TypeDescriptor.OBJECT) { // object
      return loader.loadClass(type.getClassName());
    } else if (type.getSort() == TypeDescriptor.ARRAY) { // array
      // The element type is loaded first and then wrapped once per dimension, using the class of a
      // zero-length array: element int with two dimensions goes int, int[], int[][].
      Class elType = loadType(type.getElementType(), loader);
      
      for (int i = 0; i < type.getDimensions(); i++) {
        elType = Array.newInstance(elType, 0).getClass();
      }
      
      return elType;
    } else if (type.getSort() == TypeDescriptor.VOID) { // void
      return Void.TYPE;
    } else {
      // Every other sort is looked up in the primitive table and may come back null.
      return primitiveByName(type.getClassName());
    }
  }

  public static Class primitiveByName(String typeName) {
    // No primitive name is longer than eight characters (boolean has seven), so longer names skip
    // the loop. The table is the eight primitives without void, so "void" also returns null;
    // loadType handles void separately.
    if (typeName.length() <= 8) {
      for (int i = 0; i < primitiveTypes.length; i++) {
        final Class prim = primitiveTypes[i];
        if (prim.getName().equals(typeName)) {
          return prim;
        }
      }
    }
    return null;
  }

  
  /**
   * Joins class names with a comma and a space inside parentheses and writes null for null
   * entries: String and int give (java.lang.String, int), and a null array gives ().
   */
  public static String formatClassParams(Class[] params)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    if (params != null)
    {
      for (int i = 0; i < params.length; i++)
      {
        if (i > 0)
        {
          sb.append(", ");
        }
        Class param = params[i];
        sb.append(param == null ? "null" : param.getName());
      }
    }
    sb.append(")");

    return sb.toString();
  }

  /**
   * Same format as formatClassParams, using each type's getClassName() and "null" for null entries.
   */
  public static String formatTypeParams(TypeDescriptor[] params)
  {
    StringBuffer sb = new StringBuffer();
    sb.append("(");
    if (params != null)
    {
      for (int i = 0; i < params.length; i++)
      {
        if (i > 0)
        {
          sb.append(", ");
        }
        TypeDescriptor param = params[i];
        sb.append(param == null ? "null" : param.getClassName());
      }
    }
    sb.append(")");

    return sb.toString();
  }
  
  /**
   * Rebuilds the descriptor with type after the existing parameters and the same return type: (I)V
   * with a String type gives (ILjava/lang/String;)V.
   */
  public static String appendParamType(TypeDescriptor type, String methodDesc)
  {
    TypeDescriptor[] params = TypeDescriptor.getArgumentTypes(methodDesc);
    
    TypeDescriptor[] newParams = new TypeDescriptor[params.length + 1];

    System.arraycopy(params, 0, newParams, 0, params.length);
    newParams[params.length] = type;

    TypeDescriptor result = TypeDescriptor.getReturnType(methodDesc);
    return TypeDescriptor.getMethodDescriptor(result, newParams);
  }

  /**
   * Expects thisClass as an internal name without L and ;, and methodDesc starting with '('. The
   * array length adds two for L and ;, since methodDesc's own '(' is skipped and rewritten at
   * index 0. For a/B and (I)V, the nine characters are (La/B;I)V.
   */
  public static String prependReceiverType(String thisClass, String methodDesc)
  {
    char[] newDesc = new char[thisClass.length() + methodDesc.length() + 2];
    
    newDesc[0] = '(';
    newDesc[1] = 'L';
    System.arraycopy(thisClass.toCharArray(), 0, newDesc, 2, thisClass.length());
    newDesc[2 + thisClass.length()] = ';';
    System.arraycopy(methodDesc.toCharArray(), 1, newDesc, 3 + thisClass.length(), methodDesc.length() - 1);
    
    return new String(newDesc);
  }

  /**
   * Returns 0 for an empty array; entries whose getSize is 2 and 1 sum to 3.
   */
  public static int sumParamSizes(final TypeDescriptor[] argumentTypes)
  {
    int result = 0;
    for (int i = 0; i < argumentTypes.length; i++)
      result += argumentTypes[i].getSize();
    return result;
  }

  /**
   * Returns value as is when it is already the wrapper of paramType. Otherwise it widens Integer,
   * Long, Float, Character, Short or Byte when ClassUtils.isAssignable accepts the pair. It
   * returns null for a null value, a null or non-primitive paramType, or a pair with no rule. For
   * example, Integer 5 with long gives Long.valueOf(5).
   */
  public static Object convertPrimitive(Object value, Class paramType)
  {
    Object convertedValue = null;
    // A non-primitive target skips everything and returns null, so a parameter typed as a wrapper
    // is never converted here.
    if ((value != null) && (paramType != null) && (paramType.isPrimitive()))
    {
      Class valueType = value.getClass();
      // An exact wrapper match returns the same object, not a copy.
      if (valueType.equals(org.apache.commons.lang3.ClassUtils.primitiveToWrapper(paramType)))
      {
        convertedValue = value;
      } else if (org.apache.commons.lang3.ClassUtils.isAssignable(valueType, paramType, true))
      {
        // Each wrapper class is read once from an empty array's component type and kept in a
        // static field; the integer check runs first on every call.
        if ((integerClass != null ? integerClass : (integerClass = new Integer[0].getClass().getComponentType())).equals(valueType))
        {
          int intValue = ((Integer)value).intValue();
          if (long.class.equals(paramType))
            convertedValue = Long.valueOf(intValue);
          else if (float.class.equals(paramType))
            convertedValue = Float.valueOf(intValue);
          else if (double.class.equals(paramType))
            convertedValue = Double.valueOf(intValue);
        }
        else if ((longClass != null ? longClass : (longClass = new Long[0].getClass().getComponentType())).equals(valueType))
        {
          // Long to float or double follows Java widening, so large values can lose precision.
          long longValue = ((Long)value).longValue();
          if (float.class.equals(paramType))
            convertedValue = Float.valueOf(longValue);
          else if (double.class.equals(paramType))
            convertedValue = Double.valueOf(longValue);
        }
        else if ((floatClass != null ? floatClass : (floatClass = new Float[0].getClass().getComponentType())).equals(valueType))
        {
          float floatValue = ((Float)value).floatValue();
          if (double.class.equals(paramType))
            convertedValue = Double.valueOf(floatValue);
        } else if ((characterClass != null ? characterClass : (characterClass = new Character[0].getClass().getComponentType())).equals(valueType))
        {
          // A char converts through its numeric code, so 'A' with int gives 65.
          char charValue = ((Character)value).charValue();
          if (int.class.equals(paramType))
            convertedValue = Integer.valueOf(charValue);
          else if (long.class.equals(paramType))
            convertedValue = Long.valueOf(charValue);
          else if (float.class.equals(paramType))
            convertedValue = Float.valueOf(charValue);
          else if (double.class.equals(paramType))
            convertedValue = Double.valueOf(charValue);
        }
        else if ((shortClass != null ? shortClass : (shortClass = new Short[0].getClass().getComponentType())).equals(valueType))
        {
          short shortValue = ((Short)value).shortValue();
          if (int.class.equals(paramType))
            convertedValue = Integer.valueOf(shortValue);
          else if (long.class.equals(paramType))
            convertedValue = Long.valueOf(shortValue);
          else if (float.class.equals(paramType))
            convertedValue = Float.valueOf(shortValue);
          else if (double.class.equals(paramType))
            convertedValue = Double.valueOf(shortValue);
        }
        else if ((byteClass != null ? byteClass : (byteClass = new Byte[0].getClass().getComponentType())).equals(valueType))
        {
          // The byte is cast back to short for the short target, since Short.valueOf takes a
          // short.
          byte byteValue = ((Byte)value).byteValue();
          if (short.class.equals(paramType))
            convertedValue = Short.valueOf((short)byteValue);
          else if (int.class.equals(paramType))
            convertedValue = Integer.valueOf(byteValue);
          else if (long.class.equals(paramType))
            convertedValue = Long.valueOf(byteValue);
          else if (float.class.equals(paramType))
            convertedValue = Float.valueOf(byteValue);
          else if (double.class.equals(paramType))
            convertedValue = Double.valueOf(byteValue);
        }
      }
    }
    return convertedValue;
  }
  
  // Primitive Java types
  private static final Class[] primitiveTypes =
  {
    boolean.class, byte.class, char.class, short.class, int.class, long.class, float.class, double.class
  };

  /**
   * Each field stays null until convertPrimitive first compares a value against that wrapper.
   */
  static Class characterClass;
  static Class shortClass;
  static Class longClass;
  static Class byteClass;
  static Class integerClass;
  static Class floatClass;
  
}
