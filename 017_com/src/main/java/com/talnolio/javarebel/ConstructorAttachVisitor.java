/*
 * Rewrites constructor bytecode so that at each RETURN the instance is passed to the helper's
 * static attach method. A constructor with several returns gets the call at each one.
 */
package com.talnolio.javarebel;

class ConstructorAttachVisitor extends MethodAdapter implements Instrumented {

   public ConstructorAttachVisitor(MethodVisitor visitor) {
      super(visitor);
   }

   public void visitInsn(int opcode) {
      // 177 = RETURN: attach the bundle before the constructor returns
      if (opcode == 177) {
         // 25 is ALOAD and 184 is INVOKESTATIC; both are emitted before super.visitInsn so the
         // call runs ahead of the RETURN.
         this.methodVisitor.visitVarInsn(25, 0);
         this.methodVisitor.visitMethodInsn(184, TypeDescriptor.getInternalName(ClassTransformer.bundleSupportClass == null?(ClassTransformer.bundleSupportClass = ClassTransformer.loadClass("com.talnolio.javarebel.oH")):ClassTransformer.bundleSupportClass), "attach", "(Ljava/util/PropertyResourceBundle;)V");
      }

      super.visitInsn(opcode);
   }
}
