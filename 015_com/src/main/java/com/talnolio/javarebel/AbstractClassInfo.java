/*
 * Holds the state of a class passing through the reload transformer and rewrites it on the way to
 * the next visitor. visit records the header (super name, interfaces, version, access bits) and
 * forwards it, and the getters expose that header together with the loader, reload group and
 * tracker looked up in the constructor. While methods are visited, emitLdc replaces class-literal
 * loads with calls to per-type static helpers and remembers each type. visitEnd then writes those
 * helpers and, when needsInitializer allows, a synthetic constructor taking the versioned-object
 * argument. Subclasses supply the type, field and method tables and the frozen and skip decisions.
 * visit must run before any getter that reads header fields, and every emitLdc call must come
 * before visitEnd or its helper is never generated.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;
import java.util.List;
import java.util.Set;
import java.util.HashSet;

/**
 * Contains information about the class being redefined, visited or rewritten.
 */
public abstract class AbstractClassInfo extends ClassAdapter {

  private final String className;
  private final String versionedName;
  private String superName;
  private String[] interfaces;
  private int classVersion;
  protected boolean isInterface;
  protected boolean isAnnotation;
  protected boolean isJava8Plus;
  protected boolean isFinal = false;
  protected boolean hasSuperResolver = false;
  protected boolean flagged = false;
  protected boolean hasOuterThis;
  private boolean isEnum;
  private final boolean isRedefinable;
  private final boolean allowsCheck;
  private final ClassLoader loader;
  private boolean isJava6Plus;
  private final boolean isNestedLoaded;
  private final ReloadModule reloadContext;
  private final ReloadModuleGroup changeSet;
  private final ReloadTracker versionedSet;
  protected boolean isSpecial;
  private final ReloadInvocationRewriter attributes;
  /**
   * Keys are an owner name and a descriptor joined with no separator; markChecked fills the set
   * and hasChecked reads it.
   */
  private final Set<String> checkedMembers = new OrderedSet<String>();
  /**
   * Types whose class literals emitLdc redirected; because it is a set, a type used many times
   * gets only one helper in visitEnd.
   */
  private Set<TypeDescriptor> ldcConstants = new HashSet<TypeDescriptor>();

  public boolean isFlagged() {
    return flagged;
  }

  public final ReloadInvocationRewriter getAttributes() {
    return attributes;
  }

  /**
   * True when the major version recorded by visit is 50 or more; false before visit has run.
   */
  public final boolean isLoaded() {
    return isJava6Plus;
  }

  public final boolean isNested() {
    return isNestedLoaded;
  }

  /**
   * Returns the interface bit (512) that visit read from the class access flags.
   */
  public final boolean isNestedInterface() {
    return isInterface;
  }

  /**
   * True when visit saw a major version of 52 or more.
   */
  public boolean hasSuperResolverFlag() {
    return isJava8Plus;
  }

  /**
   * Returns the final bit (16) from the class access flags; needsInitializer and isAccessible rely
   * on this value.
   */
  public final boolean isDefinedHere() {
    return isFinal;
  }

  public boolean isOuterClass() {
    return false;
  }

  public final boolean isEnumClass() {
    return isEnum;
  }

  public final ClassLoader getClassLoader() {
    return loader;
  }

  public final ReloadModuleGroup getChangeSet() {
    return changeSet;
  }

  public final ReloadModule getReloadContext() {
    return reloadContext;
  }

  public ReloadTracker getVersionedSet() {
    return versionedSet;
  }

  public final boolean isCompiledCheck() {
    return allowsCheck;
  }

  public final ClassVisitor getClassWriterTarget() {
    return cv;
  }

  /**
   * Returns the interface names passed to visit, the same array that getInterfacesArray returns.
   */
  public String[] getSourceAttributes() {
    return interfaces;
  }

  public abstract boolean isRedefined();

  protected boolean usesLdcBootstrap() {
    return false;
  }

  protected AbstractClassInfo(ClassVisitor cw, String name, String versionedName, ClassLoader loader, ClassDescriptor desc, boolean isRedefinable, boolean allowsCheck, boolean isNested) {
    super(cw);
    this.isRedefinable = isRedefinable;
    this.allowsCheck = allowsCheck;
    this.loader = loader;
    // Dotted names are stored in internal form, e.g. com.x.Foo becomes com/x/Foo.
    this.className = name.replace('.', '/');
    this.versionedName = versionedName.replace('.', '/');
    this.isNestedLoaded = isNested;

    // try to lookup static reloading runtime
    changeSet = ModuleRegistry.getModuleGroup(getClassLoader());
    // The group is found through the loader field set above; with no group, reloadContext stays
    // null and that null is handed to the rewriter. This lookup and the tracker lookup below use
    // the versioned-name parameter as given, before the dot-to-slash conversion.
    reloadContext = (changeSet == null) ? null : changeSet.getChangesetForName(versionedName);

    this.versionedSet = ModuleRegistry.findChangesetByName(versionedName);
    this.attributes = new ReloadInvocationRewriter(this, isNested, reloadContext);

    // The check sees the concrete runtime type, so subclasses of the two transformer kinds are
    // marked special even though this runs in the base constructor.
    if (this instanceof BaseClassLoaderTransformer || this instanceof ReloadableClassTransformer) {
      isSpecial = true;
    }
  }

  public final String getClassName() {
    return className;
  }

  public final String getVersionedName() {
    return versionedName;
  }

  public final String getSuperName() {
    return superName;
  }

  public final String[] getInterfacesArray() {
    return interfaces;
  }

  public final int getClassVersion() {
    return classVersion;
  }

  public final boolean isJava6() {
    // Masks off the minor version held in the high 16 bits; e.g. a major version 50 class gives
    // true here and false in isJava7.
    return (classVersion & 0xFFFF) >= 50;
  }

  public final boolean isJava7() {
    return (classVersion & 0xFFFF) >= 51;
  }

  public final boolean isJava8() {
    return (classVersion & 0xFFFF) >= 52;
  }

  public boolean hasNoSuper() {
    return (superName == null)
        || ClassFilter2.isInternalClass(superName);
  }

  /**
   * True only when a superclass other than java/lang/Object is named.
   */
  public boolean hasSuper() {
    return (superName != null)
        && !KnownNames.OBJECT_INTERNAL.equals(superName);
  }

  public abstract ClassDescriptor getTypeResolver();

  public abstract FieldTable getFieldsInfo();

  public abstract MethodTable getMethodsInfo();

  @Override
  public void visitSource(String source, String debug, String innerName) {
    // The pushed flag holds only for the downstream call and is popped in finally, so the flag
    // stack stays balanced even if that call throws.
    FlagStack.pushTrue();
    try {
      super.visitSource(source, debug, innerName);
    } finally {
      FlagStack.pop();
    }
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.superName = superName;
    this.interfaces = interfaces;
    // The raw version is kept here, but the forwarded class gets only its low 16 bits, raised to
    // at least 49; e.g. 52 stays 52 and 48 becomes 49. A version of 49 or more is needed for the
    // ldc of a class constant that emitLdc and the helpers emit.
    this.classVersion = version;
    this.isJava6Plus = (version & 0xFFFF) >= 50;
    // Access bits per the class file format: 512 interface, 16 final, 16384 enum, 8192 annotation.
    this.isInterface = AccessFlags.hasFlag(access, 512);
    this.isJava8Plus = (version & 0xFFFF) >= 52;
    this.isFinal = AccessFlags.hasFlag(access, 16);
    this.isEnum = AccessFlags.hasFlag(access, 16384);
    this.isAnnotation = AccessFlags.hasFlag(access, 8192);

    if (isInterface) {
      // Clears the 0x20 (ACC_SUPER) bit on interfaces before the header is forwarded.
      access &= ~0x20;
    }

    // A final redefinable class is registered under its loader and name, so isAccessible later
    // treats it as a final owner.
    if (isRedefinable) {
      if (isFinal) {
        ClassNames.registerFinalName(getClassLoader(), name);
      }
    }
    // class version is raised to at least 49
    super.visit(Math.max(49, version & 0xFFFF), access, name, signature, superName, interfaces);
  }

  public abstract boolean isFrozen();

  protected abstract boolean isSkipped(String name);

  /**
   * Needs a class that is not frozen and that is either not final, or not redefinable, or has an
   * inner class name; e.g. a final, redefinable, top-level class gets no extra constructor.
   */
  protected boolean needsInitializer() {
    return !isFrozen() && (!isDefinedHere() || !isRedefinableFlag() || ClassNames.isInnerClassName(className));
  }

  @Override
  public void visitEnd() {

    // add constructor
    if (needsInitializer()) {
      // Synthetic protected constructor (flags 4100) taking the versioned-object argument. If the
      // superclass is Object, it calls Object's no-arg constructor. Otherwise it passes the
      // argument on to a superclass constructor with the same descriptor, which the superclass
      // must declare.
      MethodVisitor mv = cv.visitMethod(4100, "<init>", "(" + KnownNames.VERSIONED_OBJECT_DESC + ")V", null, null);
      mv.visitCode();
      mv.visitVarInsn(25, 0);
      if (getSuperName().equals(KnownNames.OBJECT_INTERNAL)) {
        mv.visitMethodInsn(183, getSuperName(), "<init>", "()V", false);
      } else {
        mv.visitVarInsn(25, 1);
        mv.visitMethodInsn(183, getSuperName(), "<init>", "(" + KnownNames.VERSIONED_OBJECT_DESC + ")V", false);
      }
      mv.visitInsn(177);
      // Two stack slots hold this and the argument, and the two locals are this and the parameter.
      mv.visitMaxs(2, 2);
      mv.visitEnd();
    }

    // redirect ldc to class lookup

    for (TypeDescriptor type : ldcConstants) {
      // The helper name must be built exactly as in emitLdc, with the same hash and optional b
      // marker, or the call emitted there would not resolve.
      int hash = DescriptorHash.hash(type.getInternalName());
      String name = "_jr$ldc" + (usesLdcBootstrap() ? "b" : "") + hash;
      // Names that the subclass reports as skipped get no helper here.
      if (isSkipped(name)) {
        continue;
      }
      // Private static final synthetic helper (flags 4122) with no arguments that returns a Class.
      MethodVisitor mv = cv.visitMethod(4122, name, "()" + KnownNames.CLASS_DESC, null, null);
      mv.visitCode();
      ReflectionCallRewriter.emitPrologue(mv);

      // returns null when the class cannot be found
      Label l0 = new Label();
      Label l1 = new Label();
      Label l2 = new Label();
      // The try range covers only the ldc, so a NoClassDefFoundError raised while resolving the
      // constant jumps to l2.
      mv.visitTryCatchBlock(l0, l1, l2, "java/lang/NoClassDefFoundError");
      mv.visitLabel(l0);
      mv.visitLdcInsn(type);
      mv.visitLabel(l1);
      mv.visitInsn(176);
      mv.visitLabel(l2);
      // Handler frame with no locals and the caught error on the stack; the error is popped and
      // null is returned instead (opcodes 87, 1, 176).
      mv.visitFrame(-1, 0, EmptyArrays.OBJECTS, 1, new Object[] {"java/lang/NoClassDefFoundError"});
      mv.visitInsn(87);
      mv.visitInsn(1);
      mv.visitInsn(176);
      mv.visitMaxs(1, 1);
      mv.visitEnd();

    }

    super.visitEnd();
  }

  @Override
  public void visitMember(String owner, String name, String desc, int access) {

    if (isRedefinable) {
      // Registers owner as final when the member name equals this class's internal name and the
      // access bits have final (16) set and interface (512) clear.
      if (className.equals(name) && AccessFlags.hasFlag(access, 16) && !AccessFlags.hasFlag(access, 512)) {
        ClassNames.registerFinalName(getClassLoader(), owner);
      }
    }
    super.visitMember(owner, name, desc, access);
  }

  public boolean isRedefinableFlag() {
    return isRedefinable;
  }

  public boolean hasNoSuperInfo() {
    return !getMethodsInfo().isLarge();
  }

  public final boolean isCommonSuperEnabled() {
    return this.hasSuperResolver;
  }

  public boolean shouldRedefine() {
    return true;
  }

  public boolean isPatched() {
    return false;
  }

  /**
   * Checks run in this order: this$ names when hasOuterThis is set, then owners registered as
   * final or treated as internal. After that, only a public method of this same final class found
   * in the method table passes, and only when compiled checks are off. Everything else gives
   * false.
   */
  boolean isAccessible(String owner, String name, String desc) {
    if (hasOuterThis && name.startsWith("this$")) {
      return true;
    }

    if (ClassNames.isFinalClassName(getClassLoader(), owner) || ClassFilter2.isInternalClass(owner)) {
      return true;
    }
    if (!isCompiledCheck() && isDefinedHere() && owner.equals(getClassName())) {
      MethodInfo2 m = getMethodsInfo().findMethod(name, desc);
      return (m != null) && AccessFlags.isPublic(m.access);
    } else {
      return false;
    }
  }

  /**
   * The lookup key is owner followed directly by desc; e.g. a/B and ()V give a/B()V, the same key
   * that markChecked stores.
   */
  public boolean hasChecked(String owner, String desc) {
    return checkedMembers.contains(owner + desc);
  }

  public void markChecked(String name, String desc) {
    checkedMembers.add(name + desc);
  }

  public List<ConstantEntry> getExtraMembers() {
    return java.util.Collections.<ConstantEntry>emptyList();
  }

  /**
   * Frozen classes and interfaces keep a plain ldc. Otherwise the type is recorded for visitEnd
   * and an invokestatic (184) to this class's matching _jr$ldc helper is emitted. That helper
   * returns the Class, or null if the class cannot be found.
   */
  public void emitLdc(MethodVisitor cv, TypeDescriptor type) {
    if (isFrozen() || isNestedInterface()) {
      cv.visitLdcInsn(type);
    } else {
      ldcConstants.add(type);
      int hash = DescriptorHash.hash(type.getInternalName());
      cv.visitMethodInsn(184, className, "_jr$ldc" + (usesLdcBootstrap() ? "b" : "") + hash, "()" + KnownNames.CLASS_DESC, false);
    }
  }

}
