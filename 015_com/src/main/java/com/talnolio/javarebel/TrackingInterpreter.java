/*
 * Runs the analysis on TrackedValue wrappers around TypeInterpreter's values and records, for each
 * instruction, facts the wrapped interpreter does not keep. These are which values were allocated
 * (NEW, ACONST_NULL, ANEWARRAY, MULTIANEWARRAY), which types each value is used as, with addType
 * clearing onlyObject for anything other than Object, and which array and AALOAD a loaded value
 * came from. At control-flow joins, merge reuses an input or makes a fresh value wherever sharing
 * the result object would mix up allocation or array sources.
 */
package com.talnolio.javarebel;

import java.util.List;

class TrackingInterpreter extends MappingInterpreter<TrackedValue, TypeValue> {
  private final TypeDescriptor returnType;

  TrackingInterpreter(int apiVersion, TypeDescriptor returnType) {
    super(apiVersion, TypeInterpreter.instance);
    this.returnType = returnType;
  }

  @Override
  protected TrackedValue wrapValue(TypeValue value) {
    // A fresh wrapper is made per value, so its flags start unset and onlyObject starts true.
    return new TrackedValue(value);
  }

  @Override
  protected TypeValue unwrapValue(TrackedValue value) {
    return value.getInner();
  }

  @Override
  public TrackedValue newOperation(Instruction insn) throws AnalysisException {
    TrackedValue result = super.newOperation(insn);
    if (insn.getOpcode() == Opcodes.NEW || insn.getOpcode() == Opcodes.ACONST_NULL) {
      result.allocated = true;
    }
    return result;
  }

  @Override
  public TrackedValue unaryOperation(Instruction insn, TrackedValue value) throws AnalysisException {
    TrackedValue result = super.unaryOperation(insn, value);
    switch (insn.getOpcode()) {
      case Opcodes.ARETURN:
        // A returned value counts as used as the method's return type.
        value.addType(returnType);
        break;
      case Opcodes.PUTSTATIC:
        value.addType(TypeDescriptor.getType(((FieldInsn) insn).desc));
        break;
      case Opcodes.GETFIELD:
        // The receiver of a field read counts as the field's owner type.
        value.addType(TypeDescriptor.getObjectType(((FieldInsn) insn).owner));
        break;
      case Opcodes.ANEWARRAY:
        result.allocated = true;
        break;
      case Opcodes.ARRAYLENGTH:
        // Taking the array length counts as a non-Object use.
        value.clearOnlyObject();
        break;
      case Opcodes.ATHROW:
        value.addType(TypeInterpreter.objectType);
        break;
    }
    return result;
  }

  @Override
  public TrackedValue binaryOperation(Instruction insn, TrackedValue value1, TrackedValue value2) throws AnalysisException {
    TrackedValue result = super.binaryOperation(insn, value1, value2);

    switch (insn.getOpcode()) {
      case Opcodes.AALOAD:
        // The array is used as an array, and the loaded element is linked both ways with its array
        // and the AALOAD.
        value1.clearOnlyObject();
        value1.putElementSource(insn, result);
        result.setArrayOrigin(value1, insn);
        break;
      case Opcodes.PUTFIELD:
        FieldInsn fieldInsn = (FieldInsn) insn;
        value1.addType(TypeDescriptor.getObjectType(fieldInsn.owner));
        // The receiver counts as the owner type and the stored value as the field's declared type.
        value2.addType(TypeDescriptor.getType(fieldInsn.desc));
        break;
    }
    return result;
  }

  @Override
  public TrackedValue ternaryOperation(Instruction insn, TrackedValue v1, TrackedValue v2, TrackedValue v3) throws AnalysisException {
    TrackedValue result = super.ternaryOperation(insn, v1, v2, v3);
    // The array and the stored element count as non-Object uses; the index is left as it is.
    if (insn.getOpcode() == Opcodes.AASTORE) {
      v1.clearOnlyObject();
      v3.clearOnlyObject();
    }
    return result;
  }

  @Override
  public TrackedValue naryOperation(Instruction insn, List<? extends TrackedValue> values) throws AnalysisException {
    TrackedValue result = super.naryOperation(insn, values);
    if (insn.getOpcode() == Opcodes.MULTIANEWARRAY) {
      result.allocated = true;
    } else if (insn.getOpcode() == Opcodes.INVOKEDYNAMIC) {
      // Invokedynamic has no receiver, so the arguments map straight onto the descriptor's types.
      setArgTypes(values, null, TypeDescriptor.getArgumentTypes(((InvokeDynamicInsn) insn).desc));
    } else {
      final MethodInsn methodInsn = (MethodInsn) insn;
      setArgTypes(values, insn.getOpcode() == Opcodes.INVOKESTATIC ? null : TypeDescriptor.getObjectType(methodInsn.owner),
        TypeDescriptor.getArgumentTypes(methodInsn.desc));
    }
    return result;
  }

  /**
   * With an owner, values[0] is the receiver and values[i] gets argTypes[i - 1]. Example:
   * invokevirtual Foo.bar(Ljava/lang/Object;I)V on [recv, a, b] gives recv Foo and a Object, so a
   * may stay onlyObject, and b int.
   */
  private static void setArgTypes(List<? extends TrackedValue> values, TypeDescriptor argOwner,
                                  TypeDescriptor[] argTypes) {
    int i = 0;
    for (TrackedValue value : values) {
      TypeDescriptor type;
      if (argOwner == null) {
        type = argTypes[i];
      } else if (i == 0) {
        type = argOwner;
      } else {
        type = argTypes[i - 1];
      }
      value.addType(type);
      i++;
    }
  }

  public TrackedValue merge(TrackedValue value1, TrackedValue value2) {
    TrackedValue result = super.merge(value1, value2);
    // For identical inputs or any EMPTY value, the result is returned as the wrapped interpreter
    // merged it.
    if (value1 != value2
      && value1.getInner() != TypeValue.EMPTY
      && value2.getInner() != TypeValue.EMPTY
      && result.getInner() != TypeValue.EMPTY) {
      // When both inputs are allocated, the result is marked allocated too.
      if (value1.allocated && value2.allocated && !result.allocated) {
        result.allocated = true;
      } else if (value1.allocated != value2.allocated && result.allocated) {
        if (!value1.allocated && value1.getInner().equals(result.getInner())) {
          result = value1;
        } else if (!value2.allocated && value2.getInner().equals(result.getInner())) {
          result = value2;
        } else {
          result = new TrackedValue(result.inner);
        }
      }

      // When an input that is only used as Object came from array loads, the result may be one of
      // the inputs only if it covers the other's sources. Otherwise the other input is used if it
      // covers these and matches, else a fresh copy that keeps allocated.
      if ((value1.onlyObject && value1.hasSources())
        || (value2.onlyObject && value2.hasSources())) {
        if ((value1 == result && !value1.sourcesContain(value2)) || (value2 == result && !value2.sourcesContain(value1))) {
          if (value1 == result && value2.sourcesContain(value1) && result.allocated == value2.allocated && value2.getInner().equals(result.getInner())) {
            result = value2;
          } else if (value2 == result && value1.sourcesContain(value2) && result.allocated == value1.allocated && value1.getInner().equals(result.getInner())) {
            result = value1;
          } else {
            TrackedValue newResult = new TrackedValue(result.inner);
            newResult.allocated = result.allocated;
            result = newResult;
          }
        }
        // Both inputs register the result as a dependent and pass it their sources, so
        // isOnlyObject on an input later folds in the result's state.
        value1.addDependent(result);
        value2.addDependent(result);
      }
      // This overwrites the flag even when the result is one of the inputs.
      result.onlyObject = value1.onlyObject & value2.onlyObject;

      // When two loads come from the same AALOAD on the same array, the result takes over that
      // origin and becomes the array's element source for that AALOAD.
      if (value1.getArrayRef() != null
        && value1.getArrayRef() == value2.getArrayRef()
        && value1.getArrayInsn() == value2.getArrayInsn()) {
        result.setArrayOrigin(value1.getArrayRef(), value1.getArrayInsn());
        value1.getArrayRef().putElementSource(value1.getArrayInsn(), result);
      }
    }
    return result;
  }
}
