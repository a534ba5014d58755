/*
 * A single-method lookup contract that maps a string key to any object.
 */
package com.talnolio.javarebel;

public abstract interface ValueResolver
{
  public abstract Object resolve(String key);
}
