/*
 * Visits a class's bytes and records its header, outer and inner classes, fields and methods into
 * a private ClassMetadata. Meanwhile a ClassScanner parses each inner class it is told about.
 * Method bodies are visited only when includeMethods is set, or for synthetic access$ and lambda$
 * methods. At visitEnd the descriptors the scanner gathered are appended to the caller-owned
 * results list, which is how ClassScanner.readInnerClasses receives its output.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModule;

import java.util.List;

final class ClassReloadVisitor extends BaseClassVisitor {
  final String className;
  final byte[] classBytes;
  final ReloadModule reloadContext;
  final String excludedName;
  final boolean includeMethods;
  final List<ClassDescriptor2> results;
  private final ClassMetadata md;
  private final ClassScanner dl;
  
  ClassReloadVisitor(ClassBuilder classBuilder, String className, byte[] classBytes, ReloadModule reloadContext, String excludedName, boolean includeMethods, List<ClassDescriptor2> results) {
    super(classBuilder);
    this.className = className;
    this.classBytes = classBytes;
    this.reloadContext = reloadContext;
    this.excludedName = excludedName;
    this.includeMethods = includeMethods;
    this.results = results;
    this.dl = new ClassScanner(this.className, this.classBytes, this.reloadContext);
    this.md = new ClassMetadata(this.className, this.reloadContext);
  }

  @Override
  public void visitHeader(int version, int access, String name, String signature, String superName, String[] interfaces) {
    md.setVersion(version);
    md.setSuperName(superName);
    // Without interfaces the metadata list stays null and reads back as empty.
    if (interfaces != null) {
      md.setInterfaces(CollectionUtil.toList(interfaces));
    }
  }
  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    md.setOuterClass(owner, name, desc);
  }
  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // The inner class named by excludedName is still recorded in the metadata but is not scanned;
    // readInnerClasses passes the original main class here.
    if (ClassNames.isInnerClassName(name) && !name.equals(excludedName)) {
      dl.scanClassName(name, className);
    }
    md.addInnerClass(name, outerName, innerName, access);
  }
  @Override
  public FieldVisitor visitField(int fieldAccess, String name, String desc, String signature, Object obj) {
    md.getFields().addField(name, desc, fieldAccess, obj);
    return super.visitField(fieldAccess, name, desc, signature, obj);
  }
  @Override
  public CodeEmitter visitMethod(int methodAccess, String name, String desc, String signature, String[] exceptions) {
    MethodInfo2 mi = md.getMethods().addMethod(name, desc, methodAccess);
    CodeEmitter mv = super.visitMethod(methodAccess, name, desc, signature, exceptions);
    // dis marks the method's code as skipped, and returning null leaves that method without a code
    // visitor.
    boolean dis = !includeMethods;
    if (includeMethods) {
      mv = new LambdaMetafactoryAdapter(mv, name, desc, md);
    }
    // synthetic accessors and lambda bodies are always visited
    if (AccessFlags.hasFlag(methodAccess, 4096) && (name.startsWith("access$") || name.startsWith("lambda$"))) {
      dis = false;
      mv = new ReloadWriter(mv, mi);
    }
    if (dis) mv = null;
    return mv;
  }
  @Override
  public void visitEnd() {
    List<ClassDescriptor2> cds = dl.getScannedClasses();
    // Descriptors are appended only after the whole class has been visited, in the order the
    // scanner collected them.
    if (!cds.isEmpty()) results.addAll(cds);
  }
}
