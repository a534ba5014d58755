/*
 * Static helpers for rewriting classes: arithmetic on JVM access-flag bits, emitters that append
 * fixed instruction sequences to a MethodVisitor or CodeEmitter, and a pipeline that rewrites
 * class bytes and defines the result. The four static Class fields are caches that the emitters
 * fill through loadClass on first use. The selector-call emitters expect an Object[] of arguments
 * on the stack, such as emitUnboxedArguments builds, and finish with emitResultPop.
 * emitArgumentArray does the reverse and spreads an Object[] back into typed values.
 */
package com.talnolio.javarebel;

public abstract class BytecodeHelpers implements MethodInstructionListener, Opcodes {

  /**
   * Each cache starts null and is set by the first emitter that needs it. A failed lookup in
   * loadClass throws NoClassDefFoundError and leaves the field null, so a later call looks the
   * class up again.
   */
  static Class instrumentClass;
  static Class runtimeClass;
  static Class registryClass;
  static Class objectClass;
    
  // clears private and protected, sets public
  public static int toPublicAccess(int access) {
    // Each bit is XORed only after a check, so a clear bit is never set. For example, 0x0A
    // (private plus static) becomes 0x08 here and 0x09 on return.
    if ((access & 2) != 0) access ^= 2;
    if ((access & 4) != 0) access ^= 4;
    return access | 1;
  }

  // clears private, sets protected unless public
  public static int toProtectedAccess(int access) {
    if ((access & 2) != 0) access ^= 2;
    // This runs after private is cleared, so a private member becomes protected: 0x02 gives 0x04,
    // while a public 0x01 stays 0x01.
    if ( (access & 1) == 0) access |= 4;
    return access;
  }

  // clears final
  public static int removeFinal(int access) {
    if ((access & 0x10) != 0) access ^= 0x10;
    return access;
  }

  // clears synchronized, abstract, native and final, turns protected into public
  public static int adjustMethodAccess(int access, boolean asSynthetic) {
    if ((access & 0x20) != 0) access ^= 0x20;
    if ((access & 0x400) != 0) access ^= 0x400;
    if ((access & 0x100) != 0) access ^= 0x100;
    if ((access & 0x10) != 0) access ^= 0x10;
    // Protected is swapped for public and private is left alone. For example, 0x0434 (abstract,
    // synchronized, final, protected) ends as 0x0001, or as 0x1001 when asSynthetic is true.
    if ((access & 4) != 0) access = (access ^ 4) | 1;
    if (asSynthetic) {
      access = access | 0x1000;
    }
    return access;
  }
  
  public static void emitClassForName(MethodVisitor mv, String className) {
    // Emits Class.forName(className), rethrowing a ClassNotFoundException as NoClassDefFoundError
    
    Label tryLabel = new Label();
    Label catchLabel = new Label();
    Label endLabel = new Label();
    
    // The handler label also ends the guarded range, so the range covers the ldc, the forName call
    // and the goto.
    mv.visitTryCatchBlock(tryLabel, catchLabel, catchLabel, "java/lang/ClassNotFoundException");
    mv.visitLabel(tryLabel);
    mv.visitLdcInsn(className);
    mv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
    // goto (167) jumps past the handler and leaves the loaded Class on the stack.
    mv.visitJumpInsn(167, endLabel);
    
    mv.visitLabel(catchLabel);
    // The handler starts with the caught exception on the stack. new, dup_x1 (90) and swap (95)
    // give [error, error, exception], and getMessage replaces the exception with its message. The
    // constructor consumes the message and one error copy, and athrow throws the other copy.
    mv.visitTypeInsn(187, "java/lang/NoClassDefFoundError");
    mv.visitInsn(90);
    mv.visitInsn(95);
    mv.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
    mv.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
    mv.visitInsn(191);
    
    mv.visitLabel(endLabel);
  }
  
  public static void emitActiveCheck(MethodVisitor mv, Label label) {
    // This emits invokestatic (184) of isActive()Z on the class cached in instrumentClass. ifne
    // (154) then jumps to label when the call returns true and falls through when it returns
    // false.
    mv.visitMethodInsn(184, TypeUtils.getInternalName(instrumentClass == null ? (instrumentClass = loadClass("com.talnolio.javarebel.i")) : instrumentClass ), "isActive", "()Z");
    mv.visitJumpInsn(154, label);
  }
  
  public static void emitFieldsHolderInit(MethodVisitor mv, String className) {
    // Emits this.__JR_FIELDS__ = new I()
    mv.visitVarInsn(25, 0);
    mv.visitTypeInsn(187, TypeUtils.getInternalName(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass));
    // dup keeps one reference for putfield after invokespecial consumes the other.
    mv.visitInsn(89);
    mv.visitMethodInsn(183, TypeUtils.getInternalName(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), "<init>", "()V");
    mv.visitFieldInsn(181, className, "__JR_FIELDS__", FIELDS_HOLDER_DESC);
  }
  
  public static void emitGetter(CodeEmitter mw, String fieldDesc) {
    // The caller must leave the holder and a String name on the stack, and the emitted code leaves
    // the value. The descriptor's sort picks the accessor, for example sort 7 calls
    // getLong(String). A sort outside 1 to 10 emits nothing.
    switch (TypeUtils.forDescriptor(fieldDesc).getSort()) {
      case 1 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("boolean getBoolean(String)"));
        break;
      case 4 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("short getShort(String)"));
        break;
      case 2 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("char getChar(String)"));
        break;
      case 3 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("byte getByte(String)"));
        break;
      case 5 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("int getInt(String)"));
        break;
      case 6 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("float getFloat(String)"));
        break;
      case 7 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("long getLong(String)"));
        break;
      case 8 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("double getDouble(String)"));
        break;
      case 9 :
      case 10 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("Object get(String)"));
        // get returns Object, so a checkcast to the field's own type restores it, for example to
        // String for a String field.
        mw.checkCast(TypeUtils.forDescriptor(fieldDesc));
        break;
    }
  }
  
  public static void emitSetter(CodeEmitter mw, String fieldDesc) {
    // The caller must leave the holder, a String name and the new value on the stack, and the
    // emitted code leaves nothing. Sorts 9 and 10 need no cast because set takes an Object.
    switch (TypeUtils.forDescriptor(fieldDesc).getSort()) {
      case 1 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setBoolean(String, boolean)"));
        break;
      case 2 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setChar(String, char)"));
        break;
      case 3 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setByte(String, byte)"));
        break;
      case 4 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setShort(String, short)"));
        break;
      case 5 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setInt(String, int)"));
        break;
      case 6 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setFloat(String, float)"));
        break;
      case 7 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setLong(String, long)"));
        break;
      case 8 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void setDouble(String, double)"));
        break;
      case 9 :
      case 10 :
        mw.invokeVirtual(TypeUtils.forClass(runtimeClass == null ? (runtimeClass = loadClass("com.talnolio.javarebel.I")) : runtimeClass ), MethodSignature.parse("void set(String, Object)"));
        break;
    }
  }
  
  public static void emitRebelRuntimeLoad(MethodVisitor mv, ClassInfoProvider cip) {
    // This emits getstatic (178) of REBEL_RUNTIME on the class that cip names, typed by the
    // descriptor of the class cached in registryClass.
    mv.visitFieldInsn(178, cip.getClassName(), "REBEL_RUNTIME", TypeUtils.getDescriptor(registryClass == null ? (registryClass = loadClass("com.talnolio.javarebel.fQ")) : registryClass));
  }
  
  public static void emitResultPop(CodeEmitter mw, ClassInfoProvider cip, String desc) {
    // The unbox is skipped only when skipObjectReturnCast() is on and the return sort is 10. Every
    // other return type, for example sort 5, is unboxed from the Object result.
    if (!RewriteOptions.skipObjectReturnCast() || TypeUtils.getReturnType(desc).getSort() != 10) {
      mw.unbox(TypeUtils.getReturnType(desc));
    }
    // For return sort 0 the remaining value is popped, so the call leaves nothing behind.
    if (TypeUtils.getReturnType(desc).getSort() == 0) {
      mw.pop();
    }
  }
  
  public static void emitInterfaceSelectorCall(CodeEmitter mw, ClassInfoProvider cip, String owner, String name, String desc) {
    // The stack must hold [receiver, Object[]]. The selector, which SelectorUtil computes from
    // name plus desc, is pushed and swapped under the array to match (I[Ljava/lang/Object;).
    mw.pushInt(SelectorUtil.getSelector(name, desc));
    mw.swap();
    mw.visitMethodInsn(185, owner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultPop(mw, cip, desc);
  }

  public static void emitVirtualSelectorCall(CodeEmitter mw, ClassInfoProvider cip, String owner, String name, String desc) {
    mw.pushInt(SelectorUtil.getSelector(name, desc));
    mw.swap();
    mw.visitMethodInsn(182, owner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultPop(mw, cip, desc);
  }

  public static void emitConstructorSelectorCall(CodeEmitter mw, ClassInfoProvider cip, String owner, String desc) {
    // This method returns void, so no emitResultPop follows, and the called method's name comes
    // from DescriptorUtils.getConstructorSelectorName(owner).
    mw.pushInt(SelectorUtil.getSelector("<init>", desc));
    mw.swap();
    mw.visitMethodInsn(182, owner, DescriptorUtils.getConstructorSelectorName(owner), "(I[Ljava/lang/Object;)V");
  }

  public static void emitStaticSelectorCall(CodeEmitter mw, ClassInfoProvider cip, String owner, String name, String desc) {
    mw.pushInt(SelectorUtil.getSelector(name, desc));
    mw.swap();
    // The call is invokestatic, so only the Object[] sits under the selector and no receiver is
    // needed.
    mw.visitMethodInsn(184, owner, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultPop(mw, cip, desc);
  }
  
  public static void emitDispatchCall(CodeEmitter mw, ClassInfoProvider cip, String owner, String name, String desc) {
    mw.pushInt(SelectorUtil.getSelector(name, desc));
    mw.swap();
    mw.visitMethodInsn(182, owner, DescriptorUtils.getDispatcherName(owner), "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    emitResultPop(mw, cip, desc);
  }
  
  // Packs the arguments on the stack into an Object[], last argument first
  public static void emitUnboxedArguments(CodeEmitter mw, String desc) {
    TypeUtils[] argTypes = TypeUtils.getArgumentTypes(desc);
    
    int len = argTypes.length;
    // With no arguments no array is built; pushType is emitted with null instead.
    if (len == 0) {
      mw.pushType((TypeUtils)null);
      return;
    }
    mw.push(len);
    mw.newArray(TypeUtils.forClass(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
    // Trace for two one-slot arguments [a1, a2, arr]: index 1 is handled first. dup_x1 and swap
    // give [a1, arr, arr, a2], and pushing 1 and swapping gives [a1, arr, arr, 1, a2]. box and
    // aastore then leave [a1, arr], and index 0 repeats the steps to leave [arr].
    for (int i = 0; i < len; i++) {
      if (argTypes[len - i - 1].getSize() == 1) {
        mw.dupX1();
        mw.swap();
      } else {
        mw.dupX2();
        mw.dupX2();
        mw.pop();
      }
      mw.push(len - i - 1);
      if (argTypes[len - i - 1].getSize() == 1) {
        mw.swap();
      } else {
        mw.dupX2();
        mw.pop();
      }
      mw.box(argTypes[len - i - 1]);
      mw.arrayStore(TypeUtils.forClass(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
    }
  }
  
  public static void emitBoxedArguments(CodeEmitter mw, String desc) {
    emitArgumentArray(mw, TypeUtils.getArgumentTypes(desc));
  }

  // Spreads the Object[] on top of the stack into unboxed arguments
  public static void emitArgumentArray(CodeEmitter mw, TypeUtils[] argTypes) {
    int len = argTypes.length;
    if (len == 0) {
      mw.pop();
      return;
    }
    for (int i = 0; i < len; i++) {
      // Each step keeps the array on top. dup, the index, aaload and unbox give [..., arr, v], and
      // then swap, or dup2_x1 and pop2 for a two-slot v, give [..., v, arr]. The first argument
      // ends deepest, in call order, and the final pop drops the array.
      mw.dup();
      mw.push(i);
      mw.arrayLoad(TypeUtils.forClass(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
      mw.unbox(argTypes[i]);
      if (argTypes[i].getSize() == 1) {
        mw.swap();
      } else {
        mw.dup2X1();
        mw.pop2();
      }
    }
    mw.pop();
  }

  public static Class defineTransformedClass(ClassLoader cl, String className, String classRebelName, byte[] bytes, ClassTransformer t) {
    // Both SDK steps receive the slash form of the name, for example a/b/C for a.b.C. They run
    // outside the try, so their failures are not wrapped and exitInstrument is not called for
    // them.
    bytes = SDKIntegrationImpl.runBytecodeProcessors(cl, className.replace('.', '/'), bytes, false);
    bytes = SDKIntegrationImpl.processManagedClass(cl, className.replace('.', '/'), bytes);

    i.enterInstrument(classRebelName.replace('.', '/'));
    // Once enterInstrument has run, finally calls exitInstrument with the same name on success or
    // failure.
    try {
      bytes = transformBytecode(bytes, t);
      try {
        return RebelClassLoaderFactory.getRebelClassLoader(cl).defineRebelClass(classRebelName, bytes);
      }
      catch (ClassFormatError e) {
        // A ClassFormatError dumps the rejected bytes before it is rethrown, and the outer catch
        // then wraps it with ThrowableUtil.wrap like any other failure.
        ClassDumper.dump("all", bytes);
        throw e;
      }
    } catch (Throwable e) {
      throw ThrowableUtil.wrap(e);
    } finally {
      i.exitInstrument(classRebelName.replace('.', '/'));
    }
  }

  public static byte[] transformBytecode(byte[] bytes, ClassTransformer t) {
    ByteSource bs = new ByteSource(bytes);
    // ConstantPool ends the visitor chain and produces the final bytes. A ClassWriterAdapter, when
    // enabled, only sits in front of it, so the bytes are always read from target.
    final ConstantPool target = new ConstantPool(1);
    ClassVisitor cw = target;
    if (RewriteOptions.isClassWriterAdapterEnabled()) {
      cw = new ClassWriterAdapter(target);
    }
    // The transformer's visitor goes in front of cw, so the class is read, transformed and written
    // in one pass.
    bs.accept(t.transform(cw), 4);
    return target.toByteArray();
  }
  
  public static void emitDebugGuard(MethodVisitor mv, Label label) {
    // This emits getstatic of System.err followed by ifnull (198), which jumps to label when the
    // field is null and consumes the value either way.
    mv.visitFieldInsn(178, "java/lang/System", "err", "Ljava/io/PrintStream;");
    mv.visitJumpInsn(198, label);
  }
  
  static Class loadClass(String className) {
    try {
      // ClassNotFoundException becomes an unchecked NoClassDefFoundError with the same message, so
      // callers need no throws clause.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    } 
  }

}
