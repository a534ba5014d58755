/*
 * Gives reflective access to one field by handing every read and write to a FieldAccess2 delegate
 * that is picked on first use and then cached; FieldAccessorFactory uses this class for non-static
 * fields. Fields whose names start with "_jr$", and fields declared in java.lang.reflect classes,
 * get the fallback accessor. Final fields outside the Tagged hierarchy that are not in lambda
 * classes get UnwrappingFieldAccessor, and the rest get MethodFieldAccessor. Reads pass true and
 * writes pass false to resolveAccessor, but that flag only shapes the delegate created by the
 * first call.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.Tagged;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.LambdaFacade;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Accessor for instance fields that delegates to a lazily chosen accessor.
 */
public class FinalFieldAccessor extends CheckedFieldAccessor {

  /**
   * Null until resolveAccessor first picks a delegate. Once set, it is never replaced, and both
   * reads and writes use it.
   */
  private FieldAccess2 delegate;

  public FinalFieldAccessor(Field field, boolean allowSettingFinals) {
    super(field, allowSettingFinals);
  }

  private FieldAccess2 resolveAccessor(boolean readVolatile) {

    if (this.delegate == null) {
      // The checks run in order and the first match wins, so a "_jr$" field that is also final
      // still gets the fallback accessor.
      if(field.getName().startsWith("_jr$")) {
        delegate = FieldAccessors.createFallbackAccessor(field, finalAllowed);
      } else if(field.getDeclaringClass().getName().startsWith("java.lang.reflect")) {
        delegate = FieldAccessors.createFallbackAccessor(field, finalAllowed);
      } else if (Modifier.isFinal(field.getModifiers()) && isDeclaredOutsideJrebel() && !LambdaFacade.isLambdaClass(field.getDeclaringClass())) {
        delegate = new UnwrappingFieldAccessor(field, finalAllowed);
      }
      if(delegate == null) {
        // Before the VM has booted, the fallback accessor is returned without being stored, so the
        // selection runs again on a later call once VmBooted.booted is true.
        if(!VmBooted.booted) {
          return FieldAccessors.createFallbackAccessor(field, finalAllowed);
        }
        try {
          // MethodFieldAccessor's constructor throws IllegalStateException when the declaring
          // class has no matching accessor method. In that case the fallback accessor is cached
          // instead.
          delegate = new MethodFieldAccessor(field, finalAllowed, readVolatile);
        } catch(IllegalStateException e) {
          delegate = FieldAccessors.createFallbackAccessor(field, finalAllowed);
        } 
      }
    }
    return delegate;
  }

  private boolean isDeclaredOutsideJrebel() {
    // True unless the declaring class is Tagged or a subtype of it.
    return !Tagged.class.isAssignableFrom(field.getDeclaringClass());
  }

  /**
   * typeOfNewValue is not passed on; the value goes to the delegate's generic set as it is.
   */
  @Override
  protected void writeValue(Object instance, Class<?> typeOfNewValue, Object newValue)
      throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).set(instance, newValue);

  }

  /**
   * Typed setters go straight to the delegate's matching primitive setter and skip writeValue, so
   * any final-field check is whatever the delegate performs.
   */
  @Override
  public final void setBoolean(Object instance, boolean value) throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).setBoolean(instance, value);
  }

  @Override
  public final void setByte(Object instance, byte value) throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).setByte(instance, value);
  }

  @Override
  public final void setChar(Object instance, char value) throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).setChar(instance, value);
  }

  @Override
  public final void setShort(Object instance, short value) throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).setShort(instance, value);
  }

  @Override
  public final void setInt(Object instance, int value) throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).setInt(instance, value);
  }

  @Override
  public final void setLong(Object instance, long value) throws IllegalArgumentException, IllegalAccessException {
    resolveAccessor(false).setLong(instance, value);
  }

  @Override
  public final void setFloat(Object instance, float value) throws IllegalArgumentException,
      IllegalAccessException {
    resolveAccessor(false).setFloat(instance, value);
  }

  @Override
  public final void setDouble(Object instance, double value) throws IllegalArgumentException,
      IllegalAccessException {
    resolveAccessor(false).setDouble(instance, value);
  }

  /**
   * Reads resolve with readVolatile true. If this is the first access, that makes a
   * MethodFieldAccessor look up its getter eagerly.
   */
  @Override
  protected Object readValue(Object containingInstance) throws IllegalArgumentException {
    return resolveAccessor(true).get(containingInstance);
  }

  @Override
  public final boolean getBoolean(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getBoolean(instance);
  }

  @Override
  public final byte getByte(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getByte(instance);
  }

  @Override
  public final char getChar(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getChar(instance);
  }

  @Override
  public final short getShort(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getShort(instance);
  }

  @Override
  public final int getInt(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getInt(instance);
  }

  @Override
  public final long getLong(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getLong(instance);
  }

  @Override
  public final float getFloat(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getFloat(instance);
  }

  @Override
  public final double getDouble(Object instance) throws IllegalArgumentException {
    return resolveAccessor(true).getDouble(instance);
  }

}
