package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.jrebelbase.reorder.AgentOrchestrator;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Class visitor that instruments reloadable classes and wraps their native methods.
 */
public class JniBridgeClassVisitor extends ExtendedClassVisitor implements TransformingVisitor {

  /** The class metadata. */
  private final ClassInfo2 classMetadata;

  /**
   * When true, every non-static native method gets a JNI stub. It is cleared once the class
   * carries the RebelBoot marker.
   */
  protected boolean defaultTransform = true;

  /**
   * When true, native methods flagged by NativeMessDetector.isJniHooked get a stub even if static
   * or if defaultTransform is off. Read through isForceJniStubs, which subclasses may override.
   */
  protected boolean forceJniStubs = false;

  /**
   * Lenient mode (see isLenient): a subclass transforming JDK-internal classes sets it, so classes
   * with an allowed internal superclass or the RebelBoot marker are transformed, not rejected.
   */
  protected boolean transformAll = false;

  protected boolean isForceJniStubs() {
    return forceJniStubs;
  }

  protected boolean isLenient() {
    return transformAll;
  }

  /** Whether the class carries the RebelBoot marker. */
  private boolean rebelBootMarked = false;

  /** Whether a synthetic member that JRebel adds was seen, i.e. the class was instrumented before. */
  private boolean javeleonMemberSeen = false;

  /**
   * True when the class already holds JRebel's synthetic members but no RebelBoot marker; the
   * system strategy then keeps the original bytes.
   */
  public boolean needsBootRewrite() {
    return javeleonMemberSeen && !rebelBootMarked;
  }

  /** Every class of the system strategy gets the accessor, getter and setter step in visitEnd. */
  public boolean hasTransformations() {
    return true;
  }

  /** Whether finalize and constructors are left untouched. */
  private final boolean skipInitFinalize;

  /**
   * Indicates whether a constructor with the default constructor descriptor is seen
   */
  private boolean constructorSeen = false;

  /**
   * Indicates whether the class declares a switch map field
   */
  private boolean switchMapSeen = false;

  /**
   * The name of the actual superclass in case of {@link #isWrappedFinalCandidate(int, String)}
   */
  private String effectiveSuperName = null;

  /**
   * Collects synthetic accessors seen during visiting. visitEnd generates them before any field
   * getter or setter is added.
   */
  private ClassInfoSource accessorRewriter;

  /**
   * Instantiates a new jni bridge class visitor.
   * @param downStream the downStream
   * @param classType the class type
   * @param className the class name
   */
  public JniBridgeClassVisitor(ClassVisitor downStream, TypeCache classType, String className) {
    // Starts from fresh metadata with no superclass. visit fills in the superclass, interfaces and
    // version.
    this(downStream, classType, className, new ClassInfo2(className, null));
  }

  /**
   * Instantiates a new jni bridge class visitor.
   * @param downStream the downStream
   * @param classType the class type
   * @param className the class name
   * @param sourceInfo the source info
   */
  public JniBridgeClassVisitor(ClassVisitor downStream, TypeCache classType, String className, ClassInfo2 sourceInfo) {
    super(downStream, classType, className, className, sourceInfo);
    accessorRewriter = new ClassInfoSource(this);
    classMetadata = sourceInfo;
    // For ClassSetHolder.OBJECT_NAME, constructors and finalize get no wrappers at all in
    // visitMethod.
    skipInitFinalize = className.equals(ClassSetHolder.OBJECT_NAME);

    // The replacement class counts as anonymous, so its concrete methods pass through visitMethod
    // unwrapped.
    if (className.equals(ClassSetHolder.VERSIONED_BASE_NAME)) {
      isAnonymous = true;
    }
  }

  /**
   * Throws TransformException when the superclass is an internal class that the current mode does
   * not allow. Otherwise it records metadata and settles whether the class is treated as final.
   */
  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (superName != null && BootstrapFilter.isJRebelInternal(superName)) {
      // Outside lenient mode any internal superclass aborts the transform. In lenient mode only
      // allowed internal classes pass.
      if (!isLenient() || !BootstrapFilter.isBaseOrSharedType(superName)) {
        Logger2.getLogger("BootBuild").trace("Skip transform here of {} a child of internal {}", getClassName(), superName);
        throw new TransformException();
      }

    }

    // Replacing superName here means the metadata and the downstream writer both see the
    // replacement. effectiveSuperName is later handed to ConstructorCallAdapter.
    if (superName != null && isWrappedFinalCandidate(access, superName)) {
      effectiveSuperName = ClassSetHolder.VERSIONED_BASE_NAME;
      superName = effectiveSuperName;
    }

    classMetadata.setSourceFile(superName);
    if (interfaces != null) {
      classMetadata.setPermittedSubclasses(Arrays.asList(interfaces));
    }
    classMetadata.setVersion(version);

    super.visit(version, access, name, signature, superName, interfaces);

    // A class without the final flag may still count as final by its name.
    if (!isFinalClass()) {
      isFinal = ClassUtil.isFinalClass(getClassLoader(), getClassName());
    }

    // Find the outermost class and check whether it is final
    if (!isFinalClass() && ClassUtil.isInnerClassName(name)) {
      // The loop compares references, not contents. It stops only when getOuterName returns the
      // very same String instance it was given.
      String previousName = null;
      String directOuter = name;
      while (previousName != directOuter) {
        previousName = directOuter;
        directOuter = ClassUtil.outerName(previousName);
      }
      if (getClassFilter().isFinalClass(directOuter)) {
        Logger2.getLogger("BootBuild").info("Make {} effectively final, because of outer final class {}", getClassName(), directOuter);
        isFinal = true;
      }
    }

    // Non-public nested java/ classes follow their wrapping class
    if (!isFinalClass() && !isSynthetic() && name.startsWith("java/") && name.contains("$") && !AccessFlags.hasFlag(access, Modifier.PUBLIC)
        && !AccessFlags.hasFlag(access, Modifier.INTERFACE)) {
      // For a name with one "$", e.g. java/util/Foo$Bar, this takes java/util/Foo.
      String suspectWrappingName = StringUtils.substringBefore(name, "$");
      if (getClassFilter().isFinalClass(suspectWrappingName)) {
        Logger2.getLogger("BootBuild").info("Make {} effectively final, because of wrapping final class {}", getClassName(),
            suspectWrappingName);
        isFinal = true;
      }
    }

    // Every class's decision is recorded, so classes visited later can look up their outer class
    // with isFinalClass.
    getClassFilter().putResult(getClassName(), isFinalClass());

    if (isFinalClass()) {
      ClassUtil.markFinal(getClassLoader(), name);
    }
  }

  @Override
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    // A direct nested member is marked final if it is declared final, or if it is non-public
    // inside a final java/ class. Interfaces are never marked.
    if (getClassName().equals(outerName)
        && (AccessFlags.hasFlag(access, Modifier.FINAL)
            || (isFinalClass() && !AccessFlags.hasFlag(access, Modifier.PUBLIC) && getClassName().startsWith("java/")))
        && !AccessFlags.hasFlag(access, Modifier.INTERFACE)) {
      ClassUtil.markFinal(getClassLoader(), name);
      Logger2.getLogger("BootBuild").info("Make {} effectively final, from of wrapping outer class {}", name, getClassName());
    }

    super.visitInnerClass(name, outerName, innerName, access);
  }

  @Override
  public void visitSource(String desc, String value) {
    if (value != null && "RebelBoot".equals(value)) {
      // A marked class no longer gets default JNI stubs or SwitchMapFilterVisitor.
      rebelBootMarked = true;
      defaultTransform = false;

      // Unless the class is preserved on reload, another agent is present, or lenient mode is on,
      // a marked class is rejected.
      if (!isPreservedOnReload() && !AgentOrchestrator.hasOtherAgents() && !isLenient()) {
        throw new RebelRuntimeException();
      }
    }

    super.visitSource(desc, value);
  }

  /**
   * The class itself must not be ROOT_REPLACEMENT, since it would then become its own superclass.
   * On an IBM (or OpenJ9) VM, java.lang.Class also keeps its real superclass.
   */
  protected boolean isWrappedFinalCandidate(int access, String superName) {
    return superName.equals(ClassSetHolder.OBJECT_NAME) &&
        !Modifier.isInterface(access) &&
        !getClassName().equals(ClassSetHolder.VERSIONED_BASE_NAME) &&
        (!JvmInfo.isIbmJvm() || !getClassName().equals(ClassSetHolder.CLASS_NAME));
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    // A non-null method name means the class is local to a method, not merely nested.
    if (name != null) {
      outerReference = true; // enclosed in a method: its this$ fields are kept
    }

    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

    // synthetic members added by JRebel itself are passed through only once
    if (AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC) && MemberFilter.isJaveleonMember(name) && !name.equals("_jr$clearCache")) {
      javeleonMemberSeen = true;
      // 4096 is the ACC_SYNTHETIC flag. Such a member is dropped (null is returned) when
      // matchesMember rejects it, so it is not emitted twice. Otherwise it passes through without
      // any wrapper.
      if (!matchesMember(name, desc)) {
        Logger2.getLogger("BootBuild").info("Our method of {}.{} already added", getClassName(), name);
        return null;
      } else {
        return super.visitMethod(access, name, desc, signature, exceptions);
      }
    }

    // Suppresses generation of a second default constructor (see needsDefaultConstructor).
    if (name.equals("<init>") && desc.equals(ClassSetHolder.VERSIONED_BASE_CTOR_DESC)) {
      this.constructorSeen = true;
    }

    if ("<clinit>".equals(name)) {// static initializers are always static
      access |= Modifier.STATIC;
    }

    // Native methods are routed off before the anonymous and abstract check, and never get the
    // wrappers below.
    if (AccessFlags.isNative(access)) {
      return visitNativeMethod(access, name, desc, signature, exceptions);
    }

    if (isAnonymousClass() || Modifier.isAbstract(access)) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }

    // The adapters below need the real flags, including synchronized, even after access is
    // changed.
    final int originalAccess = access;

    // synchronized instance methods lose the flag and are wrapped below

    boolean statichronized = AccessFlags.isSynchronized(access) && !AccessFlags.isStatic(originalAccess);

    // Final classes keep the synchronized flag. Only instance methods of non-final classes lose it
    // and get SynchronizedMethodAdapter.
    if (statichronized && isFinalClass())
      statichronized = false;

    if (statichronized) {
      access = AccessFlags.clearFlags(access, Modifier.SYNCHRONIZED);
    }
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

    // This return happens before VersionGateVisitor and every other wrapper is applied.
    if (skipInitFinalize && (name.equals("finalize") || name.equals("<init>"))) {
      return mv;
    }

    // Wrapped first, so it sits nearest the writer and receives what every later adapter emits.
    mv = new VersionGateVisitor(mv);

    // finalize of non-final classes gets a reload guard
    if (!isFinalClass() && "finalize".equals(name) && "()V".equals(desc) && !isInterfaceType()) {
      mv = new ReloadGuardAdapter(mv, getClassName(), originalAccess, desc);
    }

    // True for instance methods a subclass could override: not static, final, private, a
    // constructor or an initializer, in a non-final class that is not source-owned.
    // Package-private methods in restricted packages are excluded.
    final boolean polymorphic =
        !"<clinit>".equals(name) && !"<init>".equals(name) && !AccessFlags.isStatic(originalAccess)
            && !AccessFlags.isFinal(originalAccess) && !AccessFlags.isPrivate(originalAccess) && !isFinalClass() && !isSourceOwned(getClassName()) && (!AccessFlags.isPackagePrivate(originalAccess) || !BootstrapFilter.isJavaBootClass(getClassName()));

    if (name.equals("<init>")) {
      // effectiveSuperName is null unless visit replaced the superclass.
      mv = ConstructorCallAdapter.create(mv, this, effectiveSuperName, desc);
    } else if (polymorphic) {
      mv = new ReloadCheckAdapter(mv, originalAccess, name, desc, this);
    } else {

      if (name.startsWith("access$") && AccessFlags.hasFlag(originalAccess, Opcodes.ACC_SYNTHETIC)) {
        mv = accessorRewriter.wrapVisitor(mv);
      }

      mv = new HookingMethodVisitor(mv, this);
    }

    // Enum values transformer
    if (switchMapSeen && "<clinit>".equals(name)) {
      mv = new EnumValuesRewriter(this, mv, originalAccess, name, desc);
    }

    if (name.startsWith("$SWITCH_TABLE$")) {
      // Enum ordinal transformer
      mv = new EnumOrdinalRewriter(mv, name, this);
    } else if (!rebelBootMarked && !switchMapSeen) {
      // Methods of marked classes, and of classes declaring a switch map, skip this filter.
      mv = new SwitchMapFilterVisitor(mv);
    }

    // Added last, so it is outermost and sees the method's events first.
    if (statichronized)
      mv = new SynchronizedMethodAdapter(mv, this.getClassName(), originalAccess, name, desc);

    return mv;
  }

  /**
   * Inserts a synthetic method that forwards to another method of this class
   * @param name the new method name
   * @param access the method flags
   * @param desc the method type descriptor
   * @param sig the method signature
   * @param throwns the declared exceptions
   * @param delegateName the name of the method that is called
   * @param targetName the original method name
   */
  private void generateNativeForwarder(final String name, final int access, final String desc, final String sig, final String [] throwns, final String delegateName, final String targetName) {
    // Instance calls use INVOKESPECIAL, so the delegate in this class runs without virtual
    // dispatch.
    MethodVisitor mw = visitSyntheticMethod(name, access, desc, sig, throwns);
    mw.visitCode();
    TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(desc);
    if (AccessFlags.isStatic(access)) {
      BytecodeHelper.loadArgumentsAndReturnNext(mw, argumentTypes, true);
      mw.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), delegateName, desc, false);
    } else {// For virtual calls

      mw.visitVarInsn(Opcodes.ALOAD, 0); // ALOAD this
      JrHookRefs.emitOriginGet(mw);

      BytecodeHelper.pushDebugName(mw, getClassName());
      mw.visitTypeInsn(Opcodes.CHECKCAST, getClassName()); // CHECKCAST to our class
      BytecodeHelper.loadArgumentsAndReturnNext(mw, argumentTypes, false);

      mw.visitMethodInsn(Opcodes.INVOKESPECIAL, getClassName(), delegateName, desc, false);
    }
    mw.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN)); // return matching the descriptor

    // Max stack and max locals share one bound, never below 3.
    int stack = Math.max(3, BytecodeHelper.argumentSize(argumentTypes, AccessFlags.isStatic(access)));
    mw.visitMaxs(stack, stack);
    mw.visitEnd();
  }

  /**
   * Inserts a synthetic method under the original native name that calls the renamed native method
   * @param name the method name
   * @param access the method flags
   * @param desc the method type descriptor
   * @param sig the method signature
   * @param throwns the declared exceptions
   * @param delegateName the name of the method that is called
   * @param targetName the original method name
   */
  private void generateJniStub(final String name, final int access, final String desc, final String sig, final String [] throwns, final String delegateName, final String targetName) {
    // Unlike the forwarder, the stub also goes through applyAccess. Its stack floor is 2 rather
    // than 3.
    MethodVisitor mw = visitSyntheticMethod(name, access, desc, sig, throwns);
    BytecodeHelper.addModifiersAnnotation(mw, access);
    mw.visitCode();
    TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(desc);
    if (AccessFlags.isStatic(access)) {
      BytecodeHelper.loadArgumentsAndReturnNext(mw, argumentTypes, true);
      mw.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), delegateName, desc, false);
    } else {
      mw.visitVarInsn(Opcodes.ALOAD, 0); // ALOAD this
      JrHookRefs.emitOriginGet(mw);

      BytecodeHelper.pushDebugName(mw, getClassName());
      mw.visitTypeInsn(Opcodes.CHECKCAST, getClassName()); // CHECKCAST to our class
      BytecodeHelper.loadArgumentsAndReturnNext(mw, argumentTypes, false);

      // INVOKESPECIAL for private methods, INVOKEVIRTUAL otherwise
      mw.visitMethodInsn(AccessFlags.isPrivate(access) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL, getClassName(), delegateName, desc, false);
    }
    mw.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN)); // return matching the descriptor

    int stack = Math.max(2, BytecodeHelper.argumentSize(argumentTypes, AccessFlags.isStatic(access)));
    mw.visitMaxs(stack, stack);
    mw.visitEnd();
  }

  /**
   * There are three cases: natives already renamed, natives with a prefixed name, and natives that
   * need a stub. All others pass through unchanged.
   */
  protected MethodVisitor visitNativeMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // An already-renamed native passes through, so a later pass does not rename it again.
    if (name.startsWith("_jr$jni$")) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }

    boolean jrStrip = NativeMessDetector.isNativeHookRequired(getClassName(), name, desc);
    if (jrStrip) {
      String jniName = NativeMessDetector.jnimMethodName(name);
      // The forwarder is added only when matchesMember accepts it. The native itself is always
      // kept under its own name.
      if (matchesMember(jniName, desc)) {
        generateNativeForwarder(jniName, access, desc, signature, exceptions, name, name);
      }
      return super.visitMethod(access, name, desc, signature, exceptions);
    } else if ((!AccessFlags.isStatic(access) && (defaultTransform || NativeMessDetector.isJniHooked(getClassName(), name, desc)))
        || (isForceJniStubs() && NativeMessDetector.isJniHooked(getClassName(), name, desc))) {
      String jniName = "_jr$jni$" + name;
      // The native method is renamed and the original name calls it
      generateJniStub(name, access, desc, signature, exceptions, jniName, name);
      // The renamed native keeps its annotations, except those IntrinsicCandidateFilter drops.
      return new IntrinsicCandidateFilter(this, super.visitMethod(access, jniName, desc, signature, exceptions));
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }

  protected MethodVisitor visitSyntheticMethod(String name, int access, String desc, String signature, String[] exceptions) {
    // drop the native flag and add the synthetic flag
    return super.visitMethod((access & ~Opcodes.ACC_NATIVE) | Opcodes.ACC_SYNTHETIC, name, desc, signature, exceptions);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // record the field in the class metadata
    classMetadata.getFields().addField(name, desc, access, value);

    // Switch map fields are int arrays named $SwitchMap$... or $EnumSwitchMapping$....
    if (desc.equals("[I") && (name.startsWith("$SwitchMap$") || name.startsWith("$EnumSwitchMapping$"))) {
      switchMapSeen = true;
    }
    if (AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC) && MemberFilter.isJaveleonMember(name) && !name.equals("_jr$$SID")) {
      javeleonMemberSeen = true;
    }

    return super.visitField(access, name, desc, signature, value);
  }

  /**
   * Accessors are generated first, then a getter and a setter per field. Each member is added only
   * if the class lacks that name and descriptor, so nothing is emitted twice. The last emitter
   * argument is true for final classes, or in redefine mode before a reload.
   */
  @Override
  public void visitEnd() {
    accessorRewriter.generateAccessors();

    for (MemberInfo2 ms : getOwnerInfo().getFields()) {

      String fname = FieldAccessRewriter.prefixName(ms.getName(), true);
      String fdesc = FieldAccessRewriter.descriptorFor(ms.getDescriptor(), true);

      // getter
      if (!hasMember(fname, fdesc)) {
        MethodVisitor mw = cv.visitMethod(FieldAccessRewriter.fixAccess(ms.access), fname,
            fdesc, null, null);

        mw.visitCode();
        MemberCallEmitter.emitGetterCall(mw, getClassName(), ms.getName(), ms.getDescriptor(),
            isFinalClass() || (RebelFlags.isRedefineClass() && isBeforeReload()));

        mw.visitEnd();
      }

      fname = FieldAccessRewriter.prefixName(ms.getName(), false);
      fdesc = FieldAccessRewriter.descriptorFor(ms.getDescriptor(), false);

      // setter
      if (!hasMember(fname, fdesc) && FieldAccessRewriter.isRedirectable(this, ms)) {
        MethodVisitor mw = cv.visitMethod(FieldAccessRewriter.fixAccess(ms.access), fname,
            fdesc, null, null);

        mw.visitCode();
        MemberCallEmitter.emitSetterCall(mw, getClassName(), ms.getName(), ms.getDescriptor(),
            isFinalClass() || (RebelFlags.isRedefineClass() && isBeforeReload()));

        mw.visitEnd();
      }
    }

    super.visitEnd();
  }

  /** Its EnumValuesRewriter writes the switch-map re-run copy (EnumSwitchMapRegistry calls it). */
  @Override
  public boolean shouldRewriteSwitchMaps() {
    return true;
  }

  @Override
  protected boolean needsDefaultConstructor() {
    return super.needsDefaultConstructor() && !constructorSeen;
  }

  @Override
  public boolean isReloadable() {
    return true;
  }

  @Override
  public boolean isAbstract() {
    return false;
  }

}
