/*
 * Prepares an ordinary class for reloading. It swaps Object as the direct superclass for a
 * replacement base type, picks a method adapter for each method and adds accessors for instance
 * fields. It also notes whether the class already carries reloading markers. Synchronized instance
 * methods may get SynchronizedMethodVisitor. Each native method keeps a native declaration and
 * gains a non-native forwarding method. Registered natives keep their name and the new body takes
 * a mangled one; otherwise the body takes the original name and the native is renamed with the
 * _jr$jni$ prefix.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class ReloadableClassVisitor extends ReloadableClassVisitor2 {

  /**
   * Compared with the java.vm.vendor property; it exempts Class from the superclass swap and picks
   * forNameImpl over forName0.
   */
  public static final boolean IBM_VM = "IBM Corporation".equals(System.getProperty("java.vm.vendor"));
  public static final boolean JROCKIT_VM = (System.getProperty("java.vm.name").indexOf("JRockit") != -1);

  /**
   * When false, native methods not in NativeMethodRegistry pass through unwrapped.
   */
  protected boolean jniEnabled = true;
  /**
   * Set by synthetic members with the checked prefixes, or by a constructor taking
   * rebelTypeDescriptor.
   */
  private boolean rebelMarked = false;

  private final boolean extendsObject;

  private final boolean extendsEnum;
  private boolean isEnum;

  public boolean getRebelMarked() {
    return rebelMarked;
  }

  public ReloadableClassVisitor(ClassVisitor cv, String name, ClassLoader cl) {
    this(cv, name, cl, false);
  }

  public ReloadableClassVisitor(ClassVisitor cv, String name, ClassLoader cl, boolean shared) {
    super(cv, name, name, cl, true, false, shared);
    // Both compare the name of the class being rewritten, so they hold only when rewriting the
    // enum or Object class itself.
    extendsEnum = name.equals(ClassNameConstants.enumName);
    extendsObject = name.equals(ClassNameConstants.objectName);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // A class extending a system class stops the visit with an exception before anything is
    // forwarded.
    if (superName != null && SystemClasses.isSystemClass(superName)) {
      throw new JavaRebelException();
    }

    isEnum = AccessFlags.hasFlag(access, Opcodes.ACC_ENUM) || extendsEnum;

    boolean isClass = name.equals(ClassNameConstants.className);

    // direct subclasses of Object get a replacement superclass
    if (superName != null && superName.equals(ClassNameConstants.objectName) && !Modifier.isInterface(access) && (!isClass || !IBM_VM)) {
      // In a generic signature the superclass follows the closing '>', so the replacement is
      // anchored there. For example, in <T:Ljava/lang/Object;>Ljava/lang/Object; only the second
      // descriptor changes. A plain signature replaces its first Object descriptor.
      if (signature != null) {
        if (signature.startsWith("<")) {
          signature = signature.replaceFirst(">" + ClassNameConstants.objectDescriptor, ">" + (special ? ClassNameConstants.rebelTypeDescriptor : ClassNameConstants.metaBaseObjectDescriptor));
        } else {
          signature = signature.replaceFirst(ClassNameConstants.objectDescriptor, (special ? ClassNameConstants.rebelTypeDescriptor : ClassNameConstants.metaBaseObjectDescriptor));
        }
      }
      superName = special ? ClassNameConstants.rebelTypeName : ClassNameConstants.metaBaseObjectName;
    }

    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public void visitOuterClass(String desc, String startTag, String endTag) {
    // startTag is the second visitOuterClass argument; when it is non-null the class is marked
    // inner.
    if (startTag != null) {
      inner = true;
    }
    super.visitOuterClass(desc, startTag, endTag);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, final String signature, final String[] exceptions) {
    if (AccessFlags.isNative(access)) {
      if (NativeMethodRegistry.isRegistered(getInternalName(), name, desc)) {
        generateForNameMethod(name, getInternalName(), access, desc, signature, exceptions);
        return super.visitMethod(access, name, desc, signature, exceptions);
      } else if (jniEnabled) {
        return generateJniWrapper(name, access, desc, signature, exceptions);
      }
      return super.visitMethod(access, name, desc, signature, exceptions);
    } else if (interfaceFlag || modified || Modifier.isAbstract(access)) {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }

    if ((name.startsWith("javeleon$$") || name.startsWith("_jr$")) && !name.equals("javeleon$$clearCache")
      && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
      rebelMarked = true;
    } else if (name.equals("<init>") && desc.equals("(" + ClassNameConstants.rebelTypeDescriptor + ")V")) {
      rebelMarked = true;
    }

    int tmp_access = access;
    // Synchronized instance methods lose ACC_SYNCHRONIZED and get SynchronizedMethodVisitor
    // instead. Since isMutable returns false here, final classes keep the flag.
    boolean syncEmulate = JRebelBootstrap.syncEnabled && AccessFlags.isSynchronized(access) && !AccessFlags.isStatic(tmp_access);
    if (syncEmulate && !isMutable() && isFinalClass()) {
      syncEmulate = false;
    }
    if (syncEmulate) {
      tmp_access = AccessFlags.clearFlags(tmp_access, Opcodes.ACC_SYNCHRONIZED);
    }

    MethodVisitor next = super.visitMethod(tmp_access, name, desc, signature, exceptions);
    MethodVisitor mv = next;

    // By precedence this reads (enum and ordinal or name) or (Object and equals or finalize);
    // those methods get no adapter.
    if (extendsEnum && (name.equals("ordinal") || name.equals("name")) ||
      extendsObject && (name.equals("equals") || name.equals("finalize"))) {

      return next;
    }

    // Adapters are picked in this order: finalize in a non-final class, constructors, then
    // everything when finalFlag is set, static methods and the initializer, and public or
    // protected methods. Only public or protected instance methods of a non-final class get
    // ReloadMethodAdapter3.
    if (!finalFlag && name.equals("finalize") && desc.equals("()V")) {
      mv = new ReloadGuardAdapter(mv, this.getInternalName(), access, desc);
    } else if (name.equals("<init>")) {
      if (extendsObject) {
        return next;
      }
      if (isEnum) {
        mv = new SuperConstructorRedirector(mv, this);
      } else {
        mv = new ConstructorCallVisitor(mv, access, name, desc, this);
      }
    } else if (finalFlag) {
      mv = new MethodCallRedirector(mv, this);
    } else if (AccessFlags.isStatic(access) || "<clinit>".equals(name)) {
      mv = new MethodCallRedirector(mv, this);
    } else if (AccessFlags.isPublic(access) || AccessFlags.isProtected(access)) {
      mv = new ReloadMethodAdapter3(mv, access, name, desc, this);
    } else {
      mv = new MethodCallRedirector(mv, this);
    }

    if (syncEmulate) {
      mv = new SynchronizedMethodVisitor(mv, this.getInternalName(), access, name, desc);
    }

    return mv;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {

    // Every field, static or not, is added to the descriptor before any accessor is emitted.
    getInfoMethods().addField(name, desc, access, value);

    //In case of instance level field generate access methods
    if (!AccessFlags.isStatic(access) && JRebelBootstrap.fieldsEnabled) {
      // The last argument is true for final classes, or before the first reload when redefinition
      // is on.
      ProxyMethodEmitter.emitAccessor(cv, getInternalName(), access, name, desc, (isFinalClass() || (FeatureSettings.shouldRedefineClass() && ReloadState.beforeReload())));
    }

    // _jr$$SID is excluded from the marker check.
    if ((name.startsWith("javeleon$$") || ((name.startsWith("_jr$")) && !name.equals("_jr$$SID"))) && AccessFlags.hasFlag(access, Opcodes.ACC_SYNTHETIC)) {
      rebelMarked = true;
    }

    // Pass field declaration through.
    return super.visitField(access, name, desc, signature, value);
  }

  /**
   * Writes a non-native method under the JNI-mangled name. For Class.forName0 or forNameImpl, it
   * swaps slot 2 for the origin class loader and calls the native picked by VM. Otherwise it
   * resolves the original instance of this, checks its class name and casts it, then calls the
   * native by its own name with INVOKESPECIAL.
   */
  private void generateForNameMethod(String name, String owner, int access, String desc, String signature, String[] exceptions) {
    String origName = NativeMethodRegistry.jniMangledName(name);

    boolean forName0 = owner.equals("java/lang/Class") && (name.equals("forName0") || name.equals("forNameImpl"));

    // Rewrite original method
    CodeEmitter mv = new ForNameMethodVisitor(this, Opcodes.ASM5,
      super.visitMethod(access & (~Opcodes.ACC_NATIVE), origName, desc, signature, exceptions), access & (~Opcodes.ACC_NATIVE),
      origName, desc);

    mv.visitCode();

    if (forName0) {
      String forName0Replaced = IBM_VM ? "forNameImpl" : "forName0";
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      ClassHooks.emitGetOriginClassLoader(mv);
      mv.visitVarInsn(Opcodes.ASTORE, 2);
      mv.loadArgs();
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, forName0Replaced, desc, false);
      mv.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    } else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      ReloadHookEmitter.invokeGetOriginal(mv);
      BytecodeRewriter.emitClassNameCheck(mv, this.getInternalName());
      mv.visitTypeInsn(Opcodes.CHECKCAST, this.getInternalName());
      mv.loadArgs();
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, this.getInternalName(), name, desc, false);
      mv.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));
    }

    // Fixed limits of 20 stack and 10 locals are declared whatever the descriptor.
    mv.visitMaxs(20, 10);
    mv.visitEnd();
  }


  /**
   * Static natives pass their arguments straight to the renamed native. Instance natives first
   * resolve, check and cast the original instance.
   */
  private MethodVisitor generateJniWrapper(String name, int access, String desc, String signature, String[] exceptions) {
    // Rewrite original method
    String origName = "_jr$jni$" + name;

    CodeEmitter mv = new JniMethodVisitor(this, Opcodes.ASM5, super.visitMethod(access & (~Opcodes.ACC_NATIVE), name, desc, signature, exceptions),
            access & (~Opcodes.ACC_NATIVE), name, desc);

    mv.visitCode();

    if (AccessFlags.isStatic(access)) {
      mv.loadArgs();
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, getInternalName(), origName, desc, false);
    } else {
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      ReloadHookEmitter.invokeGetOriginal(mv);
      BytecodeRewriter.emitClassNameCheck(mv, this.getInternalName());
      mv.visitTypeInsn(Opcodes.CHECKCAST, getInternalName());
      mv.loadArgs();

      // private methods are called with INVOKESPECIAL
      int op = AccessFlags.isPrivate(access) ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
      mv.visitMethodInsn(op, getInternalName(), origName, desc, false);
    }

    mv.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));

    int slots = BytecodeRewriter.argumentSlots(TypeDescriptor.getArgumentTypes(desc), AccessFlags.isStatic(access));
    // Both limits equal the argument slot count, with a floor of 2, so a count of 1 gives 2.
    int stackSize = Math.max(2, slots);
    mv.visitMaxs(stackSize, stackSize);
    mv.visitEnd();

    // the native method itself is declared under the prefixed name
    return super.visitMethod(access, origName, desc, signature, exceptions);
  }

  @Override
  public boolean isSelfContained() {
    // Only interfaces count as self-contained.
    return isInterface();
  }

  @Override
  public boolean isMutable() {
    // Reported as immutable, which in visitMethod keeps synchronized emulation off for final
    // classes.
    return false;
  }
}
