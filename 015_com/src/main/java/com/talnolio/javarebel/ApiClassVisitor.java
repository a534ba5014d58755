package com.talnolio.javarebel;

/**
 * A ClassVisitor fixed to ApiConstants.API_VERSION, with cv as the next visitor.
 */
public class ApiClassVisitor extends ClassVisitor {
  public ApiClassVisitor(ClassVisitor cv) {
    super(ApiConstants.API_VERSION, cv);
  }
}
