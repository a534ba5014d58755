/*
 * Emits the tail of a woven static initializer. At the label shared with ClassInitHook, it calls
 * __rebel_clinit on the accessor and returns.
 */
package com.talnolio.javarebel;

class ClinitCallHook implements VisitorCallback {
   private final int access;
   private final String name;
   private final String desc;
   private final Label label;
   private final DefaultMethodWeaver weaver;

   ClinitCallHook(DefaultMethodWeaver weaver, int access, String name, String desc, Label label) {
      this.weaver = weaver;
      this.access = access;
      this.name = name;
      this.desc = desc;
      this.label = label;
   }

   public void accept(MethodVisitor methodVisitor) {
      // This jump sits before the label, so only code reaching it in sequence runs it; the jump
      // from ClassInitHook enters below it.
      DefaultMethodWeaver.visitorOf(this.weaver).emitConditionalJump(methodVisitor, 65531);
      MethodVisitor emitter = new CodeEmitter(methodVisitor, this.access, this.name, this.desc);
      methodVisitor.visitLabel(this.label);
      // 185 is INVOKEINTERFACE; it consumes the accessor left on the stack by the DUP ahead of
      // ClassInitHook's IFNONNULL.
      emitter.visitMethodInsn(185, DefaultMethodWeaver.visitorOf(this.weaver).accessorName, "__rebel_clinit", "()V");
      emitter.visitInsn(Opcodes.RETURN);
   }
}
