/*
 * Puts InvokeDynamicAdapter on top of the base chain, with timing stats read from that same
 * adapter, and tags the result "dyninvoke".
 */
package com.talnolio.javarebel;

class DynInvokeStrategy extends BaseTransformStrategy {

  DynInvokeStrategy(String name, TypeCache context) {
    super(name, context);
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cw) {
    // Event order: tag, stats, InvokeDynamicAdapter, then the wrapBase chain.
    cw = wrapBase(cw);
    InvokeDynamicAdapter dywsw = new InvokeDynamicAdapter(cw);
    TransformStatsVisitor cws = new TransformStatsVisitor(dywsw, name, dywsw);
    return new TaggedTransformer(cws, "dyninvoke");
  }
}
