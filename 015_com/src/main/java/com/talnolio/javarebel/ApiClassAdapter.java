package com.talnolio.javarebel;

/**
 * A {@link RemappingClassAdapter} (its API version is fixed to ASM9).
 */
public class ApiClassAdapter extends RemappingClassAdapter {
  
  /**
   * mb and args go to RemappingClassAdapter unchanged.
   */
  public ApiClassAdapter(ClassVisitor mb, NameRemapper args) {
    super(mb, args);
  }
}
