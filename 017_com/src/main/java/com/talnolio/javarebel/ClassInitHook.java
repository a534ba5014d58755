/*
 * Emits the head of a woven static initializer: it pushes the accessor, and when shouldFastBoot()
 * returns true a non-null accessor jumps to the label where ClinitCallHook emits its call.
 */
package com.talnolio.javarebel;

class ClassInitHook implements VisitorCallback {
   private final Label label;
   private final DefaultMethodWeaver weaver;

   ClassInitHook(DefaultMethodWeaver weaver, Label label) {
      this.weaver = weaver;
      this.label = label;
   }

   public void accept(MethodVisitor methodVisitor) {
      BaseProxyClassVisitor.delegateEmitAccessor(DefaultMethodWeaver.visitorOf(this.weaver), methodVisitor);
      if(ol.shouldFastBoot()) {
         // DUP keeps a copy for IFNONNULL (199); on null, POP (87) drops the remaining copy and
         // execution continues in sequence.
         methodVisitor.visitInsn(89);
         methodVisitor.visitJumpInsn(199, this.label);
         methodVisitor.visitInsn(87);
      }

   }
}
