/*
 * Wraps every write to a field named result so that a non-null, non-empty new value is logged with
 * a CompilerForJDT prefix. Reads and other fields pass through untouched.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class CompilerForJDTFieldEditor extends ExprEditor {

  private final CompilerForJDTCBP owner;

  CompilerForJDTFieldEditor(CompilerForJDTCBP owner) {
    this.owner = owner;
  }

  public void edit(FieldAccess f) throws CannotCompileException {
    if (!"result".equals(f.getFieldName()))
      return;
    if (!f.isWriter())
      return;
    // $1 is the assigned value and $proceed($1) performs the original store, so null or empty
    // values are still written.
    f.replace("{" +
              "  if ($1 != null && !\"\".equals($1))" +
              "    LoggerFactory.getInstance().log(\"<Weblogic-CompilerForJDT>: \" + $1);" +
              "  $proceed($1);" +
              "}");
  }

}
