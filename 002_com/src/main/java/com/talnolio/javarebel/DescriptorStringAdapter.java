package com.talnolio.javarebel;

/**
 * Records the descriptorString body so it can be replayed twice: into the method itself and into
 * the synthetic copy.
 */
class DescriptorStringAdapter extends CodeBlock {
  final MethodVisitor emitter;
  final ReflectionClassAdapter owner;

  DescriptorStringAdapter(ReflectionClassAdapter owner, int api, MethodVisitor mw) {
    super(api);
    this.owner = owner;
    this.emitter = mw;
  }
  
  @Override
  public void visitEnd() {
    super.visitEnd();
    // replay into the original method, then keep the recorded code for the synthetic copy
    this.accept(emitter);
    // Published only after the body is complete; the owner emits the copy at class end only when
    // this is non-null.
    owner.descriptorGenerator = this;
  }
}
