package com.talnolio.javarebel;

import java.util.List;

/**
 * Appends one MethodInfo per visited method, then passes the visit on.
 */
class MemberCollectingAdapter extends ApiClassVisitor {

  final List members;

  MemberCollectingAdapter(ClassVisitor cw, List members) {
    super(cw);
    this.members = members;
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    members.add(new MethodInfo(access, name, desc));
    return super.visitMethod(access, name, desc, signature, exceptions);
  }
}
