/*
 * Holds one constant pool item: its numeric type, string or long values, and a hash that setValues
 * derives from the type and strings; next links it to another entry of the same type.
 */
package com.talnolio.javarebel;

/**
 * Helper value object for storing data about constant pool entry.
 */
final class ConstantPoolEntry {

  int opcode;
  int type;
  int valueHash;
  long longValue;
  String stringValue;
  String name;
  String desc;
  int hashCode;
  ConstantPoolEntry next;

  ConstantPoolEntry() {}

  /**
   * Copies every value except next, so the clone starts unlinked and carries the given opcode
   * instead.
   */
  ConstantPoolEntry(int opcode, ConstantPoolEntry el) {
    this.opcode = opcode;
    type = el.type;
    valueHash = el.valueHash;
    longValue = el.longValue;
    stringValue = el.stringValue;
    name = el.name;
    desc = el.desc;
    hashCode = el.hashCode;
  }

  final void setValues(int type, String value, String name, String desc) {
    this.type = type;
    this.stringValue = value;
    this.name = name;
    this.desc = desc;
    switch (type) {
      case 12: 
        // The 0x7FFFFFFF mask clears the sign bit, so every branch yields a hash of zero or more.
        hashCode = 0x7FFFFFFF & (type + value.hashCode() * name.hashCode());
        break;
      case 1: 
      case 7: 
      case 8: 
      case 13: 
        hashCode = 0x7FFFFFFF & (type + value.hashCode());
        break;
      default: 
        hashCode = 0x7FFFFFFF & (type + value.hashCode() * name.hashCode() * desc.hashCode());
    }
  }

}
