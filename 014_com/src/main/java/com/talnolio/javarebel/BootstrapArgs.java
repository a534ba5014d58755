/*
 * Builds the local-variable list of a full stack frame at method entry from the owner, a static
 * flag and the method descriptor. Each emit helper writes an F_NEW frame with an empty operand
 * stack. The helpers differ only in how they get the local list: from the descriptor, from a
 * single class name, or none at all.
 */
package com.talnolio.javarebel;

public class BootstrapArgs {
	public static Object[] bootstrapArgs(String owner, boolean isStatic, String desc) {
		ArrayCollection<Object> args = new ArrayCollection<Object>();
		// Instance methods get this as local 0, typed by the owner name. For example, owner a/B,
		// non-static, with (IJ[ILx/C;)V gives a/B, INTEGER, LONG, [I, x/C.
		if (!isStatic) args.add(owner);
		TypeDescriptor[] args2 = TypeDescriptor.getArgumentTypes(desc);
		for (int i=0; i < args2.length; i++) {
			switch (args2[i].getSort()) {
				// Byte, char, short, int and boolean all appear in a frame as INTEGER.
				case TypeDescriptor.BYTE:
				case TypeDescriptor.CHAR:
				case TypeDescriptor.SHORT:
				case TypeDescriptor.INT:
				case TypeDescriptor.BOOLEAN:
					args.add(Opcodes.INTEGER);
					break;
				case TypeDescriptor.FLOAT:
					args.add(Opcodes.FLOAT);
					break;
				case TypeDescriptor.LONG:
					args.add(Opcodes.LONG);
					break;
				case TypeDescriptor.DOUBLE:
					args.add(Opcodes.DOUBLE);
					break;
				case TypeDescriptor.ARRAY:
					// Arrays keep their full descriptor, while every other reference uses its
					// internal name.
					args.add(args2[i].getDescriptor());
					break;
				default:
					args.add(args2[i].getInternalName());
			}
		}
		return args.toArray(new Object[args.size()]);
	}

	public static Object[] bootstrapArgsFromAccess(String owner, int access, String desc) {
		return bootstrapArgs(owner, (access & Opcodes.ACC_STATIC) != 0, desc);
	}

	public static void emitArgsFromAccess(MethodVisitor writer, String owner, int access, String desc) {
		Object[] args = bootstrapArgsFromAccess(owner, access, desc);
		writer.visitFrame(Opcodes.F_NEW, args.length, args, 0, EmptyArrays.EMPTY_OBJECTS);
	}

	public static void emitArgs(MethodVisitor writer, String owner, boolean isStatic, String desc) {
		Object[] args = bootstrapArgs(owner, isStatic, desc);
		writer.visitFrame(Opcodes.F_NEW, args.length, args, 0, EmptyArrays.EMPTY_OBJECTS);
	}

	public static void emitSingleArg(MethodVisitor writer, String className) {
		writer.visitFrame(Opcodes.F_NEW, 1, new Object[] { className }, 0, EmptyArrays.EMPTY_OBJECTS);
	}

	public static void emitNoArgs(MethodVisitor writer) {
		writer.visitFrame(Opcodes.F_NEW, 0, EmptyArrays.EMPTY_OBJECTS, 0, EmptyArrays.EMPTY_OBJECTS);
	}
}
