package com.talnolio.javarebel;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Method visitor that renumbers the local variables of the visited code so that newLocal can hand
 * out fresh slots at any point (the class-file library's LocalVariablesSorter, reached through
 * ClassFileBridge). Calls on this visitor (super.visitXxx in subclasses) are renumbered; calls on
 * mv go straight to the next visitor, so slots from newLocal are used through mv, as they are
 * already final.
 */
public class LocalVariablesEmitter extends MethodVisitor {

  private final org.objectweb.asm.commons.LocalVariablesSorter sorter;
  /** This package's events into the sorter; the sorter passes them on to mv. */
  private final MethodVisitor sorterIn;

  public LocalVariablesEmitter(int api, int access, String desc, MethodVisitor mv) {
    super(api, mv);
    Map<org.objectweb.asm.Label, Label> labels = new IdentityHashMap<org.objectweb.asm.Label, Label>();
    sorter = new org.objectweb.asm.commons.LocalVariablesSorter(ClassFileBridge.API, access, desc,
        new ClassFileBridge.MethodIn(mv, labels)) {
    };
    sorterIn = new ClassFileBridge.MethodOut(sorter, labels);
  }

  /** A fresh local of the given type, not used by the visited code. */
  public int newLocal(TypeDescriptor type) {
    return sorter.newLocal(org.objectweb.asm.Type.getType(type.getDescriptor()));
  }

  @Override
  public void visitVarInsn(int opcode, int varIndex) {
    sorterIn.visitVarInsn(opcode, varIndex);
  }

  @Override
  public void visitIincInsn(int varIndex, int increment) {
    sorterIn.visitIincInsn(varIndex, increment);
  }

  @Override
  public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
    sorterIn.visitFrame(type, numLocal, local, numStack, stack);
  }

  @Override
  public void visitLocalVariable(String name, String descriptor, String signature, Label start, Label end, int index) {
    sorterIn.visitLocalVariable(name, descriptor, signature, start, end, index);
  }

  @Override
  public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
      int[] index, String descriptor, boolean visible) {
    return sorterIn.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, descriptor, visible);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    sorterIn.visitMaxs(maxStack, maxLocals);
  }
}
