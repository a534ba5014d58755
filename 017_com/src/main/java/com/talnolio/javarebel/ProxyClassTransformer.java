/*
 * Instruments a class while recording its shape into ownMethods. visit stores the header,
 * visitField and visitMethod register members, and visitInnerClass and visitOuterClass add nesting
 * data. visitEnd then hands the built descriptor, together with customMethods, to the
 * ClassReloadHandler. visitMethod picks one path by kind: interface abstract methods and native
 * methods pass through, constructors and static initializers get their own paths, and everything
 * else is wrapped. Methods other than <init> and <clinit> are removed from the inherited
 * cachedMembers, and whatever remains there gets a stub at visitEnd unless the class is an
 * interface.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class ProxyClassTransformer
extends AbstractClassInstrumenter
{
  private final ClassReloadHandler cache;
  private final ClassDescriptorBuilder customMethods;
  private final ClassDescriptorBuilder ownMethods;
  private boolean scalaSource;
  
  public ProxyClassTransformer(ClassVisitor cv, String className, ClassReloadHandler cache, ClassDescriptorBuilder customMethodCache, boolean privBeh)
  {
    // The fresh ClassDescriptorBuilder both records members and, through wrapVisitor, may feed
    // FieldRecordingClassAdapter.
    this(cv, className, cache, customMethodCache, new ClassDescriptorBuilder(), privBeh);
  }
  
  private ProxyClassTransformer(ClassVisitor cv, String className, ClassReloadHandler cache, ClassDescriptorBuilder customMethodCache, ClassDescriptorBuilder localMethodCache, boolean privBeh)
  {
    super(wrapVisitor(cv, localMethodCache), className, cache, privBeh);
    this.cache = cache;
    this.customMethods = customMethodCache;
    this.ownMethods = localMethodCache;
  }
  
  private static ClassVisitor wrapVisitor(ClassVisitor cv, ClassDescriptorBuilder ownMethods)
  {
    // While class modifiers are being changed, FieldRecordingClassAdapter is left out and the
    // visitor is used as given.
    if (FeatureFlags.isChangeClassModifiers()) {
      return cv;
    }
    return new FieldRecordingClassAdapter(cv, ownMethods);
  }
  
  protected MethodProxyStrategy createMethodGenerator()
  {
    // The most capable strategy wins: full capability first, then unverifiable bytecode, then
    // BasicMethodProxy.
    if (JvmCapabilities.isFullCapabilityAvailable())
      return new RegistryListener(this);
    if (JvmCapabilities.isUnverifiableAvailable()) {
      return new SelectorProxyStrategy(this);
    }
    return new BasicMethodProxy(this);
  }
  
  public void visitSource(String source, String debugFile)
  {
    // scalaSource stays false when no source name is given, and the .scala match ignores case.
    if (source != null) {
      this.scalaSource = source.toLowerCase().endsWith(".scala");
    }
    super.visitSource(source, debugFile);
  }
  
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    // The class becomes public and non-final, and it also drops abstract unless 0x200
    // (ACC_INTERFACE) is set.
    if (FeatureFlags.isChangeClassModifiers()) {
      int normalAccess = BytecodeHelper2.makePublic(access);
      if ((normalAccess & 0x200) == 0) {
        normalAccess = BytecodeHelper2.removeAbstract(normalAccess);
      }
      access = BytecodeHelper2.removeFinal(normalAccess);
    }
    
    // The header is stored after any modifier change, so ownMethods sees the access that is
    // actually written.
    this.ownMethods.version = version;
    this.ownMethods.modifiers = access;
    this.ownMethods.className = name;
    this.ownMethods.superClassName = superName;
    this.ownMethods.interfaces = (String[])interfaces.clone();
    
    super.visit(version, access, name, signature, superName, interfaces);
  }
  
  public void visitEnd() {
    PerfTimer stopWatch = PerfTimer.createStopWatch("ProxyClassVisitor#visitEnd");
    try {
      // These steps run before super.visitEnd, so the static initializer, the enum method and the
      // stubs reach both the class writer and ownMethods before build is called.
      generateStaticInitializer();
      
      if ((this.ownMethods.modifiers & 0x4000) != 0) {
        addHotswapField();
      }
      
      // 0x200 is ACC_INTERFACE. Only the members never visited remain in cachedMembers here, and
      // each one gets a stub.
      if ((0x200 & this.ownMethods.modifiers) == 0)
      {
        for (MethodInfo m : (Set<MethodInfo>) this.cachedMembers) {
          createMethodStub(m.getAccess(), m.getName(), m.getDescriptor());
        }
      }
      super.visitEnd();
      this.cache.onClassChange(this.ownMethods.build(), this.customMethods
        .build(), this.scalaSource);
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }
  
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    PerfTimer stopWatch = PerfTimer.createStopWatch("ProxyClassVisitor#visitMethod");
    try {
      MethodInfo methodInfo = new MethodInfo(access, name, desc, exceptions);
      // A record known to customMethods replaces the fresh one, so that instance is the one
      // removed and registered.
      if (this.customMethods.getMethod(name, desc) != null) {
        methodInfo = this.customMethods.getMethod(name, desc);
      }
      
      // Abstract methods of an interface are registered and passed through unchanged, with no
      // wrapper.
      if (((0x200 & this.ownMethods.modifiers) != 0) && ((access & 0x400) != 0))
      {
        this.cachedMembers.remove(methodInfo);
        this.ownMethods.addMethod(methodInfo);
        return super.visitMethod(access, name, desc, signature, exceptions);
      }
      
      // 0x100 is ACC_NATIVE. A native method has no body to wrap, so it is only made protected.
      if ((access & 0x100) != 0)
      {
        this.cachedMembers.remove(methodInfo);
        this.ownMethods.addMethod(methodInfo);
        return super.visitMethod(BytecodeHelper2.makeProtected(access), name, desc, signature, exceptions);
      }
      
      // Constructors are made public and registered as virtual methods. On legacy class versions,
      // when a fallback is needed, they pass through without newMethodEntry.
      if (name.equals("<init>")) {
        int newAccess = BytecodeHelper2.makePublic(access);
        methodInfo = new MethodInfo(newAccess, name, desc, exceptions);
        this.ownMethods.addVirtualMethod(methodInfo);
        if ((JvmCapabilities.isFallbackNeeded()) && (AccessFlags.isLegacy(this.classVersion)))
        {
          return super.visitMethod(newAccess, name, desc, signature, exceptions);
        }
        return newMethodEntry(newAccess, name, desc, signature, exceptions);
      }
      
      // Static initializers go through createInit without touching cachedMembers.
      if (name.equals("<clinit>")) {
        return createInit(access, name, desc, signature, exceptions);
      }
      
      this.cachedMembers.remove(methodInfo);
      return createWrappedMethod(access, name, desc, signature, exceptions);
    }
    finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }
  
  private MethodVisitor createWrappedMethod(int oldAccess, String name, String desc, String signature, String[] exceptions) {
    int newAccess = BytecodeHelper2.normalizeAccessFlags(oldAccess, false);
    MethodInfo oldMethod = new MethodInfo(newAccess, name, desc, exceptions);
    this.ownMethods.addMethod(oldMethod);
    return newMethod(oldAccess, newAccess, name, desc, signature, exceptions);
  }
  
  private void createMethodStub(int oldAccess, String name, String desc)
  {
    // Stubs normalize access with true and wrapped methods with false, and ownMethods records the
    // normalized access.
    int newAccess = BytecodeHelper2.normalizeAccessFlags(oldAccess, true);
    MethodInfo method = new MethodInfo(newAccess, name, desc);
    this.ownMethods.addMethod(method);
    newField(newAccess, name, desc);
  }
  
  private void addHotswapField() {
    // 4106 combines ACC_PRIVATE, ACC_STATIC and ACC_SYNTHETIC. Here the body only returns its
    // first argument.
    MethodInfo m = new MethodInfo(4106, "__jr_copy_enum_filed__", RebelNames.makeBridgeDescriptor(this.internalName), null);
    this.ownMethods.addMethod(m);
    CodeEmitter bc = new CodeEmitter(m.getAccess(), new MethodDescriptor(m.getName(), m.getDescriptor()), null, null, this.cv);
    
    bc.visitCode();
    bc.loadArg(0);
    bc.returnValue();
    
    bc.visitMaxs(0, 0);
    bc.visitEnd();
  }
  
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    PerfTimer stopWatch = PerfTimer.createStopWatch("ProxyClassVisitor#visitField");
    try {
      // Fields are always made public, and outside interfaces they also lose final.
      int newAccess = BytecodeHelper2.makePublic(access);
      if ((this.ownMethods.modifiers & 0x200) == 0) {
        newAccess = BytecodeHelper2.removeFinal(newAccess);
      }
      this.ownMethods.addField(new FieldDescriptor(newAccess, name, desc));
      return super.visitField(newAccess, name, desc, signature, value);
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }
  
  public void visitInnerClass(String name, String outerName, String innerName, int access)
  {
    // The entry that describes the class itself is not recorded as a dependency.
    if (!this.ownMethods.className.equals(name)) {
      ClassDependency ic = new ClassDependency(name, outerName, access);
      this.ownMethods.addMember(ic);
    }
    super.visitInnerClass(name, outerName, innerName, access);
  }
  
  public void visitOuterClass(String owner, String name, String desc) {
    this.ownMethods.setSource(owner, name, desc);
    super.visitOuterClass(owner, name, desc);
  }
  
  static ClassDescriptorBuilder getOwnMethods(ProxyClassTransformer x0) {
    return x0.ownMethods;
  }
}
