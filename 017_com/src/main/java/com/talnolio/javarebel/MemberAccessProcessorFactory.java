package com.talnolio.javarebel;

final class MemberAccessProcessorFactory implements ClassVisitorWrapper {

  public BytecodeVisitor transform(BytecodeVisitor next) {
    // Same adapter and flag as ReflectionFactoryProcessorFactory, used for
    // jrockit.reflect.MemberAccess.
    return new ModifierFixingClassAdapter(next, true);
  }
}
