/*
 * Rewrites one method's bytecode as it streams through a visitor chain, forwarding each
 * instruction either unchanged, retargeted, or replaced by generated dispatch code. A synchronized
 * method loses its implicit locking in favour of explicit monitorenter/monitorexit: visitCode
 * takes the lock, visitInsn releases it before every return, and visitMaxs appends a catch-all
 * handler that releases it and rethrows. Method calls and field accesses are checked against the
 * classes the context's loader currently sees. When a target still resolves, the instruction is
 * retargeted to the owner that declares it. When it does not resolve, arguments are packed and
 * routed through BytecodeHelper dispatch helpers, or field reads and writes become calls to
 * getFieldValue/setFieldValue.
 */
package com.talnolio.javarebel;

public final class MethodRewritingAdapter extends MethodAdapter implements Opcodes {

  /**
   * Supplies the class loader, class versions, reloadability checks and the switches for
   * constructor rewriting and interface dispatch.
   */
  private final M                 context;
  /**
   * Built over the wrapped visitor rather than over this adapter, so code emitted through it is
   * not sent back through these overrides.
   */
  private final CodeEmitter      writer;
  /**
   * Kept in internal slash form and converted with replace('/', '.') wherever a loadable class
   * name or class constant is needed.
   */
  private final String            className;

  /**
   * Resolved once here and used as the starting point for every method and field owner lookup
   * below.
   */
  private final Class             loadedClass;

  /**
   * True when the method is synchronized. It makes visitCode, visitInsn and visitMaxs emit
   * explicit locking.
   */
  private final boolean           inRebelProjectFlag;
  private final boolean           staticFlag;
  /**
   * startLabel is marked right after monitorenter and handlerLabel after all body code, so the
   * catch-all range covers the whole original body but neither the lock acquisition nor the
   * handler itself.
   */
  private final Label startLabel   = new Label();
  private final Label handlerLabel = new Label();
  
  public MethodRewritingAdapter(
    MethodVisitor methodVisitor,
    String className, 
    M context, 
    int access, String name, String desc
    
  ) {
    super(methodVisitor);
    this.context = context;
    this.writer = new CodeEmitter(methodVisitor, access, null, desc);
    this.className = className;

    boolean isRebelProject;
    try {
      // If the context loader cannot find the class, construction fails with a RuntimeException,
      // so no adapter exists for an unloadable class.
      loadedClass = this.context.getClassLoader().loadClass(className.replace('/', '.'));
      // ACC_SYNCHRONIZED
      isRebelProject = (access & 0x20) != 0;
    } catch(ClassNotFoundException e) {
      throw new RuntimeException(e);
    }

    this.inRebelProjectFlag = isRebelProject;

    // ACC_STATIC
    this.staticFlag = ((access & 8) != 0);
  }

  public final void visitCode() {
    super.visitCode();
    if (this.inRebelProjectFlag) {
      // lock on the class for static methods, on this otherwise
      if (this.staticFlag) {
        BytecodeHelper.pushClassConstant(writer, this.className.replace('/', '.'));
      } else
		writer.visitVarInsn(25, 0); // ALOAD 0
      // The lock is taken before startLabel is marked, so an exception from monitorenter is not
      // caught by the handler that would try to release it.
      writer.monitorEnter();
      writer.mark(startLabel);
    }
  }

  public final void visitMaxs(int maxStack, int maxLocals) {
    if (this.inRebelProjectFlag) {
      // release the lock and rethrow when the method exits with an exception
      writer.mark(handlerLabel);
      if (this.staticFlag) {
        BytecodeHelper.pushClassConstant(writer, this.className.replace('/', '.'));
      } else
        writer.visitVarInsn(25, 0); // ALOAD 0
      writer.monitorExit();
      writer.throwException();
      writer.visitTryCatchBlock(startLabel, handlerLabel, handlerLabel, null);
    }
    super.visitMaxs(maxStack, maxLocals);
  }
  
  public final void visitInsn(int opcode) {
    // IRETURN .. RETURN
    if ((opcode >= 172) && (opcode <= 177)) {
      if (this.inRebelProjectFlag) {
        if (this.staticFlag) {
          BytecodeHelper.pushClassConstant(writer, this.className.replace('/', '.'));
        } else
          writer.visitVarInsn(25, 0); // ALOAD 0
        writer.monitorExit();
      }
    }
    super.visitInsn(opcode);
  }
  
  public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    // Only the debug name changes; the slot index and range are passed through as given.
    if(name.equals("this")) name = "that";
    super.visitLocalVariable(name, desc, signature, start, end, index);
  }
  
  public final void visitMethodInsn(int opcode, String owner, String name, String desc) {
  	if(ClassNameMapper.isMapped(owner)){
  		if(owner.equals(className)){
  			String newOwner=context.getClassVersion(className).getImplementationClassName();
  			// Instance calls gain the receiver as an explicit first parameter so they can become
  			// static calls on the implementation class. For example, "(I)V" on a/B becomes
  			// "(La/B;I)V". Static calls keep their descriptor.
  			if(opcode!=184){ // INVOKESTATIC
  				TypeDescriptor argStates[]=TypeDescriptor.getArgumentTypes(desc);
  				TypeDescriptor newArgStates[]=new TypeDescriptor[argStates.length+1];
  				newArgStates[0]=TypeDescriptor.getObjectType(className);
  				System.arraycopy(argStates, 0, newArgStates, 1, argStates.length);
  				desc=TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArgStates);
  			}
  			super.visitMethodInsn(184, newOwner, name, desc);
  		}
  		else super.visitMethodInsn(opcode, ClassNameMapper.map(context,owner), name, desc);
  	} else if(owner.charAt(0)=='['){
  		// Array-typed owners are forwarded before any class loading is attempted.
  		super.visitMethodInsn(opcode, owner, name, desc);
  	} else
    if(opcode==183){ // INVOKESPECIAL
      if("<init>".equals(name)){
      	// Constructor calls are left alone unless the current class is reloadable and constructor
      	// rewriting is switched on.
      	if(!context.isReloadable(loadedClass) || !context.isConstructorRewriteEnabled()){
          super.visitMethodInsn(opcode, owner, name, desc);
        } else {
          try {
            // If the constructor exists, or it cannot be resolved, the plain INVOKESPECIAL is
            // kept. Only a confirmed-missing constructor reaches the dispatch code below.
            if(BytecodeHelper.constructorExists(context, owner, desc)){
              writer.visitMethodInsn(183, owner, "<init>", desc);
              return;
            }
          } catch (ResolutionException npe) {
            writer.visitMethodInsn(183, owner, "<init>", desc);
            return;
          }
        	// The owner type is prepended so the target object travels as the first packed
        	// argument to the "__init__" static dispatch. For example, "(I)V" on a/B becomes
        	// "(La/B;I)V".
        	TypeDescriptor argStates[]=TypeDescriptor.getArgumentTypes(desc);
        	TypeDescriptor newArgStates[]=new TypeDescriptor[argStates.length+1];
        	newArgStates[0]=TypeDescriptor.getObjectType(owner);
        	System.arraycopy(argStates, 0, newArgStates, 1, argStates.length);
        	desc=TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArgStates);
          BytecodeHelper.packArguments(writer, desc);
          BytecodeHelper.emitStaticDispatch(writer, context, owner,"__init__",desc);
        }
      } else {
        // A non-constructor INVOKESPECIAL on the class itself becomes a static call on the
        // implementation class, with the receiver as an added first parameter.
        if(owner.equals(className)){
            String newOwner=context.getClassVersion(owner).getImplementationClassName();
            TypeDescriptor argStates[]=TypeDescriptor.getArgumentTypes(desc);
            TypeDescriptor newArgStates[]=new TypeDescriptor[argStates.length+1];
            newArgStates[0]=TypeDescriptor.getObjectType(owner);
            System.arraycopy(argStates, 0, newArgStates, 1, argStates.length);
            desc=TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArgStates);
            super.visitMethodInsn(184, newOwner, name, desc);
        } else {
        	ClassVersion selfVersion=context.getClassVersion(className);
        	// A super call goes through a generated "___"-prefixed accessor when the class version
        	// has them. Otherwise the arguments are packed and a super dispatch is emitted.
        	if(selfVersion.hasSuperAccessors()){
        		writer.visitMethodInsn(182, className,"___"+name, desc);
        	} else {
	            BytecodeHelper.packArguments(writer, desc);
	           	BytecodeHelper.emitSuperDispatch(writer, context, className, owner, name, desc);
        	}
        }
      }
    } else if (opcode == 184) { // INVOKESTATIC
      if(owner.equals(className)){
  			super.visitMethodInsn(184, context.getClassVersion(className).getImplementationClassName(), name, desc);
  		} else {
  			Class caller;
        try {
          // A missing owner is logged, not fatal, and the call is kept as written.
          caller = context.getClassLoader().loadClass(owner.replace('/', '.'));
        } catch (ClassNotFoundException cnf) {
          RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + cnf.getMessage());
          RebelLogger.logStackTrace(cnf);
          writer.visitMethodInsn(184, owner, name, desc);
          return;
        }
  			if(!context.isReloadable(caller)){
  				super.visitMethodInsn(opcode, owner, name, desc);
  			} else {
	  			try {
	  				// If the lookup returns an owner, the call is retargeted to it. If it throws
	  				// ResolutionException, the original call is kept. If it returns null,
	  				// execution falls through to packed static dispatch.
	  				caller = BytecodeHelper.findMethodOwner(context, loadedClass, owner, name, desc);
	  				if(caller!=null) {
		  				super.visitMethodInsn(opcode, caller.getName().replace('.', '/'), name, desc);
		  				return;
	  				}
	  			} catch (ResolutionException npe) {
	  				super.visitMethodInsn(opcode, owner, name, desc);
	  				return;
	  			}
	  			BytecodeHelper.packArguments(writer, desc);
	  			BytecodeHelper.emitStaticDispatch(writer, context, owner, name, desc);
  			}
  		}
    } else if (opcode == 185) { // INVOKEINTERFACE
      try {
        Class clazz = context.getClassLoader().loadClass(owner.replace('/', '.'));
        Class args[] = BytecodeHelper.toClasses(TypeDescriptor.getArgumentTypes(desc), context.getClassLoader());
        try {
          // getMethod looks only at public methods, including inherited ones. A match keeps the
          // plain INVOKEINTERFACE.
          clazz.getMethod(name, args);
          writer.visitMethodInsn(185, owner, name, desc);
          return;
        } catch (NoSuchMethodException nsme) {
          // not declared on the loaded interface, dispatched below
        }
      } catch (NoClassDefFoundError err) {
        RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + err.getMessage());
        RebelLogger.logStackTrace(err);
        this.writer.visitMethodInsn(185, owner, name, desc);
        return;
      } catch (ClassNotFoundException cnf) {
        RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + cnf.getMessage());
        RebelLogger.logStackTrace(cnf);
        this.writer.visitMethodInsn(185, owner, name, desc);
        return;
      }
      BytecodeHelper.packArguments(writer, desc);
      // Interface dispatch is used only when it is both enabled and supported. Otherwise the call
      // falls back to virtual dispatch.
      if (context.isInterfaceDispatchEnabled() && context.isInterfaceDispatchSupported()) {
      	BytecodeHelper.emitInterfaceDispatch(writer, context, owner, name, desc);
      } else {
      	BytecodeHelper.emitVirtualDispatch(writer, context, owner, name, desc);
      }
    } else {
      // Any remaining opcode is treated as a virtual call, and the retargeted or fallback
      // instruction is always emitted as 182 (INVOKEVIRTUAL).
      try {
        Class clazz = BytecodeHelper.findMethodOwner(context, loadedClass, owner, name, desc);
        if(clazz!=null) {
        	super.visitMethodInsn(182, clazz.getName().replace('.','/'), name, desc);
        	return;
        }
      } catch (ResolutionException npe) {
        super.visitMethodInsn(182, owner, name, desc);
        return;
      }
      BytecodeHelper.packArguments(writer, desc);
      BytecodeHelper.emitVirtualDispatch(writer, context, owner, name, desc);
    }
  }

  public final void visitFieldInsn(int opcode, String owner, String name, String desc) {
  	if(ClassNameMapper.isMapped(owner)){
  		// Mapped owners only get their name mapped, with no resolution checks.
  		super.visitFieldInsn(opcode, ClassNameMapper.map(context,owner),name, desc);
  		return;
  	}
  	try {
  		Class caller = context.getClassLoader().loadClass(owner.replace('/', '.'));
  		Class field = BytecodeHelper.toClass(TypeDescriptor.getType(desc), context.getClassLoader());

      // GETSTATIC or PUTSTATIC
      boolean isStaticField = opcode == 178 || opcode == 179;
      // A static access on a non-reloadable class is emitted without resolving its owner.
      if(isStaticField && !context.isReloadable(caller)) {
        super.visitFieldInsn(opcode, caller.getName().replace('.', '/'),name, desc);
        return;
      }
      try {
        // A non-null result retargets the access to the declaring class, and ResolutionException
        // keeps the original. Only a null result reaches the switch below.
        caller = BytecodeHelper.findFieldOwner(loadedClass, context.getClassLoader().loadClass(owner.replace('/', '.')), name, field, isStaticField);
        if(caller!=null) {
          super.visitFieldInsn(opcode,caller.getName().replace('.', '/'),name, desc);
          return;
        }
      } catch (ResolutionException npe) {
        super.visitFieldInsn(opcode, owner, name, desc);
        return;
      }
  	} catch(ClassNotFoundException cnf) {
      RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + cnf.getMessage());
      RebelLogger.logStackTrace(cnf);
  		writer.visitFieldInsn(opcode, owner, name, desc);
  		return;
  	}
    switch (opcode) {
      case 178 : // GETSTATIC
        // When the field type is known to lookupType, the read throws NoSuchFieldException.
        // Otherwise it pushes a null constant as the read value.
        if (BytecodeHelper.lookupType(TypeDescriptor.getType(desc).getClassName()) != null) {
          writer.newInstance(TypeDescriptor.getType(noSuchFieldExceptionClass==null?(noSuchFieldExceptionClass=classForName("java.lang.NoSuchFieldException")):noSuchFieldExceptionClass));
      	  writer.dup();
          writer.push("Field '" + name + " not found in '" + owner.replace('/', '.') + "'!");
          writer.visitMethodInsn(183,TypeDescriptor.getType(noSuchFieldExceptionClass==null?(noSuchFieldExceptionClass=classForName("java.lang.NoSuchFieldException")):noSuchFieldExceptionClass).getInternalName(),"<init>","(Ljava/lang/String;)V");
          writer.throwException();
          break;
        }
        writer.push((TypeDescriptor) null);
        return;
      case 179 : // PUTSTATIC
      	// The value to store is discarded. Long and double values take two stack slots and need
      	// pop2.
      	if(TypeDescriptor.getType(desc).getSize()==2)
      		writer.pop2();
      	else
      		writer.pop();
      	break;
      case 180 : // GETFIELD
        // Stack goes from [obj] to [obj, runtime], and swap gives [runtime, obj] so obj becomes
        // the first argument after the receiver. The Object result is then unboxed to the field's
        // type.
        BytecodeHelper.loadRuntime(writer, context);
        writer.swap();
        writer.visitLdcInsn(owner);
        writer.visitLdcInsn(name);
        writer.visitLdcInsn(desc);
        writer.visitMethodInsn(182, 
          TypeDescriptor.getInternalName(fieldHelperClass==null?(fieldHelperClass = classForName("com.talnolio.javarebel.M")):fieldHelperClass),
          "getFieldValue", 
          "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;"
        );
        writer.unbox(TypeDescriptor.getType(desc));
        break;
      case 181 : // PUTFIELD
      	// Boxing first makes the value one slot wide, which dupX2 needs. [obj, boxed, runtime]
      	// becomes [runtime, obj, boxed, runtime], and pop leaves [runtime, obj, boxed] before the
      	// three strings are pushed.
      	writer.box(TypeDescriptor.getType(desc));
        BytecodeHelper.loadRuntime(writer, context);
        writer.dupX2();
        writer.pop();
        writer.visitLdcInsn(owner);
        writer.visitLdcInsn(name);
        writer.visitLdcInsn(desc);
        writer.visitMethodInsn(182, 
          TypeDescriptor.getInternalName(fieldHelperClass==null?(fieldHelperClass = classForName("com.talnolio.javarebel.M")):fieldHelperClass), 
          "setFieldValue",
          "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
        );
        break;
    }
  }
  
  public final void visitTypeInsn(int opcode, String type){
    // Only NEW gets a mapped type name; other type instructions keep theirs.
    if(opcode==187 && ClassNameMapper.isMapped(type)) // NEW
      super.visitTypeInsn(opcode, ClassNameMapper.map(context,type));
    else
      super.visitTypeInsn(opcode, type);
  }

  /**
   * Filled lazily on first use by the field-rewriting code and reused afterwards.
   */
  private static Class noSuchFieldExceptionClass;
  private static Class fieldHelperClass;
  /**
   * Turns a lookup failure into an unchecked NoClassDefFoundError so callers need no checked
   * handling.
   */
  private static Class classForName(String n){
  	try {
  		return Class.forName(n);
  	} catch (ClassNotFoundException e){
  		throw new NoClassDefFoundError(e.getMessage());
  	}
  }
}
