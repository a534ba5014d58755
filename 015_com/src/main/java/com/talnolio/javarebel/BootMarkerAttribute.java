package com.talnolio.javarebel;

/**
 * Marker attribute named by the caller. It is written as an empty ByteVector whatever the original
 * bytes are.
 */
class BootMarkerAttribute extends Attribute {
  final InstrumentationClassAdapter adapter;

  BootMarkerAttribute(InstrumentationClassAdapter adapter, String name) {
    super(name);
    this.adapter = adapter;
  }

  @Override
  protected ByteVector write(
      ClassWriter cf,
      byte[] origBytes,
      int offset,
      int length,
      int origCount) {
    return new ByteVector(0);
  }
}
