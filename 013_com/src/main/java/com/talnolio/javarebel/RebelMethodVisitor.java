/*
 * Rewrites the bytecode of one method while it is visited, sending constructor, method and field
 * instructions to resolved owners or to helper-emitted dynamic code, and adding explicit monitor
 * handling when the method is marked synchronized. The constructor loads the class being rewritten
 * through the holder's class loader and reads the synchronized and static access bits. For a
 * synchronized method, visitCode enters the monitor and marks the start, visitInsn releases it
 * before each return opcode, and visitMaxs appends a catch-all handler that releases it and
 * rethrows, so visitCode must run first and visitMaxs last. Method and field instructions try a
 * direct, resolved form first when VerifyChecker allows it, and otherwise fall back to invocations
 * emitted by ClassBytecodeHelper.
 */
package com.talnolio.javarebel;

/**
 * Swaps method invocations
 * to JavaRebel versions.  
 */
public class RebelMethodVisitor extends MethodAdapter implements Opcodes 
{

    /**
     * Supplies the class loader, the managed-class checks and the ClassInfo lookups that every
     * rewrite decision uses.
     */
    private final ClassInfoSource classLoaderHolder;

    /**
     * Built over the same delegate visitor that is passed to super; instructions the adapter
     * inserts itself go through it.
     */
    private final CodeEmitter writer;

    private final String className;

    /**
     * The class being rewritten: findMethodOwner and findFieldOwner resolve relative to it, and
     * rewriteVirtualCall probes its declared methods.
     */
    private final Class clazz;
    
    private final boolean synchronizedFlag;
    
    /**
     * Chooses the lock object: the class named by className for a static method, local 0 (this)
     * otherwise.
     */
    private final boolean staticFlag;
    
    private final Label startLabel = new Label();
    
    /**
     * Ends the protected range and is also where the handler code starts.
     */
    private final Label endLabel = new Label();

    /**
     * Filled by classForName on first use; these three statics are shared by every instance.
     */
    static Class classClass;

    static Class noSuchFieldExceptionClass;

    static Class fieldHelperClass;

    public RebelMethodVisitor(final MethodVisitor mv, 
                             final String className, 
                             final ClassInfoSource classLoaderHolder,
                             final int access,
                             final String name,
                             final String desc)  
    {
        super(mv);
        this.classLoaderHolder = classLoaderHolder;
        this.writer = new CodeEmitter(mv, access, name, desc);
        this.className = className;
        try {
            // Internal names use slashes, so "a/b/C" becomes "a.b.C" for loadClass; a failed load
            // is rethrown as RebelWrapperException and no visitor is created.
            this.clazz = this.classLoaderHolder.getClassLoader().loadClass(className.replace('/', '.'));
            // ACC_SYNCHRONIZED
            this.synchronizedFlag = (access & 0x20) != 0;
        } catch (ClassNotFoundException e) {
            throw new RebelWrapperException(e);
        }
        // ACC_STATIC
        this.staticFlag = (access & 8) != 0;
    }

    public void visitCode() 
    {
        super.visitCode();
        
        if (this.synchronizedFlag) {
            if(this.staticFlag) {
                ClassBytecodeHelper.emitClassForName(this.writer, className.replace('/', '.'));
            } else {
                // ALOAD 0
                this.writer.visitVarInsn(25, 0);
            }
            // The monitor is entered before startLabel is marked, so the protected range begins
            // only once the lock is held.
            this.writer.monitorEnter();
            this.writer.mark(startLabel);
        }

    }	
    
	public void visitMaxs(final int line, final int offset) {
        // Appended after the body: the handler at endLabel pushes the same lock object, exits the
        // monitor and throws the exception still on the stack. It must run before super.visitMaxs
        // so the handler is part of the method.
        if (this.synchronizedFlag) {
            this.writer.mark(endLabel);
            if(this.staticFlag) {
                ClassBytecodeHelper.emitClassForName(this.writer, className.replace('/', '.'));
            } else {
                this.writer.visitVarInsn(25, 0);
            }
            this.writer.monitorExit();
            this.writer.throwException();
            // A null type registers a handler for any throwable, covering startLabel to endLabel
            // and entering at endLabel.
            this.writer.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
        }
	    
        super.visitMaxs(line, offset);
    }


    /**
     * Opcodes 172 to 177 are the six return instructions; in a synchronized method the monitor is
     * released before each one, covering normal exits, while the handler from visitMaxs covers
     * exceptional ones.
     */
    public void visitInsn(int opcode) {
        // IRETURN .. RETURN
        if(opcode >= 172 && opcode <= 177 &&
            this.synchronizedFlag) {
            if(this.staticFlag) {
                ClassBytecodeHelper.emitClassForName(this.writer, className.replace('/', '.'));
            } else {
                this.writer.visitVarInsn(25, 0);
            }
            this.writer.monitorExit();
        }
        super.visitInsn(opcode);
        
    }
    
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index){
    	// A local variable named "this" is reported as "that"; every other name and all slot data
    	// pass through unchanged.
    	super.visitLocalVariable(name.equals("this") ? "that" : name, desc, signature, start, end, index);
    }
    
	public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc) 
    {
        // Owners starting with '[' are array types, and calls on them are emitted unchanged.
        if(owner.charAt(0) == '[') {
            super.visitMethodInsn(opcode, owner, name, desc);
            return;
        }
	    // INVOKESPECIAL
	    if(opcode == 183) 
        { // a constructor or super call:
	        // Constructor calls are rewritten only when the current class is managed and
	        // VerifyChecker.verifyAvailable is set; otherwise the original INVOKESPECIAL is kept.
	        if("<init>".equals(name)) {
                if( classLoaderHolder.isManaged(this.clazz) && VerifyChecker.verifyAvailable) {
	                this.rewriteInit(owner, desc);
	            } else {
	                super.visitMethodInsn(opcode, owner, name, desc);
	            }
	            
	        } else {
	            // Any other INVOKESPECIAL, such as a super or private call, goes through
	            // rewriteCall.
	            this.rewriteCall(owner, name, desc);
	        }
	    } else if(opcode == 184) { // INVOKESTATIC
	        this.rewriteStaticCall(owner, name, desc);
	    } else if(opcode == 185) { // INVOKEINTERFACE
	        this.rewriteInterfaceCall(owner, name, desc);
	    } else {
	        // Every remaining opcode, INVOKEVIRTUAL (182) among them, is handled by
	        // rewriteSpecialCall.
	        this.rewriteSpecialCall(owner, name, desc);
	    }
	}


    private void rewriteInterfaceCall(String owner, String name, String desc) 
    {
        // The direct path is tried only when optimization is allowed; otherwise the call always
        // takes the dynamic path below.
        if (VerifyChecker.optimizationAllowed) {
            try {
                // This local is the call's owner type, not the class being rewritten that the
                // field holds.
                Class clazz = this.classLoaderHolder.getClassLoader().loadClass(owner.replace('/', '.'));
                Class[] paramz = ClassResolver.toClasses(TypeDescriptor.getArgumentTypes(desc), this.classLoaderHolder.getClassLoader());
                try {
                    // getMethod finds public methods, inherited ones included; when it resolves,
                    // the original INVOKEINTERFACE is emitted unchanged.
                    clazz.getMethod(name, paramz);
                    this.writer.visitMethodInsn(185, owner, name, desc);
                    return;
                } catch (NoSuchMethodException e) {
                    // fall back to the dynamic invocation below
                }
            } catch (NoClassDefFoundError e) {
                // A loading failure is logged and the instruction is kept as it is instead of
                // aborting the rewrite.
                LogFacade.log("JavaRebel: A non-fatal exception has occurred, it may mean that this dependency is missing - " + e.getMessage());
                LogFacade.error(e);
                this.writer.visitMethodInsn(185, owner, name, desc);
                return;
            } catch (ClassNotFoundException e) {
                LogFacade.log("JavaRebel: A non-fatal exception has occurred, it may mean that this dependency is missing - " + e.getMessage());
                LogFacade.error(e);
                this.writer.visitMethodInsn(185, owner, name, desc);
                return;
            }
        }
        // Reached when optimization is off or the owner has no such method; the arguments are
        // unpacked before the helper emits the invocation.
        ClassBytecodeHelper.emitUnpackArguments(this.writer, desc);
        // A bypass needs all three VerifyChecker flags; the final true is what sets it apart from
        // the form used in rewriteSpecialCall.
        if (VerifyChecker.optimizationAllowed && VerifyChecker.sameClassLoader && VerifyChecker.bypassAllowed) {
            ClassBytecodeHelper.emitBypassInvoke(this.writer, this.classLoaderHolder, owner, name, desc, true);
        } else {
            ClassBytecodeHelper.emitInvokeVirtual(this.writer, this.classLoaderHolder, owner, name, desc);
        }
    }

    
	private void rewriteInit(final String owner, final String desc) 
    {
        try {
            // If hasConstructor reports true, or the check fails with RedefinitionException, the
            // plain constructor call is kept.
            if(ClassResolver.hasConstructor(this.classLoaderHolder, owner, desc)) 
            {
                //without __init__ rewrite, leave constructor&super calls untouched
                    this.writer.visitMethodInsn(183, owner, "<init>", desc);
                    return;
            }
        } catch (RedefinitionException re) {
            this.writer.visitMethodInsn(183, owner, "<init>", desc);
            return;
        }
        
        try {
            // Owners outside the managed set keep their plain call, and a missing owner class is
            // logged and handled the same way.
            if(!this.classLoaderHolder.isManaged(this.classLoaderHolder.getClassLoader().loadClass(owner.replace('/', '.')))) {
                //without __init__ rewrite, leave constructor&super calls untouched
                super.visitMethodInsn(183, owner, "<init>", desc);
                return;
            }
        } catch (ClassNotFoundException e) {
            LogFacade.log("JavaRebel: A non-fatal exception has occurred, it may mean that this dependency is missing - " + e.getMessage());
            LogFacade.error(e);
            super.visitMethodInsn(183, owner, "<init>", desc);
            return;
        }        
        
        // The receiver is prepended as an extra first argument, so owner "p/A" with desc "(I)V"
        // gives newDesc "(Lp/A;I)V" for the static __init__ call on the owner.
        TypeDescriptor[] argz = TypeDescriptor.getArgumentTypes(desc);
        TypeDescriptor[] args = new TypeDescriptor[argz.length + 1];
        args[0] = TypeDescriptor.getObjectType(owner);
        System.arraycopy(argz, 0, args, 1, argz.length);
        String newDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), args);
        // Arguments are unpacked according to newDesc, which includes the receiver, before the
        // static __init__ invocation is emitted.
        ClassBytecodeHelper.emitUnpackArguments(this.writer, newDesc);
        ClassBytecodeHelper.emitInvokeStatic(this.writer, this.classLoaderHolder, owner, "__init__", newDesc);
    }

    public void rewriteCall(final String owner, final String name, final String desc) 
    {
        // Only calls whose owner is exactly the class being rewritten take the self-call path;
        // calls to any other owner, superclasses included, go through rewriteVirtualCall.
        if(owner.equals(this.className)) 
        {
            this.rewriteSelfCall(owner, name, desc);
        } else {
            this.rewriteVirtualCall(owner, name, desc);
        }
        
    }
    
    private void rewriteSelfCall(final String owner, final String name, final String desc) 
    {
        ClassInfo currentInfo = this.classLoaderHolder.getClassInfo(owner);

        String internalName = currentInfo.getInternalName();
        TypeDescriptor[] argz = TypeDescriptor.getArgumentTypes(desc);
        TypeDescriptor[] args = new TypeDescriptor[argz.length + 1];
        args[0] = TypeDescriptor.getObjectType(owner);
        System.arraycopy(argz, 0, args, 1, argz.length);
        // The receiver becomes the first parameter: owner "p/C", name "m" and desc "(J)I" give an
        // INVOKESTATIC of m with "(Lp/C;J)I" on the ClassInfo's internal name rather than on the
        // owner.
        String newDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), args);
        super.visitMethodInsn(184, internalName, name, newDesc);
    }
    
    
    private void rewriteVirtualCall(final String owner, final String name, final String desc) 
    {
        if(VerifyChecker.optimizationAllowed) 
        {
            // The ClassInfo looked up here is the one for the class being rewritten, not for the
            // call's owner.
            ClassInfo targetInfo = this.classLoaderHolder.getClassInfo(this.className);
            if (targetInfo.isRebelClass()) 
            {
                try {
                    // Probes for a declared method named "___" plus the name, whose parameters are
                    // those of desc extended with a Class parameter by appendParameter;
                    // NoSuchMethodException drops to the fallback below, and SecurityException is
                    // rethrown wrapped.
                    this.clazz.getDeclaredMethod("___" + name, ClassResolver.toClasses(
                            TypeDescriptor.getArgumentTypes(ClassResolver.appendParameter(TypeDescriptor.getDescriptor(classClass == null ? (classClass = classForName("java.lang.Class")) : classClass), desc)), 
                            this.classLoaderHolder.getClassLoader()));
                    // When the probe succeeds, the __REBEL_CLASS__ static field of the class is
                    // pushed as the extra Class argument, and the "___" method is then called
                    // virtually with the extended descriptor.
                    this.writer.visitFieldInsn(178, className, "__REBEL_CLASS__", TypeDescriptor.getDescriptor(classClass == null ? (classClass = classForName("java.lang.Class")) : classClass));
                    this.writer.visitMethodInsn(182, className, "___" + name, ClassResolver.appendParameter(TypeDescriptor.getDescriptor(classClass == null ? (classClass = classForName("java.lang.Class")) : classClass), desc));
                    
                    return;
                } catch (SecurityException e) {
                    throw ReloadException.wrap(e);
                } catch (NoSuchMethodException e) {
                    
                }
            }
        }

        // In every other case the arguments are unpacked and the helper emits a super invocation
        // that gets both the current class and the original owner.
        ClassBytecodeHelper.emitUnpackArguments(this.writer, desc);
        ClassBytecodeHelper.emitInvokeSuper(this.writer, this.classLoaderHolder, this.className, owner, name, desc);

    }


    public void rewriteStaticCall(final String owner, final String name, final String desc) 
    {
        if(VerifyChecker.optimizationAllowed) {
            try {
                // The true flag asks for a static method; a non-null owner redirects the call to
                // that class, with its dotted name turned back into an internal name.
                Class resolvedOwner = ClassResolver.findMethodOwner(this.classLoaderHolder, this.clazz, owner, name, desc, true);
                if (resolvedOwner != null) {
                    super.visitMethodInsn(184, resolvedOwner.getName().replace('.', '/'), name, desc);
                    return;
                }
            } catch (RedefinitionException e) {
                //could not resolve, keep the original owner
                super.visitMethodInsn(184, owner, name, desc);
                return;
            }
        } 
        ClassBytecodeHelper.emitUnpackArguments(writer, desc);
        ClassBytecodeHelper.emitInvokeStatic(this.writer, this.classLoaderHolder, owner, name, desc);
    }


    
    
    
    private void rewriteSpecialCall(final String owner, final String name, final String desc) 
    {
        if(VerifyChecker.optimizationAllowed) {
            try {
                // Resolves as rewriteStaticCall does, but with false for an instance method, and
                // the redirected call is emitted as INVOKEVIRTUAL (182).
                Class resolvedOwner = ClassResolver.findMethodOwner(this.classLoaderHolder, this.clazz, owner, name, desc, false);
                
                if (resolvedOwner != null) {
                    super.visitMethodInsn(182, resolvedOwner.getName().replace('.', '/'), name, desc);
                    return;
                }
            } catch (RedefinitionException e) {
                //could not resolve, keep the original owner
                super.visitMethodInsn(182, owner, name, desc);
                return;
            }
        } 
        
        Class clazz = null;
        
        try {
            // Unlike the other rewrites, a missing owner class here is not logged but rethrown as
            // RebelWrapperException.
            clazz = this.classLoaderHolder.getClassLoader().loadClass(owner.replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new RebelWrapperException(e);
        }

        ClassBytecodeHelper.emitUnpackArguments(writer, desc);

        // The bypass needs the three VerifyChecker flags and hasRebelBypass on the owner class;
        // otherwise the helper emits a virtual invocation.
        if (VerifyChecker.optimizationAllowed && VerifyChecker.sameClassLoader && VerifyChecker.bypassAllowed && RebelReflection.hasRebelBypass(clazz)) {
            ClassBytecodeHelper.emitBypassInvoke(this.writer, this.classLoaderHolder, owner, name, desc, false);
        } else {
            ClassBytecodeHelper.emitInvokeVirtual(this.writer, this.classLoaderHolder, owner, name, desc);
        }
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) 
    {
        Class finalOwner, type;
        try {
            // Owner and field type are loaded first; a ClassNotFoundException from either is
            // logged and the instruction is kept unchanged.
            finalOwner = this.classLoaderHolder.getClassLoader().loadClass(owner.replace('/', '.'));
            type = ClassResolver.toClass(TypeDescriptor.getType(desc), this.classLoaderHolder.getClassLoader());

            // GETSTATIC or PUTSTATIC
            boolean isStatic = opcode == 178 || opcode == 179;
            // A static access on an unmanaged owner is emitted directly, with the owner name taken
            // from the loaded class.
            if(isStatic && !this.classLoaderHolder.isManaged(finalOwner)) {
                super.visitFieldInsn(opcode, finalOwner.getName().replace('.', '/'), name, desc);
                return;
            }
            try {
                // A non-null owner from findFieldOwner makes the access direct against that class;
                // only a null result reaches the switch below.
                Class resolvedOwner = ClassResolver.findFieldOwner(this.clazz, 
                                                                   this.classLoaderHolder.getClassLoader().loadClass(owner.replace('/', '.')), 
                                                                   name, type, isStatic);
                if (resolvedOwner != null) {
                    super.visitFieldInsn(opcode, resolvedOwner.getName().replace('.', '/'), name, desc);
                    return;
                }
            } catch (RedefinitionException e) {
                //could not resolve, keep the original owner
                super.visitFieldInsn(opcode, owner, name, desc);
                return;
            }          
        } catch (ClassNotFoundException e) {
            LogFacade.log("JavaRebel: A non-fatal exception has occurred, it may mean that this dependency is missing - " + e.getMessage());
            LogFacade.error(e);
            this.writer.visitFieldInsn(opcode, owner, name, desc);
            return;
        }
        
        switch(opcode) {
            case 178: // GETSTATIC
                this.rewriteGetStatic(opcode, owner, name, desc);
                break;
            case 179: // PUTSTATIC
                this.rewritePutStatic(opcode, owner, name, desc);
                break;
            case 180: // GETFIELD
                this.rewriteGetField(opcode, owner, name, desc);
                break;
            case 181: // PUTFIELD
                this.rewritePutField(opcode, owner, name, desc);
                break;
        }
    }
    
    
    private void rewriteGetStatic(final int opcode, final String owner, final String name, final String desc) 
    {
        // a primitive field type throws NoSuchFieldException at runtime, any other pushes null
        Class clazz = ClassResolver.findPrimitive(TypeDescriptor.getType(desc).getClassName());
        // For example, desc "I" has the class name "int" and takes the throw branch, while
        // "Ljava/lang/String;" takes the branch that pushes null.
        if(clazz != null) {
            // The usual sequence: new, dup so one reference outlives the constructor call, push
            // the message, call the String constructor, then throw.
            this.writer.newInstance(TypeDescriptor.getType(noSuchFieldExceptionClass == null ? (noSuchFieldExceptionClass = classForName("java.lang.NoSuchFieldException")) : noSuchFieldExceptionClass));
            this.writer.dup();
            this.writer.visitLdcInsn("Field '" + name + " not found in '" + owner.replace('/', '.') + "'!");
            this.writer.visitMethodInsn(183, TypeDescriptor.getType(noSuchFieldExceptionClass == null ? (noSuchFieldExceptionClass = classForName("java.lang.NoSuchFieldException")) : noSuchFieldExceptionClass).getInternalName(), "<init>", "(Ljava/lang/String;)V");
            this.writer.throwException();
        } else {
            this.writer.push((TypeDescriptor) null);
        }
	}

	/**
	 * The read goes through getFieldValue with the target object, owner, name and desc. The Object
	 * result is cast back to the field's type.
	 */
	private void rewriteGetField(final int opcode, final String owner, final String name, final String desc) 
	{	    
	    ClassBytecodeHelper.emitRuntimeField(this.writer, this.classLoaderHolder);
		// emitRuntimeField leaves the receiver for the RebelRuntime call above the target object;
		// the swap moves it below, so the target becomes getFieldValue's first argument.
		this.writer.swap(); 
		this.writer.visitLdcInsn((Object) owner);
		this.writer.visitLdcInsn((Object) name);
		this.writer.visitLdcInsn((Object) desc);
		this.writer.visitMethodInsn(182, TypeDescriptor.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.RebelRuntime")) : fieldHelperClass), "getFieldValue",
        "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
		this.writer.checkCast(TypeDescriptor.getType(desc));
	}

	private void rewritePutStatic(final int opcode, final String owner, final String name, final String desc) 
	{
	    // The value being stored is taken off the stack and no store is emitted; long and double
	    // take two stack slots, so size 2 needs pop2.
	    if (TypeDescriptor.getType(desc).getSize() == 2) {
	        this.writer.pop2();
	    } else {
	        this.writer.pop();
	    }
	}


	private void rewritePutField(final int opcode, final String owner, final String name, final String desc) 
	{
	    // With the stack at [target, value], box and emitRuntimeField give [target, boxed,
	    // runtime]; dupX2 gives [runtime, target, boxed, runtime], and pop leaves [runtime,
	    // target, boxed], the receiver and first two arguments of setFieldValue.
	    this.writer.box(TypeDescriptor.getType(desc));
	    ClassBytecodeHelper.emitRuntimeField(this.writer, this.classLoaderHolder);
	    this.writer.dupX2();
	    this.writer.pop();
		this.writer.visitLdcInsn((Object) owner);
		this.writer.visitLdcInsn((Object) name);
		this.writer.visitLdcInsn((Object) desc);
		this.writer.visitMethodInsn(182, TypeDescriptor.getInternalName(fieldHelperClass == null ? (fieldHelperClass = classForName("com.talnolio.javarebel.RebelRuntime")) : fieldHelperClass), "setFieldValue",
        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	}

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError with the same message, so the lazy
     * class caches can be filled inside expressions that throw no checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
