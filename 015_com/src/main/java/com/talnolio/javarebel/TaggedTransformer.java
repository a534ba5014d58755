package com.talnolio.javarebel;

/** Transformer chain that carries a tag for timing statistics. */
class TaggedTransformer extends DelegatingClassVisitor {
  
  /**
   * Read by ClassTransformPipeline.transform to name the stop watch "transform#" plus this tag.
   */
  public final String tag;

  public TaggedTransformer(ClassVisitor writer, String tag) {
    super(writer);
    this.tag = tag;
  }
}
