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
			this.code.visitVarInsn(25, 0);
			this.code.visitMethodInsn(184, Descriptors.internalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "registerRebelClassLoader", "(Ljava/net/URLClassLoader;)V");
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
			this.code.visitLocalVariable(tryBlock, tryBlockEnd, finallyBlock, null);
			Label ifBlock = new Label();
			Label ifBlockEnd = new Label();
			this.code.visitLocalVariable(ifBlock, ifBlockEnd, finallyBlock, null);
			Label finallyBlockEnd = new Label();
			this.code.visitLocalVariable(finallyBlock, finallyBlockEnd, finallyBlock, null);

			this.code.visitVarInsn(25, 0);
			this.code.visitInsn(89);
			this.code.visitVarInsn(58, 2);
			this.code.visitInsn(194);

			this.code.visitLabel(tryBlock);
			this.code.visitVarInsn(25, 0);
			this.code.visitMethodInsn(184, Descriptors.internalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "isRebelClassLoader", "(Ljava/lang/ClassLoader;)Z");
			this.code.visitJumpInsn(153, ifBlock);
			this.code.visitVarInsn(25, 0);
			this.code.visitMethodInsn(184, Descriptors.internalName(loaderHelperClass == null?(loaderHelperClass = classForName("com.talnolio.javarebel.I")):loaderHelperClass), "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + Descriptors.descriptorOf(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.f")):rebelLoaderClass));

			this.code.visitMethodInsn(185, Descriptors.internalName(rebelLoaderClass == null?(rebelLoaderClass = classForName("com.talnolio.javarebel.f")):rebelLoaderClass), "getRebelRuntime", "()" + Descriptors.descriptorOf(rebelRuntimeClass == null?(rebelRuntimeClass = classForName("com.talnolio.javarebel.bs")):rebelRuntimeClass));
			this.code.visitVarInsn(25, 1);
			this.code.visitMethodInsn(182, Descriptors.internalName(rebelRuntimeClass == null?(rebelRuntimeClass = classForName("com.talnolio.javarebel.bs")):rebelRuntimeClass), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
			this.code.visitVarInsn(58, 3);
			this.code.visitVarInsn(25, 3);
			this.code.visitJumpInsn(198, ifBlock);

			this.code.visitVarInsn(25, 3);
			this.code.visitVarInsn(25, 2);
			this.code.visitInsn(195);
			this.code.visitLabel(tryBlockEnd);
			this.code.visitInsn(176);

			this.code.visitLabel(ifBlock);
			this.code.visitVarInsn(25, 2);
			this.code.visitInsn(195);
			this.code.visitLabel(ifBlockEnd);

			Label gotoLabel = new Label();
			this.code.visitJumpInsn(167, gotoLabel);
			this.code.visitLabel(finallyBlock);
			this.code.visitVarInsn(25, 2);
			this.code.visitInsn(195);
			this.code.visitLabel(finallyBlockEnd);
			this.code.visitInsn(191);

			this.code.visitLabel(gotoLabel);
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
