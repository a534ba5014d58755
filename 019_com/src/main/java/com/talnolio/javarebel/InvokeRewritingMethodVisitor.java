/*
 * Lets the remapping base rewrite each method call and chooses a fallback when it throws
 * MissingMethodException. Calls on RuntimeNames.HELPER_CLASS are re-emitted with the exception's
 * descriptor. A non-constructor INVOKESPECIAL is retried with the bypass flag set. Every other
 * call goes through a static forwarder generated by the owning ForwardingMethodClassVisitor.
 */
package com.talnolio.javarebel;

class InvokeRewritingMethodVisitor
  extends RemappingMethodBase
{
  private final ForwardingMethodClassVisitor owner;

  public InvokeRewritingMethodVisitor(int access, String name, MethodVisitor mv, Remapper mapper, ForwardingMethodClassVisitor owner) {
    super(access, name, mv, mapper);
    this.owner = owner;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    try {
      super.visitMethodInsn(opcode, owner, name, desc);
    } catch (MissingMethodException e) {

      if (owner.equals(RuntimeNames.HELPER_CLASS)) {
        this.mv.visitMethodInsn(opcode, owner, name, e.getDescriptor());

        
        return;
      } 

      
      boolean isCtor = "<init>".equals(name);
      if (opcode == 183 && !isCtor) {
        MissingMethodException.bypass.set(Boolean.valueOf(true));
        // bypass is reset in finally, so a failing retry does not leave it set for later calls.
        try {
          super.visitMethodInsn(opcode, owner, name, desc);
        } finally {
          
          MissingMethodException.bypass.set(Boolean.valueOf(false));
        } 

        
        return;
      } 
      
      String ctor = e.getResolvedOwner();
      String descriptor = e.getDescriptor();
      
      // For a constructor, the forwarder returns the new object, so the trailing 'V' becomes the
      // owner type: "(I)V" becomes "(I)Lp/Owner;". For an instance call, the receiver is
      // prepended: "(I)V" becomes "(Lp/Owner;I)V".
      if (isCtor) {
        descriptor = descriptor.substring(0, descriptor.length() - 1) + 'L' + ctor + ';';
      } else if (opcode != 184) {
        descriptor = "(L" + ctor + ';' + e.getDescriptor().substring(1);
      } 
      
      // While recursionFlag is set, the return type becomes Object[] and the boxing forwarder is
      // used.
      if (((Boolean)VersionRemapper.recursionFlag.get()).booleanValue()) {
        descriptor = descriptor.substring(0, descriptor.indexOf(')') + 1) + "[Ljava/lang/Object;";
      }
      String name2 = ((Boolean)VersionRemapper.recursionFlag.get()).booleanValue() ? this.owner.generateBoxingForwarder(opcode, ctor, name, descriptor, e) : this.owner.generateForwarder(opcode, ctor, name, descriptor, e);
      
      this.mv.visitMethodInsn(184, e.getForwarderOwner(), name2, descriptor);
      
      if (((Boolean)VersionRemapper.recursionFlag.get()).booleanValue()) {
        // unpack the Object[] returned by the forwarder back onto the stack
        TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(desc);
        for (int i = 0; i < argumentTypes.length; i++) {
          TypeDescriptor argType = argumentTypes[i];
          if (i < argumentTypes.length - 1) {
            this.mv.visitInsn(89);
          }
          this.mv.visitIntInsn(16, i);
          this.mv.visitInsn(50);
          if (argType.getDescriptor().length() == 1) {
            PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(argType.getDescriptor());
            this.mv.visitLdcInsn(TypeDescriptor.getType(wrapper.wrapperClass));
            wrapper.emitUnboxing(this.mv);
          } 
          ReflectionRewriter.emitLoadClassByName(this.mv, argType.getInternalName());
          this.mv.visitTypeInsn(192, argType.getInternalName());
        } 
        this.mv.visitMethodInsn(opcode, ctor, name, desc);
      }
      else if (isCtor) {
    	  
        // SWAP, POP, SWAP, POP drop the two references below the forwarder's result, leaving only
        // the object the forwarder built.
        this.mv.visitInsn(95);
        this.mv.visitInsn(87);
        this.mv.visitInsn(95);
        this.mv.visitInsn(87);
      } 
      
    } 
  }
}
