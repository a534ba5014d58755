/*
 * Bytecode method adapter that brackets each PropertyResourceBundle(InputStream) constructor call
 * in the visited method with static setContext and clearContext calls on a class loaded by name.
 * visitCode registers one catch-all try block over labels that visitMethodInsn later places around
 * the call. As a result, clearContext runs both on the normal path and on the exception path,
 * where the throwable is rethrown.
 */
package com.talnolio.javarebel;

/**
 * Wraps the <code>PropertyResourceBundle(InputStream)</code> constructor call so that the bundle
 * context is set before the call and cleared after it, also when the constructor throws.
 */
class PropertyResourceBundleAdapter extends MethodAdapter implements Opcodes {

	private Label tryStart = new Label();
	private Label handler = new Label();
	private Label afterHandler = new Label();
	
	/**
	 * Constructor.
	 * 
	 * @param mv method visitor
	 */
	public PropertyResourceBundleAdapter(MethodVisitor mv) {
		super(mv);
	}
	
	public void visitCode() {
		super.visitCode();
		// A null exception type makes the handler catch every Throwable. The range runs from
		// tryStart, placed just before setContext, to handler, placed after the normal-path
		// clearContext and goto.
		bytecodeEmitter.visitTryCatchBlock(tryStart, handler, handler, null);
	}
	
	public void visitMethodInsn(int opcode, String owner, String name, String desc) {
		// 183 = invokespecial
		if (opcode == 183 && "java/util/PropertyResourceBundle".equals(owner)
			&& "<init>".equals(name) && "(Ljava/io/InputStream;)V".equals(desc)) {
			bytecodeEmitter.visitLabel(tryStart);
			// set the context (25 = aload)
			bytecodeEmitter.visitVarInsn(25, 4);
			bytecodeEmitter.visitVarInsn(25, 1);
			bytecodeEmitter.visitVarInsn(25, 2);
			
			// 184 = invokestatic
			bytecodeEmitter.visitMethodInsn(184, 
			                                TypeDescriptor.getInternalName(PropertyResourceBundleClassVisitor.bundleContextClass == null ? (PropertyResourceBundleClassVisitor.bundleContextClass = PropertyResourceBundleClassVisitor.classForName("com.talnolio.javarebel.oE")) : PropertyResourceBundleClassVisitor.bundleContextClass), 
			                                              "setContext", 
			                                              "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V");
			super.visitMethodInsn(opcode, owner, name, desc);
			
			// remove the context
			bytecodeEmitter.visitMethodInsn(184, 
			                                TypeDescriptor.getInternalName(PropertyResourceBundleClassVisitor.bundleContextClass == null ? (PropertyResourceBundleClassVisitor.bundleContextClass = PropertyResourceBundleClassVisitor.classForName("com.talnolio.javarebel.oE")) : PropertyResourceBundleClassVisitor.bundleContextClass), 
			                                              "clearContext", 
			                                              "()V");
			// 167 = goto
			bytecodeEmitter.visitJumpInsn(167, afterHandler);
			// At handler entry the caught throwable is on the stack; clearContext is void and
			// leaves it there, and athrow then rethrows it unchanged.
			bytecodeEmitter.visitLabel(handler);
			// remove the context also when the constructor throws
			bytecodeEmitter.visitMethodInsn(184, 
			                                TypeDescriptor.getInternalName(PropertyResourceBundleClassVisitor.bundleContextClass == null ? (PropertyResourceBundleClassVisitor.bundleContextClass = PropertyResourceBundleClassVisitor.classForName("com.talnolio.javarebel.oE")) : PropertyResourceBundleClassVisitor.bundleContextClass), 
			                                              "clearContext", 
			                                              "()V");
			// 191 = athrow
			bytecodeEmitter.visitInsn(191);
			bytecodeEmitter.visitLabel(afterHandler);
		} else {
			super.visitMethodInsn(opcode, owner, name, desc);
		}
	}
}
