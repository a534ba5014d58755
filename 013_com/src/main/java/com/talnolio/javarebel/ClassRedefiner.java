/*
 * Rewrites a visited class into a public class named by the proxy registry's accessor path,
 * extending Object and implementing only the class's "$$I" interface. Fields, annotations,
 * attributes, inner and outer class entries and all original method bodies are dropped. Each
 * non-abstract method other than the static initializer becomes a public synthetic forwarder that
 * passes its arguments to a same-named static method on the registry's proxy class. Original
 * methods still left in the pending set at visitEnd get a body that throws
 * RebelRuntime.NO_SUCH_METHOD, so visit must run before visitMethod and visitEnd, since it creates
 * that set.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ClassRedefiner extends ForwardingClassVisitor implements Opcodes {

  private final String internalName;
  private final ClassInfoSource classInfoSource;
  private final ProxyRegistry proxyRegistry;
  /**
   * MethodInfo keys of the class's original methods; generateDelegate removes each one it handles
   * and visitEnd emits throwing bodies for whatever remains.
   */
  private Set pendingMethods;

  public ClassRedefiner(final ClassVisitor cv, String internalName, final ClassInfoSource classInfoSource) {
    super(cv);
    this.internalName = internalName;
    this.classInfoSource = classInfoSource;
    // Resolved once here; the accessor and proxy class paths used in visit and generateDelegate
    // come from it.
    proxyRegistry = this.classInfoSource.lookup(internalName);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {

    // Version and signature pass through, but access becomes 1 (public), the name and super class
    // are replaced and the original interfaces are discarded.
    super.visit(version, 1, proxyRegistry.getAccessorPath(), signature, "java/lang/Object", new String[] {internalName + "$$I"});
    // Copied into a new HashSet, so removals here leave the registry's map untouched.
    pendingMethods = new HashSet(classInfoSource.lookup(internalName).getOriginalMethods(classInfoSource).keySet());

    // Emitted before any forwarder, giving the generated class a no-arg constructor.
    generateConstructor();
  }

  public CodeVisitor visitMethod(
    int access, String name, String desc, String signature, String[] exceptions)
  {
    // abstract methods get no delegate
    if ((access & 0x400) != 0) {
      // Returning null here and below means no original bytecode is ever copied.
      return null;
    }

    // Constructors are forwarded under the name __init__; being non-static, they also gain the
    // receiver as first argument.
    if (name.equals("<init>")) {
      generateDelegate(access, "__init__", desc, signature, exceptions);
      return null;
    } else if (name.equals("<clinit>")) {
      // Static initializer code is dropped with no forwarder.
      return null;
    }
    generateDelegate(access, name, desc, signature, exceptions);
    return null;
  }

  public void visitSource(String source, String debug) {
    // Source file name becomes "<generated>"; debug info is kept.
    super.visitSource("<generated>", debug);
  }

  public void visitEnd() {
    // methods that were not redefined throw NO_SUCH_METHOD
    for (Iterator iterator = pendingMethods.iterator(); iterator.hasNext(); ) {
      MethodInfo method = (MethodInfo) iterator.next();

      int access = method.getAccess();
      String desc = method.getDesc();
      // Instance leftovers get the receiver prepended as forwarders do; static leftovers keep
      // their name and descriptor unchanged.
      if ((access & 8) == 0) {
        TypeDescriptor[] argumentTypes = TypeDescriptor.argumentTypes(desc);
        TypeDescriptor[] n = new TypeDescriptor[argumentTypes.length + 1];
        System.arraycopy(argumentTypes, 0, n, 1, argumentTypes.length);
        n[0] = TypeDescriptor.objectType(internalName);
        desc = TypeDescriptor.methodDescriptor(TypeDescriptor.returnType(desc), n);
      }

      // 4097 is public plus synthetic; the body is getstatic of NO_SUCH_METHOD followed by athrow
      // (191).
      final CodeVisitor code = cv.visitMethod(4097, method.getName(), desc, null, null);
      code.visitCode();
      // Both classes are looked up on first use and cached in the static fields below.
      code.visitFieldInsn(
        178, TypeDescriptor.typeDescriptor(missingMethodStubClass == null
        ? (missingMethodStubClass = loadClass("com.talnolio.javarebel.RebelRuntime"))
        : missingMethodStubClass), "NO_SUCH_METHOD", "L" + TypeDescriptor.typeDescriptor(missingMethodClass == null
        ? (missingMethodClass = loadClass("com.talnolio.javarebel.by"))
        : missingMethodClass) + ";");
      code.visitInsn(191);
      code.visitMaxs(2, 1);
      code.visitEnd();
    }

    super.visitEnd();
  }

  private void generateDelegate(int access, String name, String desc, String signature, String[] exceptions) {
    // Removal uses the name and descriptor as received, so it has to happen before the renaming
    // and receiver insertion below.
    pendingMethods.remove(new MethodInfo(access, name, desc, exceptions));
    // For example, instance foo(I)V in class a/B becomes foo(La/B;I)V, while static bar()V becomes
    // bar__RS__()V with its descriptor unchanged.
    if ((access & 8) == 0) {
      TypeDescriptor[] argumentTypes = TypeDescriptor.argumentTypes(desc);
      TypeDescriptor[] n = new TypeDescriptor[argumentTypes.length + 1];
      System.arraycopy(argumentTypes, 0, n, 1, argumentTypes.length);
      n[0] = TypeDescriptor.objectType(internalName);
      desc = TypeDescriptor.methodDescriptor(TypeDescriptor.returnType(desc), n);
    } else {
      name += "__RS__";
    }
    GeneratorAdapter m = new GeneratorAdapter(super.visitMethod(4097, name, desc, signature, exceptions),
                                              4097, name, desc);
    m.visitCode();
    m.visitJumpInsn(0, new Label());
    m.loadArgs();
    // 184 is invokestatic; the proxy class needs a static method with exactly this adjusted name
    // and descriptor.
    m.visitMethodInsn(184, proxyRegistry.getProxyClassPath(), name, desc);
    m.returnValue();
    m.visitMaxs(0, 0);
    m.visitEnd();
  }

  private void generateConstructor() {
    // Body is aload_0, invokespecial Object.<init>, return.
    final CodeVisitor code = cv.visitMethod(4097, "<init>", "()V", null, null);
    code.visitCode();
    code.visitVarInsn(25, 0);
    code.visitMethodInsn(183, "java/lang/Object", "<init>", "()V");
    code.visitInsn(177);
    code.visitMaxs(1, 1);
    code.visitEnd();
  }

  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return null;
  }

  public void visitAttribute(Attribute attribute) {
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return null;
  }

  public void visitOuterClass(String owner, String name, String desc) {
  }

  static Class missingMethodStubClass;
  static Class missingMethodClass;

  /**
   * A missing class becomes NoClassDefFoundError carrying the original message.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
