/*
 * Reads and writes one field by invoking static accessor methods on the field's declaring class.
 * Their names join ClassSetHolder.IG_PREFIX (for reads) or IP_PREFIX (for writes) with the field
 * name. A getter takes the instance as its single Object parameter, and a setter takes the
 * instance and a value of the field's type. The constructor looks up only the method for the
 * access kind it was built for and throws IllegalStateException if it is missing; the other method
 * is found on first use. Before each call, the instance and the value go through ValueConverter
 * when ReloadSupport reports a module for the declaring class or the field type.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.ClassSetHolder;
import com.talnolio.javarebel.SecureReflection;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.reload.ReloadSupport;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

class MethodFieldAccessor implements FieldAccess2 {

  private final Field field;
  /**
   * Fixed at construction: true when ReloadSupport.getModule returns a module for the declaring
   * class, which means the instance is converted before each call.
   */
  private final boolean declaringClassNeedsConversion;
  /**
   * The same test for the field's type; when true, set converts the value to the setter's second
   * parameter type.
   */
  private final boolean valueNeedsConversion;
  /**
   * Exactly one of the two methods is resolved in the constructor; the other stays null until get
   * or set first needs it.
   */
  private Method getterMethod;
  private Method setterMethod;
  /**
   * Holds finalAllowed, which lets set write a final instance field but never a final static one.
   */
  private final boolean accessible;

  MethodFieldAccessor(Field field, boolean finalAllowed, boolean readVolatile) {
    this.field = field;
    getterMethod = readVolatile ? resolveAccessor(readVolatile) : null;
    setterMethod = readVolatile ? null : resolveAccessor(readVolatile);
    this.declaringClassNeedsConversion = ReloadSupport.getModule(field.getDeclaringClass()) != null;
    this.valueNeedsConversion = ReloadSupport.getModule(field.getType()) != null;
    this.accessible = finalAllowed;
  }

  @Override
  public void set(Object containingInstance, Object value) throws IllegalArgumentException, IllegalAccessException {

    // Example: a static final field is refused whatever accessible holds, while an instance final
    // field is refused only when accessible is false.
    if ((!accessible || Modifier.isStatic(field.getModifiers()))
        && Modifier.isFinal(field.getModifiers())) {
      CheckedFieldAccessor.throwIllegalAccess(field, field.getType(), value);
    }

    // For instance fields the target must be assignable to the declaring class. A null target
    // reaches getClass and fails with NullPointerException.
    if (!Modifier.isStatic(field.getModifiers())
        && !ReflectionFacade.isAssignableFrom(field.getDeclaringClass(), containingInstance.getClass())) {
      CheckedFieldAccessor.throwIllegalArgument(field, containingInstance);
    }

    Object[] args;

    if (setterMethod == null) {
      setterMethod = resolveAccessor(false);
    }

    if (declaringClassNeedsConversion) {
      containingInstance = ValueConverter.convertArgument(containingInstance, setterMethod.getDeclaringClass());
    }
    if (valueNeedsConversion) {
      // Index 1 is the value parameter; index 0 is the instance.
      value = ValueConverter.convertArgument(value, setterMethod.getParameterTypes()[1]);
    }

    args = new Object[] {containingInstance, value};

    try {
      setterMethod.invoke(null, args); // static method ! call passes instance as argument.
    } catch (InvocationTargetException e) {
      // Exceptions thrown inside the accessor method reach the caller as an IllegalStateException
      // that wraps the original cause.
      Throwable cause = e.getCause();
      throw new IllegalStateException(cause);
    }

  }

  @Override
  public Object get(Object containingInstance) throws IllegalArgumentException {

    if (!Modifier.isStatic(field.getModifiers())
        && !ReflectionFacade.isAssignableFrom(field.getDeclaringClass(), containingInstance.getClass())) {
      CheckedFieldAccessor.throwIllegalArgument(field, containingInstance);
    }

    if(getterMethod == null) {
      getterMethod = resolveAccessor(true);
    }

    if (declaringClassNeedsConversion) {
      containingInstance = ValueConverter.convertArgument(containingInstance, getterMethod.getDeclaringClass());
    }

    try {
      return getterMethod.invoke(null, containingInstance); // static method ! call passes
                                                            // instance as argument.
    } catch (IllegalAccessException e) {
      // In get an IllegalAccessException is also wrapped, since get does not declare it, whereas
      // set lets it propagate.
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      throw new IllegalStateException(cause);
    }
  }

  /**
   * Maps both a missing method and a NoClassDefFoundError to null, logging only the latter, so
   * resolveAccessor treats them alike.
   */
  private static Method findMethod(Class<?> clazz, String methodName, Class<?>... argumentTypes) {
    try {
      return SecureReflection.findAccessibleMethod(clazz, methodName, argumentTypes);
    } catch (NoSuchMethodException e) {
      return null;
    } catch (NoClassDefFoundError e) {
      ReflectionLog.log.warn("Failed finding field access method '" + methodName + "' in '" + clazz.getName() + "'", e);
      return null;
    }
  }

  private Method resolveAccessor(boolean readVolatile) {
    // For a read of a field named count, this becomes IG_PREFIX followed by count, looked up with
    // one Object parameter.
    String methodName = (readVolatile ? ClassSetHolder.IG_PREFIX : ClassSetHolder.IP_PREFIX) + field.getName();
    Class<?> targetClass = field.getDeclaringClass();
    Class<?> fieldClass = field.getType();
    Method method = findMethod(targetClass, methodName,
        readVolatile ? new Class[] {Object.class} : new Class[] {Object.class, fieldClass});
    
    // The thrown IllegalStateException is what FinalFieldAccessor catches in order to fall back to
    // its fallback accessor.
    if (method == null) {
      ReflectionLog.log.info("failed finding field access method for " + field.getName() + " in class: " + field.getDeclaringClass().getName());
      
      throw new IllegalStateException("failed finding field access method for " + field.getName() + " in class: " + field.getDeclaringClass().getName());
    }
    return method;
  }

  /**
   * Typed getters call get, so they share its instance check and conversion, and FieldValue turns
   * the boxed result into the primitive.
   */
  @Override
  public boolean getBoolean(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readBoolean(() -> get(obj));
  }

  @Override
  public byte getByte(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readByte(() -> get(obj));
  }

  @Override
  public char getChar(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readChar(() -> get(obj));
  }

  @Override
  public short getShort(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readShort(() -> get(obj));
  }

  @Override
  public int getInt(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readInt(() -> get(obj));
  }

  @Override
  public long getLong(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readLong(() -> get(obj));
  }

  @Override
  public float getFloat(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readFloat(() -> get(obj));
  }

  @Override
  public double getDouble(Object obj) throws IllegalArgumentException {
    return FieldValue.create(field).readDouble(() -> get(obj));
  }

  /**
   * Typed setters box through FieldValue and call set, so the final and instance checks apply to
   * them too.
   */
  @Override
  public void setBoolean(Object obj, boolean z) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxBoolean(z));
  }

  @Override
  public void setByte(Object obj, byte b) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxByte(b));
  }

  @Override
  public void setChar(Object obj, char c) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxChar(c));
  }

  @Override
  public void setShort(Object obj, short s) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxShort(s));
  }

  @Override
  public void setInt(Object obj, int i) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxInt(i));
  }

  @Override
  public void setLong(Object obj, long l) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxLong(l));
  }

  @Override
  public void setFloat(Object obj, float f) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxFloat(f));
  }

  @Override
  public void setDouble(Object obj, double d) throws IllegalArgumentException, IllegalAccessException {
    set(obj, FieldValue.create(field).boxDouble(d));
  }
}
