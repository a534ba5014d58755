/*
 * Emits the dispatch part of a woven method at the label shared with StaticFlagHook, reusing
 * DefaultMethodWeaver.emitMethodBody.
 */
package com.talnolio.javarebel;

class MethodBodyHook implements VisitorCallback {
   private final int access;
   private final String name;
   private final String desc;
   private final Label label;
   private final String signature;
   private final String[] exceptions;
   private final DefaultMethodWeaver weaver;

   MethodBodyHook(DefaultMethodWeaver weaver, int access, String name, String desc, Label label, String signature, String[] exceptions) {
      this.weaver = weaver;
      this.access = access;
      this.name = name;
      this.desc = desc;
      this.label = label;
      this.signature = signature;
      this.exceptions = exceptions;
   }

   public void accept(MethodVisitor methodVisitor) {
      CodeEmitter emitter = new CodeEmitter(methodVisitor, this.access, this.name, this.desc);
      methodVisitor.visitLabel(this.label);
      // nullCheck is false because StaticFlagHook jumps to this label only after its IFNONNULL
      // test, so on that path the accessor on the stack is not null.
      this.weaver.emitMethodBody(emitter, this.access, this.name, this.desc, this.signature, this.exceptions, false);
   }
}
