package com.talnolio.javarebel;

/**
 * Class, name and parameter types of a member lookup.
 */
public class MethodSignature2 {
  
  public final Class<?> clazz;
  public final String name;
  /**
   * Holds parameter types, not argument values. name is null when built through convertArgs.
   */
  public final Class<?>[] args;

  public MethodSignature2(Class<?> clazz, String name, Class<?>[] args) {
    this.clazz = clazz;
    this.name = name;
    this.args = args;
  }
}
