/*
 * Method visitor that adds code at the start of each method body, choosing its form once in the
 * constructor. When reloading is enabled, it emits only a SIPUSH 0 and POP. Otherwise emitDispatch
 * adds a preamble that may forward the call to another instance and return that result; if not,
 * control falls through to the original body.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;

public class ReloadCheckAdapter extends FilteringMethodVisitor {

  private final int access;
  private final String name;
  private final String desc;
  private int maxStack = 2;
  protected final AbstractClassInfo context;
  private int extraStack = 0;
  private final boolean reloadEnabled;

  public ReloadCheckAdapter(MethodVisitor cv, int access, String name, String desc, AbstractClassInfo context) {
    super(cv, context);
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.context = context;
    // This is computed once per method. Outside java/lang/Object, it is true when both the
    // redefine flag and ReloadState.beforeReload() are set.
    this.reloadEnabled = RebelFlags.isRedefineClass() && ReloadState.beforeReload() && !context.getClassName().equals(KnownNames.OBJECT_INTERNAL);
  }

  @Override
  protected void onCodeVisited() {
    if (reloadEnabled) {
      visitIntInsn(17, 0); // SIPUSH
      visitInsn(87); // POP
    }
    else {
      // For non-static abstract methods of a nested interface, emitDispatch casts this to the
      // versioned type and calls through INVOKEINTERFACE instead of INVOKEVIRTUAL.
      boolean translateSuper = context.isNestedInterface() && !AccessFlags.isStatic(access) && AccessFlags.isAbstract(access);
      maxStack = emitDispatch(mv, context.getClassName(), access, name, desc, maxStack, translateSuper);
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    super.visitMaxs(Math.max(maxStack, this.maxStack) + extraStack, maxLocals);
  }

  /**
   * Returns the larger of maxStack and the stack needed to forward the call. The labels divide the
   * paths: l0 skips straight to the original body, and l1 first pops one leftover object.
   */
  public static int emitDispatch(MethodVisitor mv, String className, int methodFlag, String methodName, String methodDesc, int maxStack, boolean translateSuperCall) {
    Label l0 = new Label();
    Label l1 = new Label();
    boolean inObject = className.equals(KnownNames.OBJECT_INTERNAL);
    ReflectionCallRewriter.pushMarker4(mv);
    if (inObject) {
      BytecodeEmitter.pushThis(mv);
      mv.visitTypeInsn(193, KnownNames.VERSIONED_OBJECT_INTERNAL); // INSTANCEOF
      mv.visitJumpInsn(153, l0); // IFEQ
    }
    
    BytecodeEmitter.pushThis(mv);
    if (inObject || translateSuperCall) {
      mv.visitTypeInsn(192, KnownNames.VERSIONED_OBJECT_INTERNAL); // CHECKCAST
    }
    
    JrStubInvokers.emitIsCurrent(mv);
    // A nonzero result from emitIsCurrent keeps the original body. Otherwise the instance from
    // emitGetCurrentInstance is compared with this; if they are the same, the jump goes to l1.
    mv.visitJumpInsn(154, l0); // IFNE
    mv.visitVarInsn(25, 0); // ALOAD
    OriginForwarding.emitGetCurrentInstance(mv);
    mv.visitInsn(89); // DUP
    mv.visitVarInsn(25, 0); // ALOAD
    mv.visitJumpInsn(165, l1); // IF_ACMPEQ
    ReflectionCallRewriter.emitTagWithType(mv, className);
    mv.visitInsn(89); // DUP
    mv.visitTypeInsn(193, className); // INSTANCEOF
    mv.visitJumpInsn(153, l1); // IFEQ
    mv.visitTypeInsn(192, className); // CHECKCAST
    
    TypeDescriptor[] arguments = TypeDescriptor.getArgumentTypes(methodDesc);
    // For example, if loadArguments reports 3 slots, newStack is 5, and with maxStack 2 the method
    // returns 5.
    int newStack = ReflectionCallRewriter.loadArguments(mv, arguments, false) + 2;
    ReflectionCallRewriter.pushMarker2(mv);
    
    if (translateSuperCall) {
      mv.visitMethodInsn(185, className, methodName, methodDesc, true); // INVOKEINTERFACE
    }
    else {
      mv.visitMethodInsn(182, className, methodName, methodDesc, false); // INVOKEVIRTUAL
    }
    
    mv.visitInsn(TypeDescriptor.getReturnType(methodDesc).getOpcode(172)); // IRETURN
    mv.visitLabel(l1);
    Object[] frame = FrameUtil.buildFrameArgsFromAccess(className, methodFlag, methodDesc);
    // The frame at l1 lists the method's locals and a single Object on the stack, which is the
    // duplicated instance that the POP below discards.
    mv.visitFrame(-1, frame.length, frame, 1, new Object[] {KnownNames.OBJECT_INTERNAL});
    mv.visitInsn(87); // POP
    mv.visitLabel(l0);
    FrameUtil.emitFrameForAccess(mv, className, methodFlag, methodDesc);
    return Math.max(maxStack, newStack);
  }

}
