package com.talnolio.javarebel;

class SystemStrategy extends BaseTransformStrategy {

  SystemStrategy(String name, TypeCache context) {
    super(name, context);
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cw) {
    cw = wrapBase(cw);
    // SystemTaggedTransformer keeps bcw so transform can ask whether the original bytes should be
    // returned.
    JniBridgeClassVisitor bcw = new JniBridgeClassVisitor(cw, context, name);
    TransformStatsVisitor cws = new TransformStatsVisitor(bcw, name, bcw);
    return new SystemTaggedTransformer(cws, "system", bcw);
  }
}
