package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Set;

/**
 * Default adapter of the classes that ClassVisitorFactory picks by name. It records the names of
 * the fields and methods the class declares, so isJaveleonMember tells whether a member is already
 * there (a retransform of a class that was patched before). While forwardingEnabled is set, the
 * method calls of each visited method go through the call hooks, with this visitor as their
 * HookContext; subclasses switch it per method, and alwaysForward gives its starting value.
 */
public class MemberTrackingVisitor extends DelegatingClassVisitor implements HookContext {
  private final String className;
  private final TypeCache typeCache;
  /** Names, and names followed by descriptors, of the declared fields and methods seen so far. */
  private final Set<String> memberNames = new HashSet<String>();
  private final Set<String> memberKeys = new HashSet<String>();
  /** Keys are name followed by descriptor; see matchesMember. */
  private final Set<String> generatedMembers = new HashSet<String>();
  private int counter;
  private int version;
  private int access;
  protected boolean forwardingEnabled;

  public MemberTrackingVisitor(String className, ClassVisitor cv, TypeCache typeCache) {
    super(cv);
    this.className = className;
    this.typeCache = typeCache;
    this.forwardingEnabled = alwaysForward();
  }

  public boolean alwaysForward() {
    return false;
  }

  /** True when the class already declares a field or method of this name. */
  public boolean isJaveleonMember(String name) {
    return memberNames.contains(name);
  }

  /** True when the class already declares a member with this name and descriptor. */
  public boolean hasMember(String name, String desc) {
    return memberKeys.contains(name + desc);
  }

  /** True for an anonymous class: its name ends in '$' followed by digits only. */
  public boolean isAnonymousClass() {
    int i = className.lastIndexOf('$');
    if (i < 0 || i == className.length() - 1) return false;
    for (int j = i + 1; j < className.length(); j++) {
      if (!Character.isDigit(className.charAt(j))) return false;
    }
    return true;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.version = version;
    this.access = access;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    memberNames.add(name);
    memberKeys.add(name + desc);
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    memberNames.add(name);
    memberKeys.add(name + desc);
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv != null && forwardingEnabled) {
      mv = new HookingMethodVisitor(mv, this);
    }
    return mv;
  }

  ///////////////////////// HookContext

  @Override
  public String getClassName() {
    return className;
  }

  @Override
  public boolean isInterfaceType() {
    return (access & Opcodes.ACC_INTERFACE) != 0;
  }

  @Override
  public int getClassVersion() {
    return version;
  }

  @Override
  public boolean isCached() {
    return false;
  }

  @Override
  public ClassLoader getClassLoader() {
    return typeCache.getLoader();
  }

  @Override
  public ClassVisitor getClassPath() {
    return cv;
  }

  @Override
  public TypeCache getClassFilter() {
    return typeCache;
  }

  @Override
  public boolean matchesMember(String name, String desc) {
    // True only the first time a name and descriptor pair is seen, so each helper member is
    // generated once per class.
    return generatedMembers.add(name + desc);
  }

  @Override
  public int getFlags() {
    // A new value on each call (0, 1, 2, ...), which callers use as a unique suffix.
    return counter++;
  }
}
