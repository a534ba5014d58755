/*
 * Walks one class file and records its super name, interfaces, member classes, outer class, fields
 * and methods in a new LambdaRegistry. Each anonymous inner class it sees is handed to an
 * InnerClassScanner, which parses it on the spot. At visitEnd, in a standalone run the scanner's
 * results go to the ReloadModuleGroup as the dependency list for packagePath, and the
 * LambdaRegistry is registered as the class descriptor. Otherwise the results are appended to the
 * caller's results list.
 */
package com.talnolio.javarebel;

import java.util.List;

final class ClassInfoVisitor2 extends ClassAdapter {

  private final InnerClassScanner scanner;

  public boolean isInterface;

  private final LambdaRegistry classInfo;

  final String className;

  final byte[] bytes;

  final Module loader;

  final boolean keepMethods;

  final boolean standalone;

  final ReloadModuleGroup environment;

  final String packagePath;

  final List results;

  ClassInfoVisitor2(ClassVisitor cv,
          String className,
          byte[] bytes,
          Module loader,
          boolean keepMethods,
          boolean standalone,
          ReloadModuleGroup environment,
          String packagePath,
          List results) {
    super(cv);
    this.className = className;
    this.bytes = bytes;
    this.loader = loader;
    this.keepMethods = keepMethods;
    this.standalone = standalone;
    this.environment = environment;
    this.packagePath = packagePath;
    this.results = results;
    this.scanner = new InnerClassScanner(this.className, this.bytes, this.loader);
    this.classInfo = new LambdaRegistry(this.className);
  }

  public void visit(int version, int access, String name, String signature,
          String superName, String[] interfaces) {
    // 512 is the interface access flag
    this.isInterface = AccessFlags.hasFlag(access, 512);
    classInfo.setFlags(version);
    classInfo.setSuperName(superName);
    if (interfaces != null) {
      classInfo.setInterfaces(java.util.Arrays.asList(interfaces));
    }
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    if (ClassHierarchyUtil.isAnonymousInner(name)) {
      this.scanner.scanInnerClass(name, className);
    }
    // Every inner class attribute is recorded here, anonymous or not.
    classInfo.addMember(name, outerName, innerName, access);
  }

  public void visitOuterClass(String owner, String name, String desc) {
    classInfo.setOuterClass(owner, name, desc);
  }

  public FieldVisitor visitField(int access, String name, String desc, String signature,
          Object value) {
    classInfo.getClassInfo().addField(name, desc, access, value);
    return super.visitField(access, name, desc, signature, value);
  }

  public MethodVisitor visitMethod(int access, String name, String desc, String signature,
          String[] exceptions) {

    // The method is registered before a visitor is chosen, so methods whose bodies are skipped
    // still appear in the registry.
    ChangeListener2 methodListener = classInfo.getClassInfo2().addMethod(name, desc, access);
    MethodVisitor delegate = super.visitMethod(access, name, desc, signature, exceptions);
    MethodVisitor mv;
    boolean done = false;
    if (!keepMethods) {
      mv = delegate;
      done = true;
    } else {
      mv = new LambdaRewriteVisitor(delegate, name, desc, classInfo);
    }
    // 4096 is the synthetic access flag
    if (
            AccessFlags.hasFlag(access, 4096)
                    && (name.startsWith("access$") || name.startsWith("lambda$"))) {
      mv = new LoggingClassWriter(mv, methodListener);
      done = false;
    }
    // If keepMethods is false and the method is not a synthetic access$ or lambda$ method, the
    // result is null and the body is not visited. If keepMethods is true, the result is the
    // LambdaRewriteVisitor. A synthetic access$ or lambda$ method is always wrapped in
    // LoggingClassWriter, on top of the rewrite visitor when there is one.
    return done ? null : mv;
  }

  public void visitEnd() {
    List list = this.scanner.getResults();
    if (!list.isEmpty()) {
      if (standalone) {
        environment.setDependencyList(packagePath, list);
      } else {
        results.addAll(list);
      }
    }
    if (standalone) {
      environment.registerDescriptor(this.className, this.classInfo);
    }
  }
}
