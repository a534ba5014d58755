/*
 * Javassist editor that rewrites each write to a field named offsets. When the method's local
 * __isProxyClass is true, it stores a new int array one element longer than the assigned one
 * instead, e.g. length 3 becomes 4.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class OffsetsWriteEditor extends ExprEditor {

  private final ReloadContext owner;

  OffsetsWriteEditor(ReloadContext owner) {
    this.owner = owner;
  }

  public void edit(FieldAccess l) throws CannotCompileException {
    if (l.isWriter() && "offsets".equals(l.getFieldName())) {
      l.replace("{"
         + "  if (__isProxyClass)"
         + "    $proceed(new int[$1.length + 1]);"
         + "  else"
         + "    $proceed($1);"
         + "}");
    }
  }

}
