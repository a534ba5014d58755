package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records class header facts during visit. On visitEnd it may add a public synthetic constructor.
 */
public abstract class ExtendedClassVisitor extends DelegatingClassVisitor
  implements ClassDescriptor4, HookContext {

  private final ClassChange loaderInfo;
  private final String className;
  /** Name the class's reload infos are kept under (the original name of a renamed version). */
  private final String sourceName;
  private String superName;
  private final TypeCache source;
  private String signature;
  private String[] interfaces;
  private int classVersion;
  private boolean isInterface2;
  private boolean isEnum;
  /**
   * Read once at construction, so later ReloadState changes do not affect this visitor.
   */
  private final boolean beforeReload = ReloadState.beforeReload();
  protected boolean isFinal = false;
  protected boolean isReloaded = false;
  protected boolean isAnonymous = false;
  protected boolean outerReference;
  private final ClassLoader classLoader;
  private final com.talnolio.reload.MarkerContext reloadContext;
  private final com.talnolio.reload.ReloadModuleGroup reloadRoot;
  private final FieldAccessRewriter reloader;
  private final Set<String> seenMembers = new HashSet<String>();
  /** findDeclaringClass's answers, by owner, field name and descriptor. */
  private final Map<String, String> declaringClasses = new HashMap<String, String>();
  private final LdcMethodGenerator annotationHelper = new LdcMethodGenerator(this);
  private int counter;

  public boolean isAnonymousClass() {
    return isAnonymous;
  }
  
  public final FieldAccessRewriter getReloader() {
    return reloader;
  }
  public final LdcMethodGenerator getAnnotationHelper() {
    return annotationHelper;
  }
  
  @Override
  public final boolean isInterfaceType() {
    return isInterface2;
  }
  @Override
  public final boolean isFinalClass() {
    return isFinal;
  }
  public boolean isSynthetic() {
    return false;
  }

  @Override
  public final boolean isEnumType() {
    return isEnum;
  }
  @Override
  public final ClassLoader getClassLoader() {
    return classLoader;
  }
  public final com.talnolio.reload.ReloadModuleGroup getReloadRoot() {
    return reloadRoot;
  }
  public final com.talnolio.reload.MarkerContext getReloadContext() {
    return reloadContext;
  }

  @Override
  public ClassVisitor getClassPath() {
    return getWriter();
  }

  /**
   * The visitor that generated members are written to: the delegate, unless a subclass writes to
   * a separate class writer (ReloadClassAdapter).
   */
  public ClassVisitor getWriter() {
    return cv;
  }

  public String[] getInterfaces() {
    return interfaces;
  }

  protected boolean isPreservedOnReload() {
    return false;
  }

  protected ExtendedClassVisitor(ClassVisitor delegate, TypeCache source, String className, String sourceName, ClassChange old) {
    super(delegate);
    this.source = source;
    classLoader = source.getLoader();
    // Both names are kept in internal form with '/' separators.
    this.className = className.replace('.', '/');
    this.sourceName = sourceName.replace('.', '/');
    loaderInfo = old;
    // old may be null, and then the reload context and root are null as well.
    reloadContext = old != null ? old.getOwner() : null;
    reloadRoot = reloadContext != null ? reloadContext.getLoader() : null;
    reloader = new FieldAccessRewriter(this);
  }


  @Override
  public final String getClassName() {
    return className;
  }
  @Override
  public final String getSuperName() {
    return superName;
  }
  public final String getSourceName() {
    return sourceName;
  }
  @Override
  public final String getSignature() {
    return signature;
  }
  @Override
  public final int getClassVersion() {
    return classVersion;
  }
  public ClassChange getLoaderInfo() {
    return loaderInfo;
  }
  public MethodResolver getClassInfo() {
    return getLoaderInfo().getMethods();
  }

  @Override
  public MemberTable getOwnerInfo() {
    return getLoaderInfo().getFields();
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.signature = signature;
    this.superName = superName;
    this.interfaces = interfaces;
    this.classVersion = version;
    isInterface2 = AccessFlags.hasFlag(access, Opcodes.ACC_INTERFACE);
    isFinal = AccessFlags.hasFlag(access, Opcodes.ACC_FINAL);
    isEnum = AccessFlags.hasFlag(access, Opcodes.ACC_ENUM);
    // Non-reloadable classes are recorded in the type cache with flag false.
    if (!isReloadable()) {
      source.putResult(getClassName(), false);
    }
    // The class file format forbids ACC_SUPER on interfaces.
    if (isInterface2) {
      access = access & ~Opcodes.ACC_SUPER;
    }
    // The low 16 bits hold the major version. Anything below 49 is raised to exactly 49 and loses
    // its minor bits; for example 46 becomes 49, while 52 passes unchanged.
    super.visit((version & 0xffff) >= Opcodes.V1_5 ? version : Opcodes.V1_5, access, name, signature, superName, interfaces);
  }

  public boolean isStaticBlocked() {
    return false;
  }

  /**
   * Whether EnumValuesRewriter also writes the switch-map re-run copy of the static initializer as
   * _jr$$rebel_clinit. False here: ClassReloadVisitor writes the whole original body under that
   * name itself (ClassReloadGenerator.emitRebelClinit).
   */
  public boolean shouldRewriteSwitchMaps() {
    return false;
  }

  public boolean hasMember(String name, String desc) {
    return seenMembers.contains(name + desc);
  }

  @Override
  public boolean matchesMember(String name, String desc) {
    // Returns true only the first time a name and descriptor pair is seen. hasMember only looks.
    return seenMembers.add(name + desc);
  }

  @Override
  public int getFlags() {
    // Post-increment, so the first call returns 0.
    return counter++;
  }

  protected boolean needsDefaultConstructor() {
    // Skipped for interfaces and static-blocked classes, and for final reloadable classes whose
    // names are not inner class names.
    return !isStaticBlocked() && !isInterfaceType() && !(isFinalClass() && isReloadable() && !ClassUtil.isInnerClassName(className));
  }

  @Override
  public void visitEnd() {
    if (needsDefaultConstructor()) {
      // Emitted straight on the delegate, so it bypasses this visitor's own method handling.
      MethodVisitor ctor = getClassPath().visitMethod(
          Opcodes.ACC_PUBLIC + Opcodes.ACC_SYNTHETIC,
          "<init>", ClassSetHolder.VERSIONED_BASE_CTOR_DESC, null, null);
      ctor.visitCode();
      ctor.visitVarInsn(Opcodes.ALOAD, 0);
      // Needs visit to have run first, since a null superclass name throws here. Only the Object case
      // calls the no-argument constructor; every other case forwards local 1.
      if (getSuperName().equals(ClassSetHolder.OBJECT_NAME)) {
        ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, getSuperName(), "<init>", "()V", false);
      } else {
        ctor.visitVarInsn(Opcodes.ALOAD, 1);
        ctor.visitMethodInsn(Opcodes.INVOKESPECIAL, getSuperName(), "<init>", ClassSetHolder.VERSIONED_BASE_CTOR_DESC, false);
      }
      ctor.visitInsn(Opcodes.RETURN);
      // Two slots cover this plus the one forwarded argument.
      ctor.visitMaxs(2, 2);
      ctor.visitEnd();
    }
    super.visitEnd();
  }

  public boolean shouldKeepField(String owner, String name, String desc) {
    // When outerReference is set, this$ fields are kept whatever their owner.
    if (outerReference && name.startsWith("this$")) {
      return true;
    }
    // Otherwise a field is dropped only when neither its owner nor the superclass that declares
    // it (where the accessor call resolves) is source-owned, accepted by BootstrapFilter (a java/
    // or jdk/internal/ owner) or a class of the boot-class cache (of the boot loader or of this
    // class's loader): those carry no field accessors.
    if (!hasNoAccessors(owner)) {
      String declaring = findDeclaringClass(owner, name, desc);
      return declaring != null && hasNoAccessors(declaring);
    }
    return true;
  }

  private boolean hasNoAccessors(String type) {
    return isSourceOwned(type) || BootstrapFilter.isJavaBootClass(type)
        || com.talnolio.jrebelbase.util.BootstrapPath.isBootClass(type)
        || com.talnolio.jrebelbase.util.BootstrapPath.isBootClass(getClassLoader(), type);
  }

  /**
   * The class of type's superclass chain that declares the field: this class by its own fields,
   * any other by its class file from this class's loader (the system loader for the boot loader),
   * read without loading the class. Null when no class file holds it. Answers are kept per owner
   * and field.
   */
  private String findDeclaringClass(String type, final String name, final String desc) {
    String key = type + '.' + name + desc;
    if (declaringClasses.containsKey(key)) {
      return declaringClasses.get(key);
    }
    String found = null;
    while (type != null && found == null) {
      final boolean[] declared = {false};
      String next = getSuperName();
      if (type.equals(className)) {
        declared[0] = getOwnerInfo().findField(name, desc) != null;
      } else {
        byte[] bytes;
        try {
          bytes = org.zeroturnaround.javarebel.integration.util.ClassUtil.getBytecode(classLoader, type);
        } catch (IOException e) {
          break;
        }
        ClassFileReader reader = new ClassFileReader(bytes);
        reader.accept(new ClassVisitor(Opcodes.ASM5) {
          @Override
          public FieldVisitor visitField(int access, String fieldName, String fieldDesc, String signature, Object value) {
            declared[0] |= fieldName.equals(name) && fieldDesc.equals(desc);
            return null;
          }
        }, ClassReader.SKIP_CODE);
        next = reader.getSuperName();
      }
      found = declared[0] ? type : null;
      type = next;
    }
    declaringClasses.put(key, found);
    return found;
  }

  public boolean isSuperVisible() {
    return !getOwnerInfo().hasTooManyFields();
  }

  public final boolean isReloadedFlag() {
    return isReloaded;
  }

  @Override
  public boolean isPublic() {
    return true;
  }
  @Override
  public boolean isCached() {
    return false;
  }
  public boolean isMemberClass() {
    return source.isSkipFinal();
  }
  @Override
  public TypeCache getClassFilter() {
    return source;
  }
  public boolean isSourceOwned(String className) {
    return source.isFinalClass(className);
  }

  @Override
  public boolean isAbstract() {
    return false;
  }
  @Override
  public boolean isBeforeReload() {
    return beforeReload;
  }
  @Override
  public boolean isCheckFinal() {
    return source.isCheckFinal();
  }
}
