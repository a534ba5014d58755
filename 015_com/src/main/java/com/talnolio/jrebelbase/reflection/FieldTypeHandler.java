/*
 * Maps a field's declared type to a handler that decides which primitive conversions are legal
 * when the field is read or written. forField chooses the subclass. The typed getters take a raw
 * value from a ValueSupplier, cast it to the field's boxed type, and unbox or widen it. The box
 * methods turn a primitive argument into a value of the field's boxed type. In this class every
 * getter and box method throws IllegalArgumentException, so each subclass overrides only the
 * conversions its type allows.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.reload.ReloadController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class FieldTypeHandler<T> {
  private final Field field;

  FieldTypeHandler(Field field) {
    this.field = field;
  }

  /**
   * Primitive types are matched by identity. Every other type, including boxed wrappers and
   * arrays, gets a ReferenceFieldHandler.
   */
  static FieldTypeHandler<?> forField(Field field) {
    Class<?> cls = field.getType();
    if (cls == byte.class) {
      return new ByteFieldHandler(field);
    } else if (cls == boolean.class) {
      return new BooleanFieldHandler(field);
    } else if (cls == char.class) {
      return new CharFieldHandler(field);
    } else if (cls == double.class) {
      return new DoubleFieldHandler(field);
    } else if (cls == float.class) {
      return new FloatFieldHandler(field);
    } else if (cls == int.class) {
      return new IntFieldHandler(field);
    } else if (cls == long.class) {
      return new LongFieldHandler(field);
    } else if (cls == short.class) {
      return new ShortFieldHandler(field);
    } else {
      return new ReferenceFieldHandler(field);
    }
  }

  byte getByte(ValueSupplier o) {
    throw newGetError("byte");
  }

  boolean getBoolean(ValueSupplier o) {
    throw newGetError("boolean");
  }

  char getChar(ValueSupplier o) {
    throw newGetError("char");
  }

  double getDouble(ValueSupplier o) {
    throw newGetError("double");
  }

  float getFloat(ValueSupplier o) {
    throw newGetError("float");
  }

  int getInt(ValueSupplier o) {
    throw newGetError("int");
  }

  long getLong(ValueSupplier o) {
    throw newGetError("long");
  }

  short getShort(ValueSupplier o) {
    throw newGetError("short");
  }

  /**
   * The cast is unchecked and erased. A value of the wrong type therefore surfaces as a
   * ClassCastException at the subclass's unboxing call, and a null supplier result surfaces as a
   * NullPointerException there.
   */
  T cast(Object obj) {
    return (T)obj;
  }

  T getObject(ValueSupplier o) {
    return cast(o.get());
  }

  Object boxByte(byte value) {
    throw newSetError(byte.class, value);
  }

  Object boxBoolean(boolean value) {
    throw newSetError(boolean.class, value);
  }

  Object boxChar(char value) {
    throw newSetError(char.class, value);
  }

  Object boxDouble(double value) {
    throw newSetError(double.class, value);
  }

  Object boxFloat(float value) {
    throw newSetError(float.class, value);
  }

  Object boxInt(int value) {
    throw newSetError(int.class, value);
  }

  Object boxLong(long value) {
    throw newSetError(long.class, value);
  }

  Object boxShort(short value) {
    throw newSetError(short.class, value);
  }

  /**
   * Reference fields report false here, and every primitive subclass overrides this to return
   * true.
   */
  boolean isPrimitive() {
    return false;
  }

  /**
   * The base accepts any value, null included. Primitive subclasses narrow this to the boxed types
   * that widen into their field type.
   */
  boolean isCompatible(Object value) {
    return true;
  }

  private RuntimeException newGetError(String targetType) {
    return new IllegalArgumentException("Attempt to get "+ ReloadController.getVersionedName(field.getType())
        + " field \""+ReloadController.getVersionedName(field.getDeclaringClass())+"."+ field.getName()+"\" with illegal data type conversion to "
        + targetType);
  }

  private RuntimeException newSetError(Class<?> paramType, Object value) {
    // The primitive is boxed and appended after its parenthesized versioned type name. For
    // example, boxLong(5L) on an int field produces a message ending in the name for long in
    // parentheses, then 5.
    String actualClassName = "(" + ReloadController.getVersionedName(paramType) + ")" + value;
    return new IllegalArgumentException(buildSetMessage(field, actualClassName));
  }

  /**
   * Builds "Can not set", appends " static" and then " final" when the field has those modifiers,
   * then adds the field's versioned type, declaring class and name, and finally actualClassName.
   * Because it is static, it needs no handler instance.
   */
  public static String buildSetMessage(Field field, String actualClassName) {
    String message = "Can not set";
    if (Modifier.isStatic(field.getModifiers())) {
      message += " static";
    }
    if (Modifier.isFinal(field.getModifiers())) {
      message += " final";
    }
    message += (" " + ReloadController.getVersionedName(field.getType()) + " field " + ReloadController.getVersionedName(field.getDeclaringClass()) + "." + field.getName() + " to ");

    message += actualClassName;
    return message;
  }
}
