package com.talnolio.javarebel;

import com.talnolio.javarebel.weblogic.UpToDateClassAdapter;

final class WeblogicRuntimeFactory implements RuntimeFactory {
  /**
   * Returns a new adapter on every call; nothing is shared between sources.
   */
  public ClassVisitor create(ClassSource src) {
    return new UpToDateClassAdapter(src);
  }
}
