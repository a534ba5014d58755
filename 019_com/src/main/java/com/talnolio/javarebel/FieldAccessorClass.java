/*
 * Instruments Field. Each getFieldAccessor whose first parameter is an Object gets
 * FieldAccessorAdapter, and an empty doSecurityCheck(Object) is added at the end if none was
 * visited.
 */
package com.talnolio.javarebel;

public class FieldAccessorClass extends PlainClassDefinition {
  private boolean hasSecurityCheck = false;

  public FieldAccessorClass(String desc, ClassVisitor cv, ClassLoader cl) {
    super(desc, cv, cl);
  }

  public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
    // The |= keeps the flag true once any method matches. Otherwise later methods would reset it.
    hasSecurityCheck |= name.equals("doSecurityCheck") && desc.equals("(Ljava/lang/Object;)V");
    // logging is reassigned for each method, so its value describes only the method being visited.
    logging = name.equals("getFieldAccessor") && desc.startsWith("(" + RuntimeNames.OBJECT_DESC);
    MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);
    if (logging) {
      mv = new FieldAccessorAdapter(mv);
    }
    return mv;
  }

  public void visitEnd() {
    if (!hasSecurityCheck) {
      logging = true;
      // The added method is private and synthetic and only returns. This gives the INVOKESPECIAL
      // that FieldAccessorAdapter emits a target.
      MethodVisitor mw = super.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "doSecurityCheck", "(Ljava/lang/Object;)V", null, null);
      mw.visitCode();
      mw.visitInsn(Opcodes.RETURN);
      mw.visitMaxs(0, 1);
      mw.visitEnd();
    }
    super.visitEnd();
  }
}
