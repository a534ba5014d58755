/*
 * Records a class's header as it passes through visit (super name, interfaces, major version and
 * the interface, final, enum and annotation flags) and forwards every event to the next visitor.
 * Along the way it feeds interface and final-class facts into ClassHierarchyCache. The constructor
 * turns dotted names into slash form, builds a StaticAccessRewriter around this instance, and
 * looks up the module and change set for the target name. Header getters mean something only after
 * visit has run. visitEnd relies on the stored super name when it adds a synthetic constructor,
 * and the remaining private methods compute common supertypes of object array types by reading
 * class files through the class loader.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AbstractClassRewriter extends ClassAdapter
{
  private final MemberTable members = new MemberTable();
  private final String className; private final String targetName; private String superName; private String[] interfaces;
  protected boolean annotation;
  protected boolean interfaceFlag;
  protected boolean outerClassSeen;
  protected boolean finalFlag = false; protected boolean stripped = false; 
  protected boolean innerClass;
  private boolean enumFlag;
  protected boolean logging;
  private final boolean enhanced;
  private final ClassLoader classLoader;
  private boolean java6Plus;
  private final boolean loadable;
  private final ReloadModule sourceInfo;
  private final ReloadModuleGroup registry;
  private final NameMapper annotationInfo;
  
  public final StaticAccessRewriter getHelper()
  {
    return this.helper;
  }
  






  public final boolean isJava6Plus()
  {
    return this.java6Plus;
  }
  






  public final boolean isLoadable()
  {
    return this.loadable;
  }
  






  public final boolean isInterface()
  {
    return this.interfaceFlag;
  }
  






  public final boolean isFinal()
  {
    return this.finalFlag;
  }
  









  public boolean isSkipped()
  {
    return false;
  }
  






  public final boolean isEnum()
  {
    return this.enumFlag;
  }
  






  public final ClassLoader getClassLoader()
  {
    return this.classLoader;
  }
  






  public final ReloadModuleGroup getRegistry()
  {
    return this.registry;
  }
  






  public final ReloadModule getSourceInfo()
  {
    return this.sourceInfo;
  }
  
  public final ClassVisitor getClassVisitor()
  {
    return this.cv;
  }
  
  public String[] getInterfaces()
  {
    return this.interfaces;
  }
  






  public abstract boolean isReloadable();
  






  /**
   * allworkfineviaintf becomes both loadable and the helper's flag. When the registry lookup
   * yields null, sourceInfo stays null. Both lookups use targetName as passed, before its dots are
   * replaced.
   */
  protected AbstractClassRewriter(final ClassVisitor cv, String className, String targetName, ClassLoader classLoader, boolean logging, boolean enhanced, boolean allworkfineviaintf)
  {
    super(cv);
    
    this.logging = logging;
    this.enhanced = enhanced;
    this.classLoader = classLoader;
    this.className = className.replace('.', '/');
    this.targetName = targetName.replace('.', '/');
    this.loadable = allworkfineviaintf;
    
    // this is handed to the helper before the constructor finishes, so any subclass field the
    // helper reads here is still unset.
    this.helper = new StaticAccessRewriter(this, allworkfineviaintf);
    this.registry = ReloadRegistry.getModule(getClassLoader());
    this.sourceInfo = (this.registry == null ? null : this.registry.findModule(targetName));
    this.annotationInfo = ReloadRegistry.getChangeSetByName(targetName);
    if (((this instanceof PlainClassDefinition)) || ((this instanceof InstrumentingClassRewriter))) {
      this.alwaysRewrite = true;
    }
  }
  
  public final String getClassName() { return this.className; }
  


  public final String getTargetName()
  {
    return this.targetName;
  }
  
  public final String getSuperName() {
    return this.superName;
  }
  
  /**
   * superName is null only for java/lang/Object itself, so this is true there and for any super
   * that ReloadClassFilter excludes.
   */
  public boolean hasObjectSuper() {
    return (this.superName == null) || (ReloadClassFilter.isExcludedClass(this.superName));
  }
  
  public boolean hasNonObjectSuper() {
    return (this.superName != null) && (!RuntimeNames.BASE_CLASS_NAME.equals(this.superName));
  }
  
  public MemberTable getMembers() {
    return this.members;
  }
  

  protected boolean alwaysRewrite; private final StaticAccessRewriter helper;
  

  @Override
  public void visitOuterClass(String owner, String name, String desc) {
    // The marker flag is true only while the event travels down the chain, and it is cleared
    // afterwards.
    ReloadEMMarker.flag.set(Boolean.valueOf(true));
    super.visitOuterClass(owner, name, desc);
    ReloadEMMarker.flag.set(Boolean.valueOf(false));
    this.outerClassSeen = true;
  }
  



  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    this.superName = superName;
    this.interfaces = interfaces;
    // The low 16 bits hold the major class-file version, and 50 is the Java 6 format.
    this.java6Plus = ((version & 0xFFFF) >= 50);
    this.interfaceFlag = AccessFlags.hasFlag(access, 512);
    this.finalFlag = AccessFlags.hasFlag(access, 16);
    this.enumFlag = AccessFlags.hasFlag(access, 16384);
    this.annotation = AccessFlags.hasFlag(access, 8192);
    if (this.interfaceFlag) {
      // 512, 16, 16384 and 8192 are the standard interface, final, enum and annotation bits. For
      // interfaces, 0x20 (ACC_SUPER) is cleared before forwarding, but the flags stored above come
      // from the original value.
      access &= 0xFFFFFFDF;
    }
    if (this.logging) {
      if (this.interfaceFlag) {
        ClassHierarchyCache.registerInterface(getClassLoader(), name);
      } else if (this.finalFlag) {
        ClassHierarchyCache.registerFinalClass(getClassLoader(), name);
      }
      
    }
    
    // Lower versions are raised to 49 and the minor part is dropped, so 48 (Java 1.4) is forwarded
    // as 49 and 50 stays 50.
    super.visit(Math.max(49, version & 0xFFFF), access, name, signature, superName, interfaces);
    ClassHierarchyCache.registerInterfaces(getClassLoader(), interfaces);
    if (this.interfaceFlag) {
      ClassHierarchyCache.registerInterface(getClassLoader(), name);
    }
  }
  
  @Override
  public AnnotationVisitor visitAnnotation(String desc, boolean visible)
  {
    return super.visitAnnotation(desc, visible);
  }
  
  public abstract boolean isLinkable();
  
  @Override
  public void visitEnd()
  {
    if ((!isLinkable()) && ((!isFinal()) || (!isLogging()))) {
      // When the class is not linkable and is not a final class under logging, this emits a
      // protected synthetic (4100 = 0x1004) constructor taking one RuntimeNames.CLASS_VISITOR_DESC
      // argument. It writes straight to cv, so no visitMethod override in this chain sees it.
      MethodVisitor defaultConstructor = this.cv.visitMethod(4100, "<init>", "(" + RuntimeNames.CLASS_VISITOR_DESC + ")V", null, null);
      
      defaultConstructor.visitCode();
      defaultConstructor.visitVarInsn(25, 0);
      // 25 is ALOAD, 183 INVOKESPECIAL and 177 RETURN. Under the runtime base class, the
      // no-argument super constructor is called. Otherwise the argument in local 1 is passed to
      // the super's constructor of the same shape, so that super needs one. This requires visit to
      // have stored a super name.
      if (getSuperName().equals(RuntimeNames.BASE_CLASS_NAME)) {
        defaultConstructor.visitMethodInsn(183, getSuperName(), "<init>", "()V");
      }
      else
      {
        defaultConstructor.visitVarInsn(25, 1);
        defaultConstructor.visitMethodInsn(183, getSuperName(), "<init>", "(" + RuntimeNames.CLASS_VISITOR_DESC + ")V");
      }
      
      defaultConstructor.visitInsn(177);
      defaultConstructor.visitMaxs(2, 2);
      defaultConstructor.visitEnd();
    }
    super.visitEnd();
  }
  




  @Override
  public void visitInnerClass(String innerName, String outerName, String localName, int access)
  {
    // Applies only under logging, and only to final non-interface members whose name starts with
    // the outer name, such as a/B$C inside a/B.
    if ((this.logging) && 
      (outerName != null) && (innerName.startsWith(outerName)) && (AccessFlags.hasFlag(access, 16)) && (!AccessFlags.hasFlag(access, 512)))
    {
      ClassHierarchyCache.registerFinalClass(getClassLoader(), innerName);
    }
    super.visitInnerClass(innerName, outerName, localName, access);
  }
  





  public boolean isLogging()
  {
    return this.logging;
  }
  



  public final boolean isEnhanced()
  {
    return this.enhanced;
  }
  








  /**
   * Returns true for this$ members when innerClass is set and for owners known to be final or
   * excluded. When the rewriter is not enhanced and this class is final, it returns true for a
   * member of this class that is a private instance member in the table. Everything else returns
   * false, including unlisted or non-private members of this class.
   */
  boolean shouldKeepMember(String owner, String name, String desc)
  {
    if ((this.innerClass) && (name.startsWith("this$"))) {
      return true;
    }
    
    if ((ClassHierarchyCache.isFinalClass(getClassLoader(), owner)) || (ReloadClassFilter.isExcludedClass(owner))) {
      return true;
    }
    
    if ((!isEnhanced()) && (isFinal()) && (owner.equals(getClassName()))) {
      MemberInfo info = this.members.findInstanceMember(name, desc);
      return (info != null) && (AccessFlags.isPrivate(info.access));
    }
    
    return false;
  }
  





  /**
   * Strips object-array brackets, so "[[Ljava/lang/String;" gives "java/lang/String". Strings
   * without "[L" come back unchanged.
   */
  private String elementType(String type)
  {
    if (type.contains("[L")) {
      return type.substring(type.lastIndexOf('[') + 2, type.length() - 1);
    }
    return type;
  }
  
  /**
   * Wraps the common element supertype in type1's dimension prefix, so "[Ljava/lang/Integer;" and
   * "[Ljava/lang/Long;" give "[Ljava/lang/Number;". Both arguments are expected to be object array
   * descriptors.
   */
  String commonSuperType(String type1, String type2)
  {
    String baseType1 = elementType(type1);
    String baseType2 = elementType(type2);
    String baseSuperType = findCommonSuperClass(baseType1, baseType2);
    return type1.substring(0, type1.lastIndexOf('[') + 2) + baseSuperType + ";";
  }
  
  private String findCommonSuperClass(String type1, String type2)
  {
    try
    {
      ClassFileReader cfr1 = loadClassReader(type1);
      ClassFileReader cfr2 = loadClassReader(type2);
      // 0x200 is the interface bit. An interface is the answer only when the other type reaches it
      // through its supertypes, and java/lang/Object otherwise.
      if ((cfr1.getAccess() & 0x200) != 0) {
        if (hasSupertype(type2, cfr2, type1)) {
          return type1;
        }
        return "java/lang/Object";
      }
      if ((cfr2.getAccess() & 0x200) != 0) {
        if (hasSupertype(type1, cfr1, type2)) {
          return type2;
        }
        return "java/lang/Object";
      }
      
      // Each chain lists a class and its supers except Object, such as
      // ";java/lang/Integer;java/lang/Number". The loop compares segments from the end nearest
      // Object and keeps the last shared one.
      StringBuilder sb1 = superChain(type1, cfr1);
      StringBuilder sb2 = superChain(type2, cfr2);
      
      String commonParent = "java/lang/Object";
      int index1 = sb1.length();
      int index2 = sb2.length();
      int next1; for (;;) { next1 = sb1.lastIndexOf(";", index1 - 1);
        int next2 = sb2.lastIndexOf(";", index2 - 1);
        
        if ((next1 == -1) || (next2 == -1)) {
          break;
        }
        
        // Segments of unequal length cannot be equal, so this skips the substring compare. For
        // Integer and Long, "java/lang/Number" matches, then 17 characters against 14 stops the
        // loop, giving Number.
        if (index1 - next1 != index2 - next2) {
          break;
        }
        
        String type1Sub = sb1.substring(next1 + 1, index1);
        String type2Sub = sb2.substring(next2 + 1, index2);
        
        if (!type1Sub.equals(type2Sub)) break;
        commonParent = type1Sub;
        index1 = next1;
        index2 = next2;
      }
      

      return commonParent;
    } catch (IOException ex) {
      // Read failures are rethrown unchecked, carrying only the ex.toString() text.
      throw new RuntimeException(ex.toString());
    }
  }
  
  private StringBuilder superChain(String type, ClassFileReader owner) throws IOException {
    StringBuilder sb = new StringBuilder();
    String sup; for (String cls = type; !"java/lang/Object".equals(cls); cls = sup) {
      sb.append(';').append(cls);
      sup = owner.getSuperName();
      owner = loadClassReader(sup);
    }
    return sb;
  }
  
  /**
   * Works depth-first: it checks the direct interfaces, then each interface's own supertypes
   * recursively, then moves to the superclass, and ends at java/lang/Object.
   */
  private boolean hasSupertype(String curClass, ClassFileReader cfr, String cls) throws IOException
  {
    while (!"java/lang/Object".equals(curClass)) {
      String[] ifcs = cfr.getInterfaces();
      for (int i = 0; i < ifcs.length; i++) {
        if (ifcs[i].equals(cls))
          return true;
      }
      for (int i = 0; i < ifcs.length; i++) {
        if (hasSupertype(ifcs[i], loadClassReader(ifcs[i]), cls)) {
          return true;
        }
      }
      curClass = cfr.getSuperName();
      cfr = loadClassReader(curClass);
    }
    
    return false;
  }
  
  private ClassFileReader loadClassReader(String type) throws IOException {
    ClassLoader cl = getClassLoader();
    // A null loader stands for the bootstrap loader, which is reached through Object.class with an
    // absolute path.
    InputStream in = cl != null ? cl.getResourceAsStream(type + ".class") : Object.class.getResourceAsStream("/" + type + ".class");
    try
    {
      // The stream is closed right after construction, so ClassFileReader must read all it needs
      // in its constructor.
      return new ClassFileReader(in);
    } finally {
      in.close(); }
  }
  
  public List<AnnotationEntry> getAnnotations()
  {
    return ClassResolver.findAnnotations();
  }
  
  public boolean hasMembers() {
    return !getMembers().isLarge();
  }
  
  public NameMapper getAnnotationInfo() {
    return this.annotationInfo;
  }
  
  public final boolean isStripped() {
    return this.stripped;
  }
  
  public boolean isSupported() {
    return true;
  }
}
