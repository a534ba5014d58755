/*
 * Before each plain RETURN of the enum constructor, emits a test of VmBooted.booted. Only when it
 * is true does it pass the new constant to EnumFacade.registerEnum. Other return opcodes pass
 * through unchanged.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.facade.EnumFacade;

class EnumInitAdapter extends ReturnOpcodeAdapter {
  final EnumClassAdapter owner;
  
  EnumInitAdapter(EnumClassAdapter owner, MethodVisitor mw) {
    super(mw);
    this.owner = owner;
  }
  
  @Override
  protected void emitReturnOpcode(int opcode) {
    if (opcode == Opcodes.RETURN) {
      Label noBooted = new Label();
      visitFieldInsn(Opcodes.GETSTATIC, TypeDescriptor.getInternalName(VmBooted.class), "booted", "Z");
      // IFEQ skips registration while booted is false, so constants created before boot are not
      // registered here.
      visitJumpInsn(Opcodes.IFEQ, noBooted);
      // this
      visitVarInsn(Opcodes.ALOAD, 0);
      // EnumFacade.registerEnum(enum)
      visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(EnumFacade.class), "registerEnum", "(Ljava/lang/Enum;)V", false);
      
      visitLabel(noBooted);
    }
    super.emitReturnOpcode(opcode);
  }
  
}
