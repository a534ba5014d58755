/*
 * Drives the type analysis that ArrayMethodAdapter.analyzeArrays runs, with a new instance per
 * analysed method. Object, array and null types become TrackedValue instances, and merges are
 * handed to TrackedValue.merge. Each operation takes its result from the superclass and then calls
 * TrackedValue.record with the instruction, the result and its inputs, so each instruction is
 * linked to the values it consumed and produced.
 */
package com.talnolio.javarebel;

import java.util.List;

final class ArrayTypeInterpreter extends SimpleInterpreter {
  private static final TypeDescriptor OBJECT_TYPE = TypeDescriptor.getType(Object.class);

  @Override
  public TypeValue newValue(TypeDescriptor type) {
    // object and array types (and null) get tracked values
    if (type == null || type.getSort() == 10
                     || type.getSort() == 9) 
    {
      return new TrackedValue(type);
    }
    return super.newValue(type);
  }

  @Override
  public TypeValue merge(TypeValue value1, TypeValue value2) {
    return TrackedValue.merge(value1, value2);
  }

  @Override
  public TypeValue unaryOperation(Instruction instruction, TypeValue value) throws AnalysisException {
    TypeValue result = super.unaryOperation(instruction, value);
    TrackedValue.record(instruction, result, value);
    return result;
  }

  @Override
  public TypeValue binaryOperation(Instruction instruction, TypeValue value1, TypeValue value2) throws AnalysisException {
    TypeValue result = super.binaryOperation(instruction, value1, value2);
    // a plain reference result is replaced by a tracked Object value
    if (result == TypeValue.REFERENCE_VALUE) {
      result = newValue(OBJECT_TYPE);
    }
    TrackedValue.record(instruction, result, value1, value2);
    return result;
  }

  @Override
  public TypeValue copyOperation(Instruction instruction, TypeValue value) throws AnalysisException {
    TypeValue output = super.copyOperation(instruction, value);
    int op = instruction.getOpcode();
    // ILOAD..ALOAD
    if (op >= 21 && op <= 25) {
      TrackedValue.record(instruction, output);
    // ISTORE..ASTORE
    } else if (op >= 54 && op <= 58) {
      TrackedValue.record(instruction, null, value);
    } else {
      TrackedValue.record(instruction, output, value);
    }
    return output;
  }

  @Override
  public TypeValue newOperation(Instruction instruction) throws AnalysisException {
    TypeValue output = super.newOperation(instruction);
    TrackedValue.record(instruction, output);
    return output;
  }

  @Override
  public TypeValue ternaryOperation(Instruction instruction, TypeValue value1, TypeValue value2, TypeValue value3) throws AnalysisException {
    TypeValue output = super.ternaryOperation(instruction, value1, value2, value3);
    TrackedValue.record(instruction, output, value1, value2, value3);
    return output;
  }

  @Override
  public TypeValue naryOperation(Instruction instruction, List<? extends TypeValue> values) throws AnalysisException {
    TypeValue output = super.naryOperation(instruction, values);
    TrackedValue.record(instruction, output, values.toArray(new TypeValue[values.size()]));
    return output;
  }

  @Override
  public void returnOperation(Instruction instruction, TypeValue value1, TypeValue value2) throws AnalysisException {
    super.returnOperation(instruction, value1, value2);
    // The returned value is recorded as an input with no output.
    TrackedValue.record(instruction, null, value1);
  }
}
