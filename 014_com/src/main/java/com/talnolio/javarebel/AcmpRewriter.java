/*
 * Generates the whole body of any method named ifAcmp from its first two reference locals, using
 * either a reload-aware hook or a plain identity test; other methods pass through unchanged.
 */
package com.talnolio.javarebel;

public class AcmpRewriter extends ClassAdapter {

	
	public AcmpRewriter(ClassWriter cw) {
		super(cw);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if (name.equals("ifAcmp")) {
			MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);			
			mv.visitCode();			
			// Fixed when the class is rewritten; the generated code never rechecks it.
			boolean doReload = FeatureSettings.isTriggerReload() || ReloadRegistry.getReloadCount() > 0;
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitVarInsn(Opcodes.ALOAD, 1);
			if (doReload) {						
				ObjectCompareHooks.emitIfAcmpInternal(mv);
			} else {
				Label same = new Label();
				// The plain path returns 1 when the references differ and 0 when they are
				// identical.
				mv.visitJumpInsn(Opcodes.IF_ACMPEQ, same);
				mv.visitInsn(Opcodes.ICONST_1);
				mv.visitInsn(Opcodes.IRETURN);
				mv.visitLabel(same);
				mv.visitInsn(Opcodes.ICONST_0);
			}
			mv.visitInsn(Opcodes.IRETURN);
			mv.visitMaxs(2, 2);
			mv.visitEnd();
			return null;
		}
				
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		return mv;
	}
	
}
