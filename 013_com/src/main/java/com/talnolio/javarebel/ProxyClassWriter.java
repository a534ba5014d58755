/*
 * Turns a visited class into a public abstract interface with a "$$I" suffix on its name,
 * declaring one abstract method for each method that sourceProvider reports for className. visit
 * rewrites the header and emits the reported methods, and visitMethod adds only constructors,
 * renamed "__init__". The other callbacks drop their input, so no fields, annotations, attributes
 * or method bodies reach the delegate. emitMethod reshapes each signature so that instance methods
 * take the object as their first argument.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ProxyClassWriter extends ForwardingClassVisitor implements Opcodes {
  private final String className;
  private final ClassInfoSource sourceProvider;

  public ProxyClassWriter(ClassVisitor cv, String className, ClassInfoSource sourceProvider) {
    super(cv);
    this.className = className;
    this.sourceProvider = sourceProvider;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // 1537 = public abstract interface
    super.visit(version, 1537,
        name + "$$I", signature, "java/lang/Object", null);

    // The keys of the method map for className drive the emitted methods; the map's values are not
    // used here.
    for (MethodInfo method : (Set<MethodInfo>) sourceProvider.getClassInfo(className).getMethodMap(sourceProvider).keySet()) {
      emitMethod(method);
    }
  }

  public CodeVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
     // Only constructors are emitted from here, under the name "__init__"; returning null means no
     // method body is visited.
     if (name.equals("<init>")) {
       emitMethod(new MethodInfo(access, "__init__", desc, exceptions));
     }
    return null;
  }

  private void emitMethod(MethodInfo method) {
    String desc = method.getDesc();
    String name = method.getName();

    // non-static methods take the instance as an extra first argument
    if ((method.getAccess() & 8) == 0) {
      // Access bit 8 is static, so this branch handles instance methods. For example, "(I)V"
      // becomes a descriptor whose arguments are className's type first, then int, with the same
      // return type.
      TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(method.getDesc());
      TypeDescriptor[] newArgTypes = new TypeDescriptor[argTypes.length + 1];
      System.arraycopy(argTypes, 0, newArgTypes, 1, argTypes.length);
      newArgTypes[0] = TypeDescriptor.forClassName(className);
      desc = TypeDescriptor.buildMethodDescriptor(TypeDescriptor.getReturnType(method.getDesc()), newArgTypes);
    } else {
      // Static methods keep their descriptor unchanged and are marked only by the "__RS__" name
      // suffix.
      name = name + "__RS__";
    }

    // 1025 = public abstract
    super.visitMethod(1025, name, desc, null, method.getExceptionList());
  }

  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    return null;
  }

  public void visitAttribute(Attribute attribute) {
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    return null;
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
  }

  public void visitOuterClass(String owner, String name, String desc) {
  }

  public void visitSource(String file, String debug) {
  }
}
