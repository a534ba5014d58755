/*
 * Name, descriptor and emit-method triples for static methods on the class named by
 * ClassNameConstants.debugOutputName, each emitted as INVOKESTATIC with a void result. out1 to
 * out4 take one to four objectDescriptor arguments, which must be on the stack in order. Any
 * primitive must be boxed first, for example through BytecodeEmitter.loadLocalOfType. stackdump
 * takes no arguments, and dump takes one.
 */
package com.talnolio.javarebel;

public class DebugOutputHooks
{
	public static final String out1Name = "out1";

	public static final String out1Desc = "(" + ClassNameConstants.objectDescriptor + ")V";

	public static void emitOut1(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.debugOutputName, out1Name, out1Desc, false);
	}

	public static final String out2Name = "out2";

	public static final String out2Desc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.objectDescriptor + ")V";

	public static void emitOut2(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.debugOutputName, out2Name, out2Desc, false);
	}

	public static final String out3Name = "out3";

	public static final String out3Desc =
		"(" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.objectDescriptor + "" + ClassNameConstants.objectDescriptor + ")V";

	public static void emitOut3(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.debugOutputName, out3Name, out3Desc, false);
	}

	public static final String out4Name = "out4";

	/**
	 * Four objectDescriptor parameters; the first value pushed is the first argument, so the
	 * fourth is on top when the call runs.
	 */
	public static final String out4Desc = "(" + ClassNameConstants.objectDescriptor + ""
		+ ClassNameConstants.objectDescriptor + "" + ClassNameConstants.objectDescriptor + ""
		+ ClassNameConstants.objectDescriptor + ")V";

	public static void emitOut4(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.debugOutputName, out4Name, out4Desc, false);
	}

	public static final String stackdumpName = "stackdump";

	/**
	 * No arguments and no result, so the call leaves the operand stack as it was and can go
	 * between any two instructions.
	 */
	public static final String stackdumpDesc = "()V";

	public static void emitStackdump(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.debugOutputName, stackdumpName, stackdumpDesc, false);
	}

	public static final String dumpName = "dump";

	public static final String dumpDesc = "(" + ClassNameConstants.objectDescriptor + ")V";

	public static void emitDump(MethodVisitor mv)
	{
		mv.visitMethodInsn(184, ClassNameConstants.debugOutputName, dumpName, dumpDesc, false);
	}

}
