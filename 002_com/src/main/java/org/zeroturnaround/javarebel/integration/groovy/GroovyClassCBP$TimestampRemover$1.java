/*
 * Expression editor applied to a static initializer: every field access whose name starts with the
 * Groovy timestamp prefix is replaced by an empty block, so that read or write disappears.
 */
package org.zeroturnaround.javarebel.integration.groovy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class GroovyClassCBP$TimestampRemover$1 extends ExprEditor {

   final GroovyClassCBP$TimestampRemover remover;

   GroovyClassCBP$TimestampRemover$1(GroovyClassCBP$TimestampRemover remover) {
      this.remover = remover;
   }

   public void edit(FieldAccess f) throws CannotCompileException {
      if(f.getFieldName().startsWith("__timeStamp__239_neverHappen")) {
         f.replace("{}");
      }

   }
}
