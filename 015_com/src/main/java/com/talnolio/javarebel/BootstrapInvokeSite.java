/*
 * Emits an invokedynamic in place of a conflicting call, bootstrapped by the static
 * makeConflictSite method of ForwardCallSites. The stored method name and descriptor become the
 * indy's name and type.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ForwardCallSites;

public class BootstrapInvokeSite implements InvokeSite {

  private static final String   CALL_SITE_DESC = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/Class;I)Ljava/lang/invoke/CallSite;";

  final int opcode;
  final String owner;
  final String name;
  final String desc;

  public BootstrapInvokeSite(int opcode, String owner, String name, String desc) {
    this.opcode = opcode;
    this.owner = owner;
    this.name = name;
    this.desc = desc;
  }

  @Override
  public void emit(MethodVisitor mv) {
      // Handle needs the internal name form, e.g. a.b.C becomes a/b/C.
      String className = ForwardCallSites.class.getName().replace('.', '/');
      Handle bootstrapMethod = new Handle(Opcodes.H_INVOKESTATIC, className, "makeConflictSite", CALL_SITE_DESC, false);
      // The owner goes in as a class constant and the handle kind as an int, matching the trailing
      // Class and int parameters of CALL_SITE_DESC.
      mv.visitInvokeDynamicInsn(name, desc, bootstrapMethod, TypeDescriptor.getObjectType(owner), opcode);
  }

}
