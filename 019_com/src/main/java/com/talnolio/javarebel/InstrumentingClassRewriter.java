/*
 * Instruments a class in place without making it reloadable. visit may replace an object-base
 * superclass with a rebel or plain base and adjust the generic signature to match. visitMethod
 * picks an adapter for each method by kind and access. visitField records members and generates
 * stubs for instance fields. Native methods get Java bodies that forward either to the original
 * native under a mangled name or to a renamed _jr$jni$ native.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class InstrumentingClassRewriter extends AbstractClassRewriter {
  /**
   * Read from the java.vm.vendor property; on that JVM, forNameImpl is used instead of forName0
   * and the runtime owner keeps its superclass.
   */
  public static final boolean isIbmJvm = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));

  /** <code>true</code> if instrumentation has been skipped. */
  protected boolean instrumentSkipped = false;
  /** Set to false to not use JNI fallback. */
  protected boolean jniFallback = true;

  private final boolean isEnumBase;
  private boolean enumLike;
  /**
   * Set in visit and passed to stub generation for instance fields.
   */
  private boolean publicAccess;

  private final boolean isObjectBase;

  /**
   * Raised when synthetic javeleon$$ or _jr$ members, or a constructor taking just the rebel
   * descriptor, are seen.
   */
  private boolean rebelCtor = false;

  public boolean hasRebelCtor() {
    return rebelCtor;
  }

  /**
   * Create a new InstrumentingClassRewriter.
   *
   * @param cw the underlying class writer
   * @param className the internal name of the class
   * @param loader the class loader for the class
   */
  public InstrumentingClassRewriter(ClassVisitor cw, String className, ClassLoader loader) {
    this(cw, className, loader, false);
  }

  /**
   * Create a new InstrumentingClassRewriter.
   *
   * @param cw the underlying class writer
   * @param className the internal name of the class
   * @param loader the class loader for the class
   */
  public InstrumentingClassRewriter(ClassVisitor cw, String className, ClassLoader loader, boolean weaved) {
    super(cw, className, className, loader, true, false, weaved);
    this.isEnumBase = className.equals(RuntimeNames.ENUM_BASE);
    this.isObjectBase = className.equals(RuntimeNames.OBJECT_BASE);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    if (superName != null && ReloadClassFilter.isExcludedClass(superName)) {
      // can't instrument classes that extend from excluded ones!
      throw new RebelRuntimeException();
    }
    // Covers both ACC_ENUM classes and the enum base class itself. Their constructors get
    // ConstructorFixAdapter instead of ReloadMethodVisitor2.
    enumLike = AccessFlags.hasFlag(access, Opcodes.ACC_ENUM) || isEnumBase;
    publicAccess = Modifier.isPublic(access);

    // The runtime owner class keeps its superclass on the IBM JVM.
    boolean runtime = name.equals(RuntimeNames.RUNTIME_OWNER);
    if (superName != null && superName.equals(RuntimeNames.OBJECT_BASE)
        && !Modifier.isInterface(access) && (!runtime || !isIbmJvm)) {
      // With type parameters, the superclass part comes right after a '>', so the match is
      // anchored there; without them, the first match is replaced.
      if (signature != null) {
        if (signature.startsWith("<")) {
          signature = signature.replaceFirst(">" + RuntimeNames.OLD_CLASS_PATTERN, ">"
              + (alwaysRewrite ? RuntimeNames.REBEL_DESC : RuntimeNames.PLAIN_DESC));
        } else {
          signature = signature.replaceFirst(RuntimeNames.OLD_CLASS_PATTERN,
              alwaysRewrite ? RuntimeNames.REBEL_DESC : RuntimeNames.PLAIN_DESC);
        }
      }
      // alwaysRewrite picks the rebel base, otherwise the plain base; the signature above uses the
      // matching descriptor.
      superName = alwaysRewrite ? RuntimeNames.REBEL_BASE : RuntimeNames.PLAIN_BASE;
    }
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    // Set only when visitOuterClass reports an enclosing method name; it later exempts private
    // synthetic fields from stubs.
    if (name != null) {
      innerClass = true;
    }
    super.visitOuterClass(owner, name, desc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // A registered native keeps its native declaration and gains a forwarding method under its JNI
    // mangled name. Other natives become a Java wrapper around a renamed native when jniFallback
    // is on, and pass through unchanged when it is off.
    if (AccessFlags.isNative(access)) {
      if (NativeMethodRegistry.isRegistered(getClassName(), name, desc)) {
        rewriteForName(name, getClassName(), access, desc, signature, exceptions);
        return super.visitMethod(access, name, desc, signature, exceptions);
      } else {
        if (jniFallback) {
          return rewriteJniMethod(name, access, desc, signature, exceptions);
        } else {
          return super.visitMethod(access, name, desc, signature, exceptions);
        }
      }
    } else if (interfaceFlag || instrumentSkipped || Modifier.isAbstract(access)) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }

    // Synthetic javeleon$$ or _jr$ methods other than javeleon$$clearCache, or a constructor
    // taking just the rebel descriptor, set rebelCtor.
    if ((name.startsWith("javeleon$$") || name.startsWith("_jr$")) && !"javeleon$$clearCache".equals(name)) {
      if (AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
        rebelCtor = true;
      }
    } else {
      if ("<init>".equals(name) && desc.equals("(" + RuntimeNames.REBEL_DESC + ")V")) {
        rebelCtor = true;
      }
    }
    int actualAccess = access;
    // Because isReloadable() returns false here, isPrepared() alone decides whether an otherwise
    // eligible synchronized instance method loses its adapter.
    boolean needSyncAdapter = AgentBootstrap.syncEnabled && AccessFlags.isSynchronized(actualAccess) && !AccessFlags.isStatic(actualAccess);
    if (needSyncAdapter && !isReloadable() && isPrepared()) needSyncAdapter = false;
    if (needSyncAdapter) {
      // clear the synchronized flag so that the method wrapper can hold the lock
      actualAccess = AccessFlags.clearFlags(actualAccess, Opcodes.ACC_SYNCHRONIZED);
    }
    // Only the emitted method carries actualAccess; the adapters built below still receive the
    // original access, flags included.
    MethodVisitor wrapped = super.visitMethod(actualAccess, name, desc, signature, exceptions);
    
    // Branch order matters: base-class exemptions come first, then finalize, then constructors,
    // then the simpleAdapters switch ahead of the static and access-based choices.
    MethodVisitor emitter = wrapped;
    // these members of the base classes are left without adapters
    if ((isEnumBase && (name.equals("ordinal") || name.equals("name"))) ||
        (isObjectBase && (name.equals("equals") || name.equals("finalize")))) {
      return wrapped;
    } else if (!simpleAdapters && name.equals("finalize") && desc.equals("()V")) {
      emitter = new FrameInsertingAdapter(emitter, getClassName(), access, desc);
    } else if (name.equals("<init>")) {
      if (isObjectBase) {
        // don't instrument the object base class constructor
        return wrapped;
      } else if (enumLike) {
        emitter = new ConstructorFixAdapter(emitter, this);
      } else {
        emitter = new ReloadMethodVisitor2(emitter, access, name, desc, this);
      }
    } else if (simpleAdapters) {
      emitter = new LocalShiftAdapter(emitter, this);
    } else if (AccessFlags.isStatic(access) || "<clinit>".equals(name)) {
      emitter = new LocalShiftAdapter(emitter, this);
    } else if (AccessFlags.isPublic(access) || AccessFlags.isProtected(access)) {
      emitter = new ForwardingMethodAdapter(emitter, access, name, desc, this);
    } else {
      emitter = new LocalShiftAdapter(emitter, this);
    }
    // Wrapped last, so the synchronized adapter receives every call before the others.
    if (needSyncAdapter) {
      emitter = new SynchronizedMethodAdapter(emitter, getClassName(), access, name, desc);
    }
    return emitter;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // Every field is recorded, static or not, before the stub decision.
    getMembers().addMember(name, desc, access, value);
    boolean innerPrivate = innerClass && AccessFlags.isPrivate(access) && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC);
    if (!AccessFlags.isStatic(access) && !innerPrivate) {
      MethodStubGenerator.generateStubs(getClassVisitor(), getClassName(), getClassName(), access, name, desc, this, publicAccess);
    }
    // By operator precedence, the _jr$$SID exclusion applies only to the _jr$ prefix; any
    // synthetic javeleon$$ field sets rebelCtor.
    if ((name.startsWith("javeleon$$") || name.startsWith("_jr$") && !name.equals("_jr$$SID")) && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
      rebelCtor = true;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  /**
   * Adds a non-native method under the JNI mangled name whose body calls the original native; the
   * caller then emits the native declaration itself unchanged.
   */
  private void rewriteForName(String name, String owner, int access, String desc, String sig, String[] exceptions) {
    String jniName = NativeMethodRegistry.jniMangledName(name);
    // Class.forName natives are a special case
    boolean isForNameJni = owner.equals("java/lang/Class") && (name.equals("forName0") || name.equals("forNameImpl"));

    BaseMethodAdapter emitter = new NativeRedirectAdapter(this, Opcodes.ASM4, super.visitMethod(access & ~Opcodes.ACC_NATIVE, jniName, desc, sig, exceptions), access & ~Opcodes.ACC_NATIVE, jniName, desc);
    emitter.visitCode();

    if (isForNameJni) {
      String realJavaNativeName = isIbmJvm ? "forNameImpl" : "forName0";

      // In these static natives, slot 2 holds the class loader argument; it is replaced by
      // emitGetOriginClassLoader's result before all arguments are reloaded.
      emitter.visitVarInsn(Opcodes.ALOAD, 2);
      ClassMethodEmitter.emitGetOriginClassLoader(emitter);
      // need to substitute the classloader argument
      emitter.visitVarInsn(Opcodes.ASTORE, 2);
      emitter.loadArgs();
      emitter.visitMethodInsn(Opcodes.INVOKESTATIC, owner, realJavaNativeName, desc);
      // match return type with descriptor
      emitter.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    } else {
      // Any other registered native is reached by an INVOKESPECIAL on a value obtained through the
      // original getter and a by-name class load, cast to this class.
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      JrMethodCalls.emitOriginalGetter(emitter);

      ReflectionRewriter.emitLoadClassByName(emitter, getClassName());
      emitter.visitTypeInsn(Opcodes.CHECKCAST, getClassName());
      emitter.loadArgs();
      emitter.visitMethodInsn(Opcodes.INVOKESPECIAL, getClassName(), name, desc);
      // match return type with descriptor
      emitter.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    }

    // Fixed limits, not computed from the descriptor.
    emitter.visitMaxs(20, 10);
    emitter.visitEnd();
  }

  /**
   * The wrapper keeps the original name and access without ACC_NATIVE. The returned visitor
   * declares the native itself as _jr$jni$ plus the name, so the caller's remaining visits land on
   * that declaration; native int read() becomes read() calling _jr$jni$read.
   */
  private MethodVisitor rewriteJniMethod(String name, int access, String desc, String sig, String[] exceptions) {
    String jniName = "_jr$jni$" + name;

    BaseMethodAdapter emitter = new JniRedirectAdapter(this, Opcodes.ASM4, super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exceptions), access & ~Opcodes.ACC_NATIVE, name, desc);
    emitter.visitCode();
    if (AccessFlags.isStatic(access)) {
        emitter.loadArgs();
        emitter.visitMethodInsn(Opcodes.INVOKESTATIC, getClassName(), jniName, desc);
    } else {
      emitter.visitVarInsn(Opcodes.ALOAD, 0);
      JrMethodCalls.emitOriginalGetter(emitter);
      ReflectionRewriter.emitLoadClassByName(emitter, getClassName());
      emitter.visitTypeInsn(Opcodes.CHECKCAST, getClassName());
      emitter.loadArgs();
      // Private natives are invoked with INVOKESPECIAL, all others with INVOKEVIRTUAL.
      emitter.visitMethodInsn(AccessFlags.isPrivate(access) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL, getClassName(), jniName, desc);
    }
    // match return type with descriptor
    emitter.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    // two is the minimum, even when there are no args
    int argsSize = ReflectionRewriter.argsSize(TypeDescriptor.getArgumentTypes(desc), AccessFlags.isStatic(access));
    argsSize = Math.max(2, argsSize);
    emitter.visitMaxs(argsSize, argsSize);
    emitter.visitEnd();

    return super.visitMethod(access, jniName, desc, sig, exceptions);
  }

  @Override
  public boolean isLinkable() {
    // Linkability follows isSupported().
    return isSupported();
  }

  @Override
  public boolean isReloadable() {
    // Always false here; the synchronized-adapter check in visitMethod depends on this.
    return false;
  }
}
