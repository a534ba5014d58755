package com.talnolio.javarebel;

/**
 * A {@link MethodBuilder} created with the API version of
 * {@link ApiConstants#API_VERSION}.
 */
public class ApiVisitor extends MethodBuilder {

  /**
   * mv is the next visitor; only the API version is chosen here.
   */
  public ApiVisitor(MethodBuilder mv) {
    super(ApiConstants.API_VERSION, mv);
  }
}
