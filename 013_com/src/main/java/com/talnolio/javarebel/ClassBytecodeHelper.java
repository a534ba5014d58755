/*
 * Generates and rewrites bytecode through a visitor-based bytecode library. The emit methods
 * append instruction sequences to a caller's method visitor, and each expects a particular operand
 * stack on entry. The invoke emitters push the runtime from the generated class's REBEL_RUNTIME
 * field and call one of its dispatch methods. They then hand the returned object to
 * emitInvokerCall and convert its Object result to the declared return type. Other helpers rewrite
 * access-flag ints, list or define transformed classes, or write a whole lookup method. Runtime
 * classes named in generated code are resolved on demand into static Class fields.
 */
package com.talnolio.javarebel;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.zeroturnaround.javarebel.Resource;

/**
 * Static helpers for generating and transforming bytecode.
 */
public abstract class ClassBytecodeHelper implements Opcodes {

  /**
   * The class bytes pass through a tracing visitor that prints into an in-memory writer; the
   * buffer is read only after the PrintWriter is flushed, so no buffered text is lost.
   */
  public static String disassemble(byte[] bytes) {
    ClassReader cr = new ClassReader(bytes);
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    cr.accept(new TraceClassVisitor(pw), 8);
    pw.flush();
    pw.close();
    sw.flush();
    return sw.getBuffer().toString();
  }

  public static int toPublic(int flags) {
    // Each bit is cleared by XOR only after testing that it is set, since XOR on a clear bit would
    // set it. Example: private final 0x0012 loses 0x0002 and gains 0x0001, giving 0x0011.
    if ((flags & Opcodes.ACC_PRIVATE) != 0) {
      flags ^= Opcodes.ACC_PRIVATE;
    }
    if ((flags & Opcodes.ACC_PROTECTED) != 0) {
      flags ^= Opcodes.ACC_PROTECTED;
    }
    flags |= Opcodes.ACC_PUBLIC;
    return flags;
  }

  /**
   * Drops private and adds protected unless public is already set, so public stays public and
   * package-private becomes protected. Example: private static 0x000A gives 0x000C.
   */
  public static int toProtected(int flags) {
    if ((flags & Opcodes.ACC_PRIVATE) != 0) {
      flags ^= Opcodes.ACC_PRIVATE;
    }
    if ((flags & Opcodes.ACC_PUBLIC) == 0) {
      flags |= Opcodes.ACC_PROTECTED;
    }
    return flags;
  }
  
  /**
   * Returns the flags unchanged when final is not set.
   */
  public static int clearFinal(int flags) {
    if ((flags & Opcodes.ACC_FINAL) != 0) {
      flags ^= Opcodes.ACC_FINAL;
    }
    return flags;
  }
  
  /**
   * Marks the flags synthetic and drops synchronized, abstract and final;
   * static members additionally lose private access.
   */
  public static int toSyntheticFlags(int flags) {
    // Example: private static synchronized 0x002A becomes 0x102A with the synthetic bit, 0x100A
    // without synchronized, and then 0x100C once toProtected swaps private for protected.
    flags |= Opcodes.ACC_SYNTHETIC;
    if ((flags & Opcodes.ACC_SYNCHRONIZED) != 0) {
      flags ^= Opcodes.ACC_SYNCHRONIZED;
    }
    if ((flags & Opcodes.ACC_ABSTRACT) != 0) {
      flags ^= Opcodes.ACC_ABSTRACT;
    }
    if ((flags & Opcodes.ACC_FINAL) != 0) {
      flags ^= Opcodes.ACC_FINAL;
    }
    if ((flags & Opcodes.ACC_STATIC) != 0) {
      flags = toProtected(flags);
    }
    return flags;
  }

  /**
   * Emits a Class.forName(klass) call whose Class result stays on the stack, turning a
   * ClassNotFoundException into a NoClassDefFoundError with the same message so the generated code
   * needs no checked-exception handling.
   */
  public static void emitClassForName(MethodVisitor av, String klass) {
    Label tryStart = new Label();
    Label tryEnd = new Label();
    Label tryHandler = new Label();
    // The handler label is tryEnd itself, so the handler code starts where the protected range
    // ends, and tryHandler marks the success path after it.
    av.visitTryCatchBlock(tryStart, tryEnd, tryEnd, "java/lang/ClassNotFoundException");
    av.visitLabel(tryStart);
    av.visitLdcInsn(klass);
    av.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
    // Skips the handler so the loaded Class stays on the stack.
    av.visitJumpInsn(Opcodes.GOTO, tryHandler);
    av.visitLabel(tryEnd);
    av.visitTypeInsn(Opcodes.NEW, "java/lang/NoClassDefFoundError");
    // With the caught exception e and the new error n on the stack, DUP_X1 gives n e n and SWAP
    // gives n n e; getMessage turns e into its message, the constructor consumes n and the
    // message, and the remaining n is thrown.
    av.visitInsn(Opcodes.DUP_X1);
    av.visitInsn(Opcodes.SWAP);
    av.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
    av.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
    av.visitInsn(Opcodes.ATHROW);
    av.visitLabel(tryHandler);
  }
  
  /**
   * Cached Class objects for types named in generated code; each starts null and is filled through
   * classOf the first time one of the ternaries below needs it.
   */
  static Class RuntimeClass;
  static Class InvokerHolderClass;
  static Class InvokerClass;
  static Class ObjectClass;
  static Class ClassResourceClass;
  static Class LoggerClass;
  static Class FileClassResourceClass;
  static Class JarClassResourceClass;
  static Class FallbackClassResourceClass;

  public static void emitRuntimeField(MethodVisitor av, ClassInfoSource klass) {
    // Pushes the static REBEL_RUNTIME field of the class being generated, so that class must
    // declare the field with the RebelRuntime type.
    av.visitFieldInsn(Opcodes.GETSTATIC, klass.getClassName(), "REBEL_RUNTIME", TypeDescriptor.getDescriptor(RuntimeClass == null? RuntimeClass = classOf("com.talnolio.javarebel.RebelRuntime") : RuntimeClass));
  }

  public static void emitReturnConversion(CodeEmitter ga, ClassInfoSource klass, String returnDesc) {
    // Unboxing is skipped only when verifyAvailable is set and the return type is a plain object
    // type; arrays and primitives always go through unbox.
    if(!VerifyChecker.verifyAvailable || TypeDescriptor.getType(returnDesc).getSort() != TypeDescriptor.OBJECT) {
      ga.unbox(TypeDescriptor.getType(returnDesc));
    }
    // For a void return the Object result is discarded after the unbox call.
    if(TypeDescriptor.getType(returnDesc).getSort() == TypeDescriptor.VOID) {
      ga.pop();
    }
  }

  public static void emitBypassInvoke(CodeEmitter ga, ClassInfoSource klass, String className, String methodName, String returnDesc, boolean isInterface) {
    // The three constants go on top of the operands the caller already pushed, and
    // __rebel_bypass__ is invoked on className with those operands; its result is what
    // emitInvokerCall consumes.
    ga.visitLdcInsn(className);
    ga.visitLdcInsn(methodName);
    ga.visitLdcInsn(returnDesc);
    ga.visitMethodInsn(isInterface ? Opcodes.INVOKEINTERFACE : Opcodes.INVOKEVIRTUAL, className, "__rebel_bypass__", ProxyDescriptors.PROXY_ARG_TYPE_DESC);
    emitInvokerCall(ga);
    emitReturnConversion(ga, klass, returnDesc);
  }


  public static void emitInvokeVirtual(CodeEmitter ga, ClassInfoSource klass, String className, String methodName, String returnDesc) {
    emitRuntimeField(ga, klass);
    // With the two single-word values x and y the caller pushed and the runtime r on top, DUP_X2
    // then POP turn x y r into r x y, so r becomes the receiver of the INVOKEVIRTUAL below.
    ga.dupX2();
    ga.pop();
    ga.visitLdcInsn(className);
    ga.visitLdcInsn(methodName);
    ga.visitLdcInsn(returnDesc);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TypeDescriptor.getInternalName(RuntimeClass == null? RuntimeClass = classOf("com.talnolio.javarebel.RebelRuntime") : RuntimeClass), "invokeVirtual", ProxyDescriptors.PROXY_INSTANCE_DESC);
    emitInvokerCall(ga);
    emitReturnConversion(ga, klass, returnDesc);
  }
  public static void emitInvokeStatic(CodeEmitter ga, ClassInfoSource klass, String className, String methodName, String returnDesc) {
    emitRuntimeField(ga, klass);
    // The static path has only one value under the runtime, so a single SWAP turns v r into r v.
    ga.swap();
    ga.visitLdcInsn(className);
    ga.visitLdcInsn(methodName);
    ga.visitLdcInsn(returnDesc);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TypeDescriptor.getInternalName(RuntimeClass == null? RuntimeClass = classOf("com.talnolio.javarebel.RebelRuntime") : RuntimeClass), "invokeStatic", ProxyDescriptors.PROXY_DESC);
    emitInvokerCall(ga);
    emitReturnConversion(ga, klass, returnDesc);
  }


  /**
   * Expects the object returned by a runtime dispatch call on top of the stack and replaces it
   * with the Object result of calling invoke on its invoker field.
   */
  public static void emitInvokerCall(MethodVisitor ga) {
    // With h on top, DUP and GETFIELD give h invoker; SWAP and DUP give invoker h h; GETFIELD
    // gives invoker h target; SWAP gives invoker target h; and the last GETFIELD leaves invoker
    // target params for invoke(Object, Object[]).
    ga.visitInsn(Opcodes.DUP);
    ga.visitFieldInsn(Opcodes.GETFIELD, TypeDescriptor.getInternalName(InvokerHolderClass == null? InvokerHolderClass = classOf("com.talnolio.javarebel.cy") : InvokerHolderClass), "invoker", TypeDescriptor.getDescriptor(InvokerClass == null? InvokerClass = classOf("com.talnolio.javarebel.bD") : InvokerClass));
    ga.visitInsn(Opcodes.SWAP);
    ga.visitInsn(Opcodes.DUP);
    ga.visitFieldInsn(Opcodes.GETFIELD, TypeDescriptor.getInternalName(InvokerHolderClass == null? InvokerHolderClass = classOf("com.talnolio.javarebel.cy") : InvokerHolderClass), "target", "Ljava/lang/Object;");
    ga.visitInsn(Opcodes.SWAP);
    ga.visitFieldInsn(Opcodes.GETFIELD, TypeDescriptor.getInternalName(InvokerHolderClass == null? InvokerHolderClass = classOf("com.talnolio.javarebel.cy") : InvokerHolderClass), "params", "[Ljava/lang/Object;");
    ga.visitMethodInsn(Opcodes.INVOKEINTERFACE, TypeDescriptor.getInternalName(InvokerClass == null? InvokerClass = classOf("com.talnolio.javarebel.bD") : InvokerClass), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
  }

  public static void emitInvokeSuper(CodeEmitter ga, ClassInfoSource klass, String className, String methodName, String methodDesc, String returnDesc) {
    emitRuntimeField(ga, klass);
    // Same stack rearrangement as emitInvokeVirtual; methodDesc is pushed as well, before
    // returnDesc, to match the wider invokeSuper descriptor.
    ga.dupX2();
    ga.pop();
    ga.visitLdcInsn(className);
    ga.visitLdcInsn(methodName);
    ga.visitLdcInsn(methodDesc);
    ga.visitLdcInsn(returnDesc);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, TypeDescriptor.getInternalName(RuntimeClass == null? RuntimeClass = classOf("com.talnolio.javarebel.RebelRuntime") : RuntimeClass), "invokeSuper", ProxyDescriptors.PROXY_INSTANCE_NAMED_DESC);
    emitInvokerCall(ga);
    emitReturnConversion(ga, klass, returnDesc);
  }

  /**
   * Collects the arguments the caller already pushed, in methodDesc order, into a new Object[]
   * left on the stack; a method without arguments gets null instead of an empty array.
   */
  public static void emitUnpackArguments(CodeEmitter ga, String methodDesc) {
    TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(methodDesc);
    int count = types.length;
    if(count == 0) {
      ga.push((TypeDescriptor)null); // ACONST_NULL
      return;
    }
    ga.push(count);
    ga.newArray(TypeDescriptor.getType(ObjectClass == null? ObjectClass = classOf("java.lang.Object") : ObjectClass));
    // moves the arguments from the stack into the array, last argument first
    for (int i = 0; i < count; i++) {
      // In the single-word case, x sits under array a: DUP_X1 and SWAP give a a x, pushing the
      // index and SWAP give a a i x, then box and AASTORE store x and leave a.
      if(types[count - i - 1].getSize() == 1) {
        ga.dupX1();
        ga.swap();
      } else {
        // In the two-word case, a long or double w sits under a: DUP_X2, DUP_X2 and POP give a a
        // w, and DUP_X2 and POP after the index push give a a i w. Example: for (IJ)V the first
        // pass stores the long at index 1 and the second the int at index 0.
        ga.dupX2();
        ga.dupX2();
        ga.pop();
      }
      ga.push(count - i - 1);
      if(types[count - i - 1].getSize() == 1) {
        ga.swap();
      } else {
        ga.dupX2();
        ga.pop();
      }
      ga.box(types[count - i - 1]);
      ga.arrayStore(TypeDescriptor.getType(ObjectClass == null? ObjectClass = classOf("java.lang.Object") : ObjectClass));
    }
  }

  /**
   * Delegates to emitBoxAndStore with the argument types parsed from methodDesc.
   */
  public static void emitPackArguments(CodeEmitter ga, String methodDesc) {
    emitBoxAndStore(ga, TypeDescriptor.getArgumentTypes(methodDesc));
  }

  /**
   * Consumes the Object[] on top of the stack and leaves its elements unboxed to argTypes, first
   * element deepest. The array must hold at least argTypes.length elements or AALOAD throws at run
   * time.
   */
  public static void emitBoxAndStore(CodeEmitter ga, TypeDescriptor[] argTypes) {
    int argCount = argTypes.length;
    if(argCount == 0) { // drop the array and return
      ga.pop();
      return;
    }
    // loads each array element, unboxes it and leaves it below the array
    for (int i = 0; i < argCount; i++) {
      ga.dup();
      ga.push(i);
      ga.arrayLoad(TypeDescriptor.getType(ObjectClass == null? ObjectClass = classOf("java.lang.Object") : ObjectClass));
      ga.unbox(argTypes[i]);
      // A single-word value v is swapped under the array, turning a v into v a; a two-word value
      // uses DUP2_X1 then POP2, turning a v into v a v and then v a.
      if (argTypes[i].getSize() == 1) {
        ga.swap();
      } else {
        ga.dup2X1();
        ga.pop2();
      }
    }
    // Drops the array once every element has been copied below it.
    ga.pop();
  }

  /**
   * Reads the master bytes, passes them through processManagedClass and the injected visitor, and
   * defines the result in the rebel loader that hosts cl's runtime. Any failure, including a
   * rethrown ClassFormatError, is logged and rethrown by RebelUtils.logAndRethrow.
   */
  public static Class defineRebelClass2(ClassLoader cl, String className, String classResourceName, Resource masterResource, ClassWriterFactory injector) throws ClassNotFoundException {
    try {
      byte[] clazz = masterResource.getBytes();
      // Managed-class processing runs on the raw bytes before the injector's visitor sees them.
      clazz = SDKIntegrationImpl.processManagedClass(cl, className, clazz);
      ClassReader classReader = new ClassReader(clazz);
      // The injector's visitor wraps the writer, so the bytes from toByteArray reflect whatever
      // that visitor changes or adds.
      ClassWriter bcw = new ClassWriter(1);
      ClassVisitor cv = injector.create(bcw);
      classReader.accept(cv, 8);
      byte[] data = bcw.toByteArray();
      try {
        Class rebelClass = RebelRuntime.getRuntimeHost(cl).defineRebelClass(classResourceName, data);
        // The dump under className happens only after defineRebelClass returns.
        RebelLogger.getInstance("Core").dump(className, data);
        return rebelClass;
      } catch (ClassFormatError ex) {
        // On a format error the rejected bytes are dumped under the name all before the error
        // reaches the outer catch.
        RebelLogger.getInstance("Core").dump("all", data);
        throw ex;
      }
    } catch (Throwable t) {
      throw RebelUtils.logAndRethrow(t);
    }
  }

  /**
   * Generates getClassResource(String): returns null for server-internal
   * classes, otherwise resolves the URL through the given method and wraps it
   * in a class resource chosen by the URL protocol.
   */
  public static void emitGetClassResource(ClassVisitor cv, String thisInternalName, String mName, String mDesc) {
    MethodVisitor ga;
    ga = cv.visitMethod(Opcodes.ACC_PUBLIC, "getClassResource", "(Ljava/lang/String;)" + TypeDescriptor.getDescriptor(ClassResourceClass == null? ClassResourceClass = classOf("org.zeroturnaround.javarebel.ClassResource") : ClassResourceClass), null, null);
    ga.visitCode();
    // Local 1 is the requested class name; a startsWith match on any of the first three prefixes
    // jumps to goodLabel, which returns null.
    ga.visitVarInsn(Opcodes.ALOAD, 1);
    ga.visitLdcInsn("weblogic.");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label goodLabel = new Label();
    ga.visitJumpInsn(Opcodes.IFNE, goodLabel);
    ga.visitVarInsn(Opcodes.ALOAD, 1);
    ga.visitLdcInsn("com.evermind.");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    ga.visitJumpInsn(Opcodes.IFNE, goodLabel);
    ga.visitVarInsn(Opcodes.ALOAD, 1);
    ga.visitLdcInsn("oracle.");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    ga.visitJumpInsn(Opcodes.IFNE, goodLabel);
    ga.visitVarInsn(Opcodes.ALOAD, 1);
    ga.visitLdcInsn("com.bea.");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label goodLabel2 = new Label();
    // The fourth test is inverted: a miss jumps on to goodLabel2, while a match falls through into
    // the null return, so only names failing all four prefixes continue.
    ga.visitJumpInsn(Opcodes.IFEQ, goodLabel2);
    ga.visitLabel(goodLabel);
    ga.visitInsn(Opcodes.ACONST_NULL);
    ga.visitInsn(Opcodes.ARETURN);
    ga.visitLabel(goodLabel2);

    // Pushes this as the receiver for mName, then builds the resource path by replacing dots with
    // slashes and appending .class, so a.b.C becomes a/b/C.class.
    ga.visitVarInsn(Opcodes.ALOAD, 0);
    ga.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuffer");
    ga.visitInsn(Opcodes.DUP);
    ga.visitVarInsn(Opcodes.ALOAD, 1);
    ga.visitIntInsn(Opcodes.BIPUSH, '.');
    ga.visitIntInsn(Opcodes.BIPUSH, '/');
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
    ga.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    ga.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    ga.visitLdcInsn(".class");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    // mDesc must take one String and return a java.net.URL, because the result is kept in local 2
    // and later passed to URL.getProtocol.
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, thisInternalName, mName, mDesc);
    //url = result of the given lookup method

    ga.visitVarInsn(Opcodes.ASTORE, 2);
    //if(url == null) return null;
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    Label classResourceEndLabel = new Label();
    ga.visitJumpInsn(Opcodes.IFNONNULL, classResourceEndLabel);
    ga.visitInsn(Opcodes.ACONST_NULL);
    ga.visitInsn(Opcodes.ARETURN);
    ga.visitLabel(classResourceEndLabel);
    //log info
    ga.visitTypeInsn(Opcodes.NEW, "java/lang/StringBuffer");
    ga.visitInsn(Opcodes.DUP);
    ga.visitLdcInsn("Found URL '");
    ga.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuffer;");
    ga.visitLdcInsn("' for class '");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    ga.visitVarInsn(Opcodes.ALOAD, 1);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    ga.visitLdcInsn("'.");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");

    ga.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(LoggerClass == null? LoggerClass = classOf("com.talnolio.javarebel.ac") : LoggerClass), "log", "(Ljava/lang/String;)V");
    //create a file, jar or fallback class resource for the url

    ga.visitVarInsn(Opcodes.ALOAD, 2);
    // Protocol file yields a FileClassResource; jar, code-source and zip all reach the
    // JarClassResource branch at jarLabel2; any other protocol falls through to fallbackLabel.
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    ga.visitLdcInsn("file");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    Label jarLabel = new Label();
    ga.visitJumpInsn(Opcodes.IFEQ, jarLabel);
    ga.visitTypeInsn(Opcodes.NEW, TypeDescriptor.getInternalName(FileClassResourceClass == null? FileClassResourceClass = classOf("org.zeroturnaround.javarebel.support.FileClassResource") : FileClassResourceClass));
    ga.visitInsn(Opcodes.DUP);
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKESPECIAL, TypeDescriptor.getInternalName(FileClassResourceClass == null? FileClassResourceClass = classOf("org.zeroturnaround.javarebel.support.FileClassResource") : FileClassResourceClass), "<init>", "(Ljava/net/URL;)V");
    ga.visitInsn(Opcodes.ARETURN);

    ga.visitLabel(jarLabel);
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    ga.visitLdcInsn("jar");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    Label fallbackLabel = new Label();
    Label jarLabel2 = new Label();
    ga.visitJumpInsn(Opcodes.IFNE, jarLabel2);
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    ga.visitLdcInsn("code-source");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    ga.visitJumpInsn(Opcodes.IFNE, jarLabel2);
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    ga.visitLdcInsn("zip");
    ga.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    ga.visitJumpInsn(Opcodes.IFEQ, fallbackLabel);

    ga.visitLabel(jarLabel2);
    ga.visitTypeInsn(Opcodes.NEW, TypeDescriptor.getInternalName(JarClassResourceClass == null? JarClassResourceClass = classOf("org.zeroturnaround.javarebel.support.JarClassResource") : JarClassResourceClass));
    ga.visitInsn(Opcodes.DUP);
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKESPECIAL, TypeDescriptor.getInternalName(JarClassResourceClass == null? JarClassResourceClass = classOf("org.zeroturnaround.javarebel.support.JarClassResource") : JarClassResourceClass), "<init>", "(Ljava/net/URL;)V");
    ga.visitInsn(Opcodes.ARETURN);

    ga.visitLabel(fallbackLabel);
    ga.visitTypeInsn(Opcodes.NEW, TypeDescriptor.getInternalName(FallbackClassResourceClass == null? FallbackClassResourceClass = classOf("org.zeroturnaround.javarebel.support.FallbackClassResource") : FallbackClassResourceClass));
    ga.visitInsn(Opcodes.DUP);
    ga.visitVarInsn(Opcodes.ALOAD, 2);
    ga.visitMethodInsn(Opcodes.INVOKESPECIAL, TypeDescriptor.getInternalName(FallbackClassResourceClass == null? FallbackClassResourceClass = classOf("org.zeroturnaround.javarebel.support.FallbackClassResource") : FallbackClassResourceClass), "<init>", "(Ljava/net/URL;)V");
    ga.visitInsn(Opcodes.ARETURN);
    // Three locals are used: this, the class name and the URL.
    ga.visitMaxs(6, 3);
    ga.visitEnd();
  }

  /**
   * Wraps Class.forName so a missing class becomes an unchecked NoClassDefFoundError with the same
   * message, which lets the lazy field lookups sit inside expressions.
   */
  static Class classOf(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
