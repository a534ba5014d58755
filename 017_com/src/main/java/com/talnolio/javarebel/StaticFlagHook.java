/*
 * Emits the head of a woven method by pushing the accessor. When shouldFastBoot() returns true and
 * the original access lacks the abstract flag (1024), a non-null accessor jumps to
 * MethodBodyHook's label and a null one is popped.
 */
package com.talnolio.javarebel;

class StaticFlagHook implements VisitorCallback {
   private final int originalAccess;
   private final Label label;
   private final DefaultMethodWeaver weaver;

   StaticFlagHook(DefaultMethodWeaver weaver, int originalAccess, Label label) {
      this.weaver = weaver;
      this.originalAccess = originalAccess;
      this.label = label;
   }

   public void accept(MethodVisitor methodVisitor) {
      BaseProxyClassVisitor.delegateEmitAccessor(DefaultMethodWeaver.visitorOf(this.weaver), methodVisitor);
      if(ol.shouldFastBoot() && (this.originalAccess & 1024) == 0) {
         methodVisitor.visitInsn(89);
         methodVisitor.visitJumpInsn(199, this.label);
         methodVisitor.visitInsn(87);
      }

   }
}
