/*
 * Generates the bodies of convertForCast and convertForInstanceOf, choosing between reload-aware
 * conversion and simply returning the first local. The choice rests on settings read when the
 * class is rewritten. All other methods go to the superclass visitor.
 */
package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

public class CastRewriter extends ClassAdapter {

	
	public CastRewriter(ClassWriter cw) {
		super(cw);
	}
	
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		if (name.equals("convertForCast")) {
			MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);			
			mv.visitCode();			
			boolean doReload = FeatureSettings.isTriggerReload() || ReloadRegistry.getReloadCount() > 0;
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			// Without reloading, convertForCast returns local 0 unchanged. With it, locals 0 and 1
			// are handed to the cast hook, and the hook's result is returned.
			if (doReload) {						
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				CastHooks.emitConvertForCastInternal(mv);
			}
			mv.visitInsn(Opcodes.ARETURN);
			mv.visitMaxs(2, 2);
			mv.visitEnd();
			return null;
		}
		
		if (name.equals("convertForInstanceOf")) {
			MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
			mv.visitCode();
			boolean doReload = FeatureSettings.isTriggerReload() || ReloadRegistry.getReloadCount() > 0;
			// If isReloaded is false for the class in local 1, local 0 is mapped to its current
			// instance. Only reloaded classes go through argument conversion.
			if (doReload) {										
				Label reloaded = new Label();
				mv.visitVarInsn(Opcodes.ALOAD, 1);
					mv.visitMethodInsn(Opcodes.INVOKESTATIC, GetDefiningClass.CLASS_NAME, "isReloaded", "(Ljava/lang/Class;)Z", false);
					mv.visitJumpInsn(Opcodes.IFNE, reloaded);
					mv.visitVarInsn(Opcodes.ALOAD, 0);
					CurrentClassHooks.emitGetCurrentInstance(mv);
					
					mv.visitInsn(Opcodes.ARETURN);
				mv.visitLabel(reloaded);				
				
				mv.visitVarInsn(Opcodes.ALOAD, 0);
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				CastHooks.emitConvertArgument(mv);
				mv.visitInsn(Opcodes.ARETURN);
			} else {
				mv.visitVarInsn(Opcodes.ALOAD, 0);
			}
			mv.visitInsn(Opcodes.ARETURN);
			mv.visitMaxs(2, 2);
			mv.visitEnd();
			return null;
		}
		
		MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
		return mv;
	}
	
}
