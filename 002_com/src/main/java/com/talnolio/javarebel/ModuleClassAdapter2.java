/*
 * Class visitor that wraps in ModuleBuildRewriter only those build methods whose descriptor starts
 * with a single int parameter. All other methods pass through.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds JRebel runtime packages to java.base module
 */
public class ModuleClassAdapter2 extends MemberTrackingVisitor {

  /**
   * The name passed to the constructor. ModuleBuildRewriter uses it as the owner of the rewritten
   * field and method references.
   */
  final String moduleName;
  /**
   * Eleven package names in dotted form; each is added both as a package and as an export.
   */
  static final Set<String> EXPORTED_PACKAGES = new HashSet<String>(Arrays.asList(
    "com.talnolio.jrebelbase",
    "com.talnolio.jrebelbase.enums",
    "com.talnolio.jrebelbase.facade",
    "com.talnolio.jrebelbase.jpms",
    "com.talnolio.jrebelbase.meta",
    "com.talnolio.jrebelbase.methodhandle",
    "com.talnolio.jrebelbase.reflection",
    "com.talnolio.jrebelbase.reflection.sun",
    "com.talnolio.jrebelbase.reflection.jdk",
    "com.talnolio.jrebelbase.reorder",
    "com.talnolio.jrebelbase.util"));

  public ModuleClassAdapter2(String moduleName, ClassVisitor ba, TypeCache tc) {
    super(moduleName, ba, tc);
    this.moduleName = moduleName;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor e = super.visitMethod(access, name, desc, signature, exceptions);
    if (name.equals("build") && desc.startsWith("(I)")) return new ModuleBuildRewriter(this, e);
    return e;
  }
}
