package com.talnolio.javarebel;

final class AccessibleObjectProcessorFactory implements ClassVisitorWrapper {

  public BytecodeVisitor transform(BytecodeVisitor next) {
    // Registered only when setAccessible(false) is not honoured.
    return new ReflectionAccessClassVisitor(next);
  }
}
