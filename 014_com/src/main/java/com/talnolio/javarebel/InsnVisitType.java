/*
 * Names method visitor callbacks, one constant each, so that a VisitorCall can tag which callback
 * its stored arguments belong to.
 */
package com.talnolio.javarebel;

enum InsnVisitType {
  visitInsn,
  
  visitIntInsn,
  
  visitTypeInsn,
  
  visitFieldInsn,
  
  visitMethodInsn,
  
  visitLabel,
  
  visitLdcInsn,
  
  visitMultiANewArrayInsn,
  
  visitMaxs,
  
  visitLineNumber,
  
  visitLocalVariable,
  
  visitTryCatchBlock,
  
  visitLookupSwitchInsn,
  
  visitTableSwitchInsn,
  
  visitFrame,
  
  visitVarInsn,
  
  visitJumpInsn,
  
  visitIincInsn
  
}
