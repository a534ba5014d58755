/*
 * Pairs a resolved element type, possibly null, with one tracked value.
 */
package com.talnolio.javarebel;

class ArrayAnalysisEntry {
  final TypeDescriptor type;
  final TrackedValue value;

  ArrayAnalysisEntry(TypeDescriptor type, TrackedValue value) {
    this.type = type;
    this.value = value;
  }
}
