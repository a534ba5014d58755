/*
 * Records facts about a method's arrays and monitors while its bytecode is buffered, and
 * ArrayFrameFixer reads them in visitEnd to choose between no rewrite, a single-type rewrite and
 * full frame analysis. Each visit method first lets the superclass append the instruction, then
 * updates flags from the types that instruction produces: argument types in the constructor,
 * method and invokedynamic return types, field reads, casts, array creations and local variable
 * descriptors. Array types go through recordArrayType, which tracks whether all arrays share one
 * type and whether any object element type is not boot-final according to the TypeCache. Monitor
 * instructions are kept in lists for MonitorRewriter.
 */
package com.talnolio.javarebel;

import java.util.List;

final class ArrayUsageScanner extends CodeBlock {

  private final TypeCache classFilter;

  private boolean hasArrayInsns = false;
  private boolean hasArrayStores = false;
  private boolean hasMonitors = false;
  private boolean hasLocalVariables = false;
  private boolean hasUnresolvedElement = false;
  /**
   * Starts true and only ever turns false; while it is true, commonArrayType holds the first array
   * type seen.
   */
  private boolean uniformArrayType = true;
  /**
   * Stays true until some recorded type is an array; checkNonArray is its only writer.
   */
  private boolean noArrays = true;
  private boolean hasTypeInsns = false;
  private boolean hasNullConstant = false;
  private boolean hasArrayTypeInsn = false;
  /**
   * The first array type recorded while uniformArrayType still held; it stays null for a method
   * that never sees an array.
   */
  private TypeDescriptor commonArrayType = null;

  /**
   * Holds the monitor instructions themselves, in visit order, so MonitorRewriter can find them in
   * the instruction list.
   */
  private final List<Instruction> monitorEnters = new ArrayCollection<Instruction>();
  private final List<Instruction> monitorExits = new ArrayCollection<Instruction>();

  /**
   * Parameter array types count as seen before any instruction, so a method taking String[] starts
   * with that as its common type.
   */
  ArrayUsageScanner(int access, String methodName, String desc, TypeCache classFilter) {
    super(Opcodes.ASM9, access, methodName, desc, null, null);
    this.classFilter = classFilter;
    // collect array types from argument types
    for (TypeDescriptor type : TypeDescriptor.getArgumentTypes(desc)) {
      recordArrayType(type);
      checkNonArray(type);
    }
  }

  /**
   * Each of the three flags moves only one way, so once this turns false it stays false; after
   * that, recordArrayType and checkNonArray could change none of them, and callers skip them. For
   * example, once String[] and Object[] have both been seen and an unresolved element was found,
   * later return types are not recorded.
   */
  private boolean hasUnresolvedTypes() {
    return uniformArrayType||noArrays||!hasUnresolvedElement;
  }

  private void checkNonArray(TypeDescriptor type) {
    if (type.getSort() == TypeDescriptor.ARRAY)
      noArrays = false;
  }

  /**
   * Ignores null and non-array types. For example, a first call with [Ljava/lang/String; makes it
   * the common type; a later [Ljava/lang/Object; fails the equals check, and because the last
   * block runs only while uniform, uniformArrayType never becomes true again.
   */
  private void recordArrayType(TypeDescriptor type) {
    if (type == null || type.getSort() != TypeDescriptor.ARRAY) return;
    TypeDescriptor elementType = type.getElementType();

    // Nested arrays never count as uniform, so ArrayFrameFixer never takes the single-type rewrite
    // for them.
    if (elementType.getSort() == TypeDescriptor.ARRAY || type.getDimensions() > 1) {
      // multidimensional array
      uniformArrayType = false;
    }
    // Unwraps one more level so the unresolved-element check looks at the type below a nested
    // array.
    if (elementType.getSort() == TypeDescriptor.ARRAY) {
      elementType = elementType.getElementType();
    }
    // Once this flag is true it is not recomputed, and only object element types are tested, so
    // primitive arrays never set it.
    if (!hasUnresolvedElement && elementType.getSort() == TypeDescriptor.OBJECT) {
      String desc = elementType.getInternalName();
      hasUnresolvedElement = !classFilter.isBootFinal(desc);
    }
    if (uniformArrayType) {
      if (commonArrayType == null) {
        commonArrayType = type;
      }
      uniformArrayType = type.equals(commonArrayType);
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, owner, name, desc, itf);
    if (hasUnresolvedTypes()) {
      TypeDescriptor type = TypeDescriptor.getReturnType(desc);
      recordArrayType(type);
      checkNonArray(type);
    }
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    if (hasUnresolvedTypes()) {
      TypeDescriptor type = TypeDescriptor.getReturnType(desc);
      recordArrayType(type);
      checkNonArray(type);
    }
  }

  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    super.visitFieldInsn(opcode, owner, name, desc);

    // Only field reads are considered, since only they push the field's value onto the stack.
    if (hasUnresolvedTypes() && (opcode == Opcodes.GETFIELD || opcode == Opcodes.GETSTATIC)) {
      TypeDescriptor fieldType = TypeDescriptor.getType(desc);
      recordArrayType(fieldType);
      checkNonArray(fieldType);
    }
  }

  /**
   * Turns an ANEWARRAY operand, which names the element type, into the type of the created array;
   * for example java/lang/String becomes [Ljava/lang/String;.
   */
  private static TypeDescriptor arrayTypeOf(String desc) {
    String elementDesc = TypeDescriptor.getObjectType(desc).getDescriptor();
    return TypeDescriptor.getType("[" + elementDesc);

  }

  @Override
  public void visitTypeInsn(int opcode, String desc) {
    super.visitTypeInsn(opcode, desc);
    // A cast's target type is the type of the value it leaves on the stack.
    if (opcode == Opcodes.CHECKCAST) {
      if (hasUnresolvedTypes()) {
        TypeDescriptor type = TypeDescriptor.getObjectType(desc);
        recordArrayType(type);
        checkNonArray(type);
      }
    } else if (opcode == Opcodes.ANEWARRAY) {
      // Any ANEWARRAY sets hasTypeInsns, which makes ArrayFrameFixer skip both the single-type
      // rewrite and the reading of stack map frames, and run the full Analyzer instead.
      hasTypeInsns = true;
      // An operand that is itself an array type means a nested array is being created.
      if (TypeDescriptor.getObjectType(desc).getSort() == TypeDescriptor.ARRAY)
        hasArrayTypeInsn = true;
      if (hasUnresolvedTypes()) {
        TypeDescriptor type = arrayTypeOf(desc);
        recordArrayType(type);
      }
    }
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    super.visitLocalVariable(name, desc, signature, start, end, index);
    hasLocalVariables = true;
    // Local variable descriptors are recorded without the hasUnresolvedTypes guard and without
    // checkNonArray, so they can change uniformity or the common type but never clear noArrays.
    recordArrayType(TypeDescriptor.getType(desc));
  }

    @Override
  public void visitIntInsn(int opcode, int operand) {
    super.visitIntInsn(opcode, operand);
    if (hasUnresolvedTypes()) {
      // NEWARRAY creates a primitive array, so it can affect only uniformity and the common type,
      // not the unresolved-element flag.
      if (opcode == Opcodes.NEWARRAY) {
        recordArrayType(TypeDescriptor.getType("[" + "ZCFDBSIJ".charAt(operand - 4)));
      }
    }
  }

  @Override
  public void visitMultiANewArrayInsn(String desc, int dims) {
    super.visitMultiANewArrayInsn(desc, dims);
    hasTypeInsns = true;
    // The descriptor covers every dimension; more than one dimension with a trailing ';' means
    // object elements.
    if (dims > 1 && desc.endsWith(";")) {
      // multidimensional array of object types
      hasArrayTypeInsn = true;
    }
    if (hasUnresolvedTypes()) {
      TypeDescriptor type = TypeDescriptor.getObjectType(desc);
      recordArrayType(type);
    }
  }

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);
    // These flags accumulate over the whole method, and a single matching opcode is enough to set
    // each one.
    hasArrayInsns |= opcode == Opcodes.AALOAD || opcode == Opcodes.AASTORE || opcode == Opcodes.ARRAYLENGTH;
    hasArrayStores |= opcode == Opcodes.AASTORE;
    hasNullConstant |= opcode == Opcodes.ACONST_NULL;
    if (opcode == Opcodes.MONITORENTER) {
      // super.visitInsn has already appended the instruction, so getLast returns the monitor
      // instruction just visited; the order of these calls matters.
      monitorEnters.add(instructions.getLast());
      hasMonitors = true;
    }
    else if (opcode == Opcodes.MONITOREXIT) {
      monitorExits.add(instructions.getLast());
      hasMonitors = true;
    }
  }

  public boolean hasArrayInsns() {
    return hasArrayInsns;
  }

  public boolean hasArrayStores() {
    return hasArrayStores;
  }

  public boolean hasMonitors() {
    return hasMonitors;
  }

  public boolean hasLocalVariables() {
    return hasLocalVariables;
  }

  public boolean hasUnresolvedElement() {
    return hasUnresolvedElement;
  }

  public boolean hasUniformArrayType() {
    // False when no array type was ever recorded, even though uniformArrayType is still true in
    // that case.
    return uniformArrayType && commonArrayType != null;
  }

  public boolean hasNoArrays() {
    return noArrays;
  }

  public boolean hasTypeInsns() {
    return hasTypeInsns;
  }

  public boolean hasNullConstant() {
    return hasNullConstant;
  }

  public boolean hasArrayTypeInsn() {
    return hasArrayTypeInsn;
  }

  public TypeDescriptor getCommonArrayType() {
    return commonArrayType;
  }

  public List<Instruction> getMonitorEnters() {
    return monitorEnters;
  }

  public List<Instruction> getMonitorExits() {
    return monitorExits;
  }

}
