package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

/**
 * Replaces the body of the {@code ifAcmp} method. The comparison of its two
 * arguments is delegated to {@link BranchHelper} when reload settings are
 * enabled or a reload has happened; otherwise a plain reference comparison
 * is emitted.
 */
public class IfAcmpAdapter extends ClassAdapter {

  public IfAcmpAdapter(ClassVisitor cv) {
    super(cv);
  }
  
  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (name.equals("ifAcmp")) {
      MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
      mv.visitCode();
      // Decided once, when the method is emitted. Later setting changes or reloads leave this body
      // as it is.
      boolean isReloadable = RebelFlags.isTriggerReload() || ModuleRegistry.getReloadCount() > 0;

      // aload 0, aload 1
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);

      if (isReloadable) {
        // emitSwap must leave one int on the stack for the shared ireturn below.
        ObjectComparisonForwarding.emitIfAcmpInternal(mv);
      } else  {
        // if_acmpeq l1; iconst_1; ireturn; l1: iconst_0
        Label l1 = new Label();
        // Yields 0 when both references are the same object and 1 otherwise.
        mv.visitJumpInsn(165, l1);
        mv.visitInsn(4);
        mv.visitInsn(172);
        mv.visitLabel(l1);  
        mv.visitInsn(3);
      }
      // ireturn
      mv.visitInsn(172);
      mv.visitMaxs(2, 2);
      mv.visitEnd();
      // The body emitted above is the whole method, so no visitor is handed back.
      return null;
    }
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
  
  
  
}
