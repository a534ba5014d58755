/*
 * Method adapter that makes a method body call enterResourceCache on entry and exitResourceCache
 * on every way out. visitCode emits the entry call and marks tryStart, and visitInsn adds the exit
 * call before each return opcode. visitMaxs, called after the last instruction, appends a
 * catch-all handler that exits and rethrows, then registers the try block.
 */
package com.talnolio.javarebel;

/**
 * ResourceCacheMethodAdapter adds the cache entering/exiting code.
 * This adapter is only applied to public methods.
 */
class ResourceCacheMethodAdapter extends MethodAdapter implements Opcodes {
  
  private Label tryStart = new Label();
  private Label handler = new Label();
  
  /**
   * Constructor.
   * 
   * @param mv method visitor
   */
  public ResourceCacheMethodAdapter(MethodVisitor mv) {
    super(mv);
  }
  
  public void visitCode() {
    super.visitCode();
    // 184 = invokestatic
    mv.visitMethodInsn(INVOKESTATIC, 
                                    TypeDescriptor.getInternalName(ResourceCacheClassVisitor.resourceCacheClass == null ? (ResourceCacheClassVisitor.resourceCacheClass = ResourceCacheClassVisitor.classForName("com.talnolio.javarebel.MonitorLock")) : ResourceCacheClassVisitor.resourceCacheClass),
                                    "enterResourceCache", 
                                    "()V");
    // tryStart is placed after the enter call, so an exception thrown by enterResourceCache itself
    // does not reach the handler.
    mv.visitLabel(tryStart);
  }
  
  public void visitInsn(int opcode) {
    // ireturn (172) .. return (177)
    if (opcode >= IRETURN && opcode <= RETURN) {
      mv.visitMethodInsn(INVOKESTATIC,
                                      TypeDescriptor.getInternalName(ResourceCacheClassVisitor.resourceCacheClass == null ? (ResourceCacheClassVisitor.resourceCacheClass = ResourceCacheClassVisitor.classForName("com.talnolio.javarebel.MonitorLock")) : ResourceCacheClassVisitor.resourceCacheClass),
                                      "exitResourceCache",
                                      "()V");
    }
    // emit the original instruction
    super.visitInsn(opcode);
  }
  
  public void visitMaxs(int maxStack, int maxLocals) {
    mv.visitLabel(handler);
    // leave the cache also when an exception is thrown
    mv.visitMethodInsn(INVOKESTATIC,
                                    TypeDescriptor.getInternalName(ResourceCacheClassVisitor.resourceCacheClass == null ? (ResourceCacheClassVisitor.resourceCacheClass = ResourceCacheClassVisitor.classForName("com.talnolio.javarebel.MonitorLock")) : ResourceCacheClassVisitor.resourceCacheClass),
                                    "exitResourceCache",
                                    "()V");
    // 191 = athrow
    mv.visitInsn(ATHROW);
    // The try range ends at handler, so it spans the whole original body but not the handler code.
    mv.visitTryCatchBlock(tryStart, handler, handler, null);
    super.visitMaxs(maxStack, maxLocals);
  }
}
