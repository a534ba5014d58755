/*
 * Forms the outer layer of a two-stage accessor chain. This class swaps the receiver, then hands
 * off to a ConvertingFieldAccessor built from the same field and flag. That accessor converts only
 * boxed set values before reaching the accessor supplied by FieldAccessors.createFallbackAccessor.
 * Each of the eighteen methods repeats the same two steps, check and replace and then forward, so
 * any new FieldAccess2 method needs the same guard or its delegate will see the VersionedBase
 * receiver.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.jrebelbase.VersionedBase;

import java.lang.reflect.Field;

/**
 * Before each call is delegated, a VersionedBase receiver is replaced by the object its _jr$gFOr
 * returns. A null or non-VersionedBase receiver passes through unchanged. Only the receiver is
 * replaced, never a value being written. The delegate therefore never sees the VersionedBase itself.
 */
class UnwrappingFieldAccessor implements FieldAccess2 {

  /**
   * Built once in the constructor and never replaced, so each instance owns its own converting
   * chain.
   */
  private final FieldAccess2 delegate;

  /**
   * field and finalAllowed are not stored here; they are passed on unchanged to the
   * ConvertingFieldAccessor.
   */
  UnwrappingFieldAccessor(Field field, boolean finalAllowed) {
    this.delegate = new ConvertingFieldAccessor(field, finalAllowed);
  }

  /**
   * The receiver must be replaced before delegating, so that the delegate reads from the returned
   * object rather than from the VersionedBase.
   */
  public Object get(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      // The returned object is used as is; if _jr$gFOr returns null, the delegate receives null.
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.get(obj);
  }

  public boolean getBoolean(Object obj) throws IllegalArgumentException {
    // This is the same swap as in get; the delegate then performs its boolean read on the returned
    // object.
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getBoolean(obj);
  }

  public byte getByte(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getByte(obj);
  }

  public char getChar(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getChar(obj);
  }

  public short getShort(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getShort(obj);
  }

  /**
   * The unwrapping happens before any receiver check below, so that check judges the returned
   * object and not the VersionedBase.
   */
  public int getInt(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getInt(obj);
  }

  public long getLong(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getLong(obj);
  }

  public float getFloat(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getFloat(obj);
  }

  public double getDouble(Object obj) throws IllegalArgumentException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    return delegate.getDouble(obj);
  }

  /**
   * Only obj is replaced. A VersionedBase passed as the value is stored as given, after conversion in
   * the delegate.
   */
  public void set(Object obj, Object arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    // arg1 goes through untouched here; ConvertingFieldAccessor then applies
    // ValueConverter.convertArgument to it against the field type.
    delegate.set(obj, arg1);
  }

  /**
   * Primitive setters are not converted in ConvertingFieldAccessor, so arg1 reaches the fallback
   * accessor unchanged after the receiver swap.
   */
  public void setBoolean(Object obj, boolean arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setBoolean(obj, arg1);
  }

  public void setByte(Object obj, byte arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setByte(obj, arg1);
  }

  public void setChar(Object obj, char arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setChar(obj, arg1);
  }

  public void setShort(Object obj, short arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setShort(obj, arg1);
  }

  /**
   * As in every setter, only the receiver is swapped; the int argument is forwarded exactly as
   * given.
   */
  public void setInt(Object obj, int arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setInt(obj, arg1);
  }

  public void setLong(Object obj, long arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setLong(obj, arg1);
  }

  public void setFloat(Object obj, float arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setFloat(obj, arg1);
  }

  /**
   * This is the last of the eighteen guarded forwards; the double argument passes through every
   * layer without conversion.
   */
  public void setDouble(Object obj, double arg1) throws IllegalArgumentException, IllegalAccessException {
    if (obj instanceof VersionedBase) {
      obj = ((VersionedBase) obj)._jr$gFOr();
    }
    delegate.setDouble(obj, arg1);
  }
}
