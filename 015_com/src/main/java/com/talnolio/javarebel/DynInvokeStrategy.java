package com.talnolio.javarebel;

class DynInvokeStrategy extends BaseTransformStrategy {

  DynInvokeStrategy(String name, TypeCache context) {
    super(name, context);
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cw) {
    // Event order: tag, stats, InvokeDynamicTransformer, then the wrapBase chain.
    cw = wrapBase(cw);
    InvokeDynamicTransformer dywsw = new InvokeDynamicTransformer(cw, context, name, false);
    TransformStatsVisitor cws = new TransformStatsVisitor(dywsw, name, dywsw);
    return new TaggedTransformer(cws, "dyninvoke");
  }
}
