/*
 * Wraps each given `ClassWriter` in a new `UpToDateClassAdapter` and returns that adapter as the
 * visitor.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.weblogic.UpToDateClassAdapter;

final class WeblogicRuntimeFactory implements ClassWriterFactory {
  public ClassVisitor create(ClassWriter src) {
    return new UpToDateClassAdapter(src);
  }
}
