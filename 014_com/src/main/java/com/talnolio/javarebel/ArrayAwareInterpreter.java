package com.talnolio.javarebel;

import java.util.List;

/**
 * Interpreter whose object and array values record the instructions they come from.
 */
final class ArrayAwareInterpreter extends TypeInterpreter {
  @Override
  public ParamType newValue(TypeDescriptor type) {
    // sort 10 is an object, sort 9 an array
    if (type == null || type.getSort() == 10 || type.getSort() == 9) {
      return new SourceValue(type);
    }
    return super.newValue(type);
  }

  @Override
  public ParamType merge(ParamType value, ParamType value2) {
    // Every merge, primitive values included, is delegated to SourceValue.
    return SourceValue.merge(value, value2);
  }

  @Override
  public ParamType copyOperation(AbstractInsnNode insn, ParamType arg0) throws ThrowsType {
    ParamType result = super.copyOperation(insn, arg0);
    SourceValue.track(insn, result, arg0);
    return result;
  }

  @Override
  public ParamType binaryOperation(AbstractInsnNode insn, ParamType arg0, ParamType arg1) throws ThrowsType {
    ParamType result = super.binaryOperation(insn, arg0, arg1);
    // AALOAD is a binary operation. Its plain reference result becomes an Object-typed SourceValue
    // so the loaded element can be tracked.
    if (result == ParamType.REFERENCE_VALUE) {
      result = newValue(TypeDescriptor.getType(Object.class));
    }
    SourceValue.track(insn, result, arg0, arg1);
    return result;
  }

  @Override
  public ParamType unaryOperation(AbstractInsnNode insn, ParamType arg0) throws ThrowsType {
    ParamType result = super.unaryOperation(insn, arg0);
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
  public ParamType newOperation(AbstractInsnNode insn) throws ThrowsType {
    ParamType result = super.newOperation(insn);
    SourceValue.track(insn, result);
    return result;
  }

  @Override
  public ParamType ternaryOperation(AbstractInsnNode insn, ParamType arg0, ParamType arg1, ParamType arg2)
      throws ThrowsType {
    ParamType result = super.ternaryOperation(insn, arg0, arg1, arg2);
    SourceValue.track(insn, result, arg0, arg1, arg2);
    return result;
  }

  @Override
  public ParamType naryOperation(AbstractInsnNode insn, List<? extends ParamType> arg0) throws ThrowsType {
    ParamType result = super.naryOperation(insn, arg0);
    SourceValue.track(insn, result, arg0.toArray(new ParamType[arg0.size()]));
    return result;
  }

  @Override
  public void returnOperation(AbstractInsnNode insn, ParamType arg0, ParamType arg1) throws ThrowsType {
    super.returnOperation(insn, arg0, arg1);
    // A return records the returned value with no result.
    SourceValue.track(insn, null, arg0);
  }
}
