/*
 * Rewrites a class as it is visited so that it can be reloaded. visitClass may swap an Object
 * superclass for a base class, visitField and visitMethod record members and marker names into the
 * ClassMetadata, and visitMethod wraps each concrete method in a stack of adapters chosen by its
 * name and flags. Native methods get a bytecode stub instead. A GriffinBoot annotation turns
 * reloading off and lets ReloadFilters members pass untouched while collecting their names.
 * visitEnd then adds shims for the recorded methods; because fields are visited before methods,
 * flags set from fields are already known when methods arrive.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Set;

public class ReloadableClassTransformer extends AbstractClassInfo {

  /**
   * Read once when the class loads; shouldStripSuper uses it to keep Object as the superclass of
   * Class.
   */
  public static final boolean enabled = PluginConfig.isActive();

  /**
   * Receives the superclass, interfaces, access and fields, and also serves as the type resolver
   * and the field and method tables.
   */
  private final ClassMetadata cd;
  /**
   * True for classes carrying ACC_ENUM and for Enum itself; makes constructors also get
   * SuperInitFixVisitor.
   */
  private boolean isEnum2;
  /**
   * Cleared by GriffinBoot; afterwards only natives that NativeBootstrap lists as unmessy still
   * get a stub.
   */
  protected boolean reloadable = true;
  /**
   * Set by synthetic fields or methods with a "javeleon$$" or "_jr$" prefix, or by a constructor
   * taking only the versioned object.
   */
  private boolean hasJavaleonMembers = false;
  private boolean griffinBoot = false;
  private final boolean isObjectClass;
  private final boolean isRelClass;
  private final boolean isEnumClass;

  /**
   * Names collected only while GriffinBoot is set; isSkipped and visitEnd consult them.
   */
  private Set<String> javaleonMembers = new OrderedSet<String>();
  /**
   * Set by a constructor whose single parameter is the versioned object; together with GriffinBoot
   * it suppresses the initializer.
   */
  private boolean hasOuterCtor = false;
  /**
   * Set by an int[] field named "$SwitchMap$..."; known before <clinit> is visited, so that method
   * can get EnumSwitchMapTransformer.
   */
  private boolean hasSwitchMap = false;
  /**
   * Tells ConstructorFixVisitor whether visitClass replaced the superclass.
   */
  private boolean signatureReplaced = false;

  /**
   * Both conditions must hold: marker members were seen, and no GriffinBoot annotation turned
   * reloading off.
   */
  public boolean needsTransform() {
    return this.hasJavaleonMembers && !this.griffinBoot;
  }

  /**
   * Builds a fresh ClassMetadata for the class and passes checkSame as false.
   */
  public ReloadableClassTransformer(ClassVisitor cv, String className, ClassLoader classLoader) {
    this(cv, className, classLoader, new ClassMetadata(className, null), false);
  }

  public ReloadableClassTransformer(ClassVisitor cv, String className, ClassLoader classLoader, ClassMetadata cd, boolean checkSame) {
    super(cv, className, className, classLoader, cd, true, false, checkSame);
    this.cd = cd;
    // Exact internal-name matches, so only Enum, Object and Class themselves set these flags.
    this.isEnumClass = className.equals(KnownNames.ENUM_INTERNAL);
    this.isObjectClass = className.equals(KnownNames.OBJECT_INTERNAL);
    this.isRelClass = className.equals(KnownNames.CLASS_INTERNAL);
  }

  @Override
  public ClassDescriptor getTypeResolver() {
    return this.cd;
  }

  @Override
  public FieldTable getFieldsInfo() {
    return this.cd.getFields();
  }

  @Override
  public FieldCollector getMethodsInfo() {
    return this.cd.getMethods();
  }

  @Override
  public void visitClass(int access, int flags, String name, String signature, String superClassName, String[] interfaces) {

    // Subclasses of classes that ClassFilter2 reports as internal are abandoned before any state
    // changes.
    if (superClassName != null && ClassFilter2.isInternalClass(superClassName)) {
      throw new TransformSkipException();
    }

    this.isEnum2 = AccessFlags.hasFlag(flags, Opcodes.ACC_ENUM) || isEnumClass;
    // For example, a plain class extending java/lang/Object gets VERSIONED_OBJECT_INTERNAL when
    // special is set, and RELOADABLE_OBJECT_INTERNAL otherwise.
    if (superClassName != null && shouldStripSuper(flags, superClassName)) {
      superClassName = special ? KnownNames.VERSIONED_OBJECT_INTERNAL : KnownNames.RELOADABLE_OBJECT_INTERNAL;
      signatureReplaced = true;
    }

    // The metadata stores the possibly replaced name, so later lookups see the new base class.
    this.cd.setSuperName(superClassName);

    if (interfaces != null) {
      this.cd.setInterfaces(java.util.Arrays.asList(interfaces));
    }

    this.cd.setAccess(access);
    super.visitClass(access, flags, name, signature, superClassName, interfaces);
  }

  /**
   * Only an Object superclass is replaced. Interfaces keep it, and so does Class while the plugin
   * is enabled.
   */
  protected boolean shouldStripSuper(int access, String superClassName) {
    return superClassName.equals(KnownNames.OBJECT_INTERNAL) && !Modifier.isInterface(access) && !(isRelClass && enabled);
  }

  @Override
  protected boolean isSkipped(String name) {
    return javaleonMembers.contains(name);
  }

  @Override
  public void visitAnnotation(AnnotationInfo ai) {
    // Only a valid annotation named exactly "GriffinBoot" counts. Unless an LDC bootstrap is in
    // use or agent initialization is delayed, the whole transform aborts.
    if (ai != null && ai.isValid() && "GriffinBoot".equals(ai.typeName)) {
      this.griffinBoot = true;
      this.reloadable = false;
      if (!usesLdcBootstrap() && !com.talnolio.jrebelbase.reorder.AgentBootstrap.isInitDelayed()) {
        throw new TransformAbortException();
      }
    }
    super.visitAnnotation(ai);
  }

  @Override
  public void visitSource(String filename, String name, String smapStr) {
    if (name != null) {
      hasOuterThis = true;
    }
    super.visitSource(filename, name, smapStr);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // Every field is recorded before any marker check, including fields that are not markers.
    this.cd.getFields().addField(name, desc, access, value);

    if (name.startsWith("$SwitchMap$") && desc.equals("[I")) {
      hasSwitchMap = true;
    }

    // && binds tighter than ||, so this reads: a "javeleon$$" prefix, or "_jr$" but not
    // "_jr$$SID", and in both cases the field must be synthetic. A synthetic "_jr$$SID" field
    // leaves the flag unchanged.
    if ((name.startsWith("javeleon$$") || name.startsWith("_jr$") && !name.equals("_jr$$SID")) && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
      hasJavaleonMembers = true;
    }

    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public void visitEnd() {
    // Under GriffinBoot, a method whose prefixed name from either prefixFor variant was collected
    // gets no shims. Other methods are shimmed as defined here when isDefinedHere holds, or when
    // the redefine flag is set and the reload has not happened yet.
    for (MethodInfo2 mi : getMethodsInfo().getEntries()) {
      String jvcm = ReloadInvocationRewriter.prefixFor(mi.getDescriptor(), true);
      String jvrm = ReloadInvocationRewriter.prefixFor(mi.getDescriptor(), false);
      if (this.griffinBoot && (javaleonMembers.contains(jvcm) || javaleonMembers.contains(jvrm))) {
        continue;
      }

      MethodShimGenerator.addMethodShims(classBuilder, getClassName(), mi.access, mi.getDescriptor(), mi.getName(),
          isDefinedHere() || RebelFlags.isRedefineClass() && com.talnolio.jrebelbase.facade.ReloadState.beforeReload());
    }
    super.visitEnd();
  }

  @Override
  protected boolean needsInitializer() {
    // The initializer is withheld only when an outer constructor and GriffinBoot are both present.
    return super.needsInitializer() && (!this.hasOuterCtor || !this.griffinBoot);
  }

  // METHOD-LEVEL TRANSFORMATIONS

  private MethodVisitor visitReloadableMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Static natives are emitted unchanged and still native.
    if (AccessFlags.isStatic(access)) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    else if (NativeBootstrap.isMessyNative(getClassName(), name, desc)) {
      emitDelegateCall(name, access, desc, signature, exceptions);
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    else if (!reloadable && !NativeBootstrap.isUnmessyNative(getClassName(), name, desc)) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
    // the native method gets a stub that calls a renamed native copy
    return emitJniStub(name, access, desc, signature, exceptions);
  }

  /**
   * The delegate loses ACC_NATIVE. It resolves the origin of this, casts it to the class, and
   * calls the original native with INVOKESPECIAL using the same arguments and return. Its maxs are
   * fixed at 20 and 10.
   */
  private void emitDelegateCall(String name, int flags, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(flags & ~Opcodes.ACC_NATIVE, NativeBootstrap.jnimName(name), desc, signature, exceptions);

    mv.visitCode();

    // calls the original native method on the resolved instance
    mv.visitVarInsn(Opcodes.ALOAD, 0);
    GetOriginHolder.emitGetOrigin(mv);
    ReflectionCallRewriter.emitTagWithType(mv, getClassName());
    mv.visitTypeInsn(Opcodes.CHECKCAST, getClassName());
    ReflectionCallRewriter.loadArguments(mv, TypeDescriptor.getArgumentTypes(desc), AccessFlags.isStatic(flags));
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, getClassName(), name, desc, false);
    mv.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    mv.visitMaxs(20, 10);
    mv.visitEnd();
  }

  /**
   * The original name gets a bytecode body that calls "_jr$jni$" + name. The returned visitor
   * writes that renamed method with the original flags, so it stays native.
   */
  private MethodVisitor emitJniStub(String name, int flags, String desc, String signature, String[] exceptions) {
    String jniName = "_jr$jni$" + name;
    MethodVisitor mv = super.visitMethod(flags & ~Opcodes.ACC_NATIVE, name, desc, signature, exceptions);
    ReflectionCallRewriter.emitModifiersAnnotation(mv, flags);

    mv.visitCode();

    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    if (AccessFlags.isStatic(flags)) {
      // Static call just passes all arguments
      ReflectionCallRewriter.loadArguments(mv, args, true);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), jniName, desc, false);
    }
    else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      GetOriginHolder.emitGetOrigin(mv);
      ReflectionCallRewriter.emitTagWithType(mv, getClassName());
      mv.visitTypeInsn(Opcodes.CHECKCAST, getClassName());
      ReflectionCallRewriter.loadArguments(mv, args, false);
      // Private natives need INVOKESPECIAL; others dispatch virtually on the resolved origin.
      int op = AccessFlags.isPrivate(flags) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
      mv.visitMethodInsn(op, getClassName(), jniName, desc, false);
    }
    mv.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    // The floor of 2 covers methods with few or no argument slots.
    int size = Math.max(2, ReflectionCallRewriter.argumentSlotSize(args, AccessFlags.isStatic(flags)));
    mv.visitMaxs(size, size);
    mv.visitEnd();

    return super.visitMethod(flags, jniName, desc, signature, exceptions);
  }

  @Override
  public MethodVisitor visitMethod(int _flags, String name, String desc, String signature, String[] exceptions) {

    // Such members skip every adapter below; their names are kept for isSkipped and visitEnd.
    if (this.griffinBoot && com.talnolio.jrebelbase.facade.ReloadFilters.isJaveleonMember(name, _flags)) {
      javaleonMembers.add(name);
      return super.visitMethod(_flags, name, desc, signature, exceptions);
    }

    int flags = _flags;

    // <clinit> is forced static so the static checks below, such as the reload-check rule, treat
    // it as static.
    if ("<clinit>".equals(name)) {
      flags = flags | Opcodes.ACC_STATIC;
    }

    // Abstract methods, and all methods when flagged is set, fall through to the plain visit at
    // the end.
    if (AccessFlags.isNative(flags)) {
      return visitReloadableMethod(flags, name, desc, signature, exceptions);
    }
    else if (!flagged && !Modifier.isAbstract(flags)) {

      // javeleon$$clearCache is excluded and does not mark the class.
      if ((name.startsWith("javeleon$$") || name.startsWith("_jr$")) && !name.equals("javeleon$$clearCache") && AccessFlags.hasFlag(flags, Opcodes.ACC_SYNTHETIC)) {
        hasJavaleonMembers = true;
      }
      else if (name.equals("<init>") && desc.equals("(" + KnownNames.VERSIONED_OBJECT_DESC + ")V")) {
        hasOuterCtor = true;
        hasJavaleonMembers = true;
      }

      int methodFlags = flags;
      boolean delegateSync = false;

      // In this class isRedefined returns false, so unless a subclass overrides it, the flag stays
      // on the method only when isDefinedHere holds.
      if (AccessFlags.isSynchronized(flags) && !AccessFlags.isStatic(methodFlags)) {
        if (!isRedefined() && isDefinedHere()) {
          delegateSync = false;
        }
        else {
          delegateSync = true;
        }
      }

      // synchronization is moved into a wrapper
      if (delegateSync) {
        // The flag moves to SynchronizedMethodWrapper, which is added last and so wraps outermost.
        methodFlags = AccessFlags.clearFlags(methodFlags, Opcodes.ACC_SYNCHRONIZED);
      }

      MethodVisitor mv = super.visitMethod(methodFlags, name, desc, signature, exceptions);

      // Enum.name and Object's equals, finalize and <init> are written with no adapters.
      if (isEnumClass && name.equals("name") || isObjectClass && (name.equals("equals") || name.equals("finalize") || name.equals("<init>"))) {
        return mv;
      }

      // Example: a public void run() in a non-final class gets ReloadCheckAdapter, while a private
      // or final method gets FilteringMethodVisitor.
      boolean wrapWithReloadCheck = !("<clinit>".equals(name) || "<init>".equals(name)) && !AccessFlags.isStatic(flags)
          && !isFinal && !AccessFlags.isFinal(flags) && !AccessFlags.isPrivate(flags);

      if (name.equals("<init>")) {
        mv = new ConstructorFixVisitor(mv, this, signatureReplaced);
      }
      else if (wrapWithReloadCheck) {
        mv = new ReloadCheckAdapter(mv, flags, name, desc, this);
      }
      else {
        mv = new FilteringMethodVisitor(mv, this);
      }

      // Each later adapter wraps the earlier ones and sees events first.
      if (isEnum2 && "<init>".equals(name)) {
        mv = new SuperInitFixVisitor(mv, this);
      }

      if (hasSwitchMap && "<clinit>".equals(name)) {
        mv = new EnumSwitchMapTransformer(this, mv, flags, name, desc);
      }

      if (!isFinal && "finalize".equals(name) && "()V".equals(desc)) {
        mv = new InitGuardAdapter(mv, getClassName(), flags, desc);
      }

      // $SWITCH_TABLE$ methods get EnumValuesAdapter; other methods get SwitchMapOrdinalAdapter
      // unless GriffinBoot or a $SwitchMap$ field is present.
      if (name.startsWith("$SWITCH_TABLE$")) {
        mv = new EnumValuesAdapter(mv, name, this);
      }
      else if (!griffinBoot && !hasSwitchMap) {
        mv = new SwitchMapOrdinalAdapter(mv);
      }

      if (delegateSync) {
        mv = new SynchronizedMethodWrapper(mv, getClassName(), flags, name, desc);
      }
      return mv;
    }

    return super.visitMethod(flags, name, desc, signature, exceptions);
  }

  /**
   * Only nested interfaces count as frozen.
   */
  @Override
  public boolean isFrozen() {
    return isNestedInterface();
  }

  @Override
  public boolean isRedefined() {
    return false;
  }
}
