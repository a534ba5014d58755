/*
 * Patches two bytecode-emitting methods of the processed class so that, around whatever they emit
 * through mv, they also emit a runtime test and a conditional jump past that emitted code.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches `useInput` and `noInput` so the code they emit through `mv` is skipped at run time in
 * classes whose name starts with "com.talnolio".
 */
public class PackageFilterProcessor extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass)
			throws Exception {

		// Import bundled ASM classes
		classPool.importPackage("jdk.internal.org.objectweb.asm.Opcodes");
		classPool.importPackage("jdk.internal.org.objectweb.asm.Label");

		// Instrument useInput and noInput
		CtMethod[] methods = new CtMethod[] {
			ctClass.getDeclaredMethod("useInput"),
			ctClass.getDeclaredMethod("noInput")
		};

		for (CtMethod method : methods) {
			instrumentMethod(classPool, method);
		}
	}

	private void instrumentMethod(ClassPool classPool, CtMethod method)
			throws CannotCompileException, NotFoundException {
		// The added local label is shared by the code inserted before and after, so the jump and
		// its target use the same Label object.
		method.addLocalVariable("label", classPool.get("jdk.internal.org.objectweb.asm.Label"));
		// Emits this.getClass().getName().startsWith("com.talnolio") followed by IFNE to label, so
		// a true result jumps over the instructions the original method then emits.
		method.insertBefore(
				("{  label = new Label();"
				+ "  mv.visitVarInsn(Opcodes.ALOAD, 0);"
				+ "  mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, \"" + TypeDescriptor.getInternalName(Object.class) + "\", \"getClass\", \"()" + TypeDescriptor.getDescriptor(Class.class) + "\", false);"
				+ "  mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, \"" + TypeDescriptor.getInternalName(Class.class) + "\", \"getName\", \"()" + TypeDescriptor.getDescriptor(String.class) + "\", false);"
				+ "  mv.visitLdcInsn(\"com.talnolio\");"
				+ "  mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, \"" + TypeDescriptor.getInternalName(String.class) + "\", \"startsWith\", \"(" + TypeDescriptor.getDescriptor(String.class) + ")Z\", false);"
				+ "  mv.visitJumpInsn(Opcodes.IFNE, label);"
				+ "}"));
		// Placing the label after the original body makes it the jump target; insertAfter without
		// the finally flag runs only on normal return, so a method that throws leaves the label
		// unvisited.
		method.insertAfter("mv.visitLabel(label);");
	}

}
