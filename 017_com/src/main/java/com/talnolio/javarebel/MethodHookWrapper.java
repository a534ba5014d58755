/*
 * Has BaseProxyClassVisitor emit its dispatch code into a given method, through a CodeEmitter
 * built with the ASM4 API level.
 */
package com.talnolio.javarebel;

class MethodHookWrapper implements VisitorCallback {
   private final BaseProxyClassVisitor visitor;

   MethodHookWrapper(BaseProxyClassVisitor visitor) {
      this.visitor = visitor;
   }

   public void accept(MethodVisitor methodVisitor) {
      BaseProxyClassVisitor.delegateEmitDispatch(this.visitor, new CodeEmitter(Opcodes.ASM4, methodVisitor));
   }
}
