/*
 * Rewrites calls inside an instrumented method so that each addTransformer call instead registers
 * an adapter, wrapping the same transformer, as a JRebel integration processor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class TransformerCallEditor extends ExprEditor
{
  private final TransformerRegistrationProcessor owner;

  TransformerCallEditor(TransformerRegistrationProcessor owner)
  {
    this.owner = owner;
  }

  public void edit(MethodCall m)
    throws CannotCompileException
  {
    // Route addTransformer calls through a JRebel integration processor instead
    if ("addTransformer".equals(m.getMethodName()))
      m.replace("{"
        + "  IntegrationFactory.getInstance().addIntegrationProcessor(new "
        + (TransformerRegistrationProcessor.class$com$zeroturnaround$javarebel$java5$ClassBytecodeProcessorTransformerAdapter2 == null ? (TransformerRegistrationProcessor.class$com$zeroturnaround$javarebel$java5$ClassBytecodeProcessorTransformerAdapter2 = TransformerRegistrationProcessor.classForName("com.talnolio.javarebel.java5.ClassBytecodeProcessorTransformerAdapter2")) : TransformerRegistrationProcessor.class$com$zeroturnaround$javarebel$java5$ClassBytecodeProcessorTransformerAdapter2).getName()
          + "($1, \"eclipselinkTransformer\"), false);"
        + "}");
  }
}
