/*
 * Extends the basic interpreter so that values of object type, array type or unknown (null) type
 * become SourceValues. Every operation first lets the superclass compute the result, then passes
 * the instruction, the result and the operands to SourceValue.recordInsn. Merging is handed
 * entirely to SourceValue.merge. ArrayAccessRewriter uses it both to build entry values and,
 * through ParameterNameAnnotator, to analyze older class files.
 */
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
    return SourceValue.merge(value, value2);
  }

  @Override
  public BasicValue copyOperation(Instruction insn, BasicValue arg0) throws AnalysisException {
    BasicValue result = super.copyOperation(insn, arg0);
    SourceValue.recordInsn(insn, result, arg0);
    return result;
  }

  @Override
  public BasicValue binaryOperation(Instruction insn, BasicValue arg0, BasicValue arg1) throws AnalysisException {
    BasicValue result = super.binaryOperation(insn, arg0, arg1);
    // A plain reference result is swapped for a SourceValue of type Object so that recordInsn has
    // a SourceValue to attach the instruction to.
    if (result == BasicValue.REFERENCE) {
      result = newValue(TypeDescriptor.getType(Object.class));
    }
    SourceValue.recordInsn(insn, result, arg0, arg1);
    return result;
  }

  @Override
  public BasicValue unaryOperation(Instruction insn, BasicValue arg0) throws AnalysisException {
    BasicValue result = super.unaryOperation(insn, arg0);
    int opcode = insn.getOpcode();
    // ILOAD..ALOAD
    if (opcode >= 21 && opcode <= 25) {
      SourceValue.recordInsn(insn, result);
    // ISTORE..ASTORE
    } else if (opcode >= 54 && opcode <= 58) {
      // Stores record with a null result, since they produce no stack value.
      SourceValue.recordInsn(insn, null, arg0);
    } else {
      SourceValue.recordInsn(insn, result, arg0);
    }
    return result;
  }

  @Override
  public BasicValue newOperation(Instruction insn) throws AnalysisException {
    BasicValue result = super.newOperation(insn);
    SourceValue.recordInsn(insn, result);
    return result;
  }

  @Override
  public BasicValue ternaryOperation(Instruction insn, BasicValue arg0, BasicValue arg1, BasicValue arg2)
      throws AnalysisException {
    BasicValue result = super.ternaryOperation(insn, arg0, arg1, arg2);
    SourceValue.recordInsn(insn, result, arg0, arg1, arg2);
    return result;
  }

  @Override
  public BasicValue naryOperation(Instruction insn, List<? extends BasicValue> arg0) throws AnalysisException {
    BasicValue result = super.naryOperation(insn, arg0);
    // The operand list is copied to an array for the varargs call.
    SourceValue.recordInsn(insn, result, arg0.toArray(new BasicValue[arg0.size()]));
    return result;
  }

  @Override
  public void returnOperation(Instruction insn, BasicValue arg0, BasicValue arg1) throws AnalysisException {
    super.returnOperation(insn, arg0, arg1);
    // Returns produce no value, so the result is null.
    SourceValue.recordInsn(insn, null, arg0);
  }
}
