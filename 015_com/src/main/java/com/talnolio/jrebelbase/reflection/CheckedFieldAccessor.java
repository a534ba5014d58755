/*
 * Implements the boxed get and set of FieldAccess2 as final template methods that validate before
 * calling the readValue and writeValue hooks that a subclass supplies. A set checks the final
 * rule, then the receiver, then the value type, and writes only after all three pass, so
 * writeValue never sees a rejected call. Failures go through static helpers that build a "Can not
 * set ..." message from the field's modifiers, type, declaring class and name.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Provides the receiver, final and value type checks common for field accessors.
 */
abstract class CheckedFieldAccessor extends BaseFieldAccessor implements FieldAccess2 {

  protected final Field field;
  /**
   * When true, a final instance field may be written; a static final field is refused either way.
   */
  protected final boolean finalAllowed;

  public CheckedFieldAccessor(Field field, boolean finalAllowed) {
    this.field = field;
    this.finalAllowed = finalAllowed;
  }

  protected abstract Object readValue(Object obj) throws IllegalArgumentException;

  protected abstract void writeValue(Object obj, Class<?> type, Object value) throws IllegalArgumentException, IllegalAccessException;

  public final Object get(Object obj) throws IllegalArgumentException {
    checkReceiver(obj);
    return readValue(obj);
  }

  protected void checkReceiver(Object obj) throws IllegalArgumentException {
    if (!Modifier.isStatic(field.getModifiers())) {
      // This check runs only for instance fields. For those, obj must be non-null because its
      // class is read, and it must be an instance of the declaring class as
      // ReflectionFacade.isAssignableFrom judges it.
      if (!ReflectionFacade.isAssignableFrom(field.getDeclaringClass(), obj.getClass())) {
        throwIllegalArgument(field, obj);
      }
    }
  }

  public final void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException {
    // With finalAllowed true on a final instance field, (false || false) && true is false and the
    // write goes on. On a static final field the middle term is true, so it throws
    // IllegalAccessException.
    if ((!finalAllowed || Modifier.isStatic(field.getModifiers())) && Modifier.isFinal(field.getModifiers())) {
      throwFinalWrite(field, value);
    }
    checkReceiver(obj);
    FieldValue<?> fieldValue = FieldValue.create(field);
    // A primitive field rejects null and accepts only the wrapper types listed by its FieldValue.
    // A reference field accepts null or any value whose class is assignable to the field type.
    if (fieldValue.isPrimitive()) {
      if (!fieldValue.isCompatible(value)) {
        throwIllegalArgument(field, value);
      }
    }
    else if (value != null && !ReflectionFacade.isAssignableFrom(field.getType(), value.getClass())) {
      throwIllegalArgument(field, value);
    }
    writeValue(obj, field.getType(), value);
  }

  private static String buildMessage(Field field, String valueAsString) {
    String message = "Can not set";
    if (Modifier.isStatic(field.getModifiers())) {
      message += " static";
    }
    if (Modifier.isFinal(field.getModifiers())) {
      message += " final";
    }
    message += " " + ReloadSupport.getOriginalName(field.getType()) + " field " + ReloadSupport.getOriginalName(field.getDeclaringClass()) + "." + field.getName() + " to ";
    return message + valueAsString;
  }

  static void throwIllegalArgument(Field field, Object value) {
    String valueAsString;
    if (null == value) {
      valueAsString = "null value";
    }
    else {
      valueAsString = ReloadSupport.getOriginalName(value.getClass());
    }
    throw new IllegalArgumentException(buildMessage(field, valueAsString));
  }

  static void throwIllegalAccess(Field field, Class<?> type, Object value) throws IllegalAccessException {
    // Unlike the other helpers, this one prints the value itself after its type in parentheses.
    String valueAsString = "(" + ReloadSupport.getOriginalName(type) + ")" + value;
    throw new IllegalAccessException(buildMessage(field, valueAsString));
  }

  static void throwFinalWrite(Field field, Object value) throws IllegalAccessException {
    String valueAsString;
    if (null == value) {
      valueAsString = "null value";
    }
    else {
      valueAsString = ReloadSupport.getOriginalName(value.getClass());
    }
    throw new IllegalAccessException(buildMessage(field, valueAsString));
  }

}
