/*
 * Rewrites the bytecode of one method as it streams to the wrapped writer, deciding for each call
 * and field access whether to keep a direct instruction or replace it with code that goes through
 * runtime helpers. The constructor loads the class owning the method through the runtime's class
 * loader, so that class must be loadable before any instruction arrives. For synchronized methods
 * a hook is emitted at code start, before each return and in a catch-all handler added at
 * visitMaxs, each time after pushing the class object (static methods) or local 0 (instance
 * methods). Accesses whose class is reported not reloadable, or whose target a lookup locates,
 * stay direct; the rest become boxed-argument helper calls or runtime field accessors.
 */
package com.talnolio.javarebel;

/**
 * Rewrites method invocations and field accesses so that they are routed through the JavaRebel runtime.
 */
public final class ReflectionRewritingVisitor extends MethodAdapter implements Opcodes {
  // fields
  private final RebelRuntime classLoaderSource;
  /**
   * Instructions sent through this builder go to the wrapped writer, not to this class's
   * overridden visit methods, so emitted helper code is not rewritten again.
   */
  private final CodeBuilder methodWriter;
  private final String ownerName;
  /**
   * Resolved once in the constructor and passed as the context class to the method and field owner
   * lookups.
   */
  private final Class ownerClass;
  private final boolean synchronizedMethod;
  private final boolean staticMethod;
  /**
   * startLabel and endLabel bound the range covered by the catch-all handler for synchronized
   * methods; endLabel also marks where that handler starts.
   */
  private final Label startLabel = new Label();
  private final Label endLabel = new Label();

  public ReflectionRewritingVisitor(final MethodVisitor writer, final String ownerName, final RebelRuntime classLoaderSource,
                                    final int access, final String name, final String desc) {
    super(writer);
    this.classLoaderSource = classLoaderSource;
    methodWriter = new CodeBuilder(writer, access, desc);
    this.ownerName = ownerName;
    try {
      // Slashes become dots, e.g. a/b/C loads as a.b.C; a ClassNotFoundException is rethrown
      // unchecked, so the visitor cannot be built for an owner the runtime's loader cannot find.
      ownerClass = this.classLoaderSource.getClassLoader().loadClass(ownerName.replace('/', '.'));
      synchronizedMethod = (access & Constants.ACC_SYNCHRONIZED) != 0;
    } catch (ClassNotFoundException e) {
      throw new RebelRuntimeException(e);
    }
    staticMethod = (access & Constants.ACC_STATIC) != 0;
  }

  /**
   * The lock object is pushed and the hook start marked before startLabel, so the handler range
   * covers the whole original body.
   */
  public final void visitCode() {
    super.visitCode();
    
    if (synchronizedMethod) {
      if (staticMethod) {
        BytecodeEmitHelper.emitClassForName(methodWriter, ownerName.replace('/', '.'));
      } else {
        methodWriter.varInsn(Opcodes.ALOAD, 0);
      }
      methodWriter.markHookStart();
      methodWriter.visitLabel(startLabel);
    }    
  }

  /**
   * At endLabel the hook runs with the lock object pushed, then the top of the stack is thrown
   * again; the try-catch entry with a null type catches any throwable from startLabel to endLabel,
   * so the hook runs before the exception propagates.
   */
  public final void visitMaxs(int maxStack, int maxLocals) {
    if (synchronizedMethod) {
      methodWriter.visitLabel(endLabel);

      if (staticMethod) {
        BytecodeEmitHelper.emitClassForName(methodWriter, ownerName.replace('/', '.'));
      } else {
        methodWriter.varInsn(Opcodes.ALOAD, 0);
      }

      methodWriter.invokeHook();

      methodWriter.throwTop();

      methodWriter.visitTryCatch(startLabel, endLabel, endLabel, null);
    }
    
    super.visitMaxs(maxStack, maxLocals);
  }     

  public final void visitInsn(int opcode) {
      // IRETURN through RETURN is the contiguous range of return opcodes, so every kind of return
      // in a synchronized method runs the hook just before the return instruction is written.
      if (opcode >= Opcodes.IRETURN && opcode <= Opcodes.RETURN && synchronizedMethod) {
        if (staticMethod) {
          BytecodeEmitHelper.emitClassForName(methodWriter, ownerName.replace('/', '.'));
        } else {
          methodWriter.varInsn(Opcodes.ALOAD, 0);
        }
        methodWriter.invokeHook();
      }
      
      super.visitInsn(opcode);

  }
  /**
   * Renames a local variable named 'this' to 'that'.
   */
  public final void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    String lname = name.equals("this") ? "that" : name;
    super.visitLocalVariable(lname, desc, signature, start, end, index);
  }

  /**
   * Dispatches on the opcode: constructor calls, other INVOKESPECIAL calls, static, interface and
   * virtual calls each choose between a direct instruction and a helper route. A failed lookup
   * keeps the call unchanged, and a missing class is logged and the call kept, except in the
   * virtual branch, which rethrows.
   */
  public final void visitMethodInsn(final int opcode, final String owner, final String name, final String signature) {
    // array types are passed through unchanged
    if (owner.charAt(0) == '[') {
      super.visitMethodInsn(opcode, owner, name, signature);
      return;
    }

    if (opcode == Opcodes.INVOKESPECIAL) {
      if ("<init>".equals(name)) {
        // This checks the class being rewritten, not the constructed class; constructor calls stay
        // direct if it is not reloadable or verification is off.
        if (!classLoaderSource.isReloadable(ownerClass) || !RebelBootstrap.verifyEnabled) {
          super.visitMethodInsn(opcode, owner, name, signature);
          return;
        }

        try {
          // A constructor that is found, or a check that fails, keeps the original INVOKESPECIAL.
          if (ReflectionUtils.constructorExists(classLoaderSource, owner, signature)) {
            methodWriter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", signature);
            return;
          }
        } catch (RebelCheckedException e) {
          methodWriter.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", signature);
          return;
        }

        Class clazz;
        try {
          clazz = classLoaderSource.getClassLoader().loadClass(owner.replace('/', '.'));

          // Here the constructed class itself is checked for reloadability.
          if (!classLoaderSource.isReloadable(clazz)) {
            super.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", signature);
            return;
          }
        } catch (ClassNotFoundException e) {
          String msg = "JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage();
          RebelLogger.echo(msg);
          RebelLogger.error(e);
          super.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, "<init>", signature);
          return;
        }

        // The helper descriptor prepends the constructed type to the arguments, e.g.
        // (ILjava/lang/String;)V on owner a/B becomes (La/B;ILjava/lang/String;)V, keeping the
        // return type.
        JavaType[] argTypes = JavaType.getArgumentTypes(signature);
        JavaType[] namesArgTypes = new JavaType[argTypes.length + 1];
        namesArgTypes[0] = JavaType.getObjectType(owner);
        System.arraycopy(argTypes, 0, namesArgTypes, 1, argTypes.length);
        String methodDesc = JavaType.getMethodDescriptor(JavaType.getReturnType(signature), namesArgTypes);

        // Arguments are boxed, then a static helper named __init__ is invoked on the owner.
        BytecodeEmitHelper.emitArgsBoxing(methodWriter, methodDesc);
        BytecodeEmitHelper.emitStaticInvoke(methodWriter, classLoaderSource, owner, "__init__", methodDesc);
      } else if (owner.equals(ownerName)) {
        // invokespecial on the own class is redirected to a static method taking the instance as first argument
        String originalOwner = classLoaderSource.getDescriptor(owner).getName();
        JavaType[] argTypes = JavaType.getArgumentTypes(signature);
        JavaType[] namesArgTypes = new JavaType[argTypes.length + 1];
        namesArgTypes[0] = JavaType.getObjectType(owner);
        System.arraycopy(argTypes, 0, namesArgTypes, 1, argTypes.length);
        String methodDesc = JavaType.getMethodDescriptor(
          JavaType.getReturnType(signature), namesArgTypes);

        super.visitMethodInsn(Opcodes.INVOKESTATIC, originalOwner, name,
          methodDesc);
      } else if (classLoaderSource.getDescriptor(ownerName).isDelegated()) {
        // When the current class's descriptor is delegated, the call becomes a virtual call on the
        // current class to the name prefixed with three underscores, keeping the original
        // signature.
        methodWriter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ownerName, "___" + name, signature);
      } else {
        // Otherwise arguments are boxed and the super helper is given both the calling class and
        // the declared owner.
        BytecodeEmitHelper.emitArgsBoxing(methodWriter, signature);
        BytecodeEmitHelper.emitSuperInvoke(methodWriter, classLoaderSource, ownerName, owner, name, signature);
      }
    } else if (opcode == Opcodes.INVOKESTATIC) {
      Class clazz;
      try {
        clazz = classLoaderSource.getClassLoader().loadClass(owner.replace('/', '.'));
      } catch (ClassNotFoundException e) {
        String msg = "JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage();
        RebelLogger.echo(msg);
        RebelLogger.error(e);
        methodWriter.visitMethodInsn(Opcodes.INVOKESTATIC, owner, name, signature);
        return;
      }

      // or just leave as usual
      if (!classLoaderSource.isReloadable(clazz)) {
        super.visitMethodInsn(Opcodes.INVOKESTATIC, owner, name, signature);
        return;
      }

      try {
        Class methodOwner;
        // A non-null owner means a matching method was located, and the call is retargeted to that
        // class's internal name; null falls through to the boxed helper call.
        if ((methodOwner = ReflectionUtils.findMethodOwner(classLoaderSource, ownerClass, owner, name, signature)) != null) {
          super.visitMethodInsn(Opcodes.INVOKESTATIC, methodOwner.getName().replace('.', '/'), name, signature);
          return;
        }
      } catch (RebelCheckedException e) {
        super.visitMethodInsn(Opcodes.INVOKESTATIC, owner, name, signature);
        return;
      }

      BytecodeEmitHelper.emitArgsBoxing(methodWriter, signature);
      BytecodeEmitHelper.emitStaticInvoke(methodWriter, classLoaderSource, owner, name, signature);

    } else if (opcode == Opcodes.INVOKEINTERFACE) {
      try {
        // This local shadows the ownerClass field and holds the interface named by the
        // instruction.
        Class ownerClass = classLoaderSource.getClassLoader().loadClass(owner.replace('/', '.'));
        // getMethod with parameter types resolved through the runtime's loader finds a public
        // method with this exact signature; finding one keeps the interface call as is.
        Class[] parameterTypes = ReflectionUtils.resolveClasses(JavaType.getArgumentTypes(signature), classLoaderSource.getClassLoader());

        // methods the interface already declares are invoked directly
        try {
          ownerClass.getMethod(name, parameterTypes);
          methodWriter.visitMethodInsn(Opcodes.INVOKEINTERFACE, owner, name, signature);
          return;
        } catch (NoSuchMethodException e) {
          // continue gracefully
        }
      } catch (NoClassDefFoundError e1) {
        String msg = "JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e1.getMessage();
        RebelLogger.echo(msg);
        RebelLogger.error(e1);
        methodWriter.visitMethodInsn(Opcodes.INVOKEINTERFACE, owner, name, signature);
        return;
      } catch (ClassNotFoundException e1) {
        String msg = "JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e1.getMessage();
        RebelLogger.echo(msg);
        RebelLogger.error(e1);
        methodWriter.visitMethodInsn(Opcodes.INVOKEINTERFACE, owner, name, signature);
        return;
      }

      BytecodeEmitHelper.emitArgsBoxing(methodWriter, signature);
      // The bypass route needs both bootstrap flags; its last argument is true here and false in
      // the virtual branch.
      if (RebelBootstrap.sameClassLoader && RebelBootstrap.bypassForbidden) {
        BytecodeEmitHelper.emitBypassInvoke(methodWriter, classLoaderSource, owner, name, signature, true);
      } else {
        BytecodeEmitHelper.emitVirtualInvoke(methodWriter, classLoaderSource, owner, name, signature);
      }
    } else { // virtual method call
      Class methodOwner;
      try {
        // The owner lookup runs before the class is loaded; only when it returns null is the class
        // loaded and the helper route used.
        if ((methodOwner = ReflectionUtils.findMethodOwner(classLoaderSource, ownerClass, owner, name, signature)) != null) {
          super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, methodOwner.getName().replace('.', '/'), name, signature);
          return;
        }
      } catch (RebelCheckedException e) {
        super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, signature);
        return;
      }

      Class clazz;
      try {
        clazz = classLoaderSource.getClassLoader().loadClass(owner.replace('/', '.'));
      } catch (ClassNotFoundException e) {
        // Unlike the other branches, a missing class here is rethrown unchecked instead of being
        // logged.
        throw new RebelRuntimeException(e);
      }

      BytecodeEmitHelper.emitArgsBoxing(methodWriter, signature);
      // The virtual branch also requires hasRebelBypass on the target class before taking the
      // bypass route.
      if (RebelBootstrap.sameClassLoader && RebelBootstrap.bypassForbidden && RebelReflection.hasRebelBypass(clazz)) {
        BytecodeEmitHelper.emitBypassInvoke(methodWriter, classLoaderSource, owner, name, signature, false);
      } else {
        BytecodeEmitHelper.emitVirtualInvoke(methodWriter, classLoaderSource, owner, name, signature);
      }
    }
  }


  /**
   * Keeps a direct field instruction when the owner cannot be loaded (logged), when a static
   * access targets a non-reloadable class, when findFieldOwner locates the field, or when that
   * lookup fails; only otherwise does the switch below replace the access.
   */
  public final void visitFieldInsn(final int opcode, final String owner, final String fieldName, final String fieldDescriptor) {
    Class ownerClass;

    try {
      ownerClass = classLoaderSource.getClassLoader().loadClass(owner.replace('/', '.'));
      Class fieldType = ReflectionUtils.resolveClass(JavaType.getType(fieldDescriptor), classLoaderSource.getClassLoader());
      boolean isStatic = opcode == Opcodes.GETSTATIC || opcode == Opcodes.PUTSTATIC;
      // static access to non-reloadable classes goes to the loaded class directly
      if (isStatic && !classLoaderSource.isReloadable(ownerClass)) {
        super.visitFieldInsn(opcode, ownerClass.getName().replace('.', '/'), fieldName, fieldDescriptor);
        return;
      }

      Class fieldOwner;
      try {
        // The owner is loaded again for the lookup; a non-null result retargets the instruction to
        // the class declaring the field.
        if ((fieldOwner = ReflectionUtils.findFieldOwner(this.ownerClass, classLoaderSource.getClassLoader().loadClass(owner.replace('/', '.')), fieldName, fieldType, isStatic)) != null) {
          super.visitFieldInsn(opcode, fieldOwner.getName().replace('.', '/'), fieldName, fieldDescriptor);
          return;
        }
      } catch (RebelCheckedException e) {
        super.visitFieldInsn(opcode, owner, fieldName, fieldDescriptor);
        return;
      }
    } catch (ClassNotFoundException e) {
      String msg = "JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + e.getMessage();
      RebelLogger.echo(msg);
      RebelLogger.error(e);
      methodWriter.visitFieldInsn(opcode, owner, fieldName, fieldDescriptor);
      return;
    }

    switch (opcode) {
      case Opcodes.GETSTATIC: {
        // A static read of a primitive-typed field throws NoSuchFieldException naming the field
        // and dotted owner; other types load a default value instead.
        String valueClassname = JavaType.getType(fieldDescriptor).getClassName();
        Class primitive = ReflectionUtils.primitiveByName(valueClassname);
        if (primitive != null) {
          // The exception class is looked up on first use and cached in a static field.
          methodWriter.newObject(JavaType.getType(noSuchFieldExceptionType ==  null ?  noSuchFieldExceptionType = classForName("java.lang.NoSuchFieldException") : noSuchFieldExceptionType));
          methodWriter.dupInsn();
          methodWriter.pushConstant("Field '" + fieldName + " not found in '" + owner.replace('/', '.') + "'!");
          methodWriter.visitMethodInsn(Opcodes.INVOKESPECIAL, JavaType.getType(noSuchFieldExceptionType ==  null ?  noSuchFieldExceptionType = classForName("java.lang.NoSuchFieldException") : noSuchFieldExceptionType).getInternalName(), "<init>", "(Ljava/lang/String;)V");
          methodWriter.throwTop();
        } else {
          methodWriter.loadDefault((JavaType) null);
        }
      }
      break;
      // The static write is dropped: long and double values take two stack slots and need pop2,
      // every other type needs pop.
      case Opcodes.PUTSTATIC: {
        // discard the value that would have been stored
        if (JavaType.getType(fieldDescriptor).getSize() == 2) methodWriter.pop2();
        else methodWriter.pop();
      }
      break;

      // The runtime is swapped beneath the instance, then owner, name and descriptor are pushed to
      // match getFieldValue's four arguments; the returned Object is cast to the field's type.
      case Opcodes.GETFIELD: {
        BytecodeEmitHelper.emitRebelRuntimeLoad(methodWriter, classLoaderSource);
        methodWriter.visitInsn(Opcodes.SWAP); // runtime below the instance
        methodWriter.pushConstant((Object) owner); // owner class name
        methodWriter.pushConstant((Object) fieldName); // field name
        methodWriter.pushConstant((Object) fieldDescriptor); // field signature
        methodWriter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaType.getInternalName(providerClass ==  null ?  providerClass = classForName("com.talnolio.javarebel.P") : providerClass), "getFieldValue",
                "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");

        methodWriter.checkCast(JavaType.getType(fieldDescriptor));
      }
      break;
      case Opcodes.PUTFIELD: {
        // Boxing makes the value one slot; after pushing the runtime, dupX2 and pop reorder
        // instance, value, runtime into runtime, instance, value, then the three strings follow as
        // setFieldValue expects.
        methodWriter.box(JavaType.getType(fieldDescriptor));
        BytecodeEmitHelper.emitRebelRuntimeLoad(methodWriter, classLoaderSource);
        methodWriter.dupX2();
        methodWriter.pop();

        methodWriter.pushConstant((Object) owner); // owner class name
        methodWriter.pushConstant((Object) fieldName); // field name
        methodWriter.pushConstant((Object) fieldDescriptor); // field signature
        methodWriter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, JavaType.getInternalName(providerClass ==  null ?  providerClass = classForName("com.talnolio.javarebel.P") : providerClass), "setFieldValue",
                "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
      }
      break;
    }
  }

  /**
   * Both caches are filled on first use by classForName in the field rewriting code and shared by
   * all instances.
   */
  private static Class noSuchFieldExceptionType;
  private static Class providerClass;

  /**
   * Turns a missing class into NoClassDefFoundError so the lazy lookups in visitFieldInsn need no
   * checked handling.
   */
  private static Class classForName(final String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
