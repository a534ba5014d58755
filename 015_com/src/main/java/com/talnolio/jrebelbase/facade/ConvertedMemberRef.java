/*
 * Holds a class, a member name that may be null, and parameter types, as built by the convert
 * methods of ReloadAwareReflection.
 */
package com.talnolio.jrebelbase.facade;

public class ConvertedMemberRef {
  public final Class<?> clazz;
  public final String name;
  public final Class<?>[] args;

  public ConvertedMemberRef(Class<?> clazz, String name, Class<?>[] args) {
    this.clazz = clazz;
    this.name = name;
    this.args = args;
  }
}
