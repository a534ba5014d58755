/*
 * Immutable pairing of an object with a class; ReloadInfo keeps arrays of these as slots.
 */
package com.talnolio.jrebelbase;

public class ObjectClassPair
{
  public final Object object;
  public final Class<?> type;

  public ObjectClassPair(Object object, Class<?> type)
  {
    this.object = object;
    this.type = type;
  }
}
