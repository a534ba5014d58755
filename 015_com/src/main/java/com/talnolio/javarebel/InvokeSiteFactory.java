/*
 * Turns a MethodConflictException into an InvokeSite that replaces the conflicting call. The
 * result is either an invokedynamic site or a direct static call to a stub made by
 * ConflictMethodGenerator. Calls with a receiver get the call-site owner prepended as the first
 * parameter, and constructors get it as the return type. Under active reloading the stub returns
 * Object[] instead. The two opcode helpers convert between invoke opcodes and method handle kinds.
 */
package com.talnolio.javarebel;

public class InvokeSiteFactory {

  public static InvokeSite createInvokeSite(MethodConflictException ex, String methodName, int opcode, ConflictMethodGenerator conflictMethodGenerator, boolean isInline) {
    // Calls resolved on java/lang/Object get no site, and callers handle the null themselves.
    if (ex.getResolvedOwner().equals(KnownNames.OBJECT_INTERNAL)) {
      return null;
    }
    // Prevent regenerating constructors
    boolean isInit = ("<init>".equals(methodName));
    // Only inline, non-constructor calls in classes of version 1.7 or later, with indy enabled in
    // RebelFlags, get an invokedynamic site, since invokedynamic needs class file version 51.
    if (isInline && !isInit && conflictMethodGenerator.getConfig().getClassVersion() >= Opcodes.V1_7 && RebelFlags.isIndyEnabled()) {
      return createConflictSite(ex, methodName, opcode, conflictMethodGenerator);
    }
    // isInterface is true only for opcode 183 on a non-constructor. It also selects 183 rather
    // than 184 as the emitted opcode and allows the no-such-method stub path.
    boolean isInterface = (opcode == 183) && !isInit;
    String c = ex.getCallSiteOwner();
    String d = ex.getRemappedDesc();
    if (isInit) {
      // The constructor stub returns the new object: remapped (I)V with owner a/B becomes
      // (I)La/B;. This relies on the descriptor ending in V.
      d = d.substring(0, d.length() - 1) + "L" + c + ";";
    } else {
      if (opcode != 184 && !isInterface) {
        // The receiver becomes an explicit first parameter: (I)V with owner a/B becomes (La/B;I)V.
        // This is skipped for opcode 184 and for the isInterface case.
        d = ("(L" + c + ";" + ex.getRemappedDesc().substring(1));
      }
    }

    String newTarget;
    if (ReloadControl.isActive()) {
       // If reloading is active we need to generate a method that boxes arguments
       // and calls proper LibraryStubs or ReloadedStubs
       d = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getType("[Ljava/lang/Object;"), TypeDescriptor.getArgumentTypes(d));
      // d keeps its argument types, receiver included, but now returns Object[]: (La/B;I)V becomes
      // (La/B;I)[Ljava/lang/Object;.
      newTarget = conflictMethodGenerator.generateBoxingStub(opcode, c, methodName, d, ex);
    } else {
      // A no-such-method stub is generated only in the isInterface case, when the resolved owner
      // differs from the call-site owner.
      if (isInterface && !ex.getResolvedOwner().equals(ex.getCallSiteOwner())) {
        newTarget = conflictMethodGenerator.generateNoSuchMethodStub(opcode, c, methodName, d, ex);
      } else {
        newTarget = conflictMethodGenerator.generateConflictStub(opcode, c, methodName, d, ex);
      }
    }
    // The site calls the generated stub on the caller's class with descriptor d.
    return new DirectInvokeSite(isInterface ? 183 : 184, ex.getCallerClassName(), newTarget, d);
  }

  private static InvokeSite createConflictSite(MethodConflictException ex, String methodName, int opcode, ConflictMethodGenerator conflictMethodGenerator) {
    String c = ex.getCallSiteOwner();
    String d = ex.getRemappedDesc();
    // Non-static calls carry the receiver as the first indy argument. There is no constructor
    // case, because createInvokeSite never routes <init> here.
    if (opcode != 184) {
      d = "(L" + c + ";" + ex.getRemappedDesc().substring(1);
    }
    return new BootstrapInvokeSite(fromInvokeOpcode(opcode), c, methodName, d);
  }

  public static InvokeSite createIndySite(ConflictMethodGenerator conflictMethodGenerator, String name, Handle bsm, Object[] args, String methodDesc, String newMethodDesc) {
    String newTarget = conflictMethodGenerator.generateIndyStub(name, bsm, args, methodDesc, newMethodDesc);
    // The stub lives in the class being rewritten and takes the original descriptor, so the
    // operands already on the stack match it.
    return new DirectInvokeSite(Opcodes.INVOKESTATIC, conflictMethodGenerator.getConfig().getClassName(), newTarget, methodDesc);
  }

  public static int toStaticOpcode(int opcode) {
    switch (opcode) {
      case  Opcodes.H_INVOKEVIRTUAL   :  return Opcodes.INVOKEVIRTUAL;
      case  Opcodes.H_INVOKESTATIC    :  return Opcodes.INVOKESTATIC;
      case  Opcodes.H_INVOKESPECIAL   :  return Opcodes.INVOKESPECIAL;
      case  Opcodes.H_NEWINVOKESPECIAL:  return Opcodes.INVOKESPECIAL;
      case  Opcodes.H_INVOKEINTERFACE :  return Opcodes.INVOKEINTERFACE;
    }
    // -1 marks a handle kind with no invoke counterpart.
    return -1;
  }

  /**
   * Inverse of toStaticOpcode, except that nothing maps back to H_NEWINVOKESPECIAL; any other
   * opcode gives -1.
   */
  public static int fromInvokeOpcode(int opcode) {
    switch (opcode) {
      case  Opcodes.INVOKEVIRTUAL  :  return Opcodes.H_INVOKEVIRTUAL;
      case  Opcodes.INVOKESTATIC   :  return Opcodes.H_INVOKESTATIC;
      case  Opcodes.INVOKESPECIAL  :  return Opcodes.H_INVOKESPECIAL;
      case  Opcodes.INVOKEINTERFACE:  return Opcodes.H_INVOKEINTERFACE;
    }
    return -1;
  }

}
