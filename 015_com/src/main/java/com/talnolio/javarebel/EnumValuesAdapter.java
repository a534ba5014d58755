/*
 * Rewrites method bytecode so that an int array sized from an enum's values() length gains a
 * leading -1 slot and ordinal() results shift by one. A values() call arms two flags, a length
 * read confirms them, and the next new int[] consumes both.
 */
package com.talnolio.javarebel;

public class EnumValuesAdapter
  extends BaseAdapter
{
  private final String ownerDesc;
  private final String ownerName;
  private boolean inEnumValues = false;
  private boolean arrayLengthSeen = false;
  
  public EnumValuesAdapter(MethodVisitor delegate, String ownerName, OwnerInfo ownerInfo)
  {
    super(delegate);
    this.ownerName = ownerName;
    this.ownerDesc = ownerInfo.getName();
  }
  
  // Enlarges the int[] built from values().length by one slot and stores -1 in slot 0
  @Override
  public void visitIntOperand(int opcode, int operand)
  {
    // 188 is NEWARRAY and operand 10 is T_INT, so this matches only an int array created after
    // values() and a length read.
    boolean intArrayFromValues = (this.inEnumValues) && (this.arrayLengthSeen) && (opcode == 188) && (operand == 10);
    if (intArrayFromValues)
    {
      // ICONST_1 and IADD make the length on the stack one larger, e.g. an enum with 3 constants
      // allocates 4 slots.
      super.insn(4);
      super.insn(96);
    }
    super.visitIntOperand(opcode, operand);
    if (intArrayFromValues)
    {
      // DUP keeps the array reference for the original code, since the IASTORE of -1 at index 0
      // consumes one reference.
      super.insn(89);
      super.insn(3);
      super.insn(2);
      super.insn(79);
      this.inEnumValues = false;
      this.arrayLengthSeen = false;
    }
  }
  
  @Override
  public void insn(int opcode)
  {
    super.insn(opcode);
    if ((this.inEnumValues) && (opcode == 190)) {
      this.arrayLengthSeen = true;
    }
  }
  
  @Override
  public void methodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface)
  {
    super.methodInsn(opcode, owner, name, descriptor, isInterface);
    // Matched by name and descriptor only, so every ordinal() call is shifted, with or without a
    // preceding values().
    if ((name.equals("ordinal")) && (descriptor.equals("()I")))
    {
      // shift the ordinal by one to match the enlarged array
      super.insn(4);
      super.insn(96);
    }
    else if ((name.equals("values")) && (descriptor.startsWith("()[")))
    {
      super.ldc(JavaType.fromInternalName(this.ownerDesc));
      super.ldc(JavaType.fromInternalName(owner));
      super.ldc(this.ownerName);
      EnumHelper.register(this);
      this.inEnumValues = true;
    }
    else if ((this.inEnumValues) && (name.equals("arrayLength")) && (owner.equals(ClassNames.ARRAY_OWNER)))
    {
      this.arrayLengthSeen = true;
    }
  }
  
  // room for the three extra constants pushed above
  @Override
  public void maxs(int maxStack, int maxLocals)
  {
    super.maxs(maxStack + 3, maxLocals);
  }
}
