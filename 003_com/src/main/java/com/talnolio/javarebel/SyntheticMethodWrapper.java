package com.talnolio.javarebel;

/**
 * Wraps a method body in a monitor: 194 is MONITORENTER, 195 MONITOREXIT, 191 ATHROW, 25 ALOAD.
 */
public class SyntheticMethodWrapper extends MethodAdapter
                                    implements Opcodes
{
  private final boolean loadFromClassName;
  private final String ownerName;
  private final Label endLabel = new Label();
  private final Label startLabel = new Label();
  public SyntheticMethodWrapper(MethodVisitor mv, String ownerName, boolean loadFromClassName)
  {
    super(mv);
    this.ownerName = ownerName;
    this.loadFromClassName = loadFromClassName;
  }
  
  public void onMethodEnter()
  {
    super.onMethodEnter();
    if (loadFromClassName)
    {
      // The lock object is the value emitted for the owner's dotted name, or local slot 0.
      BytecodeHelpers.emitClassForName(this.mv, this.ownerName.replace('/', '.'));
    } else {
      this.mv.visitVarInsn(25, 0);
    }
    this.mv.visitInsn(194);
    this.mv.visitLabel(this.endLabel);
  }
 
  public void onInstruction(int opcode)
  {
    // Opcodes 172 to 177 are the return instructions, so the monitor is released on every normal
    // exit.
    if ((opcode >= 172) && (opcode <= 177))
    {
      if (loadFromClassName)
      {
        BytecodeHelpers.emitClassForName(this.mv, this.ownerName.replace('/', '.'));
      } else {
        this.mv.visitVarInsn(25, 0);
      }
      this.mv.visitInsn(195);
    }
    super.onInstruction(opcode);
  }
  public void onMaxStack(int maxStack, int maxLocals)
  {
    this.mv.visitLabel(this.startLabel);
    if (loadFromClassName)
    {
      BytecodeHelpers.emitClassForName(this.mv, this.ownerName.replace('/', '.'));
    } else {
      this.mv.visitVarInsn(25, 0);
    }
    this.mv.visitInsn(195);
    this.mv.visitInsn(191);
    // A null type catches any throwable from entry to end, so the handler releases the monitor and
    // rethrows.
    this.mv.visitTryCatchBlock(this.endLabel, this.startLabel, this.startLabel, null);
    super.onMaxStack(maxStack, maxLocals);
  }
}
