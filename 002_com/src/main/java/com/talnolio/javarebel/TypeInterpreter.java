/*
 * Computes value types for a bytecode data-flow analysis, keeping either one type or a set of
 * alternative reference types per value. Most operations take a result from TypeValueFactory based
 * on the instruction alone and convert it with toValue. Copies pass the value through, so its set
 * survives. AALOAD derives element types from the array operand, and merge joins two values by
 * keeping distinct reference types as a set instead of widening them.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An interpreter that is used to calculate {@link TypeValue}s exactly.
 * To reduce complexity this class does not interpret primitive types on local variable precisely but just as integer, float, long or double.
 */
public class TypeInterpreter extends ValueInterpreter<TypeValue> implements Opcodes {

  /**
   * merge treats Object as covering every other reference type.
   */
  public static final TypeDescriptor objectType = TypeDescriptor.getType(Object.class);

  public static final TypeDescriptor throwableType = TypeDescriptor.getType(Throwable.class);

  public static final TypeDescriptor objectArrayType = TypeDescriptor.getType(Object[].class);

  private static final TypeValue nullValue = new TypeValue(BasicInterpreter.NULL_TYPE);

  public static final TypeInterpreter instance = new TypeInterpreter();

  private final BasicInterpreter basicInterpreter = new TypeValueFactory();

  private TypeInterpreter() {
    // ASM API version (ASM9)
    super(Opcodes.ASM9);
  }

  /**
   * Swaps the factory's shared primitive and uninitialized constants for TypeValue's shared ones,
   * with UNINITIALIZED becoming EMPTY; any other value, references included, is wrapped by its
   * descriptor.
   */
  private TypeValue toValue(BasicValue value) {
    if (value == null) {
      return null;
    }

    if (BasicValue.UNINITIALIZED == value) {
      return TypeValue.EMPTY;
    }

    if (BasicValue.INT == value) {
      return TypeValue.INT;
    }
    if (BasicValue.FLOAT == value) {
      return TypeValue.FLOAT;
    }
    if (BasicValue.LONG == value) {
      return TypeValue.LONG;
    }
    if (BasicValue.DOUBLE == value) {
      return TypeValue.DOUBLE;
    }

    if (BasicValue.RETURN_ADDRESS == value) {
      return TypeValue.RETURN_ADDRESS;
    }

    return new TypeValue(value.getType());
  }

  @Override
  public TypeValue newValue(TypeDescriptor type) {
    return toValue(basicInterpreter.newValue(type));
  }

  @Override
  public TypeValue newOperation(Instruction insn) throws AnalysisException {
    return toValue(basicInterpreter.newOperation(insn));
  }

  @Override
  public TypeValue copyOperation(Instruction insn, TypeValue value) throws AnalysisException {
    // Returns the operand itself, so loads and stores keep its whole type set.
    return value;
  }

  @Override
  public TypeValue unaryOperation(Instruction insn, TypeValue value) throws AnalysisException {
    // The factory gets null for the operand, so only the instruction shapes the result.
    return toValue(basicInterpreter.unaryOperation(insn, null));
  }

  @Override
  public TypeValue binaryOperation(Instruction insn, TypeValue value1, TypeValue value2)
      throws AnalysisException {
    // Element types come from stripping one leading '[' off the array descriptor. Example:
    // [[Ljava/lang/String; loads [Ljava/lang/String;, and a value typed [LA; or [LB; loads A or B.
    if (insn.getOpcode() == AALOAD) {
      if (!value1.isMultiType()) {
        TypeDescriptor type = value1.getType();
        if (BasicInterpreter.NULL_TYPE.equals(type)) {
          return nullValue;
        }

        if (type != null && type.getSort() == TypeDescriptor.ARRAY) {
          return new TypeValue(TypeDescriptor.getType(type.getDescriptor().substring(1)));
        }

      }
      // Reached by multi-typed operands and by single types that are neither null nor arrays.
      // Non-array members are skipped, and an operand with no array type, EMPTY included, throws.
      Set<TypeDescriptor> set = new HashSet<TypeDescriptor>();
      for (TypeDescriptor type : value1.getTypes()) {
        if (type.getSort() == TypeDescriptor.ARRAY) {
          set.add(TypeDescriptor.getType(type.getDescriptor().substring(1)));
        }
      }
      if (set.isEmpty()) {
        throw new IllegalStateException("AALOAD on unexpected value: " + value1);
      }
      return TypeValue.of(set);
    }
    return toValue(basicInterpreter.binaryOperation(insn, null, null));
  }

  @Override
  public TypeValue ternaryOperation(Instruction insn, TypeValue value1, TypeValue value2, TypeValue value3)
      throws AnalysisException {
    return null;
  }

  @Override
  public TypeValue naryOperation(Instruction insn, List<? extends TypeValue> values)
      throws AnalysisException {
    return toValue(basicInterpreter.naryOperation(insn, (List<BasicValue>)null));
  }

  @Override
  public void returnOperation(Instruction insn, TypeValue value, TypeValue expected)
      throws AnalysisException {
  }

  @Override
  public TypeValue merge(TypeValue value1, TypeValue value2) {
    if (!value1.equals(value2)) {
      if (value2.isMultiType() != value1.isMultiType()) {
        TypeValue withoutMulti = value2.isMultiType() ? value1 : value2;
        TypeDescriptor type = withoutMulti.getType();
        // A primitive or untyped single side makes the join EMPTY.
        if (type == null || type.getSort() != TypeDescriptor.OBJECT && type.getSort() != TypeDescriptor.ARRAY) {
          return TypeValue.EMPTY;
        }

        // The null type joins into the multi-typed side unchanged, and Object absorbs the set.
        if (BasicInterpreter.NULL_TYPE.equals(type)) {
          return withoutMulti == value2 ? value1 : value2;
        }
        if (objectType.equals(type)) {
          return withoutMulti;
        }

      }
      // A single reference type other than null and Object reaches the set branch below, where it
      // is absorbed or added.
      if (!value2.isMultiType() && !value1.isMultiType()) {
        TypeDescriptor type1 = value1.getType();
        TypeDescriptor type2 = value2.getType();

        // Either side primitive or untyped gives EMPTY. Example: INT with LONG, or INT with [I.
        if (type1 == null || (type1.getSort() != TypeDescriptor.OBJECT && type1.getSort() != TypeDescriptor.ARRAY)
            || (type2 == null || type2.getSort() != TypeDescriptor.OBJECT && type2.getSort() != TypeDescriptor.ARRAY)) {
          return TypeValue.EMPTY;
        }

        if (BasicInterpreter.NULL_TYPE.equals(type1)) {
          return value2;
        }
        if (BasicInterpreter.NULL_TYPE.equals(type2)) {
          return value1;
        }

        if (objectType.equals(type1)) {
          return value1;
        }
        if (objectType.equals(type2)) {
          return value2;
        }

        // Two unrelated reference types stay a two-member set with no single type rather than a
        // common supertype, printing as (A|B) in either order.
        return new TypeValue(type1, type2);
      } else {

        // When one side's types include the other's, the wider side is returned as is; otherwise
        // the result is the union.
        if (value2.getTypes().containsAll(value1.getTypes())) {
          return value2;
        }
        if (value1.getTypes().containsAll(value2.getTypes())) {
          return value1;
        }

        Set<TypeDescriptor> set = new HashSet<TypeDescriptor>();
        set.addAll(value1.getTypes());
        set.addAll(value2.getTypes());

        return TypeValue.of(set);
      }
    }
    return value1;
  }
}
