/*
 * Turns the bytecode of a class into a generated public class that extends Object, implements the
 * original name plus "$$I", and holds only forwarding methods. Each non-abstract method and
 * constructor, but not the static initializer, becomes a public method that passes its arguments
 * to a static method on the class named by classInfo; instance methods gain the original class as
 * an extra first parameter. Methods in the original class's method map that are never visited stay
 * in pendingMethods, and visitEnd gives them bodies that throw the NO_SUCH_METHOD value. Fields,
 * annotations, attributes and inner-class data are dropped.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Generates a stub class whose methods delegate to static implementations.
 * Methods of the original class that are not defined get a stub that throws
 * NO_SUCH_METHOD.
 */
public final class StubClassGenerator extends ClassAdapter implements Opcodes {
  private final String className;
  private final RebelRuntime infoLookup;
  private final ClassInfo classInfo;
  /**
   * Filled in visit and shrunk by emitDelegate, so visit must run before any visitMethod; whatever
   * remains at visitEnd gets a throwing stub.
   */
  private Set pendingMethods; // Set of MethodInfo
  
  private static Class holderClass;
  private static Class noSuchMethodType;
  
  public StubClassGenerator(ClassVisitor emitter, String className, RebelRuntime infoLookup) {
    super(emitter);
    
    this.className = className;
    this.infoLookup = infoLookup;
    this.classInfo = this.infoLookup.getClassInfo(this.className);
  }
  
  public final void visit(int version, int access, String name, String signature, String baseClassName, String[] interfaces) {
    // The stub class extends Object and implements the "$$I" interface of the original class
    super.visit(version,
                1, // ACC_PUBLIC
                classInfo.getName(),
                signature,
                "java/lang/Object",
                new String[] {className + "$$I"});

    // Store "pending" methods of the original class. Each
    // method that is not defined by this class gets a stub
    // in visitEnd.
    pendingMethods = new HashSet(infoLookup.getClassInfo(className).getMethodMap(infoLookup).keySet());

    MethodVisitor ce;

    // Generate default constructor
    ce = emitter.visitMethod(1, "<init>", "()V", null, null); // ACC_PUBLIC
    ce.visitCode();
    ce.visitVarInsn(25, 0); // ALOAD
    ce.visitMethodInsn(183, "java/lang/Object", "<init>", "()V"); // INVOKESPECIAL
    ce.visitInsn(177); // RETURN
    // One stack slot and one local (this) are enough to call Object's constructor.
    ce.visitMaxs(1, 1);
    ce.visitEnd();
  }

  public final MethodVisitor visitMethod(int access, String name,
                                 String desc, String signature,
                                 String[] exceptions) {
    // We're not supposed to implement "abstract" methods
    if ((access & 0x400) != 0) { // ACC_ABSTRACT
      // Returning null means the body is not copied; the abstract method also stays in
      // pendingMethods, if listed there, and later gets a throwing stub.
      return null;
    } else if (name.equals("<init>")) {
      // Constructors are emitted as __init__, which keeps them apart from the <init>()V generated
      // in visit.
      emitDelegate(access, "__init__", desc, signature, exceptions);
    } else if (name.equals("<clinit>")) {
      return null;
    } else {
      emitDelegate(access, name, desc, signature, exceptions);
    }
        
    // Always null: the delegate body is already complete, so the original instructions are
    // discarded.
    return null;
  }

  public final void visitSource(String source, String debug) {
    // Report the source file as generated
    super.visitSource("<generated>", debug);
  }

  public final void visitEnd() {
    for (Iterator it = pendingMethods.iterator(); it.hasNext();) {
      MethodInfo method = (MethodInfo) it.next();
      
      int access = method.getAccess ();
      String desc = method.getDescriptor();
      
      // An instance method gains a leading parameter of the original class type; for class a/B,
      // "(I)V" becomes "(La/B;I)V". Static methods keep their descriptor.
      if ((access & 8) == 0) { // ACC_STATIC
        TypeUtil[] args = TypeUtil.getArgumentTypes(desc);
        TypeUtil[] nargs = new TypeUtil[args.length + 1];
        System.arraycopy(args, 0, nargs, 1, args.length);
        nargs[0] = TypeUtil.getObjectType(className);
        desc = TypeUtil.getMethodType(TypeUtil.getReturnType(desc), nargs);
      }
      
      MethodVisitor ce = emitter.visitMethod(1, method.getName(), desc, null, null); // ACC_PUBLIC
      ce.visitCode();
      // The stub ignores its arguments and throws the object read from the static NO_SUCH_METHOD
      // field.
      ce.visitFieldInsn(178, // GETSTATIC
                        TypeDescriptor.getInternalName(holderClass == null ? (holderClass = classForName("com.talnolio.javarebel.M")) : holderClass),
                        "NO_SUCH_METHOD",
                        "L" + TypeDescriptor.getInternalName(noSuchMethodType == null ? (noSuchMethodType = classForName("com.talnolio.javarebel.ac")) : noSuchMethodType) + ";");
      ce.visitInsn(191); // ATHROW
      ce.visitMaxs(2, 1);
      ce.visitEnd();
    }
    
    super.visitEnd();
  }
  
  private void emitDelegate(int access, String name, String desc, String signature, String[] exceptions) {
    // We define a new implementation for this method
    pendingMethods.remove(new MethodInfo(access, name, desc, exceptions));

    if ((access & 8) == 0) { // ACC_STATIC
      TypeUtil[] args = TypeUtil.getArgumentTypes(desc);
      TypeUtil[] nargs = new TypeUtil[args.length + 1];
      System.arraycopy(args, 0, nargs, 1, args.length);
      nargs[0] = TypeUtil.getObjectType(className);
      desc = TypeUtil.getMethodType(TypeUtil.getReturnType(desc), nargs);
    }

    // The generated method is public whatever the original access flags were.
    MethodVisitor ce = super.visitMethod(1, name, desc, signature, exceptions); // ACC_PUBLIC
    CodeEmitter mb = new CodeEmitter(ce, 1, null, desc); // ACC_PUBLIC
    mb.visitCode();
    mb.visitLabelAt(0, new Label());
    mb.visitCode();
    mb.loadArgs();
    // Calls a static method with the same name and the extended descriptor, so that method has to
    // exist on the class named by classInfo.getInternalName().
    mb.visitMethodInsn(184, classInfo.getInternalName(), name, desc); // INVOKESTATIC
    mb.returnValue();
    mb.visitMaxs(0, 0);
    mb.visitEnd();
  }

  public final Annotations visitAnnotation(String desc, boolean visible) {
    // Returning null here, and leaving the other visit methods empty, removes annotations,
    // attributes, fields and inner/outer class entries from the generated class.
    return null;
  }
  
  public final void visitAttribute(Attributes attrs) {
  }
  
  public final ChainableLoader visitField(int access, String name, String desc, String signature, Object value) { 
    return null;
  }
  
  public final void visitInnerClass(String name, String outerName, String innerName, int access) {
  }
  
  public final void visitOuterClass(String owner, String name, String desc) {
  }
  
  private static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
