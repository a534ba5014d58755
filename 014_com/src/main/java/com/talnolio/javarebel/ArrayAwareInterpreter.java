package com.talnolio.javarebel;

import java.util.List;

/**
 * Interpreter whose object and array values record the instructions they come from.
 */
final class ArrayAwareInterpreter extends BasicInterpreter {
  @Override
  public BasicValue newValue(TypeDescriptor type) {
    // sort 10 is an object, sort 9 an array
    if (type == null || type.getSort() == 10 || type.getSort() == 9) {
      return new SourceValue(type);
    }
    return super.newValue(type);
  }

  @Override
  public BasicValue merge(BasicValue value, BasicValue value2) {
    // Every merge, primitive values included, is delegated to SourceValue.
    return SourceValue.merge(value, value2);
  }

  @Override
  public BasicValue copyOperation(AbstractInsnNode insn, BasicValue arg0) throws ThrowsType {
    BasicValue result = super.copyOperation(insn, arg0);
    SourceValue.track(insn, result, arg0);
    return result;
  }

  @Override
  public BasicValue binaryOperation(AbstractInsnNode insn, BasicValue arg0, BasicValue arg1) throws ThrowsType {
    BasicValue result = super.binaryOperation(insn, arg0, arg1);
    // AALOAD is a binary operation. Its plain reference result becomes an Object-typed SourceValue
    // so the loaded element can be tracked.
    if (result == BasicValue.REFERENCE) {
      result = newValue(TypeDescriptor.getType(Object.class));
    }
    SourceValue.track(insn, result, arg0, arg1);
    return result;
  }

  @Override
  public BasicValue unaryOperation(AbstractInsnNode insn, BasicValue arg0) throws ThrowsType {
    BasicValue result = super.unaryOperation(insn, arg0);
    int opcode = insn.getOpcode();
    // ILOAD..ALOAD
    if (opcode >= 21 && opcode <= 25) {
      SourceValue.track(insn, result);
    // ISTORE..ASTORE
    } else if (opcode >= 54 && opcode <= 58) {
      SourceValue.track(insn, null, arg0);
    } else {
      SourceValue.track(insn, result, arg0);
    }
    return result;
  }

  @Override
  public BasicValue newOperation(AbstractInsnNode insn) throws ThrowsType {
    BasicValue result = super.newOperation(insn);
    SourceValue.track(insn, result);
    return result;
  }

  @Override
  public BasicValue ternaryOperation(AbstractInsnNode insn, BasicValue arg0, BasicValue arg1, BasicValue arg2)
      throws ThrowsType {
    BasicValue result = super.ternaryOperation(insn, arg0, arg1, arg2);
    SourceValue.track(insn, result, arg0, arg1, arg2);
    return result;
  }

  @Override
  public BasicValue naryOperation(AbstractInsnNode insn, List<? extends BasicValue> arg0) throws ThrowsType {
    BasicValue result = super.naryOperation(insn, arg0);
    SourceValue.track(insn, result, arg0.toArray(new BasicValue[arg0.size()]));
    return result;
  }

  @Override
  public void returnOperation(AbstractInsnNode insn, BasicValue arg0, BasicValue arg1) throws ThrowsType {
    super.returnOperation(insn, arg0, arg1);
    // A return records the returned value with no result.
    SourceValue.track(insn, null, arg0);
  }
}
