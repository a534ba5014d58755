/*
 * Stateless emitters that each append a short, fixed instruction sequence to a MethodVisitor:
 * loads, casts, null tests, returns and class constants. Several branch on
 * BytecodeHelper.isSingleChar to tell primitive descriptors from reference ones, and use
 * PrimitiveWrapper for the per-type opcodes and for boxing. Calls may come in any order, as long
 * as the operand stack holds what each sequence expects.
 */
package com.talnolio.javarebel;

public final class BytecodeEmitHelper {
    
	public static void emitLoadThis(MethodVisitor mv) {
    	mv.visitVarInsn(Opcodes.ALOAD, 0);    	
    }
    
    public static void emitLoadThisAs(MethodVisitor mv, String className) {
    	mv.visitVarInsn(Opcodes.ALOAD, 0);
    	BytecodeHelper.pushDebugName(mv, className);
    	// The CHECKCAST narrows slot 0 to className, so later field or method instructions on that
    	// class pass verification.
    	mv.visitTypeInsn(Opcodes.CHECKCAST, className);
    }
    
	public static void emitReturnFalse(MethodVisitor mv) {
    	mv.visitInsn(Opcodes.ICONST_0);
    	mv.visitInsn(Opcodes.IRETURN);
    }
    
	public static void emitReturnTrue(MethodVisitor mv) {
    	mv.visitInsn(Opcodes.ICONST_1);
    	mv.visitInsn(Opcodes.IRETURN);
    }
    
    /**
     * Expects boolean/int on stack
     */
    public static void emitIfNotZeroJump(MethodVisitor mv, Label label) {
    	mv.visitJumpInsn(Opcodes.IFNE, label);
    }
    
    public static void emitNullCheckJump(MethodVisitor mv, Label label, String desc){
		// Long, double and float are first compared with zero by LCMP, DCMPL or FCMPL, each of
		// which leaves an int, so one IFEQ serves every primitive; for a long 0L, LCMP yields 0
		// and the jump is taken. Other single-char types are already ints and go straight to IFEQ,
		// while references jump on IFNULL.
		if (BytecodeHelper.isSingleChar(desc)) {
			PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(desc);
			switch (wrapper) {
				case J:
					mv.visitInsn(Opcodes.LCONST_0);
					mv.visitInsn(Opcodes.LCMP);
					break;
				case D:
					mv.visitInsn(Opcodes.DCONST_0);
					mv.visitInsn(Opcodes.DCMPL);
					break;
				case F:
					mv.visitInsn(Opcodes.FCONST_0);
					mv.visitInsn(Opcodes.FCMPL);
					break;
				default:
			}
			mv.visitJumpInsn(Opcodes.IFEQ, label);
		} else {
			mv.visitJumpInsn(Opcodes.IFNULL, label);
		}
	}
    
	public static void emitReturnType(MethodVisitor mv, TypeDescriptor type) {
		// Expects the value to return as a boxed reference on the stack. For void it is discarded,
		// for primitives it is unboxed and returned with the wrapper's return opcode, and for
		// references it is cast unless the target is the object type itself.
		if (TypeDescriptor.VOID_TYPE == type) {
			mv.visitInsn(Opcodes.POP);
			mv.visitInsn(Opcodes.RETURN);
		} else {
			if (BytecodeHelper.isSingleChar(type.getDescriptor())) {
				PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(type.getDescriptor());
				wrapper.emitUnboxing(mv);
				mv.visitInsn(wrapper.returnOpcode);
			} else {
				String internalName = type.getInternalName();
				if (!internalName.equals(RuntimeNames.OBJECT_INTERNAL)) {
					BytecodeHelper.pushDebugName(mv, internalName);
					mv.visitTypeInsn(Opcodes.CHECKCAST, internalName);
				}
				mv.visitInsn(Opcodes.ARETURN);
			}
		}
	}

    public static void emitReturnDescriptor(MethodVisitor mv, String descriptor) {
        emitReturnType(mv, TypeDescriptor.getType(descriptor));
    }
    
    /**
     * Marks the current position with the given line number.
     */
    public static void emitJumpOpcode(MethodVisitor mv, int line) {
    	Label label = new Label();
    	mv.visitLabel(label);
    	mv.visitLineNumber(line, label);
    }
    
    public static void emitLoadVar(MethodVisitor mv, int varIndex, String argDesc) {
		// A loaded primitive is boxed, so whatever the descriptor, exactly one reference ends up
		// on the stack.
		if (BytecodeHelper.isSingleChar(argDesc)) {
			PrimitiveWrapper wrapper = PrimitiveWrapper.valueOf(argDesc);
			mv.visitVarInsn(wrapper.loadOpcode, varIndex);
			wrapper.emitBoxing(mv);
		} else {
			mv.visitVarInsn(Opcodes.ALOAD, varIndex);
		}
	}
    
	public static void emitIfZeroJump(MethodVisitor mv, Label fallback) {
		mv.visitJumpInsn(Opcodes.IFEQ, fallback);
	}
	
	public static void emitPrintErr(MethodVisitor mv, String message) {
		mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "err", "Ljava/io/PrintStream;");
		mv.visitLdcInsn(message);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V");
	}
	
	public static void emitDumpStack(MethodVisitor mv) {
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Thread", "dumpStack", "()V");        
	}
	
	public static void emitGetClass(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.OBJECT_INTERNAL, "getClass", "()" + RuntimeNames.CLASS_DESC);
    }
	
	public static void emitIsInstance(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.CLASS_INTERNAL, "isInstance", 
        						"(" + RuntimeNames.OBJECT_DESC + ")Z");
    }	
	
	public static void emitPushTypeOf(MethodVisitor mv, TypeDescriptor owner) {
		if (BytecodeHelper.isSingleChar(owner.getDescriptor())) {
			mv.visitFieldInsn(Opcodes.GETSTATIC, PrimitiveWrapper.valueOf(owner.getDescriptor()).ownerName, "TYPE", RuntimeNames.CLASS_DESC);
		} else {
			mv.visitLdcInsn(owner);				
		}	
	}
	
	public static void emitPushType(MethodVisitor mv, String descriptor) {
		if (BytecodeHelper.isSingleChar(descriptor)) {
			mv.visitFieldInsn(Opcodes.GETSTATIC, PrimitiveWrapper.valueOf(descriptor).ownerName, "TYPE", RuntimeNames.CLASS_DESC);
		} else {
			mv.visitLdcInsn(TypeDescriptor.getType(descriptor));				
		}
	}
	
	public static void emitPushClassConstant(MethodVisitor mv, String cls) {
		mv.visitLdcInsn(TypeDescriptor.getObjectType(cls));
	}
	
	public static void emitLdcString(MethodVisitor mv, String string) {
		mv.visitLdcInsn(string);				
	}
	
	public static void emitPop(MethodVisitor mv, String desc){
		// Long and double take two stack words, so size 2 needs POP2; emitDupForType below picks
		// DUP2 by the same rule.
		mv.visitInsn(TypeDescriptor.getType(desc).getSize() == 1 ? Opcodes.POP: Opcodes.POP2);
	}
	
	public static void emitDupForType(MethodVisitor mv, String desc){
		mv.visitInsn(TypeDescriptor.getType(desc).getSize() == 1 ? Opcodes.DUP: Opcodes.DUP2);
	}

}
