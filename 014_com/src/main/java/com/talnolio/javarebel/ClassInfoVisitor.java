/*
 * Reads a class file once and records its flags, superclass, interfaces, outer and inner class
 * links, fields and methods into a LambdaRegistry, which visitEnd then registers with the
 * ReloadModuleGroup. Each override records first and then forwards to the next ASM-style visitor.
 * generateClassInfo leaves that next visitor null unless the class is anonymous inner, in which
 * case a SignatureCollector with a VersionedRemapper sits behind. For class files of version 52 or
 * later, method bodies also pass through a LambdaRewriteVisitor. Synthetic access$ and lambda$
 * methods also get a LoggingClassWriter tied to their method record.
 */
package com.talnolio.javarebel;

/**
 * This visitor collects information on methods and fields.
 */
public final class ClassInfoVisitor extends ClassAdapter {
  /**
   * Descriptor for className, filled in during the visit and handed to classInfoRepository in
   * visitEnd.
   */
  private final LambdaRegistry classInfo;
  private final ReloadModuleGroup classInfoRepository;
  private final String className;
  /**
   * Set in visit and read in visitMethod, so it relies on visit coming first, which a ClassReader
   * pass ensures.
   */
  private boolean isJava8Plus;

  public ClassInfoVisitor(ClassVisitor cv, String className, ReloadModuleGroup classInfoRepository) {
    super(cv);
    this.classInfo = new LambdaRegistry(className);
    this.classInfoRepository = classInfoRepository;
    this.className = className;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    super.visit(version, access, name, signature, superName, interfaces);

    // The minor version sits in the high 16 bits, so masking leaves the major version: 52 (Java 8)
    // turns lambda handling on, while 51 leaves it off.
    isJava8Plus = (version & 0xFFFF) >= 52;

    // The whole version word, including any minor part, is stored as the flags.
    classInfo.setFlags(version);
    classInfo.setSuperName(superName);
    // With no interfaces array the descriptor's interface list is left unset.
    if (interfaces != null) {
      classInfo.setInterfaces(java.util.Arrays.asList(interfaces));
    }
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    classInfo.setOuterClass(owner, name, desc);
    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    classInfo.addMember(name, outerName, innerName, access);
    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    ClassInfo fields = classInfo.getClassInfo();
    fields.addField(name, desc, access, value);
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodInfos lInfo = classInfo.getClassInfo2();
    // The method record is made before the body is visited, so its ChangeListener2 can be handed
    // to a LoggingClassWriter below.
    ChangeListener2 changeListener = lInfo.addMethod(name, desc, access);

    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    // Before the first reload, lambdas are rewritten without remapping. After it, names go through
    // a VersionedRemapper built from this class's module.
    if (isJava8Plus) {
      if (ReloadState.beforeReload()) {
        mv = new LambdaRewriteVisitor(mv, name, desc, classInfo);
      } else {
        Module module = classInfoRepository.getModuleByName(className);
        mv = new LambdaRewriteVisitor(mv, name, desc, classInfo, new VersionedRemapper(className, module));
      }
    }

    // Only synthetic methods whose names start with access$ or lambda$ are wrapped. This wrapper
    // ends up outermost, ahead of any lambda rewriter.
    if (AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC) && (name.startsWith("access$") || name.startsWith("lambda$"))) {
      mv = new LoggingClassWriter(mv, changeListener);
    }

    return mv;
  }

  @Override
  public void visitEnd() {
    // The event is forwarded first and the descriptor registered afterwards. With a null
    // repository nothing is registered, and the descriptor is reachable only through getClassInfo.
    super.visitEnd();
    if (classInfoRepository != null) {
      classInfoRepository.registerDescriptor(className, classInfo);
    }
  }

  public LambdaRegistry getClassInfo() {
    return classInfo;
  }

  /**
   * Any exception from reading or visiting is logged at info level and swallowed. Because
   * registration happens only in visitEnd, a failed pass leaves no descriptor registered.
   */
  public static void generateClassInfo(final String className, byte[] classFile, ClassLoader classLoader) {
    try {
      ClassReader cr = new ClassReader(classFile);

      // a remapping visitor is only created when needed
      ReloadModuleGroup classInfoRepository = ReloadRegistry.getLoaderModule(classLoader);
      ClassVisitor classWriter = null;
      // Only anonymous inner classes get remapping. For all others the visitor chain ends at
      // ClassInfoVisitor with a null delegate.
      boolean remappingEnabled = ClassHierarchyUtil.isAnonymousInner(className);
      if (remappingEnabled) {
        Module module = classInfoRepository.getModuleByName(className);
        VersionedRemapper remapper = new VersionedRemapper(className, module);
        classWriter = new SignatureCollector(null, remapper);
      }

      ClassInfoVisitor classInfoVisitor = new ClassInfoVisitor(classWriter, className, classInfoRepository);
      LambdaRegistry classInfo = classInfoVisitor.getClassInfo();

      // The collector needs the descriptor, which exists only once the ClassInfoVisitor is built,
      // so the owner is set after construction.
      if (classWriter != null) {
        ((SignatureCollector) classWriter).setOwner(classInfo);
      }

      // SKIP_FRAMES leaves stack map frames unread.
      cr.accept(classInfoVisitor, ClassReader.SKIP_FRAMES);
    } catch (Exception e) {
      CoreLogger.getInstance("InnerClass").info("Error while generating class info for " + className, e);
    }
  }
}
