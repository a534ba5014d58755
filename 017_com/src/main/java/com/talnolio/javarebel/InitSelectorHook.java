/*
 * Emits the head of a woven constructor: after a conditional jump it pushes the accessor, and when
 * shouldFastBoot() returns true a non-null accessor jumps to InitDispatchHook's label while a null
 * one is popped.
 */
package com.talnolio.javarebel;

class InitSelectorHook implements VisitorCallback {
   private final Label label;
   private final ConstructorWeaver weaver;

   InitSelectorHook(ConstructorWeaver weaver, Label label) {
      this.weaver = weaver;
      this.label = label;
   }

   public void accept(MethodVisitor methodVisitor) {
      ConstructorWeaver.visitorOf(this.weaver).emitConditionalJump(methodVisitor, 65532);
      BaseProxyClassVisitor.delegateEmitAccessor(ConstructorWeaver.visitorOf(this.weaver), methodVisitor);
      if(ol.shouldFastBoot()) {
         methodVisitor.visitInsn(89);
         methodVisitor.visitJumpInsn(199, this.label);
         methodVisitor.visitInsn(87);
      }

   }
}
