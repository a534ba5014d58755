/*
 * Emits JVM bytecode sequences that route method calls through a runtime object, box and unbox
 * argument arrays, rewrite access flags, define transformed classes and generate a
 * getClassResource method. The virtual, static and super emitters load REBEL_RUNTIME and call a
 * dispatch method on P, while the bypass emitter calls __rebel_bypass__ on the owner. Each of them
 * pushes owner, name and descriptor strings before that call. Then emitInvokerCall reads the
 * invoker, target and params fields of the o on top of the stack and calls the invoker, and
 * emitReturnCast shapes the Object result for the return type. Types named in emitted instructions
 * are resolved once through loadClassByName and cached in the static Class fields.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassResource;

public abstract class BytecodeEmitHelper
implements Opcodes
{
  /**
   * Class objects resolved on first use by loadClassByName and then reused; they only supply
   * internal names and descriptors for emitted instructions.
   */
  private static Class pClass;
  private static Class oClass;
  private static Class invokerClass;
  private static Class objectClass;
  private static Class classResourceClass;
  private static Class ajClass;
  private static Class fileClassResourceClass;
  private static Class jarResourceCacheClass;
  private static Class jarClassResourceClass;
  private static Class fallbackClassResourceClass;

  /**
   * Clears the private (0x2) and protected (0x4) bits and sets public (0x1), so private final 0x12
   * becomes 0x11. Each XOR runs only when its bit is set, so it acts as a clear rather than a
   * toggle.
   */
  public static int toPublicAccess(int access)
  {
    if ((access & 0x2) != 0) 
      access ^= 2;
    if ((access & 0x4) != 0) 
      access ^= 4;
    return access | 0x1;
  }

  /**
   * Drops private and adds protected only when public is absent, so 0x2 becomes 0x4 while 0x1
   * stays 0x1 instead of carrying both bits.
   */
  public static int toProtectedAccess(int access) {
    if ((access & 0x2) != 0) 
      access ^= 2;
    if ((access & 0x1) == 0)
      access |= 4;
    return access;
  }

  /**
   * Removes the final bit 0x10 and keeps the rest, so 0x11 becomes 0x1.
   */
  public static int clearFinalFlag(int access) {
    if ((access & 0x10) != 0) 
      access ^= 16;
    return access;
  }

  /**
   * Sets synthetic (0x1000) and clears 0x20, abstract (0x400) and final. Static members also go
   * through toProtectedAccess, so static private 0x0A becomes 0x100A and then 0x100C, with the
   * static bit kept.
   */
  public static int toInnerClassAccess(int access) {
    access |= 4096;
    if ((access & 0x20) != 0) 
      access ^= 32;
    if ((access & 0x400) != 0) 
      access ^= 1024;
    if ((access & 0x10) != 0) 
      access ^= 16;
    if ((access & 0x8) != 0) {
      access = toProtectedAccess(access);
    }
    return access;
  }

  /**
   * Emits Class.forName(name) so that a ClassNotFoundException is rethrown as NoClassDefFoundError
   * with the same message, like loadClassByName does for this class. On success a goto jumps past
   * the handler, leaving the Class on the stack. The try range runs from the start label to the
   * handler, so it covers only the call and the goto.
   */
  public static void emitClassForName(MethodWriter insn, String name)
  {
    Label from = new Label();
    Label to = new Label();
    Label handler = new Label();

    insn.tryCatch(from, handler, handler, "java/lang/ClassNotFoundException");

    insn.label(from);

    insn.ldc(name);

    insn.methodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");

    insn.jump(167, to);

    // The stack at the handler is [ex]; new, dup_x1 and swap give [err, err, ex], getMessage turns
    // ex into its message, the constructor consumes one err and the message, and athrow throws the
    // remaining err.
    insn.label(handler);

    insn.typeInsn(187, "java/lang/NoClassDefFoundError");
    insn.insn(90);
    insn.insn(95);
    insn.methodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");

    insn.methodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");

    insn.insn(191);

    insn.label(to);
  }

  /**
   * Emits getstatic of REBEL_RUNTIME on the class named by rebelRuntime.getRuntimeClassName(),
   * typed with P's descriptor, leaving the runtime instance on the stack.
   */
  public static void emitRebelRuntimeLoad(MethodWriter insn, P rebelRuntime)
  {
    insn.fieldInsn(178, rebelRuntime.getRuntimeClassName(), "REBEL_RUNTIME", JavaType.getDescriptor(
      pClass == null ? (pClass = loadClassByName("com.talnolio.javarebel.P")) : pClass));
  }

  /**
   * Converts the Object left by emitInvokerCall for the return type of desc. It unboxes unless
   * RebelBootstrap.enabled is set and the return sort is 10, and for a return sort of 0 it then
   * pops the value so nothing is left on the stack.
   */
  private static void emitReturnCast(CodeBuilder insn, String desc)
  {
    if ((!RebelBootstrap.enabled) || (JavaType.getReturnType(desc).getSort() != 10))
    {
      insn.unbox(JavaType.getReturnType(desc));
    }
    if (JavaType.getReturnType(desc).getSort() == 0) {
      insn.pop();
    }
  }

  /**
   * Pushes owner, name and desc and calls __rebel_bypass__ on the object beneath them, with
   * invokeinterface when isInterface is set and invokevirtual otherwise. The result then passes
   * through emitInvokerCall and emitReturnCast; rebelRuntime is not read here.
   */
  public static void emitBypassInvoke(CodeBuilder insn, P rebelRuntime, String owner, String name, String desc, boolean isInterface)
  {
    insn.push(owner);
    insn.push(name);
    insn.push(desc);

    insn.methodInsn(isInterface ? 185 : 182, owner, "__rebel_bypass__", RebelInvokeDescriptors.invokeReturnDescriptor);

    emitInvokerCall(insn);

    emitReturnCast(insn, desc);
  }

  /**
   * After the runtime is loaded, swap then pop replace the value that was on top of the stack with
   * the runtime instance. The three strings follow it into P.invokeVirtual, called with
   * invokeWithTargetDescriptor.
   */
  public static void emitVirtualInvoke(CodeBuilder insn, P rebelRuntime, String owner, String name, String desc)
  {
    emitRebelRuntimeLoad(insn, rebelRuntime);
    insn.swap();
    insn.pop();
    insn.push(owner);
    insn.push(name);
    insn.push(desc);

    insn.methodInsn(182, JavaType.getInternalName(
      pClass == null ? (pClass = loadClassByName("com.talnolio.javarebel.P")) : pClass), "invokeVirtual", RebelInvokeDescriptors.invokeWithTargetDescriptor);

    emitInvokerCall(insn);

    emitReturnCast(insn, desc);
  }

  /**
   * The dup leaves two copies of the runtime beneath owner, name and desc: one is the receiver of
   * P.invokeStatic. The result is finished by emitInvokerCall and emitReturnCast like the other
   * invoke emitters.
   */
  public static void emitStaticInvoke(CodeBuilder insn, P rebelRuntime, String owner, String name, String desc)
  {
    emitRebelRuntimeLoad(insn, rebelRuntime);
    insn.dup();
    insn.push(owner);
    insn.push(name);
    insn.push(desc);

    insn.methodInsn(182, JavaType.getInternalName(
      pClass == null ? (pClass = loadClassByName("com.talnolio.javarebel.P")) : pClass), "invokeStatic", RebelInvokeDescriptors.invokeDescriptor);

    emitInvokerCall(insn);

    emitReturnCast(insn, desc);
  }

  /**
   * Expects an o on top of the stack. Trace: [o] dup, getfield invoker, swap gives [inv, o]; dup,
   * getfield target, swap gives [inv, target, o]; getfield params gives [inv, target, params];
   * invokeinterface TargetInvoker.invoke leaves one Object.
   */
  public static void emitInvokerCall(MethodWriter insn)
  {
    insn.insn(89);
    insn.fieldInsn(180, JavaType.getInternalName(
      oClass == null ? (oClass = loadClassByName("com.talnolio.javarebel.o")) : oClass), "invoker", JavaType.getDescriptor(
      invokerClass == null ? (invokerClass = loadClassByName("com.talnolio.javarebel.TargetInvoker")) : invokerClass));

    insn.insn(95);

    insn.insn(89);
    insn.fieldInsn(180, JavaType.getInternalName(
      oClass == null ? (oClass = loadClassByName("com.talnolio.javarebel.o")) : oClass), "target", "Ljava/lang/Object;");

    insn.insn(95);

    insn.fieldInsn(180, JavaType.getInternalName(
      oClass == null ? (oClass = loadClassByName("com.talnolio.javarebel.o")) : oClass), "params", "[Ljava/lang/Object;");

    insn.methodInsn(185, JavaType.getInternalName(
      invokerClass == null ? (invokerClass = loadClassByName("com.talnolio.javarebel.TargetInvoker")) : invokerClass), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
  }

  /**
   * Like emitVirtualInvoke, but it also pushes swapDesc and calls P.invokeSuper. The return cast
   * follows swapDesc rather than desc, so the result is shaped for that descriptor.
   */
  public static void emitSuperInvoke(CodeBuilder insn, P rebelRuntime, String owner, String name, String desc, String swapDesc)
  {
    emitRebelRuntimeLoad(insn, rebelRuntime);
    insn.swap();
    insn.pop();
    insn.push(owner);
    insn.push(name);
    insn.push(desc);
    insn.push(swapDesc);

    insn.methodInsn(182, JavaType.getInternalName(
      pClass == null ? (pClass = loadClassByName("com.talnolio.javarebel.P")) : pClass), "invokeSuper", RebelInvokeDescriptors.invokeWithTargetOwnerDescriptor);

    emitInvokerCall(insn);

    emitReturnCast(insn, swapDesc);
  }

  /**
   * Emits code that creates an Object[] as long as desc's argument list, then boxes values and
   * stores them from the last index down. For "(IJ)V" the loop first stores index 1 with the long
   * type, then index 0 with the int type. With no arguments it emits pushDefault(null) instead of
   * an array and returns.
   */
  public static void emitArgsBoxing(CodeBuilder insn, String desc)
  {
    JavaType[] types = JavaType.getArgumentTypes(desc);
    int size = types.length;

    if (size == 0) {
      insn.pushDefault(null);
      return;
    }

    insn.pushInt(size);
    insn.newArray(JavaType.getType(
      objectClass == null ? (objectClass = loadClassByName("java.lang.Object")) : objectClass));

    for (int i = 0; i < size; i++) {
      if (types[(size - i - 1)].getSize() == 1) {
        insn.dupX1();
        insn.dup();
      } else {
        insn.swap();
        insn.swap();
        insn.pop();
      }

      insn.pushInt(size - i - 1);

      if (types[(size - i - 1)].getSize() == 1)
        insn.dup();
      else {
        insn.swap();
        insn.pop();
      }

      insn.box(types[(size - i - 1)]);

      insn.arrayStore(JavaType.getType(
        objectClass == null ? (objectClass = loadClassByName("java.lang.Object")) : objectClass));
    }
  }

  /**
   * Counterpart of emitArgsBoxing for a given type list. For each i in order it loads the array,
   * pushes i, casts, and unboxes to types[i], and the final pop discards the array. An empty list
   * only pops the value that stands in the array's place.
   */
  public static void emitArgsUnboxing(CodeBuilder insn, JavaType[] types)
  {
    int size = types.length;

    if (size == 0) {
      insn.pop();
      return;
    }

    for (int i = 0; i < size; i++) {
      insn.loadArrayRef();

      insn.pushInt(i);

      insn.checkCast(JavaType.getType(
        objectClass == null ? (objectClass = loadClassByName("java.lang.Object")) : objectClass));

      insn.unbox(types[i]);

      if (types[i].getSize() == 1) {
        insn.dup();
      } else {
        insn.dup2();
        insn.pop2();
      }
    }

    insn.pop();
  }

  /**
   * Reads the original bytes from classResource and runs them through the visitor made by factory
   * into a ClassSource. It then defines the output under rebelName in the rebel class loader for
   * loader. A defined class is dumped under name, and a ClassFormatError dumps the bytes under
   * "all" before propagating. Every Throwable, including that rethrown error, ends in
   * RebelUtils.rethrow, whose result is thrown.
   */
  public static Class defineTransformedClass(ClassLoader loader, String name, String rebelName, ClassResource classResource, RuntimeFactory factory)
  {
    try
    {
      byte[] bytes = classResource.getBytes();

      ClassReader cr = new ClassReader(bytes);
      ClassSource cs = new ClassSource(1);

      ClassVisitor cv = factory.create(cs);
      cr.accept(cv, 8);

      bytes = cs.toByteArray();
      try {
        Class resultClass = RebelClassLoaders.getRebelClassLoader(loader).defineRebelClass(rebelName, bytes);

        aj.dump(name, bytes);
        return resultClass;
      } catch (ClassFormatError e) {
        aj.dump("all", bytes);
        throw e;
      }
    } catch (Throwable e1) {
      throw RebelUtils.rethrow(e1);
    }
  }

  /**
   * Emits a getClassResource method whose URL lookup is ClassLoader.findResource called on the
   * instance.
   */
  public static void emitFindResourceOverride(ClassVisitor visitor)
  {
    emitGetClassResource(visitor, "java/lang/ClassLoader", "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
  }

  /**
   * Emits public getClassResource(String) returning a ClassResource; local 1 is the class name and
   * local 2 the URL from calling owner.name(desc) on this. Names with the four listed prefixes
   * return null at once, and so does a null URL. A file URL becomes a FileClassResource, and jar,
   * code-source or zip go through JarResourceCache.get. Any other protocol gets a
   * FallbackClassResource.
   */
  public static void emitGetClassResource(ClassVisitor visitor, String owner, String name, String desc) {
    MethodWriter insn = visitor.visitMethod(1, "getClassResource", new StringBuffer().append("(Ljava/lang/String;)").append(
      JavaType.getDescriptor(classResourceClass == null ? (classResourceClass = loadClassByName("org.zeroturnaround.javarebel.ClassResource")) : classResourceClass)).toString(), null, null);

    insn.visitCode();

    // The first three startsWith results jump to l0, the null return, when true; the last jumps
    // past it when false, so a match on any of the four returns null.
    insn.varInsn(25, 1);
    insn.ldc("weblogic.");
    insn.methodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label l0 = new Label();
    insn.jump(154, l0);
    insn.varInsn(25, 1);
    insn.ldc("com.evermind.");
    insn.methodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    insn.jump(154, l0);
    insn.varInsn(25, 1);
    insn.ldc("oracle.");
    insn.methodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    insn.jump(154, l0);
    insn.varInsn(25, 1);
    insn.ldc("com.bea.");
    insn.methodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
    Label l1 = new Label();
    insn.jump(153, l1);
    insn.label(l0);
    insn.insn(1);
    insn.insn(176);
    insn.label(l1);
    // Builds the resource path by replacing '.' (46) with '/' (47) and appending .class, so
    // com.foo.Bar becomes com/foo/Bar.class, then calls the lookup method on this.
    insn.varInsn(25, 0);
    insn.typeInsn(187, "java/lang/StringBuffer");
    insn.insn(89);
    insn.varInsn(25, 1);
    insn.intInsn(16, 46);
    insn.intInsn(16, 47);
    insn.methodInsn(182, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
    insn.methodInsn(184, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    insn.methodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    insn.ldc(".class");
    insn.methodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.methodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    insn.methodInsn(182, owner, name, desc);
    insn.varInsn(58, 2);
    insn.varInsn(25, 2);
    Label l2 = new Label();
    // ifnonnull skips the early null return, so only a found URL is logged and classified.
    insn.jump(199, l2);
    insn.insn(1);
    insn.insn(176);
    insn.label(l2);
    insn.typeInsn(187, "java/lang/StringBuffer");
    insn.insn(89);
    insn.ldc("Found URL '");
    insn.methodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
    insn.varInsn(25, 2);
    insn.methodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/Object;)Ljava/lang/StringBuffer;");
    insn.ldc("' for class '");
    insn.methodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.varInsn(25, 1);
    insn.methodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.ldc("'.");
    insn.methodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    insn.methodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
    insn.methodInsn(184, JavaType.getInternalName(
      ajClass == null ? (ajClass = loadClassByName("com.talnolio.javarebel.aj")) : ajClass), "log", "(Ljava/lang/String;)V");

    insn.varInsn(25, 2);
    insn.methodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");

    insn.ldc("file");
    insn.methodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l3 = new Label();
    insn.jump(153, l3);

    insn.typeInsn(187, JavaType.getInternalName(
      fileClassResourceClass == null ? (fileClassResourceClass = loadClassByName("org.zeroturnaround.javarebel.support.FileClassResource")) : fileClassResourceClass));

    insn.insn(89);

    insn.varInsn(25, 2);
    insn.methodInsn(183, JavaType.getInternalName(
      fileClassResourceClass == null ? (fileClassResourceClass = loadClassByName("org.zeroturnaround.javarebel.support.FileClassResource")) : fileClassResourceClass), "<init>", "(Ljava/net/URL;)V");

    insn.insn(176);

    insn.label(l3);

    insn.varInsn(25, 2);
    insn.methodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");

    insn.ldc("jar");
    insn.methodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l4 = new Label();
    // jar and code-source jump straight to the cache lookup at l4; zip reaches it only when equal,
    // otherwise control falls to the fallback at l5.
    insn.jump(154, l4);

    insn.varInsn(25, 2);
    insn.methodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    insn.ldc("code-source");
    insn.methodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
    insn.jump(154, l4);

    insn.varInsn(25, 2);
    insn.methodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
    insn.ldc("zip");
    insn.methodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");

    Label l5 = new Label();
    insn.jump(153, l5);

    insn.label(l4);

    insn.varInsn(25, 2);
    insn.methodInsn(184, JavaType.getInternalName(
      jarResourceCacheClass == null ? (jarResourceCacheClass = loadClassByName("org.zeroturnaround.javarebel.support.JarResourceCache")) : jarResourceCacheClass), "get", new StringBuffer().append("(Ljava/net/URL;)").append(
      JavaType.getDescriptor(jarClassResourceClass == null ? (jarClassResourceClass = loadClassByName("org.zeroturnaround.javarebel.support.JarClassResource")) : jarClassResourceClass)).toString());

    insn.insn(176);

    insn.label(l5);

    insn.typeInsn(187, JavaType.getInternalName(
      fallbackClassResourceClass == null ? (fallbackClassResourceClass = loadClassByName("org.zeroturnaround.javarebel.support.FallbackClassResource")) : fallbackClassResourceClass));

    insn.insn(89);

    insn.varInsn(25, 2);
    insn.methodInsn(183, JavaType.getInternalName(
      fallbackClassResourceClass == null ? (fallbackClassResourceClass = loadClassByName("org.zeroturnaround.javarebel.support.FallbackClassResource")) : fallbackClassResourceClass), "<init>", "(Ljava/net/URL;)V");

    insn.insn(176);

    // Declares max stack 6 and three locals: this, the name argument and the stored URL.
    insn.visitMaxs(6, 3);
    insn.visitEnd();
  }

  /**
   * Resolves a class by name for building names and descriptors, turning ClassNotFoundException
   * into NoClassDefFoundError with the same message so callers need no checked handling.
   */
  private static Class loadClassByName(String fqName) {
    try {
      return Class.forName(fqName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
