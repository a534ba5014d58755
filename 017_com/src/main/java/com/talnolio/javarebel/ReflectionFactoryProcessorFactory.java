package com.talnolio.javarebel;

final class ReflectionFactoryProcessorFactory implements ClassVisitorWrapper {

  public BytecodeVisitor transform(BytecodeVisitor next) {
    // Passes true to ModifierFixingClassAdapter, the same as MemberAccessProcessorFactory.
    return new ModifierFixingClassAdapter(next, true);
  }
}
