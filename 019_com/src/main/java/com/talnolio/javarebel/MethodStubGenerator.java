/*
 * Emits static getter and setter methods whose first parameter is the instance, typed as an
 * object; they read or write the field directly on owner. When the rewriter reports a final class,
 * the parameter is simply cast to className. Otherwise it is loaded as Reloadable, passed through
 * emitFirstOriginalGetter and ReflectionRewriter.emitLoadClassByName, and then cast.
 */
package com.talnolio.javarebel;

/**
 * Generates static getter and setter stubs for non-private instance fields.
 */
public class MethodStubGenerator {

    public static void generateStubs(ClassVisitor cw, String className,
                                    String owner,
                                    int access,
                                    String fieldName,
                                    String fieldDesc,
                                    AbstractClassRewriter rewriter, boolean isStatic) {
    	
    	// Field-only modifiers are stripped and synthetic is added, so the accessors copy the
    	// field's visibility, and the private check below tests the field's own flag.
    	access = (access & ~(Opcodes.ACC_FINAL | Opcodes.ACC_VOLATILE| Opcodes.ACC_TRANSIENT)) | Opcodes.ACC_SYNTHETIC;
    	
        if (!AccessFlags.isPrivate(access)) {
        	emitGetterStub(cw, className, owner, access, fieldName, fieldDesc, rewriter);
        	emitSetterStub(cw, className, owner, access, fieldName, fieldDesc, rewriter);
        }
    }

    private static void emitGetterStub(ClassVisitor cw, String className, String owner,
    								   int access, String fieldName, String fieldDesc, AbstractClassRewriter rewriter) {

        MethodVisitor mv;
        
        mv = cw.visitMethod(access | Opcodes.ACC_STATIC, StaticAccessRewriter.accessorName(fieldName, true), 
            "(" + RuntimeNames.OBJECT_DESC + ")" + fieldDesc, null, null);
        
        mv.visitCode();
        
        if (rewriter.isFinal()) {
        	BytecodeEmitHelper.emitLoadThisAs(mv, className);
        } else {
        	BytecodeEmitHelper.emitLoadThisAs(mv, TypeDescriptor.getInternalName(Reloadable.class));
        	JrMethodCalls.emitFirstOriginalGetter(mv);
        	ReflectionRewriter.emitLoadClassByName(mv, className);
        	mv.visitTypeInsn(Opcodes.CHECKCAST, className);
        }
        
        // The receiver has been cast to className but the field is addressed on owner, so owner
        // must be className or one of its superclasses for verification to succeed.
        mv.visitFieldInsn(Opcodes.GETFIELD, owner, fieldName, fieldDesc);
        mv.visitInsn(TypeDescriptor.getType(fieldDesc).getOpcode(Opcodes.IRETURN));
        
        mv.visitMaxs(2, 1);
        mv.visitEnd();
    }
    
    private static void emitSetterStub(ClassVisitor cw, String className, String owner,
    								   int access, String fieldName, String fieldDesc, AbstractClassRewriter rewriter) {

    	MethodVisitor mv;
    	// Slot 0 holds the instance parameter, so the new value starts at slot 1.
    	int argIndex = 1;
    	
        mv = cw.visitMethod(access | Opcodes.ACC_STATIC, StaticAccessRewriter.accessorName(fieldName, false), 
            "(" + RuntimeNames.OBJECT_DESC + fieldDesc + ")V", null, null);
        
        mv.visitCode();
        
        if (rewriter.isFinal()) {
        	BytecodeEmitHelper.emitLoadThisAs(mv, className);
        } else {
        	BytecodeEmitHelper.emitLoadThisAs(mv, TypeDescriptor.getInternalName(Reloadable.class));
        	JrMethodCalls.emitFirstOriginalGetter(mv);
        	ReflectionRewriter.emitLoadClassByName(mv, className);
        	mv.visitTypeInsn(Opcodes.CHECKCAST, className);
        }
       
        mv.visitVarInsn(TypeDescriptor.getType(fieldDesc).getOpcode(Opcodes.ILOAD), argIndex);
        
        mv.visitFieldInsn(Opcodes.PUTFIELD, owner, fieldName, fieldDesc);
        mv.visitInsn(Opcodes.RETURN);
        
        // A long or double value fills slots 1 and 2, and takes two stack words beside the
        // receiver, hence three locals and three stack words.
        mv.visitMaxs(3, 3);
        mv.visitEnd();
    }
}
