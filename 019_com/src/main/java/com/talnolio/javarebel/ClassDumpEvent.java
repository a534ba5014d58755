/*
 * Queue event carrying a class name, its bytes, and whether logging was already initialized when
 * it was created.
 */
package com.talnolio.javarebel;

class ClassDumpEvent extends LogEvent {
  final String className;
  final byte[] classBytes;
  final boolean initialized;

  ClassDumpEvent(String className, byte[] classBytes, boolean initialized) {
    this.className = className;
    this.classBytes = classBytes;
    this.initialized = initialized;
  }
}
