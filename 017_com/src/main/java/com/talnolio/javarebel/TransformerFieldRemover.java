/*
 * Deletes each read or write of the field s_transformer from the code it is applied to by
 * replacing the access with empty source; other field accesses are unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

  class TransformerFieldRemover extends ExprEditor {
    
    final AgentPremainProcessor processor;
    
    TransformerFieldRemover(AgentPremainProcessor processor) {
      this.processor = processor;
    }
    
    public void edit(FieldAccess fa) throws CannotCompileException {
      if ("s_transformer".equals(fa.getFieldName())) {
        fa.replace("");
      }
    }
  }
