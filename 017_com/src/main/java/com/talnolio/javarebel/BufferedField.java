package com.talnolio.javarebel;

/**
 * A field declaration held back by StaticInitInjectAdapter until its constant is assigned in
 * <clinit>.
 */
final class BufferedField {
  final String name;
  final String desc;
  final Object value;

  BufferedField(int access, String name, String desc, String signature, Object value) {
    this.name = name;
    this.desc = desc;
    this.value = value;
  }
}
