package com.talnolio.javarebel;

/**
 * A method visitor with helpers that emit common instruction sequences (load the arguments, box a
 * value, call a method, return) into the visitor it wraps. Made with an access, name and
 * descriptor it knows the method's argument slots; new locals are handed out after them and after
 * every slot that the wrapped code uses.
 */
public class CodeEmitter extends MethodVisitor {

  private static final TypeDescriptor OBJECT_TYPE = TypeDescriptor.getObjectType("java/lang/Object");
  private static final TypeDescriptor NUMBER_TYPE = TypeDescriptor.getObjectType("java/lang/Number");
  private static final TypeDescriptor BOOLEAN_BOX = TypeDescriptor.getObjectType("java/lang/Boolean");
  private static final TypeDescriptor CHARACTER_BOX = TypeDescriptor.getObjectType("java/lang/Character");

  private final int access;
  private final String name;
  private final TypeDescriptor returnType;
  private final TypeDescriptor[] argumentTypes;
  private int nextLocal;
  private final java.util.List<TypeDescriptor> localTypes = new java.util.ArrayList<TypeDescriptor>();

  public CodeEmitter(int api) {
    this(api, null);
  }

  public CodeEmitter(int api, MethodVisitor mv) {
    super(api, mv);
    this.access = 0;
    this.name = null;
    this.returnType = null;
    this.argumentTypes = new TypeDescriptor[0];
  }

  public CodeEmitter(MethodVisitor mv, int access, String name, String desc) {
    super(Opcodes.ASM9, mv);
    this.access = access;
    this.name = name;
    this.returnType = TypeDescriptor.getReturnType(desc);
    this.argumentTypes = TypeDescriptor.getArgumentTypes(desc);
    this.nextLocal = (access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
    for (TypeDescriptor t : argumentTypes) {
      nextLocal += t.getSize();
    }
  }

  /** Declares the method in the class visitor and emits into the visitor it returns. */
  public CodeEmitter(int access, MethodDescriptor method, String signature, String[] exceptions, ClassVisitor cv) {
    this(cv.visitMethod(access, method.getName(), method.getDescriptor(), signature, exceptions),
        access, method.getName(), method.getDescriptor());
  }

  public int getAccess() {
    return access;
  }

  public String getName() {
    return name;
  }

  public TypeDescriptor getReturnType() {
    return returnType;
  }

  public TypeDescriptor[] getArgumentTypes() {
    return argumentTypes.clone();
  }

  // -- slots seen in the wrapped code push the first free local further

  @Override
  public void visitVarInsn(int opcode, int var) {
    int size = opcode == Opcodes.LLOAD || opcode == Opcodes.DLOAD || opcode == Opcodes.LSTORE || opcode == Opcodes.DSTORE ? 2 : 1;
    nextLocal = Math.max(nextLocal, var + size);
    super.visitVarInsn(opcode, var);
  }

  @Override
  public void visitIincInsn(int var, int increment) {
    nextLocal = Math.max(nextLocal, var + 1);
    super.visitIincInsn(var, increment);
  }

  // -- constants

  public void push(boolean value) {
    push(value ? 1 : 0);
  }

  public void push(int value) {
    if (value >= -1 && value <= 5) {
      visitInsn(Opcodes.ICONST_0 + value);
    } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
      visitIntInsn(Opcodes.BIPUSH, value);
    } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
      visitIntInsn(Opcodes.SIPUSH, value);
    } else {
      visitLdcInsn(Integer.valueOf(value));
    }
  }

  public void push(long value) {
    if (value == 0L || value == 1L) {
      visitInsn(Opcodes.LCONST_0 + (int) value);
    } else {
      visitLdcInsn(Long.valueOf(value));
    }
  }

  public void push(float value) {
    int bits = Float.floatToIntBits(value);
    if (bits == 0 || bits == 0x3f800000 || bits == 0x40000000) {
      visitInsn(Opcodes.FCONST_0 + (int) value);
    } else {
      visitLdcInsn(Float.valueOf(value));
    }
  }

  public void push(double value) {
    long bits = Double.doubleToLongBits(value);
    if (bits == 0L || bits == 0x3ff0000000000000L) {
      visitInsn(Opcodes.DCONST_0 + (int) value);
    } else {
      visitLdcInsn(Double.valueOf(value));
    }
  }

  public void push(String value) {
    if (value == null) {
      visitInsn(Opcodes.ACONST_NULL);
    } else {
      visitLdcInsn(value);
    }
  }

  /** Pushes the Class of a type; a primitive type's Class is read from its wrapper's TYPE field. */
  public void push(TypeDescriptor value) {
    if (value == null) {
      visitInsn(Opcodes.ACONST_NULL);
      return;
    }
    String box = boxedType(value) == value ? null : boxedType(value).getInternalName();
    if (box == null) {
      visitLdcInsn(value);
    } else {
      visitFieldInsn(Opcodes.GETSTATIC, box, "TYPE", "Ljava/lang/Class;");
    }
  }

  // -- arguments and locals

  public void loadThis() {
    if ((access & Opcodes.ACC_STATIC) != 0) {
      throw new IllegalStateException("no 'this' in a static method");
    }
    visitVarInsn(Opcodes.ALOAD, 0);
  }

  private int argIndex(int arg) {
    int index = (access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
    for (int i = 0; i < arg; i++) {
      index += argumentTypes[i].getSize();
    }
    return index;
  }

  public void loadArg(int arg) {
    visitVarInsn(argumentTypes[arg].getOpcode(Opcodes.ILOAD), argIndex(arg));
  }

  public void loadArgs(int arg, int count) {
    int index = argIndex(arg);
    for (int i = 0; i < count; i++) {
      TypeDescriptor t = argumentTypes[arg + i];
      visitVarInsn(t.getOpcode(Opcodes.ILOAD), index);
      index += t.getSize();
    }
  }

  public void loadArgs() {
    loadArgs(0, argumentTypes.length);
  }

  /** Pushes an Object[] with all arguments, primitives boxed. */
  public void loadArgArray() {
    push(argumentTypes.length);
    visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
    for (int i = 0; i < argumentTypes.length; i++) {
      visitInsn(Opcodes.DUP);
      push(i);
      loadArg(i);
      box(argumentTypes[i]);
      visitInsn(Opcodes.AASTORE);
    }
  }

  public void storeArg(int arg) {
    visitVarInsn(argumentTypes[arg].getOpcode(Opcodes.ISTORE), argIndex(arg));
  }

  /** Reserves a local of the given type and returns its slot. */
  public int newLocal(TypeDescriptor type) {
    int local = nextLocal;
    nextLocal += type.getSize();
    while (localTypes.size() < nextLocal) {
      localTypes.add(null);
    }
    localTypes.set(local, type);
    return local;
  }

  public TypeDescriptor getLocalType(int local) {
    return localTypes.get(local);
  }

  public void loadLocal(int local) {
    visitVarInsn(getLocalType(local).getOpcode(Opcodes.ILOAD), local);
  }

  public void storeLocal(int local) {
    visitVarInsn(getLocalType(local).getOpcode(Opcodes.ISTORE), local);
  }

  // -- stack

  public void pop() {
    visitInsn(Opcodes.POP);
  }

  public void pop2() {
    visitInsn(Opcodes.POP2);
  }

  public void dup() {
    visitInsn(Opcodes.DUP);
  }

  public void dup2() {
    visitInsn(Opcodes.DUP2);
  }

  public void dupX1() {
    visitInsn(Opcodes.DUP_X1);
  }

  public void dupX2() {
    visitInsn(Opcodes.DUP_X2);
  }

  public void dup2X1() {
    visitInsn(Opcodes.DUP2_X1);
  }

  public void swap() {
    visitInsn(Opcodes.SWAP);
  }

  /**
   * Swaps the two top values, the top one of the given type, the one below it of prev (either may
   * take two slots).
   */
  public void swap(TypeDescriptor prev, TypeDescriptor type) {
    if (type.getSize() == 1 && prev.getSize() == 1) {
      swap();
    } else if (type.getSize() == 1) {
      dupX2();
      pop();
    } else {
      visitInsn(prev.getSize() == 1 ? Opcodes.DUP2_X1 : Opcodes.DUP2_X2);
      pop2();
    }
  }

  // -- boxing

  private static TypeDescriptor boxedType(TypeDescriptor type) {
    switch (type.getSort()) {
      case TypeDescriptor.BYTE: return TypeDescriptor.getObjectType("java/lang/Byte");
      case TypeDescriptor.BOOLEAN: return BOOLEAN_BOX;
      case TypeDescriptor.SHORT: return TypeDescriptor.getObjectType("java/lang/Short");
      case TypeDescriptor.CHAR: return CHARACTER_BOX;
      case TypeDescriptor.INT: return TypeDescriptor.getObjectType("java/lang/Integer");
      case TypeDescriptor.FLOAT: return TypeDescriptor.getObjectType("java/lang/Float");
      case TypeDescriptor.LONG: return TypeDescriptor.getObjectType("java/lang/Long");
      case TypeDescriptor.DOUBLE: return TypeDescriptor.getObjectType("java/lang/Double");
      default: return type;
    }
  }

  /** Boxes the value on top of the stack with new Integer(..) and the like; void pushes null. */
  public void box(TypeDescriptor type) {
    if (type.getSort() == TypeDescriptor.OBJECT || type.getSort() == TypeDescriptor.ARRAY) {
      return;
    }
    if (type == TypeDescriptor.VOID_TYPE) {
      push((String) null);
      return;
    }
    TypeDescriptor boxed = boxedType(type);
    visitTypeInsn(Opcodes.NEW, boxed.getInternalName());
    if (type.getSize() == 2) {
      visitInsn(Opcodes.DUP_X2);
      visitInsn(Opcodes.DUP_X2);
      visitInsn(Opcodes.POP);
    } else {
      visitInsn(Opcodes.DUP_X1);
      visitInsn(Opcodes.SWAP);
    }
    visitMethodInsn(Opcodes.INVOKESPECIAL, boxed.getInternalName(), "<init>",
        "(" + type.getDescriptor() + ")V", false);
  }

  /** Boxes the value on top of the stack with Integer.valueOf(..) and the like; void pushes null. */
  public void valueOf(TypeDescriptor type) {
    if (type.getSort() == TypeDescriptor.OBJECT || type.getSort() == TypeDescriptor.ARRAY) {
      return;
    }
    if (type == TypeDescriptor.VOID_TYPE) {
      push((String) null);
      return;
    }
    TypeDescriptor boxed = boxedType(type);
    visitMethodInsn(Opcodes.INVOKESTATIC, boxed.getInternalName(), "valueOf",
        "(" + type.getDescriptor() + ")" + boxed.getDescriptor(), false);
  }

  /** Turns the Object on top of the stack into a value of the given type, unboxing primitives. */
  public void unbox(TypeDescriptor type) {
    TypeDescriptor owner = NUMBER_TYPE;
    String method = null;
    switch (type.getSort()) {
      case TypeDescriptor.VOID:
        return;
      case TypeDescriptor.CHAR:
        owner = CHARACTER_BOX;
        method = "charValue";
        break;
      case TypeDescriptor.BOOLEAN:
        owner = BOOLEAN_BOX;
        method = "booleanValue";
        break;
      case TypeDescriptor.DOUBLE:
        method = "doubleValue";
        break;
      case TypeDescriptor.FLOAT:
        method = "floatValue";
        break;
      case TypeDescriptor.LONG:
        method = "longValue";
        break;
      case TypeDescriptor.INT:
      case TypeDescriptor.SHORT:
      case TypeDescriptor.BYTE:
        method = "intValue";
        break;
      default:
        break;
    }
    if (method == null) {
      if (!type.equals(OBJECT_TYPE)) {
        checkCast(type);
      }
    } else {
      checkCast(owner);
      visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner.getInternalName(), method, "()" + type.getDescriptor(), false);
    }
  }

  /** Converts a primitive value on top of the stack from one numeric type to another. */
  public void cast(TypeDescriptor from, TypeDescriptor to) {
    if (from.equals(to)) {
      return;
    }
    int f = from.getSort();
    int t = to.getSort();
    if (f == TypeDescriptor.DOUBLE) {
      if (t == TypeDescriptor.FLOAT) {
        visitInsn(Opcodes.D2F);
      } else if (t == TypeDescriptor.LONG) {
        visitInsn(Opcodes.D2L);
      } else {
        visitInsn(Opcodes.D2I);
        cast(TypeDescriptor.INT_TYPE, to);
      }
    } else if (f == TypeDescriptor.FLOAT) {
      if (t == TypeDescriptor.DOUBLE) {
        visitInsn(Opcodes.F2D);
      } else if (t == TypeDescriptor.LONG) {
        visitInsn(Opcodes.F2L);
      } else {
        visitInsn(Opcodes.F2I);
        cast(TypeDescriptor.INT_TYPE, to);
      }
    } else if (f == TypeDescriptor.LONG) {
      if (t == TypeDescriptor.DOUBLE) {
        visitInsn(Opcodes.L2D);
      } else if (t == TypeDescriptor.FLOAT) {
        visitInsn(Opcodes.L2F);
      } else {
        visitInsn(Opcodes.L2I);
        cast(TypeDescriptor.INT_TYPE, to);
      }
    } else if (t == TypeDescriptor.BYTE) {
      visitInsn(Opcodes.I2B);
    } else if (t == TypeDescriptor.CHAR) {
      visitInsn(Opcodes.I2C);
    } else if (t == TypeDescriptor.DOUBLE) {
      visitInsn(Opcodes.I2D);
    } else if (t == TypeDescriptor.FLOAT) {
      visitInsn(Opcodes.I2F);
    } else if (t == TypeDescriptor.LONG) {
      visitInsn(Opcodes.I2L);
    } else if (t == TypeDescriptor.SHORT) {
      visitInsn(Opcodes.I2S);
    }
  }

  // -- control flow

  public Label newLabel() {
    return new Label();
  }

  public void mark(Label label) {
    visitLabel(label);
  }

  public Label mark() {
    Label label = new Label();
    visitLabel(label);
    return label;
  }

  public void goTo(Label label) {
    visitJumpInsn(Opcodes.GOTO, label);
  }

  public void ifNull(Label label) {
    visitJumpInsn(Opcodes.IFNULL, label);
  }

  public void ifNonNull(Label label) {
    visitJumpInsn(Opcodes.IFNONNULL, label);
  }

  /** Returns the value on top of the stack with the return opcode of the method's type. */
  public void returnValue() {
    visitInsn(returnType.getOpcode(Opcodes.IRETURN));
  }

  // -- fields and methods

  public void getStatic(TypeDescriptor owner, String name, TypeDescriptor type) {
    visitFieldInsn(Opcodes.GETSTATIC, owner.getInternalName(), name, type.getDescriptor());
  }

  public void putStatic(TypeDescriptor owner, String name, TypeDescriptor type) {
    visitFieldInsn(Opcodes.PUTSTATIC, owner.getInternalName(), name, type.getDescriptor());
  }

  public void getField(TypeDescriptor owner, String name, TypeDescriptor type) {
    visitFieldInsn(Opcodes.GETFIELD, owner.getInternalName(), name, type.getDescriptor());
  }

  public void putField(TypeDescriptor owner, String name, TypeDescriptor type) {
    visitFieldInsn(Opcodes.PUTFIELD, owner.getInternalName(), name, type.getDescriptor());
  }

  private void invoke(int opcode, TypeDescriptor owner, MethodDescriptor method, boolean isInterface) {
    String ownerName = owner.getSort() == TypeDescriptor.ARRAY ? owner.getDescriptor() : owner.getInternalName();
    visitMethodInsn(opcode, ownerName, method.getName(), method.getDescriptor(), isInterface);
  }

  public void invokeVirtual(TypeDescriptor owner, MethodDescriptor method) {
    invoke(Opcodes.INVOKEVIRTUAL, owner, method, false);
  }

  public void invokeConstructor(TypeDescriptor type, MethodDescriptor method) {
    invoke(Opcodes.INVOKESPECIAL, type, method, false);
  }

  public void invokeStatic(TypeDescriptor owner, MethodDescriptor method) {
    invoke(Opcodes.INVOKESTATIC, owner, method, false);
  }

  public void invokeInterface(TypeDescriptor owner, MethodDescriptor method) {
    invoke(Opcodes.INVOKEINTERFACE, owner, method, true);
  }

  // -- objects and arrays

  public void newInstance(TypeDescriptor type) {
    visitTypeInsn(Opcodes.NEW, type.getInternalName());
  }

  public void newArray(TypeDescriptor type) {
    int operand;
    switch (type.getSort()) {
      case TypeDescriptor.BOOLEAN: operand = Opcodes.T_BOOLEAN; break;
      case TypeDescriptor.CHAR: operand = Opcodes.T_CHAR; break;
      case TypeDescriptor.BYTE: operand = Opcodes.T_BYTE; break;
      case TypeDescriptor.SHORT: operand = Opcodes.T_SHORT; break;
      case TypeDescriptor.INT: operand = Opcodes.T_INT; break;
      case TypeDescriptor.FLOAT: operand = Opcodes.T_FLOAT; break;
      case TypeDescriptor.LONG: operand = Opcodes.T_LONG; break;
      case TypeDescriptor.DOUBLE: operand = Opcodes.T_DOUBLE; break;
      default:
        visitTypeInsn(Opcodes.ANEWARRAY, type.getInternalName());
        return;
    }
    visitIntInsn(Opcodes.NEWARRAY, operand);
  }

  public void arrayLength() {
    visitInsn(Opcodes.ARRAYLENGTH);
  }

  public void arrayLoad(TypeDescriptor type) {
    visitInsn(type.getOpcode(Opcodes.IALOAD));
  }

  public void arrayStore(TypeDescriptor type) {
    visitInsn(type.getOpcode(Opcodes.IASTORE));
  }

  public void throwException() {
    visitInsn(Opcodes.ATHROW);
  }

  /** Throws a new exception of the given type with the given message. */
  public void throwException(TypeDescriptor type, String message) {
    newInstance(type);
    dup();
    push(message);
    invokeConstructor(type, new MethodDescriptor("<init>", "(Ljava/lang/String;)V"));
    throwException();
  }

  public void checkCast(TypeDescriptor type) {
    if (!type.equals(OBJECT_TYPE)) {
      visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
    }
  }

  public void instanceOf(TypeDescriptor type) {
    visitTypeInsn(Opcodes.INSTANCEOF, type.getInternalName());
  }

  public void monitorEnter() {
    visitInsn(Opcodes.MONITORENTER);
  }

  public void monitorExit() {
    visitInsn(Opcodes.MONITOREXIT);
  }

  /** Ends the method: the frames and maxs are left to the writer to compute. */
  public void endMethod() {
    if ((access & Opcodes.ACC_ABSTRACT) == 0) {
      visitMaxs(0, 0);
    }
    visitEnd();
  }
}
