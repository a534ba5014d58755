/*
 * Class visitor that records the visited class's internal name and wraps only the public static
 * main(String[]) in a MainMethodCallAdapter. All other methods get the plain downstream visitor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class MainMethodInjector extends ClassAdapter implements Opcodes {

	String className;

	public MainMethodInjector(ClassVisitor cv) {
		super(cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName,
			String[] interfaces) {
		// Keeps only the low 16 bits of version and raises them to at least 49, so 46 becomes 49
		// and 52 stays 52. className is set here, before any visitMethod, because the adapter
		// reads it when main's code starts.
		super.visit(Math.max(version & 0xFFFF, 49), access, name, signature, superName, interfaces);
		this.className = name;
	}

	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature,
			String[] exceptions) {
		MethodVisitor v = super.visitMethod(access, name, desc, signature, exceptions);

		// The same name, descriptor and modifier test as MainMethodDetector decides which method
		// is wrapped.
		if (name.equals("main") && desc.equals("([Ljava/lang/String;)V")) {
			if (Modifier.isStatic(access) && Modifier.isPublic(access)) {
				return new MainMethodCallAdapter(this, v);
			}
		}

		return v;
	}
}
