/*
 * Collects a readable member list for DebugDumper's comparison. Each field is added as "field
 * name" and each method as its name with comma-separated argument type names; return types are
 * left out, so methods that differ only in return type share one entry. Returning null from both
 * visits skips their bodies.
 */
package com.talnolio.javarebel;

import java.util.Set;

class MemberCollector extends ClassVisitor {
  final Set members;

  MemberCollector(int api, Set members) {
    super(api);
    this.members = members;
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    members.add("field " + name);
    return null;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    members.add(name + "(" + DebugDumper.describeArgs(desc) + ")");
    return null;
  }
}
