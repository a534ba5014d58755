package com.talnolio.javarebel;

/**
 * A ClassBuilder fixed to ApiConstants.API_VERSION, with cv as the next visitor.
 */
public class ApiClassVisitor extends ClassBuilder {
  public ApiClassVisitor(ClassBuilder cv) {
    super(ApiConstants.API_VERSION, cv);
  }
}
