/*
 * Wraps the base chain with the visitor that ClassVisitorFactory chooses, adds timing stats only
 * when that visitor is a TransformingVisitor, and tags the result "boot".
 */
package com.talnolio.javarebel;

class BootStrategy extends BaseTransformStrategy {

  BootStrategy(String name, TypeCache context) {
    super(name, context);
  }

  @Override
  public ClassVisitor wrap(ClassVisitor cw) {
    cw = ClassVisitorFactory.selectVisitor(wrapBase(cw), context, name);
    if (cw instanceof TransformingVisitor) {
      cw = new TransformStatsVisitor(cw, name, (TransformingVisitor)cw);
    }
    return new TaggedTransformer(cw, "boot");
  }
}
