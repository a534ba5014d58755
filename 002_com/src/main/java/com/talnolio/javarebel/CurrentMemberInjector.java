/*
 * At the start of each wrapped method, replaces local 0 with the member returned by an
 * AccessibleObject helper, cast to the class being rewritten. The rest of the body then runs
 * against that member instead of the original receiver.
 */
package com.talnolio.javarebel;

class CurrentMemberInjector extends ReturnOpcodeAdapter implements Opcodes {

  final String memberName;
  final ReflectionAccessClassAdapter owner;

  CurrentMemberInjector(ReflectionAccessClassAdapter owner, MethodVisitor ba, String memberName) {
    super(ba);
    this.owner = owner;
    this.memberName = memberName;
  }

  @Override
  protected void onMethodStart() {
    String method = ("setAccessible".equals(memberName) || "isAccessible".equals(memberName)) ?
      "_jr$gCurMem" : "_jr$curMem";
    visitVarInsn(ALOAD, 0);
    visitMethodInsn(INVOKESPECIAL, ClassSetHolder.ACCESSIBLE_OBJECT_NAME, method, "()" + ClassSetHolder.MEMBER_DESC, false);
    visitTypeInsn(CHECKCAST, owner.getClassName());
    visitVarInsn(ASTORE, 0);
  }
}
