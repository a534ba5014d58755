package com.talnolio.javarebel;

/**
 * Container to hold analyzis result.
 */
class AnalysisResult {
  /**
   * One per AALOAD, recorded through ArrayAccessRewriter.putResult.
   */
  final TypeDescriptor type;

  final SourceValue value;

  /**
   * @param type  <code>null</code> for unresolved state
   */
  AnalysisResult(TypeDescriptor type, SourceValue value) {
    this.type = type;
    this.value = value;
  }
}
