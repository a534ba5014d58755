/*
 * Supplies the opening code of a method body woven by SuperMethodWeaver. It emits a delegating
 * call and then a selector check. When the original access had the abstract flag, it also emits
 * code that throws AbstractMethodError. SuperMethodWeaver.visitMethodBody creates one for each
 * method and passes it to a ConditionalClassVisitor as its first callback.
 */
package com.talnolio.javarebel;

class AbstractMethodHook implements VisitorCallback {
   private final int originalAccess;
   private final String name;
   private final String desc;
   private final int access;
   private final SuperMethodWeaver weaver;

   AbstractMethodHook(SuperMethodWeaver weaver, int originalAccess, String name, String desc, int access) {
      this.weaver = weaver;
      this.originalAccess = originalAccess;
      this.name = name;
      this.desc = desc;
      this.access = access;
   }

   public void accept(MethodVisitor methodVisitor) {
      SuperMethodWeaver.visitorOf(this.weaver).emitDelegatingCall(methodVisitor, this.originalAccess, this.name, this.desc);
      SuperMethodWeaver.callSelectorCheck(this.weaver, methodVisitor, this.originalAccess, this.access, this.name, this.desc);
      // 1024 is the JVM ACC_ABSTRACT flag, tested on the original access rather than the current
      // one. The error message is owner class, a dot, the name and the descriptor, e.g.
      // Foo.run()V.
      if((this.originalAccess & 1024) != 0) {
         CodeEmitter emitter = new CodeEmitter(methodVisitor, this.access, this.name, this.desc);
         emitter.newInstance(TypeDescriptor.getType(AbstractMethodError.class));
         emitter.dup();
         emitter.visitLdcInsn(SuperMethodWeaver.visitorOf(this.weaver).className + '.' + this.name + this.desc);
         emitter.invokeConstructor(TypeDescriptor.getType(AbstractMethodError.class), MethodDescriptor.getMethod("void <init>(String)"));
         emitter.visitInsn(Opcodes.ATHROW);
      }

   }
}
