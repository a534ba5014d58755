package com.talnolio.javarebel;

import java.util.List;

/**
 * A {@link ValueInterpreter} of {@link BasicValue}s: primitive values by their kind (int, float,
 * long, double), all references as {@link BasicValue#REFERENCE}, return addresses, and
 * {@link BasicValue#UNINITIALIZED} for unused slots. Subclasses refine single operations.
 */
public class BasicInterpreter extends ValueInterpreter<BasicValue> implements Opcodes {

  /** The type of the null reference (ACONST_NULL). */
  public static final TypeDescriptor NULL_TYPE = TypeDescriptor.getObjectType("null");

  public BasicInterpreter() {
    this(ASM9);
  }

  protected BasicInterpreter(int api) {
    super(api);
  }

  @Override
  public BasicValue newValue(TypeDescriptor type) {
    if (type == null) {
      return BasicValue.UNINITIALIZED;
    }
    switch (type.getSort()) {
      case TypeDescriptor.VOID:
        return null;
      case TypeDescriptor.BOOLEAN:
      case TypeDescriptor.CHAR:
      case TypeDescriptor.BYTE:
      case TypeDescriptor.SHORT:
      case TypeDescriptor.INT:
        return BasicValue.INT;
      case TypeDescriptor.FLOAT:
        return BasicValue.FLOAT;
      case TypeDescriptor.LONG:
        return BasicValue.LONG;
      case TypeDescriptor.DOUBLE:
        return BasicValue.DOUBLE;
      case TypeDescriptor.ARRAY:
      case TypeDescriptor.OBJECT:
        return BasicValue.REFERENCE;
      default:
        throw new AssertionError();
    }
  }

  @Override
  public BasicValue newOperation(Instruction insn) throws AnalysisException {
    switch (insn.getOpcode()) {
      case ACONST_NULL:
        return newValue(NULL_TYPE);
      case ICONST_M1:
      case ICONST_0:
      case ICONST_1:
      case ICONST_2:
      case ICONST_3:
      case ICONST_4:
      case ICONST_5:
      case BIPUSH:
      case SIPUSH:
        return BasicValue.INT;
      case LCONST_0:
      case LCONST_1:
        return BasicValue.LONG;
      case FCONST_0:
      case FCONST_1:
      case FCONST_2:
        return BasicValue.FLOAT;
      case DCONST_0:
      case DCONST_1:
        return BasicValue.DOUBLE;
      case LDC:
        Object value = ((LdcInsn) insn).cst;
        if (value instanceof Integer) {
          return BasicValue.INT;
        } else if (value instanceof Float) {
          return BasicValue.FLOAT;
        } else if (value instanceof Long) {
          return BasicValue.LONG;
        } else if (value instanceof Double) {
          return BasicValue.DOUBLE;
        } else if (value instanceof String) {
          return newValue(TypeDescriptor.getObjectType("java/lang/String"));
        } else if (value instanceof TypeDescriptor) {
          int sort = ((TypeDescriptor) value).getSort();
          if (sort == TypeDescriptor.OBJECT || sort == TypeDescriptor.ARRAY) {
            return newValue(TypeDescriptor.getObjectType("java/lang/Class"));
          } else if (sort == TypeDescriptor.METHOD) {
            return newValue(TypeDescriptor.getObjectType("java/lang/invoke/MethodType"));
          }
          throw new AnalysisException(insn, "Illegal LDC value " + value);
        } else if (value instanceof Handle) {
          return newValue(TypeDescriptor.getObjectType("java/lang/invoke/MethodHandle"));
        } else if (value instanceof org.objectweb.asm.ConstantDynamic) {
          return newValue(TypeDescriptor.getType(((org.objectweb.asm.ConstantDynamic) value).getDescriptor()));
        }
        throw new AnalysisException(insn, "Illegal LDC value " + value);
      case JSR:
        return BasicValue.RETURN_ADDRESS;
      case GETSTATIC:
        return newValue(TypeDescriptor.getType(((FieldInsn) insn).desc));
      case NEW:
        return newValue(TypeDescriptor.getObjectType(((TypeInsn) insn).desc));
      default:
        throw new AssertionError();
    }
  }

  @Override
  public BasicValue copyOperation(Instruction insn, BasicValue value) throws AnalysisException {
    return value;
  }

  @Override
  public BasicValue unaryOperation(Instruction insn, BasicValue value) throws AnalysisException {
    switch (insn.getOpcode()) {
      case INEG:
      case IINC:
      case L2I:
      case F2I:
      case D2I:
      case I2B:
      case I2C:
      case I2S:
      case ARRAYLENGTH:
      case INSTANCEOF:
        return BasicValue.INT;
      case FNEG:
      case I2F:
      case L2F:
      case D2F:
        return BasicValue.FLOAT;
      case LNEG:
      case I2L:
      case F2L:
      case D2L:
        return BasicValue.LONG;
      case DNEG:
      case I2D:
      case L2D:
      case F2D:
        return BasicValue.DOUBLE;
      case IFEQ:
      case IFNE:
      case IFLT:
      case IFGE:
      case IFGT:
      case IFLE:
      case TABLESWITCH:
      case LOOKUPSWITCH:
      case IRETURN:
      case LRETURN:
      case FRETURN:
      case DRETURN:
      case ARETURN:
      case PUTSTATIC:
      case ATHROW:
      case MONITORENTER:
      case MONITOREXIT:
      case IFNULL:
      case IFNONNULL:
        return null;
      case GETFIELD:
        return newValue(TypeDescriptor.getType(((FieldInsn) insn).desc));
      case NEWARRAY:
        switch (((IntInsn) insn).operand) {
          case T_BOOLEAN:
            return newValue(TypeDescriptor.getType("[Z"));
          case T_CHAR:
            return newValue(TypeDescriptor.getType("[C"));
          case T_BYTE:
            return newValue(TypeDescriptor.getType("[B"));
          case T_SHORT:
            return newValue(TypeDescriptor.getType("[S"));
          case T_INT:
            return newValue(TypeDescriptor.getType("[I"));
          case T_FLOAT:
            return newValue(TypeDescriptor.getType("[F"));
          case T_DOUBLE:
            return newValue(TypeDescriptor.getType("[D"));
          case T_LONG:
            return newValue(TypeDescriptor.getType("[J"));
          default:
            throw new AnalysisException(insn, "Invalid array type");
        }
      case ANEWARRAY:
        return newValue(TypeDescriptor.getType("[" + TypeDescriptor.getObjectType(((TypeInsn) insn).desc).getDescriptor()));
      case CHECKCAST:
        return newValue(TypeDescriptor.getObjectType(((TypeInsn) insn).desc));
      default:
        throw new AssertionError();
    }
  }

  @Override
  public BasicValue binaryOperation(Instruction insn, BasicValue value1, BasicValue value2) throws AnalysisException {
    switch (insn.getOpcode()) {
      case IALOAD:
      case BALOAD:
      case CALOAD:
      case SALOAD:
      case IADD:
      case ISUB:
      case IMUL:
      case IDIV:
      case IREM:
      case ISHL:
      case ISHR:
      case IUSHR:
      case IAND:
      case IOR:
      case IXOR:
        return BasicValue.INT;
      case FALOAD:
      case FADD:
      case FSUB:
      case FMUL:
      case FDIV:
      case FREM:
        return BasicValue.FLOAT;
      case LALOAD:
      case LADD:
      case LSUB:
      case LMUL:
      case LDIV:
      case LREM:
      case LSHL:
      case LSHR:
      case LUSHR:
      case LAND:
      case LOR:
      case LXOR:
        return BasicValue.LONG;
      case DALOAD:
      case DADD:
      case DSUB:
      case DMUL:
      case DDIV:
      case DREM:
        return BasicValue.DOUBLE;
      case AALOAD:
        return BasicValue.REFERENCE;
      case LCMP:
      case FCMPL:
      case FCMPG:
      case DCMPL:
      case DCMPG:
        return BasicValue.INT;
      case IF_ICMPEQ:
      case IF_ICMPNE:
      case IF_ICMPLT:
      case IF_ICMPGE:
      case IF_ICMPGT:
      case IF_ICMPLE:
      case IF_ACMPEQ:
      case IF_ACMPNE:
      case PUTFIELD:
        return null;
      default:
        throw new AssertionError();
    }
  }

  @Override
  public BasicValue ternaryOperation(Instruction insn, BasicValue value1, BasicValue value2, BasicValue value3)
      throws AnalysisException {
    return null;
  }

  @Override
  public BasicValue naryOperation(Instruction insn, List<? extends BasicValue> values) throws AnalysisException {
    int opcode = insn.getOpcode();
    if (opcode == MULTIANEWARRAY) {
      return newValue(TypeDescriptor.getType(((MultiANewArrayInsn) insn).desc));
    } else if (opcode == INVOKEDYNAMIC) {
      return newValue(TypeDescriptor.getReturnType(((InvokeDynamicInsn) insn).desc));
    } else {
      return newValue(TypeDescriptor.getReturnType(((MethodInsn) insn).desc));
    }
  }

  @Override
  public void returnOperation(Instruction insn, BasicValue value, BasicValue expected) throws AnalysisException {
  }

  @Override
  public BasicValue merge(BasicValue value1, BasicValue value2) {
    if (!value1.equals(value2)) {
      return BasicValue.UNINITIALIZED;
    }
    return value1;
  }
}
