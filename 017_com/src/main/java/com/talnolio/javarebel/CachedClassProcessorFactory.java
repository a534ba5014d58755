package com.talnolio.javarebel;

final class CachedClassProcessorFactory implements ClassVisitorWrapper {

  public BytecodeVisitor transform(BytecodeVisitor next) {
    // Method filtering sees events first, then modifier fixing, which feeds next.
    return new MethodFilterClassAdapter(new ModifierFixingClassAdapter(next));
  }
}
