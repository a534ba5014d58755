/*
 * Adapts a JDK internal field accessor to the FieldValueAccessor interface. Each instance builds
 * one accessor for its field in the constructor, using a single ReflectionFactory shared by the
 * class. Every get and set method forwards its arguments unchanged, so the conversion rules and
 * exceptions are those of the delegate. The shared factory is obtained once, during class
 * initialization, with the integration layer's security manager switched off for that call alone.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.IntegrationFactory;

import jdk.internal.reflect.FieldAccessor;
import jdk.internal.reflect.ReflectionFactory;

class JdkFieldAccessor implements FieldValueAccessor {

  /**
   * Initialized when the class loads, so the security manager toggling in createReflectionFactory
   * happens once and before any constructor runs.
   */
  static final ReflectionFactory reflectionFactory = createReflectionFactory();

  private final FieldAccessor delegate;

  /**
   * The accessible flag goes straight to the factory. The delegate is final and stays bound to
   * this field for the instance's lifetime.
   */
  JdkFieldAccessor(Field field, boolean accessible) {
    delegate = reflectionFactory.newFieldAccessor(field, accessible);
  }

  @Override
  public Object get(Object obj) throws IllegalArgumentException {
    return delegate.get(obj);
  }

  @Override
  public boolean getBoolean(Object obj) throws IllegalArgumentException {
    return delegate.getBoolean(obj);
  }

  @Override
  public byte getByte(Object obj) throws IllegalArgumentException {
    return delegate.getByte(obj);
  }

  @Override
  public char getChar(Object obj) throws IllegalArgumentException {
    return delegate.getChar(obj);
  }

  @Override
  public short getShort(Object obj) throws IllegalArgumentException {
    return delegate.getShort(obj);
  }

  @Override
  public int getInt(Object obj) throws IllegalArgumentException {
    return delegate.getInt(obj);
  }

  @Override
  public long getLong(Object obj) throws IllegalArgumentException {
    return delegate.getLong(obj);
  }

  @Override
  public float getFloat(Object obj) throws IllegalArgumentException {
    return delegate.getFloat(obj);
  }

  @Override
  public double getDouble(Object obj) throws IllegalArgumentException {
    return delegate.getDouble(obj);
  }

  @Override
  public void set(Object obj, Object value) throws IllegalArgumentException, IllegalAccessException {
    delegate.set(obj, value);
  }

  @Override
  public void setBoolean(Object obj, boolean b) throws IllegalArgumentException, IllegalAccessException {
    delegate.setBoolean(obj, b);
  }

  @Override
  public void setByte(Object obj, byte b) throws IllegalArgumentException, IllegalAccessException {
    delegate.setByte(obj, b);
  }

  @Override
  public void setChar(Object obj, char c) throws IllegalArgumentException, IllegalAccessException {
    delegate.setChar(obj, c);
  }

  @Override
  public void setShort(Object obj, short s) throws IllegalArgumentException, IllegalAccessException {
    delegate.setShort(obj, s);
  }

  @Override
  public void setInt(Object obj, int i) throws IllegalArgumentException, IllegalAccessException {
    delegate.setInt(obj, i);
  }

  @Override
  public void setLong(Object obj, long l) throws IllegalArgumentException, IllegalAccessException {
    delegate.setLong(obj, l);
  }

  @Override
  public void setFloat(Object obj, float f) throws IllegalArgumentException, IllegalAccessException {
    delegate.setFloat(obj, f);
  }

  @Override
  public void setDouble(Object obj, double d) throws IllegalArgumentException, IllegalAccessException {
    delegate.setDouble(obj, d);
  }

  /**
   * The disable and enable calls bracket only the factory lookup. The finally block re-enables the
   * security manager even if getReflectionFactory throws, so a failed lookup cannot leave it off.
   * A throw here fails static initialization, and the class then cannot be used.
   */
  private static ReflectionFactory createReflectionFactory() {
    IntegrationFactory.getInstance().disableSecurityManager();
    try {
      return ReflectionFactory.getReflectionFactory();
    } finally {
      IntegrationFactory.getInstance().enableSecurityManager();
    }
  }
}
