/*
 * Replaces each access to a field named s_transformer with an empty statement in the code it
 * edits, for InstrumentationBootstrapProcessor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

/**
 * @see InstrumentationBootstrapProcessor
 */
class TransformerFieldAccessEditor extends ExprEditor {

  final InstrumentationBootstrapProcessor owner;

  TransformerFieldAccessEditor(InstrumentationBootstrapProcessor owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void edit(FieldAccess m) throws CannotCompileException {
    if ("s_transformer".equals(m.getFieldName())) {
      // Accesses to other fields pass through unchanged.
      m.replace("");
    }
  }

}
