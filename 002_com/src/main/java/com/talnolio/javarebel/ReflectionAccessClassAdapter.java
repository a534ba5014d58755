/*
 * Wraps a method in CurrentMemberInjector only when all of these hold: the class is not anonymous,
 * and the method is public, non-static, non-abstract, not in SKIPPED_METHOD_NAMES and not named
 * with the _jr$ prefix. The prefix test excludes the synthetic helpers that subclasses add through
 * this same visitMethod.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

// Makes public instance methods of a reflection member run against its current member
public class ReflectionAccessClassAdapter extends MemberTrackingVisitor {

  /**
   * Constructors and identity or signature accessors run on the receiver itself.
   */
  static final Set<String> SKIPPED_METHOD_NAMES = new HashSet<String>(Arrays.asList(
    "<init>", "equals", "hashCode",
    "getDeclaringClass", "getName",
    "getReturnType",
    "getParameterTypes",
    "getType"
  ));

  public ReflectionAccessClassAdapter(String name, ClassVisitor cv, TypeCache tc) {
    super(name, cv, tc);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (!isAnonymousClass() && AccessFlags.isPublic(access) && !AccessFlags.isStatic(access) && !AccessFlags.hasFlag(access, Opcodes.ACC_ABSTRACT) &&
      !SKIPPED_METHOD_NAMES.contains(name) && !name.startsWith("_jr$"))
      mv = new CurrentMemberInjector(this, mv, name);
    return mv;
  }

}
