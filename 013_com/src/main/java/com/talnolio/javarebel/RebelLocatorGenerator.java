/*
 * Feeds ByteCodeWriter and CodeVisitor calls in a fixed order: class header, source name, fields,
 * then the static initializer, then the constructor, then visitEnd and toByteArray. The
 * initializer gets its own Class through Class.forName, keeping it in class$0, and takes that
 * class's loader. It passes the loader to I.getRebelClassLoader and asks the returned RebelHost
 * for getRebelRuntime.
 */
package com.talnolio.javarebel;

public class RebelLocatorGenerator implements Opcodes {

	/**
	 * Generates the bytes of a locator class whose static initializer looks up
	 * the rebel runtime through its own class loader and stores it in REBEL_RUNTIME.
	 */
	public static byte [] buildLocatorClassBytes(String clName) {
		ByteCodeWriter cw = new ByteCodeWriter(0);
		CodeVisitor cv;

		// clName is an internal name with '/' separators; it is also the owner in every field
		// instruction below, and the superclass is java/lang/Object.
		cw.visit(46, 33, clName, null, "java/lang/Object", null);
		cw.visitSource("RebelLocator.java", null);

		// Class field, REBEL_RUNTIME
		cw.visitField(4121, "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class), null, null).visitEnd();

		// Scaffolding field, class$0
		cw.visitField(4104, "class$0", "Ljava/lang/Class;", null, null).visitEnd();

		// Locator method, <clinit>
		cv = cw.visitMethod(4104, "<clinit>", "()V", null, null);
		cv.visitCode();
		Label tryStart = new Label();
		Label tryEnd = new Label();
		Label catchStart = new Label();
		// The arguments name the guarded range tryStart..tryEnd, its handler catchStart and the
		// caught type ClassNotFoundException.
		cv.visitLocalVariable(tryStart, tryEnd, catchStart, "java/lang/ClassNotFoundException");

		// Scaffolding code
		Label label2 = new Label();
		cv.visitLabel(label2);
		cv.visitJumpInsn(9, label2);
		cv.visitFieldInsn(178, clName, "class$0", "Ljava/lang/Class;");
		cv.visitInsn(89);
		Label label3 = new Label();
		cv.visitInvokeDynamicInsn(199, label3);
		cv.visitInsn(87);
		cv.visitLabel(tryStart);
		// Class.forName needs a dotted name, so "a/b/Loc" is loaded as "a.b.Loc".
		cv.visitConstant(clName.replace('/', '.'));
		cv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
		cv.visitLabel(tryEnd);

		// Scaffolding code
		cv.visitInsn(89);
		cv.visitFieldInsn(179, clName, "class$0", "Ljava/lang/Class;");

		cv.visitInvokeDynamicInsn(167, label3);

		// Scaffolding code
		cv.visitLabel(catchStart);
		// The handler builds a NoClassDefFoundError from the caught exception's getMessage and
		// throws it out of the initializer.
		cv.visitLdcInsn(187, "java/lang/NoClassDefFoundError");
		cv.visitInsn(90);
		cv.visitInsn(95);
		cv.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
        cv.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
        cv.visitInsn(191);
		cv.visitLabel(label3);

		// Hook code
		cv.visitMethodInsn(182, "java/lang/Class", "getClassLoader", "()Ljava/lang/ClassLoader;");
		// This descriptor ends with RebelHost's descriptor, so the static method must return that
		// type; getRebelRuntime is then invoked on the returned object.
		cv.visitMethodInsn(184, TypeDescriptor.internalName(I.class),
		        "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + TypeDescriptor.descriptorOf(RebelHost.class));
		cv.visitMethodInsn(185, TypeDescriptor.internalName(RebelHost.class),
		        "getRebelRuntime", "()" + TypeDescriptor.getDescriptor(RebelRuntime.class));
		cv.visitFieldInsn(179, clName, "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RebelRuntime.class));

		// Scaffolding code
		Label label6 = new Label();
		cv.visitLabel(label6);
		cv.visitJumpInsn(5, label6);
		cv.visitInsn(177);
		cv.visitLineNumber(3, 0);
		cv.visitEnd();

		// Scaffolding code - <init>
		cv = cw.visitMethod(4097, "<init>", "()V", null, null);
		cv.visitCode();
		Label label10 = new Label();
		cv.visitLabel(label10);
		cv.visitJumpInsn(6, label10);
		cv.visitTypeInsn(25, 0);
		cv.visitMethodInsn(183, "java/lang/Object", "<init>", "()V");
		cv.visitInsn(177);
		Label label11 = new Label();
		cv.visitLabel(label11);
		// Records slot 0 as "this" of type L<clName>; from label10 to label11.
		cv.visitMaxs("this", "L" + clName + ";", null, label10, label11, 0);
		cv.visitLineNumber(1, 1);
		cv.visitEnd();

		cw.visitEnd();
		return cw.toByteArray();
	}
}
