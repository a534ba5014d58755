package com.talnolio.javarebel;

/**
 * Marker attribute named by the caller. Its result is TransformResult(0) whatever the original
 * bytes are.
 */
class BootMarkerAttribute extends CustomAttribute {
  final InstrumentationClassAdapter adapter;

  BootMarkerAttribute(InstrumentationClassAdapter adapter, String name) {
    super(name);
    this.adapter = adapter;
  }

  @Override
  protected TransformResult newTransformResult(
      ClassWriter cf,
      byte[] origBytes,
      int offset,
      int length,
      int origCount) {
    return new TransformResult(0);
  }
}
