/*
 * Class visitor used only as a test: it throws MainMethodFoundException on a public static method
 * named main with descriptor ([Ljava/lang/String;)V. Every other method is passed through
 * unchanged.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

final class MainMethodDetector extends ClassAdapter {
	MainMethodDetector(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		if ("main".equals(name) && "([Ljava/lang/String;)V".equals(desc)) {
			// Name, descriptor and both modifiers must all match, so a private or instance main is
			// ignored.
			if (Modifier.isStatic(access) && Modifier.isPublic(access)) {
				throw new MainMethodFoundException();
			}
		}
		return super.visitMethod(access, name, desc, signature, exceptions);
	}

}
