package com.talnolio.javarebel;

/**
 * A method visitor for one method of a generated or rewritten class, made with the method's
 * access and descriptor, that adds helpers for the common sequences: load this and the arguments,
 * read a field, cast or box a value, return, and end the method. Every plain visit passes on to
 * the wrapped visitor.
 */
public class CodeBuilder extends MethodVisitor {

  private final boolean isStatic;
  private final JavaType[] argumentTypes;
  private final JavaType returnType;

  public CodeBuilder(MethodVisitor mv, int access, String desc) {
    super(Opcodes.ASM9, mv);
    this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
    this.argumentTypes = JavaType.getArgumentTypes(desc);
    this.returnType = JavaType.getReturnType(desc);
  }

  /** ALOAD 0. */
  public void loadThis() {
    visitVarInsn(Opcodes.ALOAD, 0);
  }

  /** Loads every argument of the method, in order, each with the load opcode of its type. */
  public void loadArgs() {
    loadArgRange(0, argumentTypes.length);
  }

  /** Loads count arguments starting with the argument at index start (0 is the first argument). */
  public void loadArgRange(int start, int count) {
    int slot = isStatic ? 0 : 1;
    for (int i = 0; i < start; i++) {
      slot += argumentTypes[i].getSize();
    }
    for (int i = start; i < start + count; i++) {
      JavaType t = argumentTypes[i];
      visitVarInsn(t.getOpcode(Opcodes.ILOAD), slot);
      slot += t.getSize();
    }
  }

  /** GETFIELD of the named field of owner; the object is on the stack. */
  public void getField(JavaType owner, String name, JavaType type) {
    visitFieldInsn(Opcodes.GETFIELD, owner.getInternalName(), name, type.getDescriptor());
  }

  /** Returns with the opcode of the method's return type (RETURN for a void method). */
  public void returnValue() {
    visitInsn(returnType.getOpcode(Opcodes.IRETURN));
  }

  /**
   * Ends the code of the method the same way as returnValue: with the return opcode of the method's
   * type, which is a plain RETURN for the void methods and constructors.
   */
  public void returnVoid() {
    returnValue();
  }

  /** Drops the value on top of the stack (the caught exception of a handler) before a new call. */
  public void prepareCall() {
    visitInsn(Opcodes.POP);
  }

  /** Places the label here and gives it the line number. */
  public void visitLabelInsn(int line, Label label) {
    visitLabel(label);
    visitLineNumber(line, label);
  }

  /** Gives the line number to a label that is already placed. */
  public void emitLabeled(int line, Label label) {
    visitLineNumber(line, label);
  }

  /**
   * Turns the Object on the stack into a value of the given type: a CHECKCAST for a reference
   * type, and for a primitive type a cast to its wrapper (Number for the numeric ones) and the call
   * that reads the primitive value.
   */
  public void emitCast(JavaType type) {
    String owner;
    String method;
    switch (type.getSort()) {
      case 0: // void
        return;
      case 1: // boolean
        owner = "java/lang/Boolean";
        method = "booleanValue";
        break;
      case 2: // char
        owner = "java/lang/Character";
        method = "charValue";
        break;
      case 3: // byte
        owner = "java/lang/Number";
        method = "byteValue";
        break;
      case 4: // short
        owner = "java/lang/Number";
        method = "shortValue";
        break;
      case 5: // int
        owner = "java/lang/Number";
        method = "intValue";
        break;
      case 6: // float
        owner = "java/lang/Number";
        method = "floatValue";
        break;
      case 7: // long
        owner = "java/lang/Number";
        method = "longValue";
        break;
      case 8: // double
        owner = "java/lang/Number";
        method = "doubleValue";
        break;
      default:
        if (!"java/lang/Object".equals(type.getInternalName())) {
          visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
        }
        return;
    }
    visitTypeInsn(Opcodes.CHECKCAST, owner);
    visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, method, "()" + type.getDescriptor());
  }

  /**
   * Wraps the primitive value of the given type on the stack in its wrapper object (valueOf); a
   * reference is left as it is.
   */
  public void emitUnbox(JavaType type) {
    String owner;
    switch (type.getSort()) {
      case 1: owner = "java/lang/Boolean"; break;
      case 2: owner = "java/lang/Character"; break;
      case 3: owner = "java/lang/Byte"; break;
      case 4: owner = "java/lang/Short"; break;
      case 5: owner = "java/lang/Integer"; break;
      case 6: owner = "java/lang/Float"; break;
      case 7: owner = "java/lang/Long"; break;
      case 8: owner = "java/lang/Double"; break;
      default: return;
    }
    visitMethodInsn(Opcodes.INVOKESTATIC, owner, "valueOf", "(" + type.getDescriptor() + ")L" + owner + ";");
  }

  /** Ends the method: maxima are computed by the class writer, so zeros are passed. */
  public void endMethod() {
    visitMaxs(0, 0);
    visitEnd();
  }

  /** The same as endMethod. */
  public void finishMethod() {
    endMethod();
  }
}
