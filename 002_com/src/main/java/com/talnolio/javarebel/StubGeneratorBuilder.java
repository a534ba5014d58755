package com.talnolio.javarebel;

/**
 * Wraps the writer in an EnterExitClassVisitor, the same as the other four builders.
 */
class StubGeneratorBuilder implements ClassVisitorBuilder {
  public BytecodeClassWriter build(BytecodeClassWriter cv) {
    return new EnterExitClassVisitor(cv);
  }
}
