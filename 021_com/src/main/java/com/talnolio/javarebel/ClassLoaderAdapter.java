/*
 * Rewrites class-loader bytecode so that class lookups can be answered by the object held in the
 * owner's bcl field. When the visited method is findClass(String) or the three-argument
 * findLocalClass, rewriteLoaderMethods adds, after the superclass's output, a prologue that calls
 * bcl.loadReloadableClass while holding the loader's monitor. That prologue returns a non-null
 * result and otherwise falls through to the code that follows it. rewriteInitReturn puts code
 * before a constructor's plain return that fills bcl when it is still null, so later lookups find
 * it set.
 */
package com.talnolio.javarebel;

public final class ClassLoaderAdapter extends MethodAdapter implements Opcodes
{

    /**
     * The owner's internal name and the visited method's name and descriptor, compared with exact
     * strings to pick which rewrite applies.
     */
    private final String owner;
    private final String methodName;
    private final String methodDesc;
    
    public ClassLoaderAdapter(MethodVisitor writer, String owner, String name, String desc) {
	super(writer);
	this.owner = owner;
	this.methodName = name;
	this.methodDesc = desc;
    }
    
    public final void rewriteLoaderMethods()
    {
        super.rewriteLoaderMethods();
        
	// Local 0 holds this and local 1 the name. Local 2 keeps the monitor object so every exit path
	// unlocks the same reference, and local 3 holds the reloadable result.
	if (methodName.equals("findClass") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
	    MethodVisitor writer = this.writer;
	    String owner = this.owner;
	    
	    Label l0 = new Label();
	    Label l6 = new Label();
	    Label l7 = new Label();
	    
	    // These three ranges follow the pattern of a compiled synchronized block: any throwable in
	    // the locked region, in the unlock on the fallback path or in the handler itself goes to
	    // l7, which releases the monitor and rethrows.
	    writer.visitTryCatchBlock(l0, l6, l7, null);
	    Label l8 = new Label();
	    Label l9 = new Label();
	    writer.visitTryCatchBlock(l8, l9, l7, null);
	    Label l15 = new Label();
	    writer.visitTryCatchBlock(l7, l15, l7, null);
	    
	    Label l19 = new Label();
	    writer.visitLabel(l19);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitFieldInsn(180, owner, "bcl", "L" + JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType) + ";");
	    Label l27 = new Label();
	    // A null bcl skips the whole prologue and jumps to l27, where the method's own code
	    // begins.
	    writer.visitJumpInsn(198, l27);
	    
	    Label l28 = new Label();
	    writer.visitLabel(l28);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitInsn(89);
	    writer.visitVarInsn(58, 2);
	    writer.visitInsn(194);
	    writer.visitLabel(l0);
	    writer.visitVarInsn(25, 0);
	    writer.visitVarInsn(25, 1);
	    // An already loaded class wins and is returned after unlocking; when it is null, the
	    // duplicate left on the stack is popped at l38.
	    writer.visitMethodInsn(182, owner, "findLoadedClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	    writer.visitInsn(89);
	    Label l38 = new Label();
	    writer.visitJumpInsn(198, l38);
	    
	    writer.visitVarInsn(25, 2);
	    writer.visitInsn(195);
	    writer.visitInsn(176);
	    writer.visitLabel(l38);
	    writer.visitInsn(87);
		    
	    writer.visitVarInsn(25, 0);
	    writer.visitFieldInsn(180, owner, "bcl", "L" + JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType) + ";");
	    writer.visitVarInsn(25, 1);
	    writer.visitMethodInsn(182, JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	    writer.visitVarInsn(58, 3);
	    
	    Label l48 = new Label();
	    writer.visitLabel(l48);
	    writer.visitVarInsn(25, 3);
	    
	    // A null from loadReloadableClass unlocks at l8 and jumps to l27, so the ordinary
	    // findClass logic runs without the lock held.
	    writer.visitJumpInsn(198, l8);
	    Label l49 = new Label();
	    writer.visitLabel(l49);
	    
	    writer.visitVarInsn(25, 3);
	    writer.visitVarInsn(25, 2);
	    writer.visitInsn(195);
	    
	    writer.visitLabel(l6);
	    writer.visitInsn(176);
	    writer.visitLabel(l8);
	    
	    writer.visitVarInsn(25, 2);
	    writer.visitInsn(195);
	    
	    writer.visitLabel(l9);
	    writer.visitJumpInsn(167, l27);
	    writer.visitLabel(l7);
	    writer.visitVarInsn(25, 2);
	    writer.visitInsn(195);
	    writer.visitLabel(l15);
	    writer.visitInsn(191);
	    writer.visitLabel(l27);
	} 
	else if (methodName.equals("findLocalClass") && methodDesc.equals("(Loracle/classloader/CodeSourceSearchPolicy;Ljava/lang/String;Loracle/classloader/SearchMetrics;)Ljava/lang/Class;")) {

	
	    MethodVisitor writer = this.writer;
	    
	    Label l0 = new Label();
	    Label l3 = new Label();
	    
	    Label l5 = new Label();
	    
	    writer.visitTryCatchBlock(l0, l3, l3, null);
	    // Here local 2 is the class name because the policy argument takes local 1. The lock and
	    // every release use this from local 0 rather than a saved copy.
	    writer.visitVarInsn(25, 0);
	    writer.visitFieldInsn(180, owner, "bcl", "L" + JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType) + ";");
	    
	    writer.visitJumpInsn(198, l5);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitInsn(194);
	    writer.visitLabel(l0);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitFieldInsn(180, owner, "bcl", "L" + JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType) + ";");
	    writer.visitVarInsn(25, 2);
	    writer.visitMethodInsn(182, JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");
	    writer.visitInsn(89);
	    
	    Label l21 = new Label();
	    writer.visitJumpInsn(198, l21);
	    
	     // if bcl.loadReloadableClass(name) -> return value.
	    writer.visitVarInsn(25, 0);
	    writer.visitInsn(195);
	    writer.visitInsn(176);
	    
	    // bcl.loadReloadableClass returns null.
	    writer.visitLabel(l21);
	    writer.visitInsn(87);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitInsn(195);
	    writer.visitJumpInsn(167, l5);

	    // bcl.loadReloadableClass throws exception.
	    writer.visitLabel(l3);
	    writer.visitVarInsn(25, 0);
	    writer.visitInsn(195);
	    writer.visitInsn(191);
	    
	    // the original method body follows
	    writer.visitLabel(l5);
	}
    }
    
    public final void rewriteInitReturn(int op)
    {
	// Only a plain RETURN inside a constructor is rewritten; any other opcode or method goes to
	// the superclass unchanged.
	if (methodName.equals("<init>") && op == 177) {
	
	    MethodVisitor writer = this.writer;
	    String owner = this.owner;
	    
	    // if (bcl == null) { bcl = new P(this, this); }
	    // return;
	    writer.visitVarInsn(25, 0);
	    writer.visitFieldInsn(180, owner, "bcl", "L" + JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType) + ";");
	    Label l6 = new Label();
	    writer.visitJumpInsn(199, l6);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitTypeInsn(187, JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType));
	    writer.visitInsn(89);
	    
	    writer.visitVarInsn(25, 0);
	    writer.visitVarInsn(25, 0);
	    // this is passed as both constructor arguments, once as a ClassLoader and once as a
	    // ClassResourceSource.
	    writer.visitMethodInsn(183, JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType), "<init>", "(Ljava/lang/ClassLoader;L" + JavaType.getInternalName(resourceSourceClass == null ? (resourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : resourceSourceClass) + ";)V");
	    writer.visitFieldInsn(181, owner, "bcl", "L" + JavaType.getInternalName(reloadableClassType == null ? (reloadableClassType = classForName("com.talnolio.javarebel.P")) : reloadableClassType) + ";");
	    writer.visitLabel(l6);
	    // The RETURN is emitted here, after l6, so the freshly assigned path and the already set
	    // path end in the same return, and op is not passed on.
	    writer.visitInsn(177);
	} else {
	    super.rewriteInitReturn(op);
	}
    }
    
    /**
     * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the lazy lookups
     * can sit inside expressions without try blocks.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Lazily filled caches read through the null-check expressions above; the first emission that
     * needs each class performs its lookup.
     */
    private static Class reloadableClassType;
    private static Class resourceSourceClass;
}
