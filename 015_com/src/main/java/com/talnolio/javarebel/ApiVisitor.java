package com.talnolio.javarebel;

/**
 * A {@link MethodVisitor} created with the API version of
 * {@link ApiConstants#API_VERSION}.
 */
public class ApiVisitor extends MethodVisitor {

  /**
   * mv is the next visitor; only the API version is chosen here.
   */
  public ApiVisitor(MethodVisitor mv) {
    super(ApiConstants.API_VERSION, mv);
  }
}
