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
		if ((this.methodName.equals("<init>")) && 
				(opcode == 177)) {
			this.mv.visitVarInsn(25, 0);
			this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V");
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
			this.mv.visitTryCatchBlock(tryBlock, tryBlockEnd, finallyBlock, null);
			Label ifBlock = new Label();
			Label ifBlockEnd = new Label();
			this.mv.visitTryCatchBlock(ifBlock, ifBlockEnd, finallyBlock, null);
			Label finallyBlockEnd = new Label();
			this.mv.visitTryCatchBlock(finallyBlock, finallyBlockEnd, finallyBlock, null);

			this.mv.visitVarInsn(25, 0);
			this.mv.visitInsn(89);
			this.mv.visitVarInsn(58, 2);
			this.mv.visitInsn(194);

			this.mv.visitLabel(tryBlock);
			this.mv.visitVarInsn(25, 0);
			this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "isRebelClassLoader", "(Ljava/lang/ClassLoader;)Z");
			this.mv.visitJumpInsn(153, ifBlock);
			this.mv.visitVarInsn(25, 0);
			this.mv.visitMethodInsn(184, TypeDescriptor.getInternalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + TypeDescriptor.getDescriptor(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.RebelHost")):rebelLoaderClass));

			this.mv.visitMethodInsn(185, TypeDescriptor.getInternalName(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.RebelHost")):rebelLoaderClass), "getRebelRuntime", "()" + TypeDescriptor.getDescriptor(rebelRuntimeClass == null?(rebelRuntimeClass = classForName("com.talnolio.javarebel.RebelRuntime")):rebelRuntimeClass));
			this.mv.visitVarInsn(25, 1);
			this.mv.visitMethodInsn(182, TypeDescriptor.getInternalName(rebelRuntimeClass == null?(rebelRuntimeClass = classForName("com.talnolio.javarebel.RebelRuntime")):rebelRuntimeClass), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
			this.mv.visitVarInsn(58, 3);
			this.mv.visitVarInsn(25, 3);
			this.mv.visitJumpInsn(198, ifBlock);

			this.mv.visitVarInsn(25, 3);
			this.mv.visitVarInsn(25, 2);
			this.mv.visitInsn(195);
			this.mv.visitLabel(tryBlockEnd);
			this.mv.visitInsn(176);

			this.mv.visitLabel(ifBlock);
			this.mv.visitVarInsn(25, 2);
			this.mv.visitInsn(195);
			this.mv.visitLabel(ifBlockEnd);

			Label gotoLabel = new Label();
			this.mv.visitJumpInsn(167, gotoLabel);
			this.mv.visitLabel(finallyBlock);
			this.mv.visitVarInsn(25, 2);
			this.mv.visitInsn(195);
			this.mv.visitLabel(finallyBlockEnd);
			this.mv.visitInsn(191);

			this.mv.visitLabel(gotoLabel);
		}
	}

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
