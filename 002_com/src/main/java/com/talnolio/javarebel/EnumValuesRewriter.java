package com.talnolio.javarebel;

import java.util.ListIterator;

/**
 * Rewrites a method that works with enum switch maps.<br>
 * Results of ordinal() calls are shifted by one, values() calls register the
 * switch class, and int arrays created after an array length check get one
 * extra element whose first slot is set to -1.<br>
 * If the class adapter asks for it, the method is also copied into a synthetic
 * _jr$$rebel_clinit method in which switch map field stores are replaced with
 * switch map updates.
 */
public class EnumValuesRewriter extends CodeBlock {

  /**
   * Set by a values() call and cleared once the following int array is created.
   */
  private boolean inEnumValuesCall = false;
  private boolean sawArrayLengthCheck = false;
  private final MethodVisitor delegate;
  private final String ownerName;
  private ExtendedClassVisitor classAdapter;

  public EnumValuesRewriter(ExtendedClassVisitor classAdapter, MethodVisitor delegate, int access, String name, String descriptor) {
    super(Opcodes.ASM9, access, name, descriptor, null, null);
    this.classAdapter = classAdapter;
    this.delegate = delegate;
    this.ownerName = classAdapter.getClassName();
  }

  @Override
  public void visitIntInsn(int opcode, int operand) {
    // NEWARRAY operand 10 is the JVM int element type.
    boolean isNewIntArray = inEnumValuesCall && sawArrayLengthCheck && opcode == Opcodes.NEWARRAY && operand == Opcodes.T_INT;
    if(isNewIntArray) {
      // Length plus one; for example, 3 enum constants give a 4-element array.
      super.visitInsn(Opcodes.ICONST_1);
      super.visitInsn(Opcodes.IADD);
    }

    super.visitIntInsn(opcode, operand);

    if(isNewIntArray) {
      // Slot 0 is set to -1. Shifted ordinals start at 1, so ordinal 0 maps to index 1.
      super.visitInsn(Opcodes.DUP);
      super.visitInsn(Opcodes.ICONST_0);
      super.visitInsn(Opcodes.ICONST_M1);
      super.visitInsn(Opcodes.IASTORE);
      inEnumValuesCall = false;
      sawArrayLengthCheck = false;
    }
  }

  @Override
  public void visitInsn(int opcode) {
    super.visitInsn(opcode);

    if(inEnumValuesCall && opcode == Opcodes.ARRAYLENGTH) {
      sawArrayLengthCheck = true;
    }
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    super.visitMethodInsn(opcode, owner, name, desc, itf);

    /**
     * Ordinal values are shifted by one
     */
    if(name.equals("ordinal") && desc.equals("()I")) {
      super.visitInsn(Opcodes.ICONST_1);
      super.visitInsn(Opcodes.IADD);
    } else if (name.equals("values") && desc.startsWith("()[")) {
      // Pushes this class, the enum class and null, then registers the switch class.
      visitLdcInsn(TypeDescriptor.getObjectType(ownerName));
      visitLdcInsn(TypeDescriptor.getObjectType(owner));
      visitInsn(Opcodes.ACONST_NULL);
      ClinitForwarding.emitRegisterSwitchClass(this);
      inEnumValuesCall = true;
    } else if (inEnumValuesCall && name.equals("arrayLength") && owner.equals(ClassSetHolder.ARRAY_FORWARDER_NAME)) {
      sawArrayLengthCheck = true;
    }
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    // Instructions are buffered first and replayed into the delegate only here.
    accept(delegate);
    if(classAdapter.shouldRewriteSwitchMaps()) {
      rewriteSwitchMaps();
    }
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    /**
     * Additional stack is required for correct operation
     */
    super.visitMaxs(Math.max(maxStack, 4), maxLocals);
  }

  /**
   * Copies this method into _jr$$rebel_clinit, replacing switch map field
   * stores with switch map updates
   */
  private void rewriteSwitchMaps() {
    // The copy gets fresh labels, so it shares none with this method.
    CodeBlock newMethod = new LabelMappingMethodNode(this, Opcodes.ASM9, access, name, desc, signature, exceptions.toArray(new String[0]));
    for (TryCatchBlock block : tryCatchBlocks) {
      newMethod.visitTryCatchBlock(block.start.getLabel(), block.end.getLabel(), block.handler == null ? null : block.handler.getLabel(), block.type);
    }

    newMethod.visitCode();
    instructions.accept(newMethod);
    newMethod.visitMaxs(maxStack, maxLocals);
    newMethod.visitEnd();

    // now replace the switch map stores
    for (ListIterator<Instruction> i = newMethod.instructions.iterator(); i.hasNext(); ) {
      Instruction instruction = i.next();
      if (instruction.getOpcode() == Opcodes.PUTSTATIC) {
        FieldInsn put = (FieldInsn) instruction;
        if (put.desc.equals("[I") &&
            (put.name.contains("$SwitchMap$") || put.name.contains("$EnumSwitchMapping$"))) {
          // Only int[] fields whose names contain $SwitchMap$ or $EnumSwitchMapping$ are replaced.
          // The PUTSTATIC is removed in place of loading owner and name and calling the update.
          i.remove();
          // update the switch map instead of storing it
          i.add(new LdcInsn(TypeDescriptor.getObjectType(ownerName)));
          i.add(new LdcInsn(put.name));
          CodeBlock cb = new CodeBlock();
          ClinitForwarding.emitUpdateSwitchMap(cb);
          for (Instruction update : cb.instructions.toArray()) {
            i.add(update);
          }
        }
      }
    }

    // Written straight to the class writer as a synthetic public static method.
    newMethod.accept(classAdapter.getWriter().visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
            "_jr$$rebel_clinit", "()V", null, null));
  }
}
