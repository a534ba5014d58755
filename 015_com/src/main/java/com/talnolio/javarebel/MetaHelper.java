/*
 * Emits an invokestatic (opcode 184) of getMeta on KnownNames.CLASS_META_FACADE_INTERNAL, turning
 * a Class on the stack into a CLASS_META_DESC value.
 */
package com.talnolio.javarebel;

public class MetaHelper {

  public static final String getMetaName = "getMeta";
  public static final String getMetaDesc = "(" +
      KnownNames.CLASS_DESC +
    ")" +
    KnownNames.CLASS_META_DESC;
  
  public static void emitGetMeta(MethodVisitor ce) {
    ce.visitMethodInsn(184, KnownNames.CLASS_META_FACADE_INTERNAL, getMetaName, getMetaDesc, false);
  }
}
