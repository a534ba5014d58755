/*
 * Per-class record built from bytecode analysis, owning one ClassInfo, one MethodInfos and one
 * LambdaList that each hold a reference back to it. Setters store flags, superclass, interfaces,
 * signature, source file and outer class. addMember sorts member class names reported for this
 * class into a valid list and an invalid list, creating each only on first use. getName returns
 * the outer class name, and for flags below 49 with none recorded it derives one from the class
 * name.
 */
package com.talnolio.javarebel;

import java.util.List;

/**
 * Stores information gathered for a given class from byte code analysis:
 * outer class, inner class names, signature, source file, interfaces and the
 * recorded fields, methods and lambdas.
 */
public class LambdaRegistry {

  private final ClassInfo classInfo = new ClassInfo(this);

  private final MethodInfos classInfo2 = new MethodInfos(this);

  private final LambdaList lambdas = new LambdaList(this);

  /**
   * Evaluated once, when the registry is constructed; later changes to those flags do not affect
   * existing instances.
   */
  private final boolean reloadEnabled = RebelFlags.isRedefineClass() && ReloadState.beforeReload();

  private final String className;

  private int flags;

  private String outerName;

  private ArrayCollection<String> memberNames;

  private ArrayCollection<String> invalidMemberNames;

  private String signature;

  private String sourceFile;

  private String simpleName;

  private String superName;

  private List<String> interfaces;

  public LambdaRegistry(String className) {
    this.className = className;
  }

  public void setFlags(final int access) {
    // Keeps only the low 16 bits of the value.
    this.flags = (access & 0xFFFF);
  }

  /**
   * Returns the dotted outer class name, or null when none is known.
   */
  public String getName() {
    // Below 49 with no recorded outer class, derive it from the '$' in the class name
    if (flags < 49 && outerName == null) {
      String name = MethodNameUtil.stripMagicSuffix(className);
      if (ClassHierarchyUtil.isAnonymousInner(name)) {
        // Example: a name "a/B$1" that isAnonymousInner accepts becomes "a/B" here and "a.B" after
        // the replace.
        name = StringUtils.substringBeforeLast(name, "$");
        name = name.replace('/', '.');
        return name;
      } else {
        return null;
      }
    }
    return outerName;
  }

  public String getClassName() {
    return className;
  }

  public String getSuperName() {
    return superName;
  }

  public void setSuperName(String superName) {
    this.superName = superName;
  }

  public String getSimpleName() {
    return simpleName;
  }

  public void setSimpleName(String simpleName) {
    this.simpleName = simpleName;
  }

  public List<String> getInterfaces() {
    // Never returns null; an unset list gives an empty list.
    return interfaces != null ? interfaces : CollectionUtil.emptyList();
  }

  public void setInterfaces(List<String> interfaces) {
    this.interfaces = interfaces;
  }

  public ClassInfo getClassInfo() {
    return classInfo;
  }

  public MethodInfos getClassInfo2() {
    return classInfo2;
  }

  public LambdaList getLambdas() {
    return lambdas;
  }

  public boolean isReloadEnabled() {
    return reloadEnabled;
  }

  public boolean hasMemberNames() {
    return this.memberNames != null;
  }

  public static LambdaRegistry forClass(Class<?> cls) {
    ReloadModuleGroup module = ReloadRegistry.getLoaderModule(cls.getClassLoader());
    if (module == null) {
      return null;
    }
    return module.getDescriptor(cls.getName());
  }

  /**
   * A null member is ignored. When the member is this class itself, after suffix stripping, the
   * outer name is set only once, from className or else from the text before the last '$': "a/B$C"
   * with a null className gives "a.B". Other members are kept only when className is null or names
   * this class. One with a superElement that is not an anonymous inner goes to the invalid list;
   * the rest go to memberNames.
   */
  public void addMember(String member, String className, String superElement, int version) {
    if (member == null) {
      return;
    }

    String cleanClassName = MethodNameUtil.stripMagicSuffix(this.className);
    if (member.equals(cleanClassName)) {
      if (this.outerName != null) {
        return;
      }

      if ((className == null) && (member.contains("$"))) {
        className = StringUtils.substringBeforeLast(member, "$");
      }
      if (className != null) {
        this.outerName = className.replace('/', '.');
      }
    } else if ((className == null) || (className.equals(cleanClassName))) {
      if ((superElement != null) && (!ClassHierarchyUtil.isAnonymousInner(superElement))) {
        if (this.invalidMemberNames == null) {
          this.invalidMemberNames = new ArrayCollection<>();
        }

        this.invalidMemberNames.add(member);
      } else {
        if (this.memberNames == null) {
          this.memberNames = new ArrayCollection<>();
        }

        this.memberNames.add(member);
      }
    }
  }

  public void setOuterClass(String outerClass, String method, String methodDesc) {
    if (outerClass != null) {
      // outerName is assigned before the self check, so when the exception is thrown the field
      // already holds this class's dotted name.
      this.outerName = outerClass.replace('/', '.');

      if (this.className.equals(outerClass)) {
        throw new IllegalArgumentException("Setting outer class of " + outerClass + " to itself");
      }
    }
  }

  public void setSignature(String signature, String sourceFile) {
    this.signature = signature;
    this.sourceFile = sourceFile;
  }

  public List<String> getMemberNames() {
    // The list is created only when a member is added, so an empty result here matches
    // hasMemberNames returning false.
    if (this.memberNames == null)
      return CollectionUtil.emptyList();
    return CollectionUtil.unmodifiableList(this.memberNames);
  }

  public String getSignature() {
    return this.signature;
  }

  public String getSourceFile() {
    return this.sourceFile;
  }
}
