/*
 * Rewrites class loader methods as a method visitor. In each constructor, every void RETURN is
 * preceded by code that builds a P instance and stores it in the bcl field if that field is still
 * null. In a method named _findClass that takes a String and returns a Class, code runs ahead of
 * the original body when bcl is non-null. That code locks on this and returns the class from
 * findLoadedClass if it is already loaded. Otherwise it returns a non-null result from
 * bcl.loadReloadableClass, and if that is null it falls through to the original body. The Class
 * objects for P and ClassResourceSource are resolved on first use and kept in static fields shared
 * by every instance.
 */
package com.talnolio.javarebel;

/**
 * Adds a lazily created "bcl" loader field to class loader constructors and
 * emits a "_findClass" lookup that consults it under the loader's lock.
 */
public final class FindClassInjector extends MethodAdapter implements Opcodes {
    
    /**
     * Internal name of the class being rewritten; it owns the bcl field and receives the
     * findLoadedClass call.
     */
    private final String owner;
    private final String methodName;    
    private final String methodDesc;
    
    public FindClassInjector(MethodVisitor mw, String owner, String methodName, String methodDesc) {
        super(mw);
        this.owner = owner;
        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    public final void visitEnd() {
        super.visitEnd();
    }

    /**
     * Runs after the wrapped visitor's visitCode, ahead of the original body; only a method named
     * _findClass taking a String and returning Class gets the lookup below.
     */
    public final void visitCode() {
        super.visitCode();
        if (methodName.equals("_findClass") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
            Label label2;
            Label label1;
            Label label0;
            Label label3;
            Label label4;
            Label label5;
            label0 = new Label();
            label1 = new Label();
            label2 = new Label();
            // All three entries have a null type, so they catch everything. An exception thrown
            // while the lock is held, in [label0,label1) or [label3,label4), goes to label2. The
            // handler covers itself, [label2,label5), so it also catches anything thrown while it
            // releases the lock.
            mv.visitTryCatchBlock(label0, label1, label2, null);
            label3 = new Label();
            label4 = new Label();
            mv.visitTryCatchBlock(label3, label4, label2, null);
            label5 = new Label();
            mv.visitTryCatchBlock(label2, label5, label2, null);
            mv.visitLabel(new Label());
            mv.visitVarInsn(ALOAD, 0);
            // If bcl is null, the whole injected block is skipped and only the original body runs.
            mv.visitFieldInsn(GETFIELD, owner, "bcl", "L" + JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))) + ";");
            Label skipLoad = new Label();
            mv.visitJumpInsn(IFNULL, skipLoad);
            mv.visitLabel(new Label());
            mv.visitVarInsn(ALOAD, 0);
            // One copy of this is consumed by MONITORENTER; the other is kept in local 2 so that
            // each MONITOREXIT path releases the same object.
            mv.visitInsn(DUP);
            mv.visitVarInsn(ASTORE, 2);
            mv.visitInsn(MONITORENTER);
            mv.visitLabel(label0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL, owner, "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            // The duplicate lets a non-null class be returned directly. On null, the copy is
            // popped at exitSync, so the stack is empty before the next call.
            mv.visitInsn(DUP);
            Label exitSync = new Label();
            mv.visitJumpInsn(IFNULL, exitSync);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitInsn(ARETURN);
            mv.visitLabel(exitSync);    //after the if, top of stack: null
            mv.visitInsn(POP);
            
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, owner, "bcl", "L" + JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))) + ";");
            mv.visitVarInsn(ALOAD, 1);
            
            mv.visitMethodInsn(INVOKEVIRTUAL, JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
            // Local 3 holds the result of loadReloadableClass so it can be null-checked and then
            // returned.
            mv.visitVarInsn(ASTORE, 3);
            mv.visitLabel(new Label());
            mv.visitVarInsn(ALOAD, 3);
            // For example, a name not yet loaded for which loadReloadableClass returns null goes
            // to label3. There the lock is released and control jumps to skipLoad, so the original
            // lookup runs.
            mv.visitJumpInsn(IFNULL, label3);
            mv.visitLabel(new Label());
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(label1);
            mv.visitInsn(ARETURN);
            mv.visitLabel(label3);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(label4);
            mv.visitJumpInsn(GOTO, skipLoad);
            mv.visitLabel(label2);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(label5);
            mv.visitInsn(ATHROW);
            mv.visitLabel(skipLoad);
        }
    }

    private static Class resourceSourceClassCache;
    private static Class loaderClassCache;
    
    public final void visitInsn(int opcode) {
        // Every void return of every constructor gets the guard. When a constructor delegates
        // through this(...), the inner constructor sets bcl first. The outer one then sees it
        // non-null and keeps that instance.
        if (methodName.equals("<init>") && opcode == RETURN) {
            mv.visitVarInsn(ALOAD, 0);
            mv.visitFieldInsn(GETFIELD, owner, "bcl", "L" + JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))) + ";");
            Label label0 = new Label();
            mv.visitJumpInsn(IFNONNULL, label0);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitTypeInsn(NEW, JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))));
            mv.visitInsn(DUP);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 0);
            // This is passed twice: once as the ClassLoader argument and once as the
            // ClassResourceSource argument.
            mv.visitMethodInsn(INVOKESPECIAL, JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))), "<init>", "(Ljava/lang/ClassLoader;L" + JavaType.getInternalName(resourceSourceClassCache != null ? resourceSourceClassCache : (resourceSourceClassCache = classForName("org.zeroturnaround.javarebel.ClassResourceSource"))) + ";)V");
            mv.visitFieldInsn(PUTFIELD, owner, "bcl", "L" + JavaType.getInternalName(loaderClassCache != null ? loaderClassCache : (loaderClassCache = classForName("com.talnolio.javarebel.P"))) + ";");
            mv.visitLabel(label0);
            // The original RETURN is emitted here, so the method returns instead of forwarding the
            // opcode a second time.
            mv.visitInsn(RETURN);
            return;
        }
        super.visitInsn(opcode);
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so that the lazy cache
     * lookups can be written inline as expressions.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
