/*
 * Adapts fQ to ClassTransformer: transform hands the class name in slash form, for example a/b/C
 * for a.b.C, the two maps and the downstream visitor to delegate.createVisitor.
 */
package com.talnolio.javarebel;

import java.util.Map;

class NamedClassTransformer implements ClassTransformer {

  private final fQ delegate;
  
  private final String className;
  
  private final Map mapping;

  private final Map overrides;

  NamedClassTransformer(fQ delegate, String className, Map mapping, Map overrides) {
    this.delegate = delegate;
    this.className = className;
    this.mapping = mapping;
    this.overrides = overrides;
  }

  public ClassVisitor transform(ClassVisitor cv) {
    return delegate.createVisitor(className.replace('.', '/'), mapping, overrides, cv);
  }
  
}
