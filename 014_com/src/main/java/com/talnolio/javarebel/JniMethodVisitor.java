package com.talnolio.javarebel;

/**
 * Delegating visitor that keeps a reference to its creating class visitor.
 */
class JniMethodVisitor extends CodeEmitter {
  final ReloadableClassVisitor outer;

  JniMethodVisitor(ReloadableClassVisitor rcv$outer, int opt, MethodVisitor $super, int access, String name, String descriptor) {
    super($super, access, name, descriptor);
    this.outer = rcv$outer;
  }

}
