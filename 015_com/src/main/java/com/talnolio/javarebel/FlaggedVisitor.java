package com.talnolio.javarebel;

class FlaggedVisitor extends NamedVisitor {

  private final ReloadableClassTransformer skipSource;

  public FlaggedVisitor(ClassVisitor cv, String name, ReloadableClassTransformer skipFlag) {
    super(cv, name);
    this.skipSource = skipFlag;
  }

  /**
   * When this reports true, doTransform returns its input bytes instead of the writer's output.
   */
  boolean isSkipped() {
    return skipSource.needsTransform();
  }
}
