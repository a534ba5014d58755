package com.talnolio.javarebel;

/**
 * A {@link RemappingClassBuilder} created with the API version of
 * {@link ApiConstants#API_VERSION}.
 */
public class ApiClassAdapter extends RemappingClassBuilder {
  
  /**
   * mb and args go to RemappingClassBuilder unchanged; only the API version is fixed.
   */
  public ApiClassAdapter(ClassVisitor mb, TypeRemapper args) {
    super(ApiConstants.API_VERSION, mb, args);
  }
}
