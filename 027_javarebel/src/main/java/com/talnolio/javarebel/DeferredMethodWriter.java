package com.talnolio.javarebel;

/**
 * Keeps a method's header so its body can be generated later, once an emitter is supplied.
 */
final class DeferredMethodWriter implements CodeCallback {
   private final int access;
   private final String methodName;
   private final String descriptor;
   private final String signature;
   private final String[] exceptions;
   private final AbstractMethodOwner owner;

   DeferredMethodWriter(AbstractMethodOwner owner, int access, String methodName, String descriptor, String signature, String[] exceptions) {
      this.owner = owner;
      this.access = access;
      this.methodName = methodName;
      this.descriptor = descriptor;
      this.signature = signature;
      this.exceptions = exceptions;
   }

   /**
    * Each call wraps the emitter in a new CodeEmitter. It then hands the stored access, name,
    * descriptor, signature and exceptions to the owner.
    */
   public final void accept(MethodVisitor builder) {
      MethodVisitor generator = new CodeEmitter(builder, this.access, null, this.descriptor);
      this.owner.generateMethod(generator, this.access, this.methodName, this.descriptor, this.signature, this.exceptions);
   }
}
