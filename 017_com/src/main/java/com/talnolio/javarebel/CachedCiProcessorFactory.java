/*
 * Chains a method filter, then main-method detection (flag false), then the next visitor.
 */
package com.talnolio.javarebel;

final class CachedCiProcessorFactory implements ClassVisitorBuilder {
  
  public ClassVisitor build(ClassVisitor next) {
    return new MethodFilterClassAdapter(new MainMethodDetector(next, false));
  }
}
