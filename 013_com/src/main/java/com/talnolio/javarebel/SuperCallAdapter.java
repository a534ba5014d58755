/*
 * Rewrites methods of a class loader as ASM visits them. Each RETURN in a constructor is preceded
 * by a static registerRebelClassLoader call on this. A findClass(String) method gets a prologue
 * that holds the loader's monitor and asks the loader's rebel runtime for a reloadable class,
 * returning it if one is found and otherwise falling through to the original body. Helper classes
 * are resolved by name on first use and cached in static fields.
 */
package com.talnolio.javarebel;

public class SuperCallAdapter extends MethodAdapter
  implements Opcodes
{
	private String methodName;
	private String methodDesc;
	static Class loaderHelperClass;
	static Class rebelLoaderClass;
	static Class rebelRuntimeClass;

	public SuperCallAdapter(MethodVisitor methodVisitor, String name, String desc)
	{
		super(methodVisitor);
		this.methodName = name;
		this.methodDesc = desc;
	}

	public void visitInsn(int opcode) {
		// Runs before each void return of a constructor, so each normal exit registers the
		// instance; the descriptor takes a URLClassLoader, so the visited class must be one for
		// the emitted code to verify.
		if ((this.methodName.equals("<init>")) && 
				(opcode == RETURN)) {
			this.mv.visitVarInsn(ALOAD, 0);
			this.mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V");
		}

		super.visitInsn(opcode);
	}

	public void visitCode()
	{
		super.visitCode();
		if ((this.methodName.equals("findClass")) && (this.methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")))
		{
			Label tryBlock = new Label();
			Label tryBlockEnd = new Label();
			Label finallyBlock = new Label();
			// The three handler ranges all lead to finallyBlock: the lookup, the fallback's
			// monitor release and the handler itself. An exception anywhere therefore releases the
			// monitor before it is rethrown.
			this.mv.visitTryCatchBlock(tryBlock, tryBlockEnd, finallyBlock, null);
			Label ifBlock = new Label();
			Label ifBlockEnd = new Label();
			this.mv.visitTryCatchBlock(ifBlock, ifBlockEnd, finallyBlock, null);
			Label finallyBlockEnd = new Label();
			this.mv.visitTryCatchBlock(finallyBlock, finallyBlockEnd, finallyBlock, null);

			// Local 2 keeps the locked object so every exit path can MONITOREXIT the same
			// reference; local 3 later holds the looked-up class.
			this.mv.visitVarInsn(ALOAD, 0);
			this.mv.visitInsn(DUP);
			this.mv.visitVarInsn(ASTORE, 2);
			this.mv.visitInsn(MONITORENTER);

			this.mv.visitLabel(tryBlock);
			this.mv.visitVarInsn(ALOAD, 0);
			this.mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "isRebelClassLoader", "(Ljava/lang/ClassLoader;)Z");
			// Loaders that are not rebel loaders skip straight to the fallback.
			this.mv.visitJumpInsn(IFEQ, ifBlock);
			this.mv.visitVarInsn(ALOAD, 0);
			this.mv.visitMethodInsn(INVOKESTATIC, TypeDescriptor.getInternalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + TypeDescriptor.getDescriptor(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.RebelHost")):rebelLoaderClass));

			this.mv.visitMethodInsn(INVOKEINTERFACE, TypeDescriptor.getInternalName(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.RebelHost")):rebelLoaderClass), "getRebelRuntime", "()" + TypeDescriptor.getDescriptor(rebelRuntimeClass == null?(rebelRuntimeClass = classForName("com.talnolio.javarebel.RebelRuntime")):rebelRuntimeClass));
			this.mv.visitVarInsn(ALOAD, 1);
			this.mv.visitMethodInsn(INVOKEVIRTUAL, TypeDescriptor.getInternalName(rebelRuntimeClass == null?(rebelRuntimeClass = classForName("com.talnolio.javarebel.RebelRuntime")):rebelRuntimeClass), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
			this.mv.visitVarInsn(ASTORE, 3);
			this.mv.visitVarInsn(ALOAD, 3);
			// A null result also falls back to the original body.
			this.mv.visitJumpInsn(IFNULL, ifBlock);

			this.mv.visitVarInsn(ALOAD, 3);
			this.mv.visitVarInsn(ALOAD, 2);
			// The found class stays on the stack while the monitor is released, and is then
			// returned.
			this.mv.visitInsn(MONITOREXIT);
			this.mv.visitLabel(tryBlockEnd);
			this.mv.visitInsn(ARETURN);

			this.mv.visitLabel(ifBlock);
			this.mv.visitVarInsn(ALOAD, 2);
			this.mv.visitInsn(MONITOREXIT);
			this.mv.visitLabel(ifBlockEnd);

			Label gotoLabel = new Label();
			// The normal fallback jumps over the handler to gotoLabel, after which the original
			// findClass code follows.
			this.mv.visitJumpInsn(GOTO, gotoLabel);
			this.mv.visitLabel(finallyBlock);
			this.mv.visitVarInsn(ALOAD, 2);
			this.mv.visitInsn(MONITOREXIT);
			this.mv.visitLabel(finallyBlockEnd);
			this.mv.visitInsn(ATHROW);

			this.mv.visitLabel(gotoLabel);
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so the lazy lookups above need no
	 * checked-exception handling.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
