/*
 * Generates bytecode that sends calls to the accessor interface named by owner.accessorName, and
 * falls back to the original invocation when there is no accessor or the accessor reports no
 * implementation. createMethod and createInit return guarded visitors whose two callbacks share
 * one Label: ThisInitMarker or InitFlagEmitter jumps to it when the accessor is non-null, and
 * DelegatingMethodEmitter or ClinitCallEmitter places it and emits the redirecting code.
 * emitMethodBody expects the accessor reference pushed by emitCheckAccessor to be on the operand
 * stack.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class BasicMethodProxy
extends MethodProxyStrategy {
  final AbstractClassInstrumenter owner;
  
  protected BasicMethodProxy(AbstractClassInstrumenter owner) {
    super(owner);
    this.owner = owner;
  }
  
  /**
   * The stub body keeps the accessor's null test only when redefinition is allowed, and
   * emitCheckAccessor runs first so that the body finds the accessor on the stack.
   */
  void emitStub(int access, String name, String descriptor) {
    CodeEmitter mv = 
      new CodeEmitter(access, new MethodDescriptor(name, descriptor), 
      null, null, this.owner.cv);
    
    mv.visitCode();
    this.owner.emitCheckAccessor(mv);
    emitMethodBody(mv, access, name, descriptor, null, null, 
      JvmCapabilities.isRedefinitionAllowed());
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
  
  MethodVisitor createMethod(int oldAccess, int newAccess, String name, String descriptor, String signature, String[] exceptions) {
    Label delegate = new Label();
    MethodVisitor guarded = 
      this.owner.cv.visitMethod(newAccess, name, descriptor, 
      signature, exceptions);
    
    boolean redefineable = JvmCapabilities.isRedefinitionAllowed();
    ThisInitMarker mv = new ThisInitMarker(this, oldAccess, delegate);
    DelegatingMethodEmitter delegateMethod = 
      new DelegatingMethodEmitter(this, newAccess, name, descriptor, delegate, signature, exceptions);
    
    return wrapWithGuard(guarded, redefineable, mv, delegateMethod);
  }
  
  void emitMethodBody(CodeEmitter mv, int access, String name, String descriptor, String signature, String[] exceptions, boolean checkLatestCode)
  {
    emitDefaultCheck(mv, access, name, descriptor, checkLatestCode);
    
    String realDescriptor = descriptor;
    String realMethod = name;
    // 0x8 is ACC_STATIC. Instance methods keep their name and apply TypeUtil.prependReceiverType
    // to the descriptor, while static methods keep the descriptor and take RebelNames.markRsSuffix
    // on the name.
    if ((access & 0x8) == 0) {
      realDescriptor = TypeUtil.prependReceiverType(this.owner.internalName, descriptor);
    } else {
      realMethod = RebelNames.markRsSuffix(name);
    }
    this.owner.emitLabelJump(mv, 65532);
    Label next = new Label();
    
    // DUP then IFNULL sends a null accessor straight to the fallback at next.
    if (checkLatestCode) {
      mv.visitInsn(89);
      mv.visitJumpInsn(198, next);
    }
    
    // The boolean has-method call consumes this copy, so the original reference is still there for
    // the real call when IFEQ does not branch.
    mv.dup();
    mv.visitMethodInsn(185, this.owner.accessorName, 
      RebelNames.makeHasName(realMethod, realDescriptor), 
      "()Z", true);
    this.owner.emitLabelJump(mv, 65531);
    mv.visitJumpInsn(153, next);
    
    // Only instance methods pass the receiver, which matches the prepended descriptor.
    if ((access & 0x8) == 0) {
      mv.loadThis();
    }
    mv.loadArgs();
    mv.visitMethodInsn(185, this.owner.accessorName, realMethod, realDescriptor, true);
    mv.returnValue();
    
    mv.visitLabel(next);
    // The full frame at next lists the receiver and the parameters taken from the descriptor, and
    // in a constructor the receiver is still UNINITIALIZED_THIS.
    Object[] stackArgs = 
      BytecodeHelper2.frameLocals("<init>".equals(name) ? Opcodes.UNINITIALIZED_THIS : 
      this.owner.internalName, access, descriptor, new String[0]);
    
    mv.visitFrame(-1, stackArgs.length, stackArgs, 0, FrameArgs.EMPTY_ARGS);
    
    mv.visitInsn(0);
    mv.pop();
    // The original call, reached when the accessor is null or lacks the method.
    this.owner.emitInvocation(mv, access, name, descriptor);
  }
  
  // Non-static overridable methods may dispatch to an overriding default method first.
  private void emitDefaultCheck(CodeEmitter mv, int access, String name, String descriptor, boolean checkLatestCode)
  {
    // The dispatch below runs only when __jr_get_package_top__ returns the same reference that
    // emitJrClassCall pushes (IF_ACMPNE otherwise skips), and when
    // __jr_is_default_method_override__ answers 1 for the symbol index of name and descriptor.
    if (!Modifier.isStatic(access) && BytecodeHelper2.isPackagePrivate(access)) {
      Label next = new Label();
      if (checkLatestCode) {
        mv.visitInsn(89);
        mv.visitJumpInsn(198, next);
      }
      mv.loadThis();
      mv.visitMethodInsn(182, this.owner.internalName, "__jr_get_package_top__", "()Ljava/lang/Class;", false);
      BytecodeHelper2.emitJrClassCall((MethodVisitor) mv, this.owner.internalName);
      mv.visitJumpInsn(166, next);
      mv.dup();
      mv.push(SymbolTable.indexOf(name, descriptor));
      mv.visitMethodInsn(185, this.owner.accessorName, "__jr_is_default_method_override__", "(I)Z", true);
      mv.visitInsn(4);
      mv.visitJumpInsn(160, next);
      mv.loadThis();
      mv.loadArgArray();
      // The arguments travel as an Object array, and the method returns here without reaching its
      // original body.
      BytecodeHelper2.emitVirtualSelectorCall(mv, null, this.owner.internalName, name, descriptor);
      mv.returnValue();
      mv.visitLabel(next);
      Object[] stackArgs = 
        BytecodeHelper2.frameLocals(this.owner.internalName, access, descriptor, new String[0]);
      mv.visitFrame(-1, stackArgs.length, stackArgs, 0, FrameArgs.EMPTY_ARGS);
    }
  }
  
  MethodVisitor delegateMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return this.owner.cv.visitMethod(access, name, desc, 
      signature, exceptions);
  }
  
  MethodVisitor createInit(int access, String name, String descriptor, String signature, String[] exceptions) {
    Label useFallback = new Label();
    MethodVisitor guarded = 
      this.owner.cv.visitMethod(access, name, descriptor, 
      signature, exceptions);
    
    boolean redefineable = JvmCapabilities.isRedefinitionAllowed();
    InitFlagEmitter mv = new InitFlagEmitter(this, useFallback);
    ClinitCallEmitter delegateMethod = 
      new ClinitCallEmitter(this, access, name, descriptor, useFallback);
    return wrapWithGuard(guarded, redefineable, mv, delegateMethod);
  }
  
  /**
   * Emits __rebel_clinit()V with access 9 (public static), which calls the accessor's
   * __rebel_clinit. When redefinition is allowed, a null accessor branches to l1, where it is
   * popped and the method returns without the call.
   */
  void emitClinitStub() {
    CodeEmitter mv = 
      new CodeEmitter(9, new MethodDescriptor("__rebel_clinit", "()V"), 
      null, null, this.owner.cv);
    
    mv.visitCode();
    Label l1 = new Label();
    this.owner.emitCheckAccessor(mv);
    if (JvmCapabilities.isRedefinitionAllowed()) {
      mv.dup();
      mv.visitJumpInsn(198, l1);
    }
    mv.visitMethodInsn(185, this.owner.accessorName, "__rebel_clinit", "()V", true);
    mv.returnValue();
    mv.visitLabel(l1);
    mv.pop();
    mv.returnValue();
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }
}
